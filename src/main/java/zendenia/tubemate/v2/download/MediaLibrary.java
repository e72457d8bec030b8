/*
 * Keeps in-memory lists of the device's video and audio files, read from MediaStore newest first,
 * and tells registered listeners about changes. getInstance creates a single instance lazily, and
 * its constructor starts a background thread that fills both lists and then sets loaded. Later
 * calls put new items at the front, remove or delete files, rewrite audio tags on a worker thread,
 * or re-sort. addItem, deleteItems, sorting and a successful tag update notify listeners, but the
 * loaders do not.
 */
package zendenia.tubemate.v2.download;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.valrolin.media.FileUtil;
import com.valrolin.media.SongTags;
import com.valrolin.util.PrefsHelper;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.ConverterLauncher;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.ItemComparator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.SupportedFileFormat;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

public class MediaLibrary {

	/**
	 * result is 0 after the tags are written, 1 on any failure, and 2 when the item went to the
	 * converter instead.
	 */
	public static interface ItemCallback {
		void onResult(DownloadItem item, int result);
	}

	public static interface ChangeListener {
		void onChanged();
	}

	/**
	 * Created on the first getInstance call; the constructor keeps only the application context.
	 */
	public static MediaLibrary instance;

	/**
	 * Becomes true only after both loads finish without throwing; a failure leaves it false.
	 */
	public boolean loaded;
	public ArrayList<DownloadItem> videos = new ArrayList<DownloadItem>();
	public ArrayList<DownloadItem> audios = new ArrayList<DownloadItem>();

	private List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private Context context;

	private MediaLibrary(Context context) {
		this.context = context.getApplicationContext();

		// Loading runs off the caller's thread, so the lists may still be empty or partly filled
		// when getInstance returns.
		new Thread() {
			@Override
			public void run() {
				try {
					loadVideos();
					loadAudios();
					loaded = true;
				} catch (Exception e) {
					// 그냥 넘김
				}
			}
		}.start();
	}

	public static MediaLibrary getInstance(Context context) {
		if (instance == null)
			instance = new MediaLibrary(context);
		return instance;
	}

