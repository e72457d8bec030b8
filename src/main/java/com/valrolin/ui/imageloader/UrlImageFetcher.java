/*
 * Loads a bitmap straight from the network, with no cache. Every failure, including data that does
 * not decode, gives null.
 */
package com.valrolin.ui.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Shared fetcher for UrlImageSource: downloads the image at the source's URL.
 */
public class UrlImageFetcher implements ImageFetcher {

	public static UrlImageFetcher instance;

	@Override
	public Bitmap fetch(ImageSource source) {
		Bitmap bitmap = null;
		try {
			InputStream in = new URL(source.location).openStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				// Closed whether or not decoding throws.
				in.close();
			}
		} catch (Exception e) {
		}
		return bitmap;
	}

	public static ImageFetcher getInstance() {
		// Created on first use and shared after that.
		if (instance == null) {
			instance = new UrlImageFetcher();
		}
		return instance;
	}
}
