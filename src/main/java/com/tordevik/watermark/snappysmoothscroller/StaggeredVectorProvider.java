/*
 * Gives the scroller a unit direction toward a target position in a staggered grid, along the
 * grid's orientation and flipped for reverse layouts.
 */
package com.tordevik.watermark.snappysmoothscroller;

import android.graphics.PointF;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class StaggeredVectorProvider implements SnappySmoothScroller.VectorProvider {

    private final StaggeredGridLayoutManager layoutManager;

    StaggeredVectorProvider(StaggeredGridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Returns -1 when the target lies before the first laid-out child and +1 otherwise, with
     * reverse layout swapping the two. For example, first child 10, target 3, not reversed gives
     * -1. With no children the result is -1, or +1 when reversed.
     */
    private int getDirection(int targetPosition) {
        int vDeltaJump, hDeltaJump;

        int firstChildPos = getFirstChildPosition();

        if (layoutManager.getChildCount() == 0) {
            vDeltaJump = layoutManager.getReverseLayout() ? 1 : -1;
            hDeltaJump = layoutManager.getReverseLayout() ? 1 : -1;
        } else {
            hDeltaJump = (targetPosition < firstChildPos) != layoutManager.getReverseLayout() ? -1 : 1;
            vDeltaJump = (targetPosition < firstChildPos) != layoutManager.getReverseLayout() ? -1 : 1;
        }

        return layoutManager.getOrientation() == StaggeredGridLayoutManager.HORIZONTAL ? hDeltaJump : vDeltaJump;
    }

    private int getFirstChildPosition() {
        final int childCount = layoutManager.getChildCount();
        // With no children laid out, the first position counts as 0.
        return childCount == 0 ? 0 : layoutManager.getPosition(layoutManager.getChildAt(0));
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        final int direction = getDirection(targetPosition);
        if (direction == 0) return null;

        final PointF vector;
        if (layoutManager.getOrientation() == StaggeredGridLayoutManager.HORIZONTAL) {
            vector = new PointF(direction, 0);
        } else {
            vector = new PointF(0, direction);
        }

        return vector;
    }
}
