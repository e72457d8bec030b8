/*
 * Turns ItemTouchHelper drag and swipe gestures into calls on a DragSwipeListener. Each onMove
 * step is forwarded at once. fromPosition and toPosition record where the gesture began and where
 * it last landed, so clearView can report one committed move when the item is released. Grid
 * layouts drag in four directions but never swipe; other layouts drag vertically and swipe
 * sideways, and a swiped view fades as it moves.
 */
package com.valrolin.ui.selection.touch;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * An {@link ItemTouchHelper.Callback} that provides support for reordering
 * and dismissing items in the collection.
 */
public class DragSwipeCallback extends ItemTouchHelper.Callback {

    private final DragSwipeListener listener;

    /**
     * -1 means no drag is under way; the first onMove of a gesture sets it and clearView resets
     * it.
     */
    int fromPosition = -1;
    int toPosition;

    public boolean dragEnabled = true;
    public boolean swipeEnabled = true;

    /**
     * The interface that will be handed drag and swipe events.
     */
    public interface DragSwipeListener {

        void onItemDismiss(int position);

        void onItemMove(int fromPosition, int toPosition);

        void onItemMoveCommitted(int fromPosition, int toPosition);

    }

    public DragSwipeCallback(DragSwipeListener listener, boolean dragEnabled, boolean swipeEnabled) {
        this.listener = listener;
        this.dragEnabled = dragEnabled;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // Swipe flags of 0 disable swiping in a grid even when swipeEnabled is true.
        if (lm instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);
        } else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false keeps the dragged item in place over a target of another view type.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Only the first step of a gesture records the start: dragging from 2 to 3 and then to 4
        // sends onItemMove(2,3) and onItemMove(3,4), leaving fromPosition 2 and toPosition 4.
        if (fromPosition == -1) {
            fromPosition = viewHolder.getAdapterPosition();
        }
        toPosition = target.getAdapterPosition();

        // Notify the adapter of the move
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Notify the adapter of the dismissal
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        }
        else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any drag or swipe state counts as a start; in the idle state the view holder may be
        // null, which the instanceof test also rejects.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof Draggable) {
            ((Draggable)viewHolder).onDragStarted();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores the opacity that the swipe fade lowered, since RecyclerView may reuse this view
        // for another item.
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof Draggable) {
            ((Draggable)viewHolder).onDragFinished();
        }

        // A gesture that never moved, or came back to its start (2 to 3 and back to 2), commits
        // nothing; toPosition is never reset, so the -1 check keeps a stale value from counting.
        if (fromPosition != -1 && fromPosition != toPosition) {
            this.listener.onItemMoveCommitted(fromPosition, toPosition);
        }
        fromPosition = -1;
    }

}
