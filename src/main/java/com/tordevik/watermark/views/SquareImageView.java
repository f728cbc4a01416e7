/*
 * Image view that sets its measured height to its measured width, so it shows as a square whose
 * side follows the width constraint.
 */
package com.tordevik.watermark.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int finalWidthSpec = getMeasuredWidth();
        // Width is used for both sides, so a 300×200 measurement becomes 300×300 regardless of the
        // height spec.
        int finalHeightSpec = getMeasuredWidth();
        setMeasuredDimension(finalWidthSpec, finalHeightSpec);
    }

}
