/*
 * Keeps a media file's tags and the media store in step. scanMedia writes SongTags into the file
 * before asking for a scan, and readTags builds SongTags back from the file. Tag work goes through
 * jaudiotagger. Failures are swallowed: scanMedia logs them and readTags turns them into null.
 */
package com.valrolin.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.valrolin.util.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;

/**
 * Media files: tags read and written through jaudiotagger, and the media store told of a file.
 */
public class FileUtil {

	/**
	 * Has the media store scan the file, so that its row is added, refreshed or dropped.
	 */
	public static void scanFile(Context context, String path) {
		// No MIME types or completion callback are given, and the application context ties the
		// scan to the application rather than to the caller.
		MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path }, null, null);
	}

	/**
	 * Writes the tags into the file when there are any, then scans it.
	 */
	public static void scanMedia(Context context, String path, SongTags tags) {
		// Null fields keep the values the file already has; a failed write is logged and the scan
		// still runs.
		if (tags != null) {
			try {
				AudioFile audioFile = AudioFileIO.read(new File(path));
				Tag tag = audioFile.getTagOrCreateAndSetDefault();
				if (tags.title != null) tag.setField(FieldKey.TITLE, tags.title);
				if (tags.album != null) tag.setField(FieldKey.ALBUM, tags.album);
				if (tags.artist != null) tag.setField(FieldKey.ARTIST, tags.artist);
				audioFile.commit();
			} catch (Exception e) {
				Logger.logError(e);
			}
		}
		scanFile(context, path);
	}

	/**
	 * Returns the file's title, album, artist and length, or null when it has no readable tags.
	 */
	public static SongTags readTags(Context context, String path) {
		try {
			AudioFile audioFile = AudioFileIO.read(new File(path));
			// Unlike getTagOrCreateAndSetDefault, getTag creates nothing, so an untagged file
			// gives null.
			Tag tag = audioFile.getTag();
			if (tag == null) return null;
			// Track length comes in seconds, so 215 becomes 215000 ms.
			return new SongTags(tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ALBUM),
					tag.getFirst(FieldKey.ARTIST), audioFile.getAudioHeader().getTrackLength() * 1000L);
		} catch (Exception e) {
			return null;
		}
	}
}
