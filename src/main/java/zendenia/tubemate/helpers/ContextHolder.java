/*
 * Abstract base that keeps a public context for its subclasses.
 */
package zendenia.tubemate.helpers;

import android.content.Context;

public abstract class ContextHolder {
    public Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