	/**
	 * Rebuilds videos from the external video store, newest first. startTime holds the store id,
	 * endTime the duration, size and fileSize the byte count, and date the added time formatted in
	 * the device locale.
	 */
	public void loadVideos() {
		videos.clear();
		String[] videoProjection = {
		MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED
		};
		final String orderBy = MediaStore.Video.Media.DATE_ADDED + " DESC";

		ContentResolver cr = context.getContentResolver();
		Cursor videocursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, orderBy);
		// A null or empty cursor leaves the list empty.
		if (videocursor != null && videocursor.getCount() > 0 && videocursor.moveToFirst()) {
			int coId = videocursor.getColumnIndex(MediaStore.Video.Media._ID);
			int coSize = videocursor.getColumnIndex(MediaStore.Video.Media.SIZE);
			int coData = videocursor.getColumnIndex(MediaStore.Video.Media.DATA);
			int coDura = videocursor.getColumnIndex(MediaStore.Video.Media.DURATION);
			int coDate = videocursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
			boolean includeDcim = PrefsHelper.currentInstance().getBoolean("pref_include_dcim", false);

			while (!videocursor.isAfterLast()) {
				DownloadItem item = new DownloadItem();
				item.startTime = videocursor.getLong(coId);

				String path = videocursor.getString(coData);
				// Rows with no path are skipped, and so are DCIM paths unless pref_include_dcim is
				// set; moveToNext must come before continue or the loop would never advance.
				if (path == null || !includeDcim && path.contains(Environment.DIRECTORY_DCIM)) {
					videocursor.moveToNext();
					continue;
				}

				File f = new File(path);
				item.fileName = f.getName();
				item.folder = f.getParent();
				item.size = item.fileSize = videocursor.getLong(coSize);
				item.endTime = videocursor.getLong(coDura);
				// DATE_ADDED is in seconds, so it is multiplied by 1000 for Date; for example, 60
				// becomes 60,000 ms.
				item.date = new SimpleDateFormat("yyyy-MM-dd HH:mm", context.getResources().getConfiguration().locale).format(new Date(videocursor.getLong(coDate) * 1000L));
				item.rank = 1;

				videos.add(item);
				videocursor.moveToNext();
			}
		}
		// Closed whether or not any rows were read.
		if (videocursor != null) videocursor.close();
	}

	/**
	 * Same scan as loadVideos but over the audio store, with no DCIM filter; it also reads title,
	 * album and artist into metadata.
	 */
	public void loadAudios() {
		audios.clear();
		String[] audioProjection = {
		MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM
		};
		final String orderBy = MediaStore.Audio.Media.DATE_ADDED + " DESC";

		ContentResolver cr = context.getContentResolver();
		Cursor audiocursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioProjection, null, null, orderBy);
		if (audiocursor != null && audiocursor.getCount() > 0 && audiocursor.moveToFirst()) {
			int coId = audiocursor.getColumnIndex(MediaStore.Audio.Media._ID);
			int coSize = audiocursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
			int coTitle = audiocursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
			int coData = audiocursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			int coDura = audiocursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
			int coDate = audiocursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
			int coArtist = audiocursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			int coAlbum = audiocursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);

			while (!audiocursor.isAfterLast()) {
				DownloadItem item = new DownloadItem();
				item.startTime = audiocursor.getLong(coId);

				String path = audiocursor.getString(coData);
				if (path == null) {
					audiocursor.moveToNext();
					continue;
				}

				File f = new File(path);
				item.fileName = f.getName();
				item.folder = f.getParent();
				item.size = item.fileSize = audiocursor.getLong(coSize);
				item.endTime = audiocursor.getLong(coDura);
				item.date = new SimpleDateFormat("yyyy-MM-dd HH:mm", context.getResources().getConfiguration().locale).format(new Date(audiocursor.getLong(coDate) * 1000L));
				item.metadata = new SongTags(audiocursor.getString(coTitle), audiocursor.getString(coAlbum), audiocursor.getString(coArtist));
				// Thumbnails are keyed as artist_album, so artist A and album B give "A_B"; a null
				// artist falls back to the file name.
				item.thumbName = item.metadata.artist == null ? item.fileName : new StringBuffer(item.metadata.artist).append('_').append(item.metadata.album).toString();
				item.rank = 1;

				audios.add(item);
				audiocursor.moveToNext();
			}
		}
		if (audiocursor != null) audiocursor.close();
	}

	/**
	 * Removes the items from both lists by equals. When delete is true, each file is deleted from
	 * disk, and only on success is its MediaStore row with a matching DATA path removed. Listeners
	 * are notified either way.
	 */
	public void deleteItems(List<DownloadItem> deletedList, boolean delete) {
		videos.removeAll(deletedList);
		audios.removeAll(deletedList);

		if (delete) {
			Uri uri = MediaStore.Files.getContentUri("external");
			String fullpath;
			for (DownloadItem d : deletedList) {
				fullpath = d.getFullPath();
				File f = new File(fullpath);
				if (f.delete()) {
					context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { fullpath });
				}
			}
		}

		notifyListeners(null);
	}

	public void notifyListeners(String fullPath) {
		// Listeners are called in the order they were added, on the caller's thread.
		for (ChangeListener l : listeners)
			l.onChanged();
	}

	public void addListener(ChangeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns the live list, not a copy, so later loads, adds and sorts are visible through it.
	 */
	public ArrayList<DownloadItem> getVideos() {
		return videos;
	}

	public ArrayList<DownloadItem> getAudios() {
		return audios;
	}

	/**
	 * Reads the duration in ms into endTime, leaving it unchanged if extraction fails. The item
	 * then goes to the front of the audio or video list by its extension, matching the
	 * newest-first order.
	 */
	public void addItem(DownloadItem item) {
		MediaMetadataRetriever mediaRe = new MediaMetadataRetriever();
		mediaRe.setDataSource(item.getFullPath());

		try {
			item.endTime = Long.parseLong(mediaRe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception ignored) {
		}

		if (DownloadItem.isAudioExtension(item.getExtension()))
			audios.add(0, item);
		else
			videos.add(0, item);
		notifyListeners(item.getFullPath());
	}

	public void updateMetadata(final DownloadItem item, final ItemCallback callback) {
		// Runs on a new thread, so the callback and listeners are invoked off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// items in the converter folder go to the converter
				if (item.folder.contains(AppConfig.mcPackages[AppConfig.mcIndex])) {
					ConverterLauncher.convertItem(context, -4, item);
					if (callback != null)
						callback.onResult(item, 2);
					return;
				}

				// do real work
				try {
					String path = item.getFullPath();
					AudioFile audioFile = AudioFileIO.read(new File(path));

					Tag tag = audioFile.getTag();
					// A file with no tag gets one: a new ID3v2.4 tag for mp3, or else the format's
					// default tag.
					if (tag == null) {
						// build default tag
						if (audioFile.getExt().toLowerCase().equals(SupportedFileFormat.MP3.getFilesuffix())) {
							tag = new ID3v24Tag();
						} else {
							tag = audioFile.createDefaultTag();
						}

						audioFile.setTag(tag);
					}

					tag.setField(FieldKey.TITLE, item.metadata.title);
					tag.setField(FieldKey.ALBUM, item.metadata.album);
					tag.setField(FieldKey.ARTIST, item.metadata.artist);

					// Writes the tag to the file, then passes the path to FileUtil.scanFile.
					audioFile.commit();

					FileUtil.scanFile(context, path);

					if (callback != null)
						callback.onResult(item, 0);

					// update audio list
					int idx = audios.indexOf(item);
					if (idx != -1) {
						DownloadItem old = audios.get(idx);
						old.metadata = item.metadata;
					}
					notifyListeners(path);
				} catch (Exception e) {
					// Any failure to read or write the file reports 1, and listeners are not
					// notified.
					if (callback != null)
						callback.onResult(item, 1);
				}
			}
		}).start();
	}

	public void sortVideos(int sortMode) {
		sortList(videos, sortMode);
	}

	public void sortAudios(int sortMode) {
		sortList(audios, sortMode);
	}

	private void sortList(List<DownloadItem> list, int sortMode) {
		// The comparator reads the static DownloadItem.sortMode, so the mode is set before
		// sorting; listeners are notified even when list is null.
		DownloadItem.sortMode = sortMode;
		if (list != null)
			Collections.sort(list, new ItemComparator());

		for (ChangeListener listener : listeners)
			listener.onChanged();
	}
}
