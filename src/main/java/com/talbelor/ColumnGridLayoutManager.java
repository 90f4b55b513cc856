package com.talbelor;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayout manager that calculates the ideal number of columns in the grid, based on the
 * width of the recycler view and the target column width for the device. It ensures that the
 * column width is as close to the target column width as possible.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** the recycler view for which we determine the column widths */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /** the span count that was last set */
    protected int spanCount;

    /** the minimum span count given at construction */
    protected final int minSpanCount;

    public ColumnGridLayoutManager(Context context, int minSpanCount) {
        super(context, minSpanCount);
        this.minSpanCount = minSpanCount;
    }

    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            // we do not know the recycler, so leave the span count alone
            return minSpanCount;
        } else {
            if (recycler.getWidth() == 0) {
                // recycler not yet laid out - wait until laid out before updating span count
                ViewTreeObserver observer = recycler.getViewTreeObserver();
                // The listener removes itself after the first layout. Each call made while the
                // width is still 0 adds another listener.
                observer.addOnGlobalLayoutListener(
                        new SpanCountLayoutListener(recycler));
                // for now, leave the span count as it is - it will later be changed in the
                // layout listener below
                return minSpanCount;
            } else {
                Context context = recycler.getContext();
                if (UiUtils.useDynamicColumns(context)) {
                    // calculate the ideal span count
                    int width = recycler.getWidth();
                    // minSpanCount must be at least 1, as it divides here. Example: target grid
                    // width 1200 with minSpanCount 2 gives a target column width of 600.
                    int targetWidth = UiUtils.getTargetGridWidth(context) / minSpanCount;
                    int wastedSpace = Integer.MAX_VALUE;
                    int previousDiff = Integer.MAX_VALUE;
                    int bestSpanCount = minSpanCount;
                    // try up to 9 span counts, starting at the minimum
                    for (int i = 0; i < 9; i++) {
                        int checkSpanCount = minSpanCount + i;
                        // Example with width 1080 and target 600: 2 spans give 540, diff 60, the
                        // best so far. 3 spans give 360, diff 240, larger than the previous 60, so
                        // the search stops and returns 2.
                        int columnWidth = width / checkSpanCount;
                        int diff = Math.abs(columnWidth - targetWidth);
                        // if we found a span count that results in a smaller waste than
                        // previous, assign the new best span count
                        if (diff < wastedSpace) {
                            wastedSpace = diff;
                            bestSpanCount = checkSpanCount;
                        } else if (diff > previousDiff) {
                            // difference is growing, so stop trying more span counts
                            break;
                        }
                        // Updated on every pass, including improvements, so the stop test compares
                        // with the immediately preceding count.
                        previousDiff = diff;
                    }
                    return bestSpanCount;
                }
                // no changes to span count
                return minSpanCount;
            }
        }
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Recomputes on every attach, starting from the minimum given at construction.
        setSpanCount(computeSpanCount(minSpanCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes computeSpanCount return its argument unchanged until the
        // manager is attached again.
        recyclerRef = new WeakReference<>(null);
    }

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        /** the recycler */
        private RecyclerView recyclerView;

        /**
         * Creates an instance for the given recycler view.
         *
         * @param recyclerView the recycler view
         */
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before API 16 only the removeGlobalOnLayoutListener name exists.
            // removeOnGlobalLayoutListener replaces it from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            // Runs after layout, when the width is normally known. If it is still 0,
            // computeSpanCount adds a new listener and keeps the count.
            layoutManager.setSpanCount(computeSpanCount(minSpanCount));
        }
    }
}
