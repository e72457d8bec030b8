/*
 * Media-file source; embedded selects the file's embedded picture over a video thumbnail.
 */
package com.valrolin.ui.imageloader;

public class MediaImageSource extends ImageSource {
	
	boolean embedded;
	
	public MediaImageSource(String path, boolean embedded){
		super();
		this.location = path;
		this.embedded = embedded;
		fetcher = MediaThumbnailFetcher.getInstance();
	}

}
