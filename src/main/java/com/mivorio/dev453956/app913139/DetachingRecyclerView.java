/*
 * A RecyclerView that releases its adapter whenever it is detached from the window.
 */
package com.mivorio.dev453956.app913139;

import android.content.Context;
import android.util.AttributeSet;

public class DetachingRecyclerView extends
        android.support.v7.widget.RecyclerView {
    public DetachingRecyclerView(Context c) {
        super(c);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes and recycles the current child views, so the adapter and
        // its views stop being held by this view.
        swapAdapter(null, true);
    }
}
