/*
 * Adapts a LinearLayoutManager to the scroller's VectorProvider by forwarding each request to the
 * manager's own scroll-vector calculation toward the target position.
 */
package com.tordevik.watermark.snappysmoothscroller;

import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;

public class LinearVectorProvider implements SnappySmoothScroller.VectorProvider {

    private final LinearLayoutManager layoutManager;

    LinearVectorProvider(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        return layoutManager.computeScrollVectorForPosition(targetPosition);
    }
}
