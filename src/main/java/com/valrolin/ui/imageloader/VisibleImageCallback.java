package com.valrolin.ui.imageloader;

import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.ImageView;

/**
 * Loads only near the visible range and sets the image only if the position is still close.
 */
public class VisibleImageCallback implements LoadCallback{

	private LinearLayoutManager layoutManager;
	private int position;
	private ImageView imageView;
	private int slot;
	
	public VisibleImageCallback(LinearLayoutManager layoutManager, int position, ImageView imageView, int slot){
		this.layoutManager = layoutManager;
		this.position = position;
		this.imageView = imageView;
		this.slot = slot;
	}

	@Override
	public boolean isVisible() {
		boolean visible = true;
		try {
			// Loading allows two positions beyond the visible range. If the layout manager throws, the
			// item counts as visible.
			int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition() - 2;
			// -3 means no visible item; treated as visible
			if (firstVisiblePosition != -3) {
				if (position >= firstVisiblePosition
						&& position <= layoutManager.findLastVisibleItemPosition() + 2) {										
					return true;
				}
				visible = false;
			}
		} catch (Exception e) {
		}
		return visible;
	}

	@Override
	public void onLoaded(Bitmap bitmap) {
		// This window is one narrower than in isVisible. With visible positions 10 to 15, loading covers
		// 8..17 but images are set only for 9..16.
		if (position >= layoutManager.findFirstVisibleItemPosition() - 1
				&& position <= layoutManager.findLastVisibleItemPosition() + 1) {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * On failure the view keeps whatever image it had.
	 */
	@Override
	public void onLoadFailed(ImageRequest request, ImageSource failed) {
	}

}
