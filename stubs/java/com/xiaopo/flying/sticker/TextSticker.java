// Stand-in for the sticker view library: a text sticker (font, alignment, stroke, spacing).
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextSticker extends Sticker {
    private final Context context;
    // The layout from TextLayouts that fixes the intrinsic box.
    StaticLayout box;
    private String text;
    private String font;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private float textSize = 30f;
    private float strokeWidth;
    private String strokeColor = "#000000";
    private int strokeAlpha = 255;
    private float lineSpacing = 1f;
    private float letterSpacing;

    public TextSticker(Context context) {
        this.context = context;
        type = Type.TEXT;
    }

    // Lays the text out at getTextSize() with the live settings and scales it into the box.
    @Override
    void draw(Canvas canvas) {
        if (text == null)
            return;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTypeface(font == null ? Typeface.DEFAULT : FontCache.get(context, font));
        paint.setLetterSpacing(letterSpacing);
        float spacing = lineSpacing * textSize / box.getPaint().getTextSize();
        StaticLayout layout = TextLayouts.layout(text, paint, alignment, spacing);
        float scale = Math.min(getWidth() / (float) layout.getWidth(), getHeight() / (float) Math.max(1, layout.getHeight()));
        canvas.save();
        canvas.translate((getWidth() - layout.getWidth() * scale) / 2f, (getHeight() - layout.getHeight() * scale) / 2f);
        canvas.scale(scale, scale);
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(Color.parseColor(strokeColor));
            paint.setAlpha(strokeAlpha * alpha / 255);
            layout.draw(canvas);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getWidth() {
        return box.getWidth();
    }

    @Override
    public int getHeight() {
        return Math.max(1, box.getHeight());
    }

    public void setLayout(StaticLayout box) {
        this.box = box;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getFont() {
        return font;
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    public Layout.Alignment getAlignment() {
        return alignment;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeAlpha(int strokeAlpha) {
        this.strokeAlpha = strokeAlpha;
    }

    public int getStrokeAlpha() {
        return strokeAlpha;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }
}
