package com.mitetro.murottal30juz;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount){
        super(context, spanCount);
    }

    /**
     * Tries to calculate the number of columns needed to display the grid in a given column width,
     * using the span count as a suggested minimum.
     * @param suggestedCount an initial suggested number of columns. This may not be final however,
     * as span count calculation happens in a listener after the layout pass.
     * @return the right number of columns.
     */
    protected final int computeSpanCount(final int suggestedCount){
        // Before onAttachedToWindow, or after detach, there is no view to measure and the
        // suggested count is used.
        final RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null){
            return suggestedCount;
        } else {
            // Width is 0 before the first layout pass; the listener recomputes once the view has
            // been measured.
            if(recyclerView.getWidth() == 0) {
                final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
                return suggestedCount;
            }

            final Context context = recyclerView.getContext();
            final boolean landscape = ScreenUtils.isLandscape(context);
            if(landscape) {
                final int width = recyclerView.getWidth();
                final int columns = suggestedCount;
                // Target column width is the screen width split into suggestedCount columns; e.g.
                // 1920 / 3 = 640 px.
                final int minimumWidth = ScreenUtils.getScreenWidth(context) / suggestedCount;

                int bestGuess = columns;
                int deviance = Integer.MAX_VALUE;
                int minDeviance = Integer.MAX_VALUE;
                final int tries = 9;

                // Tries suggestedCount to suggestedCount + 8 columns and keeps the one whose width
                // is closest to the target, stopping as soon as the difference grows. With width
                // 1800 and target 640: 3 columns give a difference of 40, 4 give 190, so 3 is
                // returned.
                for (int i=0; i<tries; i++){
                    final int candidate = columns + i;
                    deviance = Math.abs((width / candidate) - minimumWidth);
                    if(deviance < minDeviance) {
                        minDeviance = deviance;
                        bestGuess = candidate;
                    } else if (deviance > minDeviance){
                        return bestGuess;
                    }
                }
                return bestGuess;
            } else {
                return suggestedCount;
            }
        }
    }



    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // spanCount is assigned only through setSpanCount, which the constructor already calls,
        // so it holds the count that the manager was made with.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{

        private RecyclerView recyclerView;

        public ColumnLayoutListener(final RecyclerView recyclerView){
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs only once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Uses the outer manager's stored count as the suggestion, so repeated recomputation
            // always starts from the last value set.
            final int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            layoutManager.setSpanCount(spanCount);
        }
    }
}
