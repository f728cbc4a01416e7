// Stand-in for the sticker view library: the bitmap sticker under the name the template screens use.
package com.xiaopo.flying.sticker;

import android.graphics.Bitmap;

public class b extends DrawableSticker {

    public b(Bitmap bitmap) {
        super(bitmap);
    }
}
