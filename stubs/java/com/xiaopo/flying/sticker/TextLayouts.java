// Stand-in for the sticker view library: builds the text layouts that size text stickers.
package com.xiaopo.flying.sticker;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextLayouts {

    // The box of a text sticker: the text laid out at the given size, font, alignment
    // ("LEFT", "RIGHT", otherwise centred), extra line spacing in px and letter spacing in em.
    public static StaticLayout create(String text, float size, Typeface typeface, String align,
                                 float lineSpacing, float letterSpacing) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setTypeface(typeface);
        paint.setLetterSpacing(letterSpacing);
        Layout.Alignment alignment = "LEFT".equals(align) ? Layout.Alignment.ALIGN_NORMAL
                : "RIGHT".equals(align) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER;
        return layout(text, paint, alignment, lineSpacing);
    }

    // Rebuilds a sticker's box from its current text, alignment and spacing, keeping the box's
    // size and font.
    public static StaticLayout rebuild(TextSticker sticker) {
        TextPaint paint = new TextPaint(sticker.box.getPaint());
        paint.setLetterSpacing(sticker.getLetterSpacing());
        return layout(sticker.getText(), paint, sticker.getAlignment(), sticker.getLineSpacing());
    }

    static StaticLayout layout(CharSequence text, TextPaint paint, Layout.Alignment alignment, float lineSpacing) {
        int width = Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(text, paint)));
        return new StaticLayout(text, paint, width, alignment, 1f, lineSpacing, false);
    }
}
