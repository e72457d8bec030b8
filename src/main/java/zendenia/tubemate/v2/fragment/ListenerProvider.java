package zendenia.tubemate.v2.fragment;

import android.support.v4.app.Fragment;

/**
 * Implemented by the host context; fragments fetch their listener in onAttach.
 */
public interface ListenerProvider {
    FragmentListener getListener(Fragment fragment);
}
