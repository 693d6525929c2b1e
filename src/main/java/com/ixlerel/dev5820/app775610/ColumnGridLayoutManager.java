/*
 * Extends GridLayoutManager so that on tablets the column count is chosen again when the
 * RecyclerView attaches, aiming for columns about as wide as the screen width divided by the
 * starting count. If the view has no width yet, a one-shot SpanUpdateListener repeats the
 * calculation after the next layout pass. The view is held through a weak reference that is
 * cleared on detach.
 */
package com.ixlerel.dev5820.app775610;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Empty while detached, so calculateSpanCount then returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the value last passed to setSpanCount, so each recalculation starts from the current
     * count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Calculates the span count whose column width comes closest to the screen width divided by
     * the initial span count. If the view has not been laid out yet, the calculation is repeated
     * after the next layout pass.
     */
    protected final int calculateSpanCount(final int initialSpanCount) {
        final RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return initialSpanCount;
        }

        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(rv));
            return initialSpanCount;
        }

        Context ctx = rv.getContext();
        if (!ThemeUtils.isTablet(ctx)) {
            return initialSpanCount;
        }

        final int containerWidth = rv.getWidth();
        // Example: a 1200 px screen with an initial count of 3 gives 400 px; for a 1600 px
        // container, 3 columns differ by 133, 4 by 0 and 5 by 80, which exceeds the previous
        // difference, so 4 is returned.
        final int recommendedWidth = ThemeUtils.getScreenWidth(ctx) / initialSpanCount;
        int bestSpanCount = initialSpanCount;
        int minDiff = Integer.MAX_VALUE;
        int prevDiff = Integer.MAX_VALUE;

        // At most nine counts from initialSpanCount upwards are tried, and the search stops once
        // the difference starts growing.
        for (int i = 0; i < 9; i++) {
            final int tmpSpanCount = initialSpanCount + i;
            int diff = Math.abs((containerWidth / tmpSpanCount) - recommendedWidth);
            if (diff < minDiff) {
                bestSpanCount = tmpSpanCount;
                minDiff = diff;
            } else if (diff > prevDiff) {
                return bestSpanCount;
            }
            prevDiff = diff;
        }
        return bestSpanCount;
    }

    /**
     * The following code initiates the span count update mechanism
     */

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so that it runs once per registration; before
                // Jelly Bean only the deprecated removal method exists.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
