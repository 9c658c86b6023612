/*
 * Releases its adapter whenever the list leaves the window, so a detached RecyclerView holds
 * neither the adapter nor its views.
 */
package com.mivorio.dev476632.app481810;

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

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views as the null adapter is swapped
        // in.
        swapAdapter(null, true);
    }
}
