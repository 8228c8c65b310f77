package com.dorvenex.pd;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adapts its span count to the width of the attached
 * {@link RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the layout manager does not keep a detached view alive. An empty reference means
     * not attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    protected int currentSpanCount;

    /**
     * Constructor initializing new GridLayoutManager instance.
     *
     * @param context the context
     * @param spanCount initial number of columns
     */
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates the number of spans based on {@link RecyclerView} width
     * and the preferred column width.
     * @return the number of columns
     */
    protected final int computeSpanCount(int initialSpanCount) {
        // Returns initialSpanCount unchanged in three cases: no view is attached, the view has no
        // width yet (a one-shot listener then retries after layout), or the display is in
        // landscape.
        final RecyclerView recyclerView = recyclerViewRef.get();
        int result = initialSpanCount;
        if (recyclerView == null) {
            // Wait for recycler view to become available
        } else if (recyclerView.getWidth() == 0) {
            // Wait until RecyclerView is laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(recyclerView));
        } else {
            final Context context = recyclerView.getContext();
            final int columnStepSize = 1;
            final int columnStepsToAttempt = 9;
            if (DisplayUtils.isPortrait(context)) {
                // Search from initialSpanCount upwards for the column count whose
                // column width is closest to the preferred column width.
                int bestColumnCount = initialSpanCount;

                // Initially, we set the largest possible to minimum column width deviation
                int minMinColWidthDeviation = Integer.MAX_VALUE;
                int lastColWidthDeviation = Integer.MAX_VALUE;

                int widthInPx = recyclerView.getWidth();
                // The preferred column width is the display width split into initialSpanCount
                // columns; an initialSpanCount of 0 would divide by zero. Example: a 1080 px
                // display and initialSpanCount 2 give 540. A 1000 px view then gives 500 (off by
                // 40) for 2 columns and 333 (off by 207) for 3, so the search stops and keeps 2.
                int prefMinColWidthInPx =
                        DisplayUtils.getDisplayWidth(context) / initialSpanCount;
                // Tries at most nine counts, from initialSpanCount to initialSpanCount+8, and
                // stops once the deviation grows.
                for (int columnsStep = 0; columnsStep < columnStepsToAttempt; columnsStep++) {
                    int attemptedNumOfColumns = initialSpanCount + columnStepSize * columnsStep;
                    int attemptedColumnWidthInPx = widthInPx / attemptedNumOfColumns;
                    int colWidthDeviationInPx =
                            Math.abs(attemptedColumnWidthInPx - prefMinColWidthInPx);
                    // If the deviation decreased, pick the attempted number of columns
                    if (colWidthDeviationInPx < minMinColWidthDeviation) {
                        bestColumnCount = attemptedNumOfColumns;
                        minMinColWidthDeviation = colWidthDeviationInPx;
                    }
                    // Else, stop once the deviation starts growing again
                    else if (colWidthDeviationInPx > lastColWidthDeviation) {
                        break;
                    }
                    lastColWidthDeviation = colWidthDeviationInPx;
                }
                result = bestColumnCount;
            } else {
                // Otherwise the requested span count is kept
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Starts from the last count passed to setSpanCount, so a recomputed result feeds the next
        // computation.
        setSpanCount(computeSpanCount(currentSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view,
                                     final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded so every recomputation begins from the latest count.
        currentSpanCount = spanCount;
    }

    /**
     * Listener used to add span update on recycler view layout.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Creates new OnGlobalLayoutListener used to add span update on
         * recycler view layout.
         *
         * @param recyclerView the recyclerView which will be updated
         */
        public SpanUpdateListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            // The listener removes itself first so it runs only once. Below API 16 only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the view's layout manager is a GridLayoutManager.
            final RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
            ((GridLayoutManager) layoutManager).setSpanCount(
                    computeSpanCount(currentSpanCount));
        }
    }
}
