package com.valrolin.ui.selection;

import android.support.v7.view.ActionMode;
import android.view.MenuItem;

import java.util.List;

/**
 * Callback methods related to selection mode.
 */
public interface SelectionCallbacks {

    /**
     * Handles the click event on one of the action buttons.
     */
    boolean onActionItemClicked(ActionMode mode, MenuItem item, List<Integer> selectedItems);

    /**
     * Fetches the menu resource for the selection mode action bar.
     */
    int getMenuResId();

    /**
     * Called when the selection of an item has changed while at least one item
     * remains selected, before the action mode is invalidated.
     */
    void onItemCheckedChanged(ActionMode actionMode, int position, boolean isChecked, int count);

}
