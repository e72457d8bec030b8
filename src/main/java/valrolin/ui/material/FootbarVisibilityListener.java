/*
 * Callbacks told when a behavior hides or shows its view.
 */
package valrolin.ui.material;

import android.view.View;

public interface FootbarVisibilityListener {
    void onHide(View view);
    void onShow(View view);
}
