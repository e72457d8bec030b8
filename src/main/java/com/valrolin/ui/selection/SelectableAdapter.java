package com.valrolin.ui.selection;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension to the {@link RecyclerView.Adapter} class that manages the interaction with
 * an {@link ActionMode}.  Subclasses can create their own ViewHolder that extends
 * {@link SelectableViewHolder} and use it with a custom adapter.
 * <p/>
 * The enhanced SelectableViewHolder class handles click events on the views and notifies
 * the custom adapter via the {@link ItemClickListener}.
 * <p/>
 * The {@link #selectOnLongClick} and {@link #selectOnClick} flags control which clicks
 * toggle the selection of an item.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final AppCompatActivity activity;
    protected ActionMode actionMode;
    private final SelectionCallbacks callbacks;
    private final ItemClickWrapper clickListener;
    protected SparseBooleanArray selectedItems;
    /**
     * True if selection mode is activated when a user long presses an item.
     * Defaults to true.
     */
    protected boolean selectOnLongClick = true;

    /**
     * True if a click event activates selection mode.
     * Defaults to false.
     */
    protected boolean selectOnClick = false;
    /**
     * A single callback instance is reused for every action mode this adapter starts.
     */
    private SelectableAdapter<VH>.ActionModeHandler actionModeCallback = new ActionModeHandler();

    /**
     * Constructs a new instance that notifies action mode events on the supplied instance.
     */
    public SelectableAdapter(AppCompatActivity activity, SelectionCallbacks callbacks, ItemClickListener listener) {
        this.activity = activity;
        this.callbacks = callbacks;
        // View holders get this wrapper, not the raw listener, so selection mode sees every click
        // first.
        this.clickListener = new ItemClickWrapper(listener);
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Helper method that returns an {@link ItemClickListener} instance
     * for the SelectableViewHolder class.
     */
    public ItemClickListener getItemClickListener() {
        return clickListener;
    }

    /**
     * Starts a new action mode on the activity.
     *
     * @return the started action mode
     */
    public ActionMode startActionMode() {
        // Stored so toggleSelection and the click wrapper can tell that selection mode is active;
        // onDestroyActionMode resets it to null.
        actionMode = activity.startSupportActionMode(actionModeCallback);
        return actionMode;
    }

    /**
     * Indicates whether the position is selected.
     * @param position The adapter position of the item being selected.
     *
     * @return Returns <code>true</code> if the item is selected,
     *         <code>false</code> otherwise
     */
    public boolean isSelected(int position) {
        // Builds a fresh list on each call, so the lookup is linear in the number of selected
        // items.
        return getSelectedItems().contains(position);
    }

    /**
     * Toggles the selection of a particular item and notifies the callback
     * of this event.
     *
     * @param position The adapter position of the item being selected.
     */
    public void toggleSelection(int position) {
        // An action mode is started on the first toggle so that actionMode is non-null for the
        // calls below.
        if (actionMode == null) {
            actionMode = startActionMode();
        }
        // Only true entries are ever stored, and deselection deletes the key, so size() equals the
        // selected count.
        boolean selected = selectedItems.get(position, false);
        // Toggle selection state
        if (selected) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        // Display updated state
        notifyItemChanged(position);
        // When the last item is deselected the callback is not notified; only the count-zero
        // branch runs.
        int count = getSelectedCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            callbacks.onItemCheckedChanged(actionMode, position, selected, count);
            actionMode.invalidate();
        }
    }

    /**
     * Clears all item selections and refreshes the items that were selected.
     */
    public void clearSelections() {
        // Positions are copied before clearing so the rows that were selected can still be
        // refreshed afterwards.
        List<Integer> selected = getSelectedItems();
        selectedItems.clear();
        for (Integer position : selected) {
            notifyItemChanged(position);
        }
    }

    /**
     * Returns the number of items selected.
     *
     * @return Returns the # of items selected
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Indicates the list of selected items.
     *
     * @return List of selected item positions
     */
    public List<Integer> getSelectedItems() {
        // SparseBooleanArray keeps its keys sorted, so positions come back ascending; selecting 5
        // then 2 yields [2, 5].
        List<Integer> positions = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }
        return positions;
    }

    /**
     * Indicates whether the action mode is active or not.
     */
    public boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * Ends the current action mode.
     */
    public void finishActionMode() {
        // Does nothing when no action mode is running.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Action mode callback that forwards its events to the SelectionCallbacks.
     */
    public class ActionModeHandler implements ActionMode.Callback {
        private final String tag = ActionModeHandler.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(callbacks.getMenuResId(), menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Receives a copy of the selected positions taken at click time.
            return callbacks.onActionItemClicked(mode, item, getSelectedItems());
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Dropping the selections and the reference lets the next toggle start a new action
            // mode and makes isActionModeActive report false.
            clearSelections();
            actionMode = null;
        }
    }

    /**
     * A wrapper for the ItemClickListener interface.
     */
    public class ItemClickWrapper implements ItemClickListener {

        private final ItemClickListener listener;

        public ItemClickWrapper(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onItemClick(View v, int position) {
            // While an action mode is running, every click toggles selection and never reaches the
            // client listener.
            if (selectOnClick || actionMode != null) {
                toggleSelection(position);
            } else if (listener != null) {
                listener.onItemClick(v, position);
            }
        }

        @Override
        public boolean onItemLongClick(View v, int position) {
            // Consume the long click if the client implementation returns true.
            // Otherwise, toggle the selection if enabled.
            if (listener == null || !listener.onItemLongClick(v, position)) {
                if (selectOnLongClick) {
                    toggleSelection(position);
                }
            }
            // Always consumes the long press, whether or not selection was toggled.
            return true;
        }
    }

    /**
     * A custom implementation that forwards click events to the ItemClickListener
     * implementation associated with the adapter in order to initialize
     * selection mode.
     * Adapter subclasses are free to extend this class for use in their RecyclerView
     * implementation.
     */
    public static class SelectableViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private final ItemClickListener clickListener;

        /**
         * Constructs a new instance that receives click events on the
         * itemView instance.
         */
        public SelectableViewHolder(View itemView, SelectableAdapter adapter) {
            super(itemView);
            // The holder takes the wrapper from the adapter, so the adapter must exist before any
            // holder.
            this.clickListener = adapter.getItemClickListener();
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The position may be RecyclerView.NO_POSITION while a layout is pending; it is
                // forwarded as is.
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return clickListener != null ? clickListener.onItemLongClick(v, getAdapterPosition()) : false;
        }
    }

}
