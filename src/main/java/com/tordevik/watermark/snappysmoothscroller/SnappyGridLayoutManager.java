/*
 * Grid layout manager whose smooth scrolls to a position are run by a SnappySmoothScroller. One
 * builder, made at construction, keeps the snap mode and interpolator set through the setters, so
 * they apply to every later smoothScrollToPosition call.
 */
package com.tordevik.watermark.snappysmoothscroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SnappyGridLayoutManager extends GridLayoutManager {

    private SnappySmoothScroller.Builder builder;

    public SnappyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        initBuilder();
    }

    public SnappyGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initBuilder();
    }

    private void initBuilder() {
        builder = new SnappySmoothScroller.Builder();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        builder.setTargetPosition(position);
        // The grid is handed over as a LinearLayoutManager, so the scroll direction comes from the
        // calculation it inherits.
        builder.setVectorProvider(new LinearVectorProvider(this));
        // A fresh scroller is built per call, so a distance estimate from an earlier scroll never
        // carries over.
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
