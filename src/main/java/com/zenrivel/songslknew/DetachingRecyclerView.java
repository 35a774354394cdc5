/*
 * A RecyclerView that drops its adapter each time it is detached from its window; the three
 * constructors only pass through to the standard ones used from code and layouts.
 */
package com.zenrivel.songslknew;

import android.support.v7.widget.RecyclerView;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(android.content.Context context) {
        super(context);
    }

    public DetachingRecyclerView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(android.content.Context context, android.util.AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views, and the null adapter leaves
        // the view without one until an adapter is set again.
        swapAdapter(null, true);
    }
}
