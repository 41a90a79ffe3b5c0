/*
 * RecyclerView that drops its adapter whenever it is taken off its window, so a detached list no
 * longer holds the adapter.
 */
package com.valvoria.neffex;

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

    /**
     * The superclass detach runs first; passing true to swapAdapter then removes and recycles the
     * existing item views along with the adapter.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // release the adapter once the view leaves the window
        swapAdapter(null, true);
    }

}
