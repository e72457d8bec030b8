package com.valrolin.ui.selection;

import android.view.View;

/**
 * Interface for receiving click events from SelectableViewHolder.
 */
public interface ItemClickListener {

    void onItemClick(View v, int position);

    /**
     * Returning true keeps the adapter from toggling selection on this long press.
     */
    boolean onItemLongClick(View v, int position);
}
