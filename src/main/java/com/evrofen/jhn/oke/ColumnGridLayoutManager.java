package com.evrofen.jhn.oke;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that picks its column count from the RecyclerView's width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * GridLayoutManager's constructor sets the span count through the overridden setSpanCount.
     * This field has no initializer, so that value survives after super() returns.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns requestSpanCount unchanged when there is no attached recycler, when its width is not
     * yet known, or when not in landscape.
     */
    protected final int computeSpanCount(int requestSpanCount) {
        // Bail out if we don't yet have a recycler reference.
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return requestSpanCount;
        }

        // If we don't yet know the recycler width listen for changes to it.
        if (recycler.getWidth() == 0) {
            // Adds another listener on each call while the width is 0. Each listener removes
            // itself on its first layout.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutSpanListener(recycler));
            return requestSpanCount;
        }

        Context context = recycler.getContext();
        if (ScreenUtils.isLandscape(context)) {
            int currentSpans = requestSpanCount;
            int width = recycler.getWidth();
            // requestSpanCount must be at least 1. Example: screen 1920, request 3 gives a target
            // of 640. A recycler width of 1800 gives 600 for 3 columns (off by 40) and 450 for 4
            // columns (off by 190), so the loop stops and returns 3.
            int targetSize = ScreenUtils.getScreenWidth(context) / currentSpans;
            // Try up to nine column counts, keeping the one whose column width is closest to the target
            int bestColumnRemainder = Integer.MAX_VALUE;
            int firstColumnCount = currentSpans;
            int previousColumnRemainder = bestColumnRemainder;
            // Tries at most nine counts, and stops once the difference starts growing again.
            for (int testSpans = currentSpans; testSpans < currentSpans + 9; testSpans++) {
                int columnWidth = width / testSpans;
                int columnRemainder = Math.abs(columnWidth - targetSize);
                if (columnRemainder < bestColumnRemainder) {
                    firstColumnCount = testSpans;
                    bestColumnRemainder = columnRemainder;
                } else if (columnRemainder > previousColumnRemainder) {
                    break;
                }
                previousColumnRemainder = columnRemainder;
            }
            return firstColumnCount;
        } else {
            return requestSpanCount;
        }
    }

    protected final class GlobalLayoutSpanListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * A strong reference that is held until onGlobalLayout removes this listener.
         */
        private RecyclerView recyclerView;

        public GlobalLayoutSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener is only available from API 16
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // update the span count
            GridLayoutManager manager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            // Starts from the last span count set, so each recomputation uses the previous result
            // as its request.
            manager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // store a reference to our recycler
        recyclerRef = new WeakReference<>(view);

        // compute and store the default span count
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // remove our reference to the recycler
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Kept so later recomputations start from the value last set.
        this.spanCount = spanCount;
    }
}
