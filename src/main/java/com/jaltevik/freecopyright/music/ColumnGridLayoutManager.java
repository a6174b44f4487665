/*
 * Adjusts a grid's column count to the width of its RecyclerView. It does this when the view is
 * attached, and again after the first layout if the width was not known yet. calculateSpanCount
 * treats the current span count as a minimum and, on large screens, searches upward from it.
 * setSpanCount is overridden so that the count it last set becomes the minimum for the next
 * calculation.
 */
package com.jaltevik.freecopyright.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so this manager does not keep a detached RecyclerView alive; it is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Mirrors the value last passed to setSpanCount, to seed the next calculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Never returns less than minSpanCount. For example, with minimum 2, screen width 1200 and
     * recycler width 1000, the target is 600. Span 2 gives items 500 wide (off by 100), and span 3
     * gives 333 (off by 267). That is worse than before, so the search stops and 2 is kept.
     */
    protected final int calculateSpanCount(int minSpanCount) {
        int sCount = minSpanCount;
        RecyclerView recycler;
        Context context;
        if ((recycler = recyclerRef.get()) == null
        ) {
            return sCount;
        }
        // check the availability of width. It might be zero when the
        // recycler's layout is not established yet.
        if (recycler.getWidth() == 0) {
            // Defers the calculation to the first global layout, when the width is known; until
            // then the minimum is returned.
            ViewTreeObserver vto = recycler.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recycler));
            return sCount;
        }
        // pick the span count, among the next 9 from the minimum, whose item
        // width is closest to the screen width divided by the minimum
        if (ScreenUtils.isLargeScreen(context = recycler.getContext())) {
                int recyclerWidth = recycler.getWidth();
                int screenWidth = ScreenUtils.getScreenWidth(context);
                int targetWidth = screenWidth / sCount;
                int lastDiffWidth = Integer.MAX_VALUE;
                int itemRange = 9;
                int minDiffWidth = Integer.MAX_VALUE;
                int chosenSpan = sCount;
                for (int i = 0; i < itemRange; i++) {
                    int span = minSpanCount + i;
                    int itemWidth = recyclerWidth / span;
                    int diffWidth = Math.abs(itemWidth - targetWidth);
                    if (diffWidth < minDiffWidth) {
                        chosenSpan = span;
                        minDiffWidth = diffWidth;
                    } else if (diffWidth > lastDiffWidth) {
                        break;
                    }
                    lastDiffWidth = diffWidth;
                }
                sCount = chosenSpan;
            } else {
                recycler.getWidth();
            }

        return sCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        int spanCount = calculateSpanCount(this.spanCount);
        this.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * One-shot listener: it removes itself before recalculating, so later layouts do not trigger
     * it again.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recycler;

        public SpanCountUpdater(RecyclerView recycler) {
            this.recycler = recycler;
        }

        @Override
        @SuppressWarnings("deprecation") // removeGlobalOnLayoutListener is needed below API 16
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from API 16, so older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // update layoutManager
            ((GridLayoutManager) this.recycler.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
