/*
 * Implemented by a layout to receive offset or dim values from SlidingScrollView.
 */
package com.valrolin.ui.slider;

public interface OffsetListener {
    public void onOffsetChanged(int offset);
}
