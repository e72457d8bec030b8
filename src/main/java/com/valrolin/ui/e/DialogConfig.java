/*
 * Supplies whether page script dialogs are shown and their title.
 */
package com.valrolin.ui.e;

public interface DialogConfig {
    boolean isDialogEnabled();

    String getTitle();
}
