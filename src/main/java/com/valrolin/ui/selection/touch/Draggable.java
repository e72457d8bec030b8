package com.valrolin.ui.selection.touch;

/**
 * Interface to be implemented by view holders that react to the start and end
 * of a drag or swipe in a RecyclerView.
 */
public interface Draggable {

    /**
     * Callback method fired when the drag or swipe has started.
     */
    void onDragStarted();

    /**
     * Callback method fired when the drag or swipe has completed.
     */
    void onDragFinished();

}
