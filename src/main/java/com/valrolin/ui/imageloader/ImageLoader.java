/*
 * Loads bitmaps for ImageRequests off the calling thread and hands them to each request's callback
 * on the thread that owns mainHandler. load answers from a memory cache of soft references when it
 * can, otherwise it queues the request and makes sure the single worker thread runs. The worker
 * drains the queue in FIFO order: it reuses cached bitmaps, drops requests whose callback is
 * missing or not visible, then tries the file at the request's path and after that each source in
 * order. A bitmap taken from a source is cached and also written as a JPEG to the path, so later
 * loads can read it from disk.
 */
package com.valrolin.ui.imageloader;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.valrolin.util.FileUtils;
import com.valrolin.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale") public class ImageLoader{
	private static ImageLoader instance = null;
	private List<ImageRequest> pendingRequests;
	private LoaderTask loaderTask = new LoaderTask();
	private Thread loaderThread = new Thread(loaderTask);
	
	/**
	 * new Handler() binds to the looper of the constructing thread, so the first getInstance call
	 * decides where callbacks run; on a thread without a looper the constructor throws.
	 */
	private Handler mainHandler = new Handler();
	private Map<String, SoftReference<Bitmap>> memoryCache;

	public static ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	protected ImageLoader() {
		pendingRequests = Collections.synchronizedList(new ArrayList<ImageRequest>());
		memoryCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	}
	
	/**
	 * A live cached bitmap is returned directly and the callback is not called; otherwise null is
	 * returned and the result comes later through the callback.
	 */
	public synchronized Bitmap load(ImageRequest request) {
		if (loaderThread == null) return null;
		if (memoryCache.containsKey(request.key)) {
			SoftReference<Bitmap> reference = memoryCache.get(request.key);

			if (reference != null) {
				Bitmap bitmap = reference.get();

				if (bitmap != null && !bitmap.isRecycled()) {
					return bitmap;
				} else {
					memoryCache.remove(request.key);
				}

			}
		}
		pendingRequests.add(request);
		if (loaderThread.getState() == Thread.State.NEW) {
			loaderThread.start();
		} else if (loaderThread.getState() == Thread.State.TERMINATED) {
			loaderThread = new Thread(loaderTask);
			loaderThread.start();
		}
		return null;
	}
	
	private class LoaderTask implements Runnable {

		@Override
		public synchronized void run() {
			while (pendingRequests != null && pendingRequests.size() > 0 && mainHandler != null) {
				final ImageRequest request = pendingRequests.remove(0);
				if (request != null) {

					// The cache is checked again because an earlier request for the same key may
					// have filled it after this one was queued; the reference is read again on the
					// main thread because it can be cleared in between.
					if (memoryCache.containsKey(request.key) && memoryCache.get(request.key) != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (request.callback != null) {
									SoftReference<Bitmap> reference = memoryCache.get(request.key);
									Bitmap bitmap = null;
									if (reference != null) {
										bitmap = reference.get();
									}
									if (bitmap != null && !bitmap.isRecycled()) {
										request.callback.onLoaded(bitmap);
										request.callback = null;
									} else {
										memoryCache.remove(request.key);
										load(request);
									}
								}
							}
						});
						continue;					
					}
					
					// Such requests are dropped without any callback.
					if (request.callback == null || !request.callback.isVisible()){
						continue;
					}
					
					ImageSource errorSource = null;
					try {
						Bitmap bitmap = null;
						File file;
						if (request.path != null && (file = new File(request.path)).exists()) {
							try {
								bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
							} catch (Throwable e) {
								file.delete();
							}
						}

						if (bitmap == null) {
							// errorSource ends as the last source tried, so a failure reports that
							// one; with no sources it stays null.
							for (int i = 0; i < request.sources.size(); i++) {
								errorSource = request.sources.get(i);
								bitmap = errorSource.getBitmap();

								if (bitmap != null) {
									break;
								}
							}
						}
						
						if (mainHandler == null) return;

						if (bitmap == null) {
							final ImageSource failed = errorSource;
							mainHandler.post(new Runnable() {
								public void run() {
									if (request.callback != null) {
										request.callback.onLoadFailed(request, failed);
									}
								}
							});
							continue;
						}

						memoryCache.put(request.key, new SoftReference<Bitmap>(bitmap));
						final Bitmap loaded = bitmap;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (request.callback != null) {
									if (!loaded.isRecycled()) {
										request.callback.onLoaded(loaded);
									} else {
										load(request);
									}
								}
							}
						});

						// Written only when the file is absent, that is when the bitmap came from
						// a source or the old file was deleted because decoding threw; a file that
						// exists but decodes to null is left as it is.
						if (request.path != null && !(new File(request.path).exists())) {
							FileOutputStream outputStream = null;
							try {
								outputStream = new FileOutputStream(FileUtils.createFile(request.path));
								bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
							} catch (Throwable e) {
								Logger.logError(e);
							} finally {
								if (outputStream != null) {
									try {
										outputStream.close();
									} catch (Exception e) {
									}
								}
							}
						}
					} catch (Exception e) {						
						Logger.logError(e);
						// Only a LoadFailedException reaches the callback; other exceptions are
						// just logged.
						if(e instanceof LoadFailedException && mainHandler != null){
							final ImageSource failed = errorSource;
							mainHandler.post(new Runnable() {
								public void run() {
									if (request.callback != null) {
										request.callback.onLoadFailed(request, failed);
									}
								}
							});
						}
					}
				}
			}
			// A request queued while this thread leaves the loop finds it still alive, so a fresh
			// thread is set up under load()'s lock: started here for a request already queued,
			// else by the next load().
			synchronized (ImageLoader.this) {
				loaderThread = new Thread(loaderTask);
				if (pendingRequests.size() > 0) loaderThread.start();
			}
		}
	};

}
