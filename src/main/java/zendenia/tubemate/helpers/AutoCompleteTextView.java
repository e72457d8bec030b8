/*
 * An auto-complete text view that pushes the back key into its own key handling before the input
 * method sees it; every other key takes the normal pre-IME path.
 */
package zendenia.tubemate.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class AutoCompleteTextView extends android.support.v7.widget.AppCompatAutoCompleteTextView {

    /**
     * Dispatches the back key directly instead of leaving it to the soft keyboard.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The back event goes straight to the view's key dispatch, while consumed stays false,
            // so the event is not marked as handled here.
            dispatchKeyEvent(event);
        } else {
            consumed = super.onKeyPreIme(keyCode, event);
        }
        return consumed;
    }


    public AutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteTextView(Context context) {
        super(context);
    }
}
