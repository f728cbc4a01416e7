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

public class TextSticker extends h_2 {
    private final Context context;
    // The layout from j_2 that fixes the intrinsic box.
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
        type = a.TEXT;
    }

    // Lays the text out at O() with the live settings and scales it into the box.
    @Override
    void draw(Canvas canvas) {
        if (text == null)
            return;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTypeface(font == null ? Typeface.DEFAULT : l.a(context, font));
        paint.setLetterSpacing(letterSpacing);
        float spacing = lineSpacing * textSize / box.getPaint().getTextSize();
        StaticLayout layout = j_2.layout(text, paint, alignment, spacing);
        float scale = Math.min(v() / (float) layout.getWidth(), m() / (float) Math.max(1, layout.getHeight()));
        canvas.save();
        canvas.translate((v() - layout.getWidth() * scale) / 2f, (m() - layout.getHeight() * scale) / 2f);
        canvas.scale(scale, scale);
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(Color.parseColor(strokeColor));
            paint.setAlpha(strokeAlpha * t / 255);
            layout.draw(canvas);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * t / 255);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public int v() {
        return box.getWidth();
    }

    @Override
    public int m() {
        return Math.max(1, box.getHeight());
    }

    public void R(StaticLayout box) {
        this.box = box;
    }

    // The current state that j_2.a rebuilds the box from.
    public TextSticker G() {
        return this;
    }

    public void X(String text) {
        this.text = text;
    }

    public String N() {
        return text;
    }

    public void c0(String font) {
        this.font = font;
    }

    public String H() {
        return font;
    }

    public void Y(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    public Layout.Alignment F() {
        return alignment;
    }

    public void Q(int alpha) {
        t = alpha;
    }

    public void b0(a type) {
        this.type = type;
    }

    public a P() {
        return type;
    }

    public void a0(float textSize) {
        this.textSize = textSize;
    }

    public float O() {
        return textSize;
    }

    public void W(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float M() {
        return strokeWidth;
    }

    public void V(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public String L() {
        return strokeColor;
    }

    public void U(int strokeAlpha) {
        this.strokeAlpha = strokeAlpha;
    }

    public int K() {
        return strokeAlpha;
    }

    public void T(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public float J() {
        return lineSpacing;
    }

    public void S(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public float I() {
        return letterSpacing;
    }
}
