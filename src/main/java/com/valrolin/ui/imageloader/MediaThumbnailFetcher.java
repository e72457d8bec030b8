/*
 * Builds thumbnails for a MediaImageSource: either the embedded picture of a media file or a micro
 * video thumbnail from ThumbnailUtils.
 */
package com.valrolin.ui.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class MediaThumbnailFetcher implements ImageFetcher{

	public static MediaThumbnailFetcher instance;
	
	@Override
	public Bitmap fetch(ImageSource source) {
		// Any other source type is rejected with ClassCastException.
		if(!(source instanceof MediaImageSource)) throw new ClassCastException("source should be a instance of MediaImageSource.");
		return ((MediaImageSource)source).embedded ? loadEmbeddedPicture(source.location) : ThumbnailUtils.createVideoThumbnail(source.location, MediaStore.Video.Thumbnails.MICRO_KIND);
	}
	
	public static Bitmap loadEmbeddedPicture(String path){
		Bitmap bitmap = null;
		try{
			MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
			mediaRetriever.setDataSource(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at a quarter of each dimension, e.g. 1000x800 becomes 250x200.
			options.inSampleSize = 4;
			byte[] bytes = mediaRetriever.getEmbeddedPicture();
			// Released before decoding, since only the byte array is needed from here on.
			mediaRetriever.release();
			if(bytes != null){
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			}
		}catch(Exception e){
			
		}
		// Any exception, or a file with no embedded picture, yields null.
		return bitmap;
	}
	
	public static ImageFetcher getInstance() {
		if (instance == null) {
			instance = new MediaThumbnailFetcher();
		}
		return instance;
	}
}
