/*
 * Widens a grid's column count on tablets so each column keeps about the width it would have
 * across the full screen at the base count. The base count is kept in spanCount through
 * setSpanCount. The count handed to GridLayoutManager is recomputed from it on attach, and again
 * after the next layout if the view had no width yet. computeSpanCount returns the base count
 * whenever the weak view reference is empty, which is the case outside attach and detach.
 */
package com.mivorio.dev476632.app481810;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerView = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() != 0) {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isTablet(context)) {
                int width = recyclerView.getWidth();
                int columnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
                // Pick the span count whose column width comes closest to the target column width.
                int bestDiff = Integer.MAX_VALUE;
                int bestSpanCount = spanCount;
                // Tries the base count and up to eight more, stopping as soon as the gap grows; an
                // equal gap keeps the smaller count and goes on. Example: a 1200 screen with base
                // 3 gives a target of 400, and a 2000-wide view scores 3→266, 4→100, 5→0, 6→67, so
                // 5 is returned.
                for (int offset = 0; offset < 9; offset++) {
                    int candidate = spanCount + offset;
                    int diff = Math.abs((width / candidate) - columnWidth);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestSpanCount = candidate;
                    } else if (diff > bestDiff) {
                        break;
                    }
                }
                return bestSpanCount;
            }
            recyclerView.getWidth();
            return spanCount;
        }
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        return spanCount;
    }

    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        // The widened count goes to the grid only; spanCount keeps the base count.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference makes any later computeSpanCount, including one from a pending
        // SpanCountUpdater, return the base count.
        this.recyclerView = new WeakReference<>(null);
    }

    public void setSpanCount(int count) {
        super.setSpanCount(count);
        this.spanCount = count;
    }

    // Recomputes the span count once the RecyclerView has been laid out.
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public final void onGlobalLayout() {
            // Removes itself before recomputing so it runs once; below API 16 the older method
            // name is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // If the view still has no width here, computeSpanCount registers another listener.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
