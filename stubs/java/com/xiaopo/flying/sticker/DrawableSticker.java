// Stand-in for the sticker view library: a bitmap sticker, drawn with its alpha and an optional tint.
package com.xiaopo.flying.sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class DrawableSticker extends Sticker {
    // Colour value meaning "no tint, original pixels".
    static final int NO_TINT = -2;

    private final Bitmap bitmap;

    // A null bitmap (failed decode) gives an empty 1x1 sticker.
    public DrawableSticker(Bitmap bitmap) {
        this.bitmap = bitmap;
        color = NO_TINT;
    }

    @Override
    void draw(Canvas canvas) {
        if (bitmap == null)
            return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(alpha);
        if (color != NO_TINT)
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public int getWidth() {
        return bitmap == null ? 1 : bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap == null ? 1 : bitmap.getHeight();
    }

    public void setPath(String path) {
        this.path = path;
    }
}
