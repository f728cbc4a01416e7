/*
 * Linear layout manager that runs each smooth scroll to a position through a SnappySmoothScroller.
 * The snap mode and interpolator set through its setters are stored in a single builder, created
 * by either constructor and reused by every later smoothScrollToPosition call.
 */
package com.tordevik.watermark.snappysmoothscroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SnappyLinearLayoutManager extends LinearLayoutManager {

    private SnappySmoothScroller.Builder builder;

    public SnappyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        initBuilder();
    }

    public SnappyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initBuilder();
    }

    private void initBuilder() {
        builder = new SnappySmoothScroller.Builder();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        builder.setTargetPosition(position);
        // The manager itself supplies the scroll direction toward the target.
        builder.setVectorProvider(new LinearVectorProvider(this));
        // Each call gets a new scroller, since its distance estimate belongs to one scroll only.
        SnappySmoothScroller smoothScroller = builder.build(recyclerView.getContext());
        startSmoothScroll(smoothScroller);
    }

    public void setScrollInterpolator(Interpolator interpolator) {
        builder.setInterpolator(interpolator);
    }

    public void setSnapMode(SnapGravity snapMode) {
        builder.setSnapMode(snapMode);
    }
}
