package com.valrolin.ui.selection.touch;

/**
 * Interface to determine if an item in a scrolling list can be moved or dismissed.
 */
public interface ItemMoveGuard {

    /**
     * Callback method that is invoked when an item moves in the list.
     */
    void onItemMoved(int fromPosition, int toPosition);

    /**
     * Indicates if the item can be dismissed/deleted from the list.
     *
     * @param position The position of the item.
     */
    boolean canDismiss(int position);

    /**
     * Indicates if an item can be permanently moved from one position to another.
     *
     * @param fromPosition The current (starting) position of the item.
     * @param toPosition   The requested position of the item.
     */
    boolean canMove(int fromPosition, int toPosition);

    /**
     * Callback method invoked after a finished move that {@link #canMove} did not refuse.
     *
     * @param fromPosition The starting position of the item.
     * @param toPosition   The position the item was moved to.
     */
    void onMoveRejected(int fromPosition, int toPosition);

}
