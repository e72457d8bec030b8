/*
 * Pairs a location with the fetcher that loads it; getBitmap yields null without a fetcher.
 */
package com.valrolin.ui.imageloader;

import android.graphics.Bitmap;

public abstract class ImageSource {
	String location;
	ImageFetcher fetcher;

	public Bitmap getBitmap() {
		if (fetcher != null) {
			return fetcher.fetch(this);
		}
		return null;
	}

}
