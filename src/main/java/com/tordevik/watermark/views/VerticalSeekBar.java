/*
 * Draws a vertical track, a filled part and a round thumb, placing values through valueToY so the
 * thumb centre stays one thumbRadius inside each end. Touches turn the finger's y back into a
 * value with the inverse formula, clamped by setValue. The listener hears the start, each change
 * and the stop, with the change measured since the press began.
 */
package com.tordevik.watermark.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.tordevik.watermark.R;

// A bar dragged up and down over 0..maxValue (bottom to top). One-way bars report that position;
// two-way bars fill from the middle and report it centred, from -maxValue/2 to maxValue/2.
public class VerticalSeekBar extends View {

    public interface OnSeekValueListener {
        void onSeekStart(float value, float moveDiff);

        void onSeekStop(float value, float lastMoveDiff);

        void onSeekChange(float value, float moveDiff);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 10 dp in pixels; it also sets both line widths and the inset at each end of the track.
     */
    private final float thumbRadius;
    private float maxValue = 100F;
    private float value;
    /**
     * The reported value at ACTION_DOWN, from which moveDiff is measured.
     */
    private float startValue;
    private boolean oneWay = true;
    private OnSeekValueListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
        trackPaint.setColor(ContextCompat.getColor(context, R.color.background_silver));
        trackPaint.setStrokeWidth(thumbRadius / 3);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.activeColor));
        progressPaint.setStrokeWidth(thumbRadius / 2);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setValue(float value) {
        // Clamps to 0..maxValue, so 130 becomes 100 when maxValue is 100.
        this.value = Math.max(0F, Math.min(maxValue, value));
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        // Re-clamps the current value to the new range.
        setValue(value);
    }

    public void setOneWay(boolean oneWay) {
        this.oneWay = oneWay;
        invalidate();
    }

    public void setOnSeekValue(OnSeekValueListener listener) {
        this.listener = listener;
    }

    private float reportedValue() {
        // With maxValue 100, a two-way bar at 80 reports 30, and at 0 reports -50.
        return oneWay ? value : value - maxValue / 2;
    }

    private float valueToY(float v) {
        // Flips the axis and keeps thumbRadius free at each end. With height 220 and radius 10,
        // value 0 sits at y 210 and maxValue at y 10.
        return getHeight() - thumbRadius - v / maxValue * (getHeight() - 2 * thumbRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2F;
        float thumbY = valueToY(value);
        canvas.drawLine(x, valueToY(0), x, valueToY(maxValue), trackPaint);
        // One-way bars fill up from the bottom; two-way bars fill from the middle toward the
        // thumb, up or down.
        canvas.drawLine(x, valueToY(oneWay ? 0 : maxValue / 2), x, thumbY, progressPaint);
        canvas.drawCircle(x, thumbY, thumbRadius, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                startValue = reportedValue();
                if (listener != null) listener.onSeekStart(startValue, 0F);
                // fall through: the press moves the thumb too
            case MotionEvent.ACTION_MOVE:
                float usable = getHeight() - 2 * thumbRadius;
                // valueToY solved for the value. With height 220, radius 10 and max 100, a touch
                // at y 110 gives 50.
                setValue((getHeight() - thumbRadius - event.getY()) / usable * maxValue);
                // moveDiff is in reported units, so the same drag gives the same difference on
                // one-way and two-way bars.
                if (listener != null) listener.onSeekChange(reportedValue(), reportedValue() - startValue);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lets the parent intercept touches again.
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onSeekStop(reportedValue(), reportedValue() - startValue);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
