package com.valrolin.ui.selection;

import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import com.valrolin.ui.selection.touch.DragSwipeCallback;
import com.valrolin.ui.selection.touch.Draggable;
import com.valrolin.ui.selection.touch.ItemMoveGuard;

import java.util.Collections;
import java.util.List;

/**
 * An extension of {@link com.valrolin.ui.selection.SelectableAdapter} that provides
 * support for reordering of the items in the collection.
 */
public abstract class ReorderableSelectionAdapter<VH extends SelectableAdapter.SelectableViewHolder>
        extends SelectableAdapter<VH>
        implements DragSwipeCallback.DragSwipeListener {

    private DragSwipeCallback touchCallback;
    private ItemTouchHelper itemTouchHelper;
    private final ItemMoveGuard moveGuard;
    private int selectionMode;
    // A value of 2 starts a drag when the item view is touched
    private int dragMode = 0;
    protected List items;

    public ReorderableSelectionAdapter(AppCompatActivity activity,
                                       List items,
                                       SelectionCallbacks callbacks,
                                       ItemClickListener listener,
                                       ItemMoveGuard moveGuard,
                                       int selectionMode) {
        super(activity, callbacks, listener);
        this.items = items;
        this.moveGuard = moveGuard;
        this.selectionMode = selectionMode;
        // Long press toggles selection only in mode 1.
        this.selectOnLongClick = selectionMode == 1 ? true : false;
    }

    /**
     * Swaps the underlying data set for this adapter.
     */
    protected void replaceItems(List items) {
        // Existing positions refer to the old list, so the selection is dropped with it.
        this.items = items;
        // Clear all selections.
        selectedItems.clear();
    }

    /**
     * Attaches the mode callback to the given RecyclerView.
     */
    public void attachToRecyclerView(RecyclerView recyclerView, boolean isWrappingAdapter) {
        // Dragging is enabled only in selection mode 2.
        touchCallback = new DragSwipeCallback(this, selectionMode == 2, isWrappingAdapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Detaches touch (reorder) callbacks from the RecyclerView instance.
     */
    public void detachFromRecyclerView() {
        if (itemTouchHelper != null) {
            // Passing null detaches the helper from its current RecyclerView.
            itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = null;
            touchCallback = null;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    protected List getItems() {
        return items;
    }

    public void removeItem(int position) {
        // The list must support removal; an unmodifiable list throws
        // UnsupportedOperationException.
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Begins a drag operation for a ViewHolder that implements {@link Draggable}.
     */
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // Drags are ignored before attachToRecyclerView and while an action mode is active.
        if (itemTouchHelper != null && actionMode == null) {
            itemTouchHelper.startDrag(viewHolder);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Without a guard every swipe removes the item.
        if (moveGuard != null ? moveGuard.canDismiss(position) : true) {
            removeItem(position);
        } else {
            notifyItemChanged(position); // Reset swipe action
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        //noinspection unchecked
        Collections.swap(items, fromPosition, toPosition);
        // The swap runs once per step of a drag, so moving an item from 0 to 2 swaps (0,1) then
        // (1,2), and the guard sees each step.
        notifyItemMoved(fromPosition, toPosition);
        if (moveGuard != null) {
            moveGuard.onItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public void onItemMoveCommitted(int fromPosition, int toPosition) {
        // Without a guard a finished move is kept and nothing is called. If canMove refuses, the
        // item is taken from toPosition and reinserted at fromPosition. This undoes the chain of
        // step swaps: dragging B from 1 to 4 in [A,B,C,D,E] gave [A,C,D,E,B], and reinsertion
        // restores the original order.
        if (moveGuard != null ? !moveGuard.canMove(fromPosition, toPosition) : false) {
            //noinspection unchecked
            items.add(fromPosition, items.remove(toPosition));
            if (fromPosition > toPosition) {
                // The refreshed range covers both ends inclusive; a move from 4 to 1 rebinds
                // positions 1 through 4.
                notifyItemRangeChanged(toPosition, fromPosition - toPosition + 1);
            } else {
                notifyItemRangeChanged(fromPosition, toPosition - fromPosition + 1);
            }
        } else if (moveGuard != null) {
            // Reached only when canMove allowed the move.
            moveGuard.onMoveRejected(fromPosition, toPosition);
        }
    }

    private boolean onTouchForDrag(final View v, final MotionEvent event, DraggableViewHolder holder) {
        // A drag starts on the initial touch only when dragMode is 2.
        if (dragMode == 2 && MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
            startDrag(holder);
        }
        // Never consumes the event, so the click and long-click listeners still fire.
        return false;
    }

    /**
     * A view holder that forwards touch events on its item view to the adapter
     * so that a drag can be started.
     * Adapter subclasses are free to extend this class for use in their RecyclerView
     * implementation.
     */
    public static abstract class DraggableViewHolder extends SelectableAdapter.SelectableViewHolder
            implements Draggable {

        private final ReorderableSelectionAdapter adapter;

        /**
         * Constructs a new instance that responds to touch events on the
         * itemView instance.
         */
        public DraggableViewHolder(View itemView, ReorderableSelectionAdapter adapter) {
            super(itemView, adapter);
            this.adapter = adapter;
            // Added on top of the click listeners set by the superclass constructor.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    return DraggableViewHolder.this.adapter.onTouchForDrag(v, event, DraggableViewHolder.this);
                }
            });
        }
    }
}
