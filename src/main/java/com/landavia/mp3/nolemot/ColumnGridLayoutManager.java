package com.landavia.mp3.nolemot;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, when adaptive columns are enabled, picks its column count from the
 * RecyclerView's measured width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * RecyclerView being managed by this instance.
   */
  protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

  /**
   * Requested number of columns
   */
  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    this.spanCount = spanCount;
  }


  /**
   * Calculates the optimum number of columns to display items of a fixed size in a window of
   * arbitrary size to ensure a fairly consistent width in different window sizes for devices
   * within a common media size category.
   * @param requestedSpanCount The number of columns; used as a constant offset and minimum value
   *                           when confronted with invalid dimensions
   * @return The recommended span count
   */
  protected final int calculateSpanCount(int requestedSpanCount) {
    final RecyclerView recyclerView = this.recyclerView.get();
    if (recyclerView == null) {
      // With no attached view there is nothing to measure, so the requested count stands.
      return requestedSpanCount;
    }

    // Width is 0 before the first layout. The listener recalculates once a width exists.
    if (recyclerView.getWidth() == 0) {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
              new SpanCountListener(recyclerView));
      return requestedSpanCount;
    }

    final Context context = recyclerView.getContext();
    // Example with reference width 1200 and a request of 3, giving a target of 400 per column. At
    // a width of 1800, 3 columns are 600 wide (off by 200), 4 are 450 (off by 50), 5 are 360 (off
    // by 40), and 6 are 300 (off by 100). The loop stops at 6 and returns 5. It tries at most
    // requested through requested+8 and never returns fewer than requested.
    if (DisplayUtils.useAdaptiveColumns(context)) {
      int recyclerWidth = recyclerView.getWidth();
      int targetWidth = DisplayUtils.getReferenceWidth(context) / requestedSpanCount;
      int dw;
      int spanCount = requestedSpanCount;
      int dwPrevious = Integer.MAX_VALUE;
      int dwMin = Integer.MAX_VALUE;
      for (int incr = 0; incr < 9; ++incr) {
        int testSpanCount = requestedSpanCount + incr;
        dw = Math.abs(recyclerWidth / testSpanCount - targetWidth);
        if (dw < dwPrevious) {
          dwPrevious = dw;
          spanCount = testSpanCount;
        } else if (dw > dwMin) {
          // Turns out if we add more columns the difference between recycler view width and target
          // width will increase so we know we can terminate with the best span count we can find.
          break;
        }
        dwMin = dw;
      }
      return spanCount;
    }

    return requestedSpanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // Stored before calculating because calculateSpanCount reads this reference.
    this.recyclerView = new WeakReference<RecyclerView>(view);
    this.setSpanCount(calculateSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    // Once cleared, later calculations return the requested count unchanged.
    this.recyclerView = new WeakReference<RecyclerView>(null);
  }

  protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onGlobalLayout() {
      // Removed first so the listener fires only once. Before SDK 16 only the deprecated
      // removeGlobalOnLayoutListener exists.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager) this.recyclerView.getLayoutManager())
          .setSpanCount(calculateSpanCount(spanCount));
    }
  }
}
