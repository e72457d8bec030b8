/*
 * Callbacks a host gives its fragments: a ready notice, an action carrying a Bundle, and action
 * codes applied to one or several DownloadItems.
 */
package zendenia.tubemate.v2.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import zendenia.tubemate.model.DownloadItem;

import java.util.List;

public interface FragmentListener {
    void onFragmentReady(Fragment fragment);

    void onFragmentAction(Fragment fragment, int action, Bundle args);

    void onItemsAction(Fragment fragment, int action, List<DownloadItem> items);

    void onItemAction(Fragment fragment, int action, DownloadItem item);
}
