/*
 * Reacts to nested scrolling of a FloatingActionButton placed in a CoordinatorLayout. A vertical
 * scroll from a RecyclerView is accepted, each scroll step that consumed vertical distance calls
 * l() on a visible button, and the end of every nested scroll calls t().
 */
package com.privevel.mygallery.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabBehavior extends FloatingActionButton.Behavior {

    public FabBehavior() {
    }

    /**
     * The (Context, AttributeSet) constructor lets CoordinatorLayout create the behavior from
     * layout XML, while the empty constructor serves creation in code.
     */
    public FabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

        // Math.abs makes upward and downward steps count alike; a step where dyConsumed is 0 does
        // nothing, and neither does one on a button that is not VISIBLE.
        if (Math.abs(dyConsumed) > 0 && child.getVisibility() == View.VISIBLE) {
            child.l();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int axes, int type) {
        // CoordinatorLayout delivers the later nested scroll and stop calls only if this returns
        // true; the extra clause accepts any vertical scroll whose target is a RecyclerView, even
        // when the superclass declines.
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type) || ((axes & View.SCROLL_AXIS_VERTICAL) != 0 && target instanceof RecyclerView);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int i1) {
        super.onStopNestedScroll(coordinatorLayout, child, target, i1);
        // Called on every stop, whether or not any step during the scroll reached the l() call.
        child.t();
    }
}
