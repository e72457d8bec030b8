/*
 * Source whose location is fetched through the shared UrlImageFetcher.
 */
package com.valrolin.ui.imageloader;

public class UrlImageSource extends ImageSource {

	public UrlImageSource(String path) {
		super();
		this.location = path;
		fetcher = UrlImageFetcher.getInstance();
	}

}
