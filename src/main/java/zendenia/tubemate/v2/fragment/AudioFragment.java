/*
 * Shows the audio entries held by the shared MediaLibrary in the common media list and keeps that
 * list current while the fragment lives. It registers as a change listener in onCreate and
 * unregisters in onDestroy. Each change notice is moved onto the UI thread, where the adapter's
 * items are replaced with the library's current audio list and redrawn.
 */
package zendenia.tubemate.v2.fragment;

import android.os.Bundle;

import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.v2.download.MediaLibrary;
import zendenia.tubemate.v4.R;

import java.util.List;

public class AudioFragment extends BaseMediaFragment implements MediaLibrary.ChangeListener {
    MediaLibrary audioStore;

    public static class AudioFragmentBuilder {
        Bundle args = new Bundle();

        public AudioFragmentBuilder() {

        }

        public BaseMediaFragment build() {
            AudioFragment fragment = new AudioFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioStore = MediaLibrary.getInstance(getActivity());
        audioStore.addListener(this);
    }

    @Override
    public void onDestroy() {
        audioStore.removeListener(this);
        super.onDestroy();
    }

    @Override
    public int getMenuResId() {
        return R.menu.selected_menu_audio;
    }

    @Override
    List<DownloadItem> getItems() {
        return audioStore.getAudios();
    }

    @Override
    int getItemKind() {
        // Handed to MediaListAdapter as its item kind; VideoFragment passes 0 instead.
        return 2;
    }

    @Override
    public void onChanged() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener stays registered from onCreate to onDestroy, but the adapter exists
                // only between onCreateView and onDestroyView, so a change can arrive while no
                // list is shown.
                if (adapter != null) {
                    adapter.replaceItems(audioStore.getAudios());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
