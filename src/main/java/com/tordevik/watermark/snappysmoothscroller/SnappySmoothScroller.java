/*
 * Smooth scroller that lands a target item at the start, the end, the center, or just inside the
 * visible area, as snapMode chooses, without scrolling past the list's first or last item. Layout
 * managers build one per scroll through the Builder. While the target is off screen, the first
 * seek step estimates the remaining distance and, for long jumps, shortens each step. Once the
 * target is laid out, onTargetFound applies one final snapping move.
 */
package com.tordevik.watermark.snappysmoothscroller;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SnappySmoothScroller extends LinearSmoothScroller {

    /**
     * Time in ms of the final snap move, and the total time spread over a long off-screen jump.
     */
    private int duration = 300;
    private int shortDuration = 250;
    private Interpolator interpolator = new DecelerateInterpolator();

    private SnapGravity snapMode = SnapGravity.VISIBLE;

    /**
     * Extra pixels added past the box start (START, VISIBLE) or kept before the box end (END,
     * VISIBLE); both default to 0.
     */
    private int startOffset;
    private int endOffset;

    private SnappySmoothScroller(Context context) {
        super(context);
    }

    private VectorProvider vectorProvider;

    /**
     * Shared sentinel meaning the distance was estimated and was short, so default timing applies.
     * Identity comparison keeps it apart from a real vector.
     */
    private static final ScrollVector ZERO_VECTOR = new ScrollVector(0F, 0F);

    /**
     * Null until the first seek step computes it, then either a real vector or ZERO_VECTOR.
     */
    private ScrollVector scrollVector;

    /**
     * Keeps a negative horizontal move from pulling the last item's right edge inside the padded
     * right bound, but only when the last adapter item is laid out. For example, width 1000, no
     * padding and a right edge at 1300 give -300, so a dx of -500 becomes -300. Returns 0 when
     * there is no manager or it can't scroll horizontally.
     */
    private int clampRight(int dx) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null || !layoutManager.canScrollHorizontally()) return 0;
        final View lastChild = layoutManager.getChildAt(layoutManager.getChildCount() - 1);
        if (layoutManager.getPosition(lastChild) == layoutManager.getItemCount() - 1) {
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) lastChild.getLayoutParams();
            final int childRight = layoutManager.getWidth() - layoutManager.getPaddingRight()
                    - (layoutManager.getDecoratedRight(lastChild) + lp.rightMargin);
            if (dx < childRight) {
                return childRight;
            }
        }
        return dx;
    }

    /**
     * Mirror of clampRight for the first item. For example, no padding and a left edge at -200
     * give 200, so a dx of 500 becomes 200 and the first item stops at the padded left bound.
     */
    private int clampLeft(int dx) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null || !layoutManager.canScrollHorizontally()) return 0;
        final View firstChild = layoutManager.getChildAt(0);
        if (layoutManager.getPosition(firstChild) == 0) {
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) firstChild.getLayoutParams();
            final int childLeft = -(layoutManager.getDecoratedLeft(firstChild) - lp.leftMargin)
                    + layoutManager.getPaddingLeft();
            if (dx > childLeft) {
                return childLeft;
            }
        }
        return dx;
    }

    /**
     * Vertical counterpart of clampLeft, using the first item's top edge and padding.
     */
    private int clampTop(int dy) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null || !layoutManager.canScrollVertically()) return 0;
        final View firstChild = layoutManager.getChildAt(0);
        if (layoutManager.getPosition(firstChild) == 0) {
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) firstChild.getLayoutParams();
            final int childTop = -(layoutManager.getDecoratedTop(firstChild) - lp.topMargin)
                    + layoutManager.getPaddingTop();
            if (dy > childTop) {
                return childTop;
            }
        }
        return dy;
    }

    /**
     * Vertical counterpart of clampRight, using the last item's bottom edge and padding.
     */
    private int clampBottom(int dy) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null || !layoutManager.canScrollVertically()) return 0;
        final View lastChild = layoutManager.getChildAt(layoutManager.getChildCount() - 1);
        if (layoutManager.getPosition(lastChild) == layoutManager.getItemCount() - 1) {
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) lastChild.getLayoutParams();
            final int childBottom = layoutManager.getHeight() - layoutManager.getPaddingBottom()
                    - (layoutManager.getDecoratedBottom(lastChild) + lp.bottomMargin);
            if (dy < childBottom) {
                return childBottom;
            }
        }
        return dy;
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (vectorProvider != null) {
            return vectorProvider.computeScrollVectorForPosition(targetPosition);
        }

        return null;
    }

    @Override
    protected int calculateTimeForScrolling(int dx) {
        // Short or not-yet-estimated scrolls use the standard per-pixel timing.
        if (scrollVector == null || scrollVector == ZERO_VECTOR) return super.calculateTimeForScrolling(dx);

        // Long jumps spread shortDuration over the estimated distance, e.g. 1200 px of a 6000 px
        // estimate at 250 ms gives 50 ms. A result of 0 falls back to default timing.
        final float proportion = (float) dx / scrollVector.distance;
        final int time = (int) (scrollVector.duration * proportion);
        return time > 0 ? time : super.calculateTimeForScrolling(dx);
    }

    @Override
    protected void onSeekTargetStep(int dx, int dy, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {

        // The estimate is made once, on the first step while the target is still off screen.
        if (scrollVector == null) {
            computeScrollVector();
        }

        super.onSeekTargetStep(dx, dy, state, action);
    }

    @Override
    protected void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
        // The int argument is passed through as a snap preference, but calculateDtToFit chooses by
        // snapMode. The negated results are applied with the fixed duration and interpolator.
        final int dy = calculateDyToMakeVisible(targetView, getVerticalSnapPreference());
        final int dx= calculateDxToMakeVisible(targetView, getHorizontalSnapPreference());
        action.update(-dx, -dy, duration, interpolator);
    }

    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {

        switch (snapMode) {
            case START:
                return boxStart - viewStart + startOffset;
            case END:
                return boxEnd - viewEnd - endOffset;
            case CENTER:
                return boxStart + (boxEnd - boxStart - (viewEnd - viewStart)) / 2 - viewStart;
            case VISIBLE:
                int dtStart = boxStart - viewStart + startOffset;
                if (dtStart > 0) {
                    return dtStart;
                }
                int dtEnd = boxEnd - viewEnd - endOffset;
                if (dtEnd < 0) {
                    return dtEnd;
                }

                return 0;
        }

        return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
    }

    @Override
    public int calculateDxToMakeVisible(View targetView, int dx) {
        final int superDx = super.calculateDxToMakeVisible(targetView, dx);
        if(superDx ==0 ) return superDx;
        switch (snapMode) {
            case START:
                return clampRight(superDx);
            case END:
                return clampLeft(superDx);
            case CENTER:
                return superDx > 0 ? clampLeft(superDx) : clampRight(superDx);
        }

        return superDx;
    }

    @Override
    public int calculateDyToMakeVisible(View targetView, int dy) {
        final int superDy = super.calculateDyToMakeVisible(targetView, dy);

        if(superDy ==0 ) return superDy;

        switch (snapMode) {
            case START:
                return clampBottom(superDy);
            case END:
                return clampTop(superDy);
            case CENTER:
                return superDy > 0 ? clampTop(superDy) : clampBottom(superDy);
        }

        return superDy;
    }

    // Estimates the distance to the target; beyond 5000px the short duration is used.
    private void computeScrollVector() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager != null && layoutManager.getChildCount() > 0 && layoutManager.getItemCount() > 0
                && (layoutManager.canScrollHorizontally() || layoutManager.canScrollVertically())) {
            int firstChildPosition = layoutManager.getPosition(layoutManager.getChildAt(0));
            int childCount = layoutManager.getChildCount();

            int itemsWidth = 0;
            int itemsHeight = 0;
            for (int i = 0; i < childCount; i++) {
                View view = layoutManager.getChildAt(i);
                itemsWidth += view.getWidth();
                itemsHeight += view.getHeight();
            }
            // The estimate is the average child size times the number of positions between the
            // first visible child and the target. For example, 10 children totalling 2000 px tall
            // average 200, so going from position 0 to 40 gives a vertical distance of 8000 px.
            int averageWidth = itemsWidth / childCount;
            int averageHeight = itemsHeight / childCount;

            int distanceX = 0;
            if (layoutManager.canScrollHorizontally()) {
                distanceX = Math.abs((firstChildPosition - getTargetPosition()) * averageWidth);
            }

            int distanceY = 0;
            if (layoutManager.canScrollVertically()) {
                distanceY = Math.abs((firstChildPosition - getTargetPosition()) * averageHeight);
            }

            int distance = (int) Math.sqrt(Math.pow(distanceX, 2) + Math.pow(distanceY, 2));

            if (distance > 5000) {
                scrollVector = new ScrollVector(distance, shortDuration);
            }
        }

        // Anything not estimated as long, including an empty list or no manager, ends at
        // ZERO_VECTOR, so the estimate is not retried.
        if (scrollVector == null) {
            scrollVector = ZERO_VECTOR;
        }
    }

    private void setVectorProvider(VectorProvider vectorProvider) {
        this.vectorProvider = vectorProvider;
    }

    private void setShortDuration(int shortDuration) {
        this.shortDuration = shortDuration;
    }

    private void setDuration(int duration) {
        this.duration = duration;
    }

    private void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    private void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    private void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    private void setSnapMode(SnapGravity snapMode) {
        this.snapMode = snapMode;
    }

    public interface VectorProvider {

        PointF computeScrollVectorForPosition(int targetPosition);
    }

    /**
     * Estimated distance in pixels, and the total time in ms for covering it.
     */
    private static class ScrollVector {

        final float distance;

        public final float duration;

        private ScrollVector(float distance, float duration) {
            this.distance = distance;
            this.duration = duration;
        }
    }

    public static class Builder {

        /**
         * -1 marks a duration as unset, so build keeps the scroller's 300 and 250 ms defaults. A
         * null snapMode or interpolator likewise keeps VISIBLE and a DecelerateInterpolator.
         */
        private int duration = -1;
        private int shortDuration = -1;

        private SnapGravity snapMode;
        private Interpolator interpolator;

        private int startOffset;
        private int endOffset;

        private VectorProvider vectorProvider;

        private int targetPosition;

        /**
         * Builds a fresh scroller from the current values. The builder keeps its values, so a
         * layout manager can reuse it for each scroll with only the target changed.
         */
        public SnappySmoothScroller build(Context context) {
            SnappySmoothScroller scroller = new SnappySmoothScroller(context);
            scroller.setTargetPosition(targetPosition);
            if (vectorProvider != null) {
                scroller.setVectorProvider(vectorProvider);
            }

            if (snapMode != null) {
                scroller.setSnapMode(snapMode);
            }

            if (duration >= 0) {
                scroller.setDuration(duration);
            }

            if (interpolator != null) {
                scroller.setInterpolator(interpolator);
            }

            if (shortDuration >= 0) {
                scroller.setShortDuration(shortDuration);
            }

            scroller.setStartOffset(startOffset);
            scroller.setEndOffset(endOffset);

            return scroller;
        }

        public Builder setTargetPosition(int targetPosition) {
            this.targetPosition = targetPosition;
            return this;
        }

        public Builder setVectorProvider(VectorProvider vectorProvider) {
            this.vectorProvider = vectorProvider;
            return this;
        }

        public Builder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public Builder setSnapMode(SnapGravity snapMode) {
            this.snapMode = snapMode;
            return this;
        }
    }
}
