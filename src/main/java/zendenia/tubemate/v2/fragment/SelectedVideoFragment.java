/*
 * Media list fragment that shows the video list from the shared MediaLibrary. It registers as a
 * change listener in onCreate and unregisters in onDestroy, so it only gets library updates
 * between the two. On each change it refills its adapter from the library.
 */
package zendenia.tubemate.v2.fragment;

import android.os.Bundle;

import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.v2.download.MediaLibrary;
import zendenia.tubemate.v4.R;

import java.util.List;

public class SelectedVideoFragment extends BaseMediaFragment implements MediaLibrary.ChangeListener {
	MediaLibrary mediaLibrary;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mediaLibrary = MediaLibrary.getInstance(getContext());
		mediaLibrary.addListener(this);
	}

	@Override
	public void onDestroy() {
		mediaLibrary.removeListener(this);
		super.onDestroy();
	}

	@Override
	List<DownloadItem> getItems() {
		return mediaLibrary.getVideos();
	}

	@Override
	int getItemKind() {
		return 1;
	}

	@Override
	public int getMenuResId() {
		return R.menu.selected_menu_video;
	}

	@Override
	public void onChanged() {
		// The adapter update is posted to the UI thread because list views must change there; if
		// the adapter does not exist yet, the change is skipped.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.replaceItems(mediaLibrary.getVideos());
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public static class Builder {
		Bundle args;

		public Builder() {
			args = new Bundle();
		}

		/**
		 * Each create call makes a new fragment and attaches the builder's argument Bundle to it;
		 * the Bundle is empty as constructed.
		 */
		public BaseMediaFragment create() {
			BaseMediaFragment fragment = new SelectedVideoFragment();
			fragment.setArguments(args);
			return fragment;
		}
	}
}
