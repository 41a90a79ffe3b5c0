/*
 * Chooses the grid's column count from the RecyclerView's measured width, so each item lands near
 * the reference width divided by the default count. If the view has no width yet, it defers the
 * calculation to the next global layout.
 */
package com.valvoria.neffex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Set by the setSpanCount override, so it holds the last count applied and serves as the
     * default for the next calculation.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so the recalculation runs only once per
            // registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the default when no view is attached, when the view is not yet measured, or when
     * DisplayUtils reports a single-column layout. Example: default 2, reference width 1000
     * (desired 500), view width 1600. Two columns give 800 (off by 300), three give 533 (off by
     * 33), and four give 400 (off by 100, which is larger than 33), so the loop stops and returns
     * 3.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            // Default
            return defaultSpanCount;
        else if (recyclerView.getWidth() == 0)
            // Non-measured...
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        else {
            final Context context = recyclerView.getContext();
            if (DisplayUtils.isMultiColumnLayout(context)) {
                // Compute desired *item* width (in pixels)
                final int width = recyclerView.getWidth();
                final int desiredItemWidth = DisplayUtils.getReferenceWidth(context) / defaultSpanCount;

                // Try up to nine column counts, stopping once the deviation starts growing
                int spanCount = defaultSpanCount;
                int minDelta = Integer.MAX_VALUE,
                        prevDelta = Integer.MAX_VALUE,
                        offset = 0;
                while (offset < 9) {
                    int columns = defaultSpanCount + offset;
                    int delta = Math.abs(width / columns - desiredItemWidth);
                    // An equal delta neither replaces the best count nor stops the loop.
                    if (delta < minDelta) {
                        spanCount = columns;
                        minDelta = delta;
                    } else if (delta > prevDelta) {
                        // Bail-out
                        break;
                    }
                    offset++;
                    prevDelta = delta;
                }
                return spanCount;
            }
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference is weak, so the manager does not keep a detached view alive; it is cleared
        // again on detach.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}
