/*
 * Adjusts a GridLayoutManager's column count to the RecyclerView's actual width. When adaptive
 * columns are on, it picks the count whose column width comes closest to a DisplayUtils reference
 * width divided by the requested count. The spanCount field keeps the requested count, while
 * computed counts go straight to the base class. If the view has no width yet, the computation is
 * put off to a one-shot global layout listener.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * class that calculates the optimum column number for grids
 * given a minimum width of a column and a default screen width
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached view alive; cleared on detach, and without it
     * computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * The last requested count. It serves as both the lower bound of the search and the divisor
     * for the ideal width, and is never overwritten by computed values.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so it runs only once; the removal method was renamed in Jelly Bean.
         */
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(spanCount)
            );
        }
    }

    /**
     * Searches counts from currentSpanCount up to currentSpanCount + 8 and stops once the width
     * error starts rising. Example: reference width 1000 and request 2 give an ideal of 500; on a
     * 1600 px view, 2 gives 800 (off by 300), 3 gives 533 (off by 33) and 4 gives 400 (off by 100,
     * worse), so the result is 3. The result is never below the requested count.
     */
    protected final int computeSpanCount(int currentSpanCount) {
        int rc = currentSpanCount;
        RecyclerView rv = recyclerViewRef.get();
        if (rv != null) {

            if (rv.getWidth() == 0) {
                // not laid out yet: recompute once the width is known
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(rv));
            } else {
                Context context = rv.getContext();
                // With adaptive columns off, the requested count is kept.
                if (DisplayUtils.useAdaptiveColumns(context)) {
                    int idealTrackWidth = DisplayUtils.getReferenceGridWidth(context),
                            diff, minDiff = Integer.MAX_VALUE;
                    idealTrackWidth /= currentSpanCount;
                    int possibleSpanCount = rc,
                            lastDiff = Integer.MAX_VALUE,
                            min = currentSpanCount,
                            max = min + 9;
                    for (int i = min; i < max; i++) {
                        diff = Math.abs(rv.getWidth() / i - idealTrackWidth);
                        if (diff < minDiff) {
                            possibleSpanCount = i;
                            minDiff = diff;
                        } else if (diff > lastDiff) {
                            break;
                        }
                        lastDiff = diff;
                    }
                    rc = possibleSpanCount;
                }
            }
        }
        return rc;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Uses super so the computed value does not replace the requested count kept in the field.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
