/*
 * Describes one downloaded or downloadable file: its folder and name split from a full path, its
 * source url or id, site type, quality, sizes and a formatted date string. Every path setter goes
 * through setPath, which also derives audioOnly from the extension. Ordering reads the shared
 * static sortMode, so changing it changes how every item sorts, including through ItemComparator.
 * Thumbnails come from the format field, from the site table's thumbnail template, or from a local
 * file under thumbnailDir.
 */
package zendenia.tubemate.model;

import android.os.Environment;
import android.webkit.JavascriptInterface;

import com.valrolin.media.SongTags;

import zendenia.tubemate.AppConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadItem implements Comparable
{
	/**
	 * Built once at class load from the external storage root; thumbnail paths are this folder,
	 * then '/', then a name, then '.jpg'.
	 */
	public static String thumbnailDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.tubemate/img";
	/**
	 * Shared by all items and read on each comparison; values 0 to 6 select an order, and any
	 * other value makes every pair compare equal.
	 */
	public static int sortMode = 0;

	public boolean selected;
	public boolean paused = false;
	public boolean visible = true;
	public boolean enabled = false;
	public boolean audioOnly = false;
	public boolean downloading = false;
	public int index = -1;
	public int retries = 0;

	public void clearState()
	{
	}

	public int id;
	public String label;

	public int rank;

	public String folder, fileName, url;
	public SongTags metadata;
	public long startTime, endTime;

	public int quality, type;

	public long size, fileSize;
	public long[][] ranges;

	public String format;
	public String date;
	public String thumbName; // thumbnail file name if different from default

	public DownloadItem()
	{
		id = -1;
	}

	public DownloadItem(String path)
	{
		super();
		setPath(path);
	}

	public DownloadItem(int id, String path, int type, String url, int quality, String format)
	{
		// Stamps the current time in the same pattern setDate and setFromFile use, so date strings
		// from all three compare lexically in time order.
		this(id, path, 0, type, url, quality, format, new SimpleDateFormat("yyyy-MM-dd HH:mm", AppConfig.locale).format(System.currentTimeMillis()));
	}

	public DownloadItem(int id, String path, long fileSize, int type, String url, int quality, String format, String date)
	{
		setPath(path);
		this.id = id;
		// The fileSize parameter goes into size; the fileSize field is left at 0.
		this.size = fileSize;
		this.type = type;
		this.url = url;
		// For type 1 the format argument is discarded below, so getThumbnailUrl builds the address
		// from the site table's template and url instead.
		this.quality = quality;
		// YouTube
		if (type == 1) this.format = null;
		else this.format = format;
		this.date = date;
	}

	public DownloadItem(VideoInfo info, String path, int quality)
	{
		// Passes the info's thumbnail address as the format argument and info.id as url, which is
		// where getThumbnailUrl and getThumbnailPath look for them.
		this(0, path, info.type, info.id, quality, info.getThumbnailUrl());
	}

	public String getDisplayName()
	{
		// Only a .mp4 suffix is dropped: 'clip.mp4' shows as 'clip', while 'song.mp3' stays whole.
		return (fileName.endsWith(".mp4")) ? getBaseName() : fileName;
	}

	public String getExtension()
	{
		// With no dot pos is -1, so the whole file name comes back as the extension.
		final int pos = fileName.lastIndexOf('.');
		return fileName.substring(pos + 1);
	}

	public String getFullPath()
	{
		return String.format("%s/%s", folder, fileName);
	}

	public String getThumbnailUrl()
	{
		// column 4 of the site table holds the thumbnail template
		return (format != null) ? format : Sites.formatUrl(type, 4, url);
	}

	public static boolean isAudioExtension(String ext)
	{
		return "mp3,m4a,aac,ogg,flac".contains(ext);
	}

	@Override
	public int compareTo(Object another)
	{
		return compareWith((DownloadItem) another);
	}

	public void setDate(long timestamp)
	{
		this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppConfig.locale).format(new Date(timestamp));
	}

	public String getThumbnailPath()
	{
		// Name choice: thumbName first, then url when it is neither 'local' nor starts with http,
		// else the base name; url 'abc' gives thumbnailDir + '/abc.jpg'.
		String name = (thumbName != null) ? thumbName
		              : (url != null && !"local".equals(url) && !url.startsWith("http")) ? url : getBaseName();
		return new StringBuffer(thumbnailDir).append('/').append(name).append(".jpg").toString();
	}

	/**
	 * The annotation exposes this setter to page scripts in a WebView that has the item
	 * registered; it is the only annotated member here.
	 */
	@JavascriptInterface
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void setPath(String path)
	{
		// The path must contain a separator, because with none pos is -1 and substring(0, -1)
		// throws; '/sdcard/a/b.mp3' gives folder '/sdcard/a', fileName 'b.mp3' and audioOnly true.
		final int pos = path.lastIndexOf(File.separatorChar);
		this.folder = path.substring(0, pos);
		this.fileName = path.substring(pos + 1);
		this.audioOnly = isAudioExtension(getExtension());
	}

	public String getBaseName()
	{
		final int pos = fileName.lastIndexOf('.');
		// Strips only the last extension: 'a.b.mp4' gives 'a.b', and a name with no dot is
		// returned whole.
		return fileName.substring(0, (pos == -1) ? fileName.length() : pos);
	}

	public int compareWith(DownloadItem another)
	{
		int result = 0;
		switch (sortMode)
		{
			case 0:
				// Modes come in ascending and descending pairs: 0 and 1 by file name, 2 and 3 by
				// date string, 4 and 5 by size, and 6 by rank then date.
				result = fileName.compareTo(another.fileName);
				break;
			case 1:
				result = -fileName.compareTo(another.fileName);
				break;
			case 2:
				// A null date throws inside the try and leaves the result at 0, so such an item
				// compares equal to everything in this mode.
				try
				{
					result = date.compareTo(another.date);
				} catch (Exception e)
				{
					// ignore
				}
				break;
			case 3:
				try
				{
					result = -date.compareTo(another.date);
				} catch (Exception e)
				{
					// ignore
				}
				break;
			case 4:
				result = Long.valueOf(size).compareTo(another.size);
				break;
			case 5:
				result = -Long.valueOf(size).compareTo(another.size);
				break;
			case 6: // by rank, then by date, both descending
				try
				{
					// Higher rank sorts first; ties fall back to the newer date first.
					result = -Integer.valueOf(rank).compareTo(another.rank);
					if (result == 0) result = -date.compareTo(another.date);
				} catch (Exception e)
				{
					// ignore
				}
				break;
		}

		return result;
	}

	public void setFromFile(int id, File file)
	{
		this.id = id;
		setPath(file.getAbsolutePath());
		// Both size fields get the file's length, and the date is the time of this call.
		fileSize = file.length();
		size = file.length();
		type = 0;
		url = null;
		date = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppConfig.locale).format(System.currentTimeMillis());
	}

	@Override
	public boolean equals(Object item)
	{
		return (item instanceof DownloadItem)
		       && fileName.equals(((DownloadItem) item).fileName)
		       && folder.equals(((DownloadItem) item).folder);
	}
}
