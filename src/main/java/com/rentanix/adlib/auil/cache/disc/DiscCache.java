package com.rentanix.adlib.auil.cache.disc;

import android.graphics.Bitmap;

import com.rentanix.adlib.auil.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for disk cache
 *
 */
public interface DiscCache {
	/**
	 * Returns the cache file for the given image URI
	 *
	 * @return Cached file
	 */
	File getFile(String imageUri);

	/**
	 * Returns true only if the stream ended up in the URI's cache file; the listener receives copy
	 * progress.
	 */
	boolean saveStream(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException;

	/**
	 * Same contract for an already decoded bitmap.
	 */
	boolean saveBitmap(String imageUri, Bitmap bitmap) throws IOException;
}
