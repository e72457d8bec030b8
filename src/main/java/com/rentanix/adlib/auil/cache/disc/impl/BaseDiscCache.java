/*
 * Stores image data on disk as one file per image URI, named by the file name generator and placed
 * in the cache directory, or in the reserve directory when the primary one can't be created. Both
 * save methods write to a ".tmp" file beside the target and rename it onto the target only after a
 * full write, deleting the temp file whenever the write or rename fails. getFile resolves the same
 * path the save methods write to.
 */
package com.rentanix.adlib.auil.cache.disc.impl;

import android.graphics.Bitmap;

import com.rentanix.adlib.auil.cache.disc.DiscCache;
import com.rentanix.adlib.auil.cache.disc.naming.DefaultFileNameGenerator;
import com.rentanix.adlib.auil.cache.disc.naming.FileNameGenerator;
import com.rentanix.adlib.auil.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base disk cache. Implements common functionality for disk cache.
 *
 */
public abstract class BaseDiscCache implements DiscCache {
	/**
	 * Serves both as the BufferedOutputStream size and as the chunk size passed to
	 * IoUtils.copyStream.
	 */
	protected int bufferSize = 32 * 1024; // 32 Kb
	public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
	protected final File cacheDir;
	protected final File reserveCacheDir;

	protected final FileNameGenerator fileNameGenerator;

	/**
	 * Used only by saveBitmap, together with compressFormat.
	 */
	protected int compressQuality = 100;
	protected Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;

	/**
	 * @param cacheDir          Directory for file caching.
	 * @param reserveCacheDir   Reserve directory for file caching. It's used when the primary directory isn't available.
	 * @param fileNameGenerator Name generator for cached files
	 */
	public BaseDiscCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator) {
		if (cacheDir == null) {
			throw new IllegalArgumentException("cacheDir argument must be not null");
		}
		if (fileNameGenerator == null) {
			throw new IllegalArgumentException("fileNameGenerator argument must be not null");
		}

		this.cacheDir = cacheDir;
		this.reserveCacheDir = reserveCacheDir;
		this.fileNameGenerator = fileNameGenerator;
	}

	/**
	 * @param cacheDir Directory for file caching
	 */
	public BaseDiscCache(File cacheDir) {
		this(cacheDir, null);
	}

	private BaseDiscCache(File cacheDir, File reserveCacheDir) {
		// The public one-argument constructor chains through here, so it gets no reserve directory
		// and a DefaultFileNameGenerator.
		this(cacheDir, reserveCacheDir, new DefaultFileNameGenerator());
	}

	@Override
	public final File getFile(String imageUri) {
		return buildFile(imageUri);
	}

	@Override
	public final boolean saveStream(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
		File targetFile = buildFile(imageUri);
		// For example, a target of ".../abc" is first written as ".../abc.tmp".
		File tempFile = new File(targetFile.getAbsolutePath() + ".tmp");

		boolean loaded = false;
		try {
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tempFile), bufferSize);
			try {
				loaded = IoUtils.copyStream(imageStream, os, listener, bufferSize);
			} finally {
				IoUtils.closeSilently(os);
			}
		} finally {
			// This finally block also runs when copyStream throws, so the temp file is removed
			// before the exception propagates; a failed rename turns a completed copy into false.
			if (loaded && !tempFile.renameTo(targetFile)) {
				loaded = false;
			}
			if (!loaded) {
				tempFile.delete();
			}
		}

		return loaded;
	}

	@Override
	public final boolean saveBitmap(String imageUri, Bitmap bitmap) throws IOException {
		File imageFile = buildFile(imageUri);
		File tempFile = new File(imageFile.getAbsolutePath() + ".tmp");
		boolean savedSuccessfully = false;
		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tempFile), bufferSize);

		try {
			savedSuccessfully = bitmap.compress(compressFormat, compressQuality, os);
		} finally {
			IoUtils.closeSilently(os);
			if (savedSuccessfully && !tempFile.renameTo(imageFile)) {
				savedSuccessfully = false;
			}
			if (!savedSuccessfully) {
				tempFile.delete();
			}
		}
		// Reached only when no exception was thrown, so after a normal return the caller's bitmap
		// is recycled and must not be drawn again.
		bitmap.recycle();
		return savedSuccessfully;
	}

	/**
	 * Builds file
	 *
	 * @return File for cached data, in the reserve directory if the cache directory
	 *         can't be created and the reserve one can
	 */
	private File buildFile(String imageUri) {
		String fileName = fileNameGenerator.generate(imageUri);
		File dir = cacheDir;
		// If neither directory can be created, the path still points into cacheDir.
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			if (reserveCacheDir != null && (reserveCacheDir.exists() || reserveCacheDir.mkdirs())) {
				dir = reserveCacheDir;
			}
		}
		return new File(dir, fileName);
	}
}
