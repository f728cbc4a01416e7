/*
 * Pairs a Sticker with its OverlayStyle as a Parcelable. The parcel constructor reads the sticker
 * and then the style with readValue, so any parcel it reads must hold the two values in that
 * order. CREATOR routes all unparcelling through that constructor, and newArray builds the typed
 * array the Parcelable contract asks for.
 */
package com.tordevik.watermark.multiImage;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.OverlayStyle;

import com.xiaopo.flying.sticker.Sticker;

public class StickerItemBean implements Parcelable {
    private Sticker sticker;
    private OverlayStyle info;

    public StickerItemBean(Sticker mSticker, OverlayStyle mInfo) {
        this.sticker = mSticker;
        this.info = mInfo;
    }
    private StickerItemBean(Parcel in) {
        sticker = (Sticker) in.readValue(Sticker.class.getClassLoader());
        info = (OverlayStyle) in.readValue(OverlayStyle.class.getClassLoader());
    }

    public OverlayStyle getInfo() {
        return info;
    }

    public Sticker getSticker() {
        return sticker;
    }

    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }
    public static final Creator<StickerItemBean> CREATOR = new Creator<StickerItemBean>() {
        @Override
        public StickerItemBean createFromParcel(Parcel in) {
            return new StickerItemBean(in);
        }

        @Override
        public StickerItemBean[] newArray(int size) {
            return new StickerItemBean[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
