/*
 * Abstract fragment whose subclasses decide how to handle the back key and how to clear search and
 * selection state.
 */
package zendenia.tubemate.v2.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public abstract boolean handleBackPress();

    public abstract void dismissSearchAndSelection();

    public abstract void resetState();
}
