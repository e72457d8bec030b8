/*
 * Receives load results posted by ImageLoader and tells whether loading is still wanted.
 */
package com.valrolin.ui.imageloader;

import android.graphics.Bitmap;

public interface LoadCallback {

	public boolean isVisible();
	
	public void onLoaded(Bitmap bitmap);

	public void onLoadFailed(ImageRequest request, ImageSource failed);

}
