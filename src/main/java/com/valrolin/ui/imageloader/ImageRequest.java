/*
 * Describes one image load: the cache key, a disk path, the callback and an ordered list of
 * fallback sources.
 */
package com.valrolin.ui.imageloader;

import java.util.ArrayList;

public class ImageRequest {
	public String key;
	public String path;
	public LoadCallback callback;
	public ArrayList<ImageSource> sources = new ArrayList<ImageSource>();

	public ImageRequest(LoadCallback callback) {
		this.callback = callback;
	}
	
	public ImageRequest(String path, LoadCallback callback) {
		this.path = path;
		// key mirrors path here and in setPath; the callback-only constructor leaves both null.
		this.key = path;
		this.callback = callback;
	}

	public ImageRequest addSource(ImageSource source) {
		// Sources without a location are dropped; returns this for chaining.
		if (source.location != null) {
			sources.add(source);
		}
		return this;
	}

	public void setPath(String path) {
		this.path = path;
		this.key = path;
	}
}
