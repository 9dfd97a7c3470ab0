/*
 * A RecyclerView that removes its adapter each time it is detached from its window.
 */
package com.landavia.mp3.nolemot;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A null adapter unhooks the list from its data, and true also removes and recycles the
        // item views it is showing.
        swapAdapter(null, true);
    }
}
