package com.valsara.exifswissknife.activity.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int spanCount;

    public GridSpacingItemDecoration(int spacing, int columns) {
        this.spacing = spacing;
        spanCount = columns;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(rect, "outRect");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(state, "state");
        int pos = parent.getChildAdapterPosition(view);
        // spanCount must be positive or this divides by zero; with spanCount 1 every item takes
        // the first branch, with both outer edges.
        int column = pos % spanCount;
        // Outer edges get the full spacing, edges between columns get half
        if (column == 0) {
            rect.left = spacing;
            rect.right = spanCount == 1 ? spacing : spacing / 2;
        } else if (column == spanCount - 1) {
            rect.left = spacing / 2;
            rect.right = spacing;
        } else {
            rect.left = spacing / 2;
            rect.right = spacing / 2;
        }
        // Every row gets top spacing and none below, so the last row has no bottom gap.
        rect.top = spacing;
        rect.bottom = 0;
    }
}
