/*
 * A RecyclerView that drops its adapter, removing and recycling the existing child views, each
 * time it is detached from the window. The view holds no adapter afterwards.
 */
package com.mivorio.dev603083.app845499;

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
        // The superclass detach runs first, and only then is the adapter swapped out.
        super.onDetachedFromWindow();
        // Detach the adapter when we are detached from the window
        swapAdapter(null, true);
    }
}
