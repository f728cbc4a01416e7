/*
 * Turns a held press into repeated clicks using a main-looper Handler. ACTION_DOWN clicks at once
 * and schedules the repeater, which clicks and reschedules itself until ACTION_UP or ACTION_CANCEL
 * removes it.
 */
package com.tordevik.watermark.views;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

// Clicks once on press, then again every repeatInterval ms after initialDelay until released
public class RepeatTouchListener implements View.OnTouchListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int initialDelay;
    private final int repeatInterval;
    private final View.OnClickListener clickListener;
    /**
     * Set before the repeater is posted, so every repeated click reports the view of the current
     * press.
     */
    private View touchedView;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            clickListener.onClick(touchedView);
            handler.postDelayed(this, repeatInterval);
        }
    };

    public RepeatTouchListener(int initialDelay, int repeatInterval, View.OnClickListener clickListener) {
        this.initialDelay = initialDelay;
        this.repeatInterval = repeatInterval;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchedView = view;
                // Removes a repeater left from an earlier press, so two chains never run at once.
                handler.removeCallbacks(repeater);
                handler.postDelayed(repeater, initialDelay);
                view.setPressed(true);
                clickListener.onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Stops the chain, whether it is still waiting for initialDelay or for the next
                // repeatInterval.
                handler.removeCallbacks(repeater);
                view.setPressed(false);
                return true;
        }
        return false;
    }
}
