/*
 * Strategy that turns an ImageSource into a Bitmap; ImageSource.getBitmap delegates to it.
 */
package com.valrolin.ui.imageloader;

import android.graphics.Bitmap;

public interface ImageFetcher {

	public Bitmap fetch(ImageSource source);

}
