/*
 * Holds an image file path together with the sticker view drawn over it; this is the pair the
 * multi-image save step reads from each page.
 */
package com.tordevik.watermark.multiImage;

import com.xiaopo.flying.sticker.StickerView;

public class ImageStickers {
    private String path;
    private StickerView stickerView;
    public ImageStickers(final String path, StickerView stickerView){
        this.path=path;
        this.stickerView =stickerView;
    }
    public String getPath() {
        return path;
    }
    public StickerView getStickerView() {
        return stickerView;
    }
}
