package com.tordevik.watermark.utility;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class UniformSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    // Without the edge, each item keeps half the space, so two neighbours are one space apart
    public UniformSpacingDecoration(int i, boolean includeEdge) {
        this.space = includeEdge ? i : i / 2;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        rect.set(this.space, this.space, this.space, this.space);
    }
}
