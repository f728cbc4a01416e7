/*
 * Rewrites the shared-element mapping of a transition whenever its sharedViews list is not empty.
 * Names that do not start with "android" are removed from the name list and the map, and each
 * listed view is then added under the name y.L returns for it. In f, each listed view is measured
 * and laid out again at its current size and position.
 */
package com.privevel.mygallery.util.f;

import android.view.View;

import androidx.core.app.SharedElementCallback;

import d.h.m.y;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SharedViewCallback extends SharedElementCallback {

    private final List<View> sharedViews = new ArrayList<>();

    /**
     * EXACTLY specs at the current width and height and a layout at the current bounds keep the
     * view's size and position while its children are measured and laid out again.
     */
    private void measureAndLayout(View view) {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(
                view.getWidth(),
                View.MeasureSpec.EXACTLY
            ),
            View.MeasureSpec.makeMeasureSpec(
                view.getHeight(),
                View.MeasureSpec.EXACTLY
            )
        );

        view.layout(
            view.getLeft(),
            view.getTop(),
            view.getRight(),
            view.getBottom()
        );
    }

    /**
     * Returns the names to drop, those that do not start with "android"; for example ["android:x",
     * "photo"] gives ["photo"].
     */
    private List<String> removeAndroidNames(
        List<String> names
    ) {
        List<String> out = new ArrayList<>(names.size());

        for (String name : names) {
            if (name.startsWith("android")) {
                continue;
            }

            out.add(name);
        }

        return out;
    }

    private void removeNames(
        List<String> names,
        Map<String, View> sharedElements,
        List<String> namesToRemove
    ) {
        if (namesToRemove.size() <= 0) {
            return;
        }

        // removeAll deletes every occurrence, so duplicate names are dropped too; each map entry
        // is removed by its key.
        names.removeAll(namesToRemove);

        for (String name : namesToRemove) {
            sharedElements.remove(name);
        }
    }

    @Override
    public void onMapSharedElements(
        List<String> names,
        Map<String, View> sharedElements
    ) {
        // With no registered views, the mapping the framework built is left untouched.
        if (sharedViews.isEmpty()) {
            return;
        }

        List<String> namesToRemove =
            removeAndroidNames(
                names
            );

        removeNames(names, sharedElements, namesToRemove);

        for (View view : sharedViews) {
            String name = y.L(view);
            names.add(name);
            // requireNonNull throws NullPointerException for a view without a name, and by then
            // the null has already been appended to names.
            sharedElements.put(Objects.requireNonNull(name), view);
        }
    }

    @Override
    public void f(
        List<String> names,
        List<View> sharedElements,
        List<View> sharedElementSnapshots
    ) {
        // Only the registered views are touched; the name and snapshot lists passed in are not
        // read.
        for (View view : sharedViews) {
            measureAndLayout(view);
        }
    }
}
