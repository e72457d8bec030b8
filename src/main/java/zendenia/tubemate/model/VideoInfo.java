/*
 * Metadata for one video plus its available stream formats, held in a SparseArray keyed by format
 * id. The add methods create an entry or update fields of an existing one. Lookups return null
 * when the id is absent or formats is null. getFormatOrFallback adds a fixed fallback search for
 * when the requested format is missing.
 */
package zendenia.tubemate.model;

import android.util.SparseArray;

import java.util.ArrayList;

public class VideoInfo
{
	public int type;
	public String subtitle;
	public String description;
	public String channel; // title
	public String id;
	public String author;
	public String thumbnailUrl;

	public long fetchTime;

	public boolean live;
	public boolean ready;

	public ArrayList<VideoInfo> related = null;
	public boolean loaded = false;
	public String sourceUrl = null;

	public SparseArray<StreamFormat> formats;

	public VideoInfo()
	{
		initFormats();
	}

	public VideoInfo(int type, String id)
	{
		super();
		initFormats();
		this.type = type;
		this.id = id;
	}

	public VideoInfo(int type, String id, String title, String subtitle)
	{
		super();
		initFormats();
		this.type = type;
		this.id = id;
		this.channel = title;
		this.subtitle = subtitle;
	}

	private void initFormats()
	{
		formats = new SparseArray<StreamFormat>();
		// Runs at the start of each constructor, so id and description are reset before a
		// constructor assigns id.
		id = description = null;
	}

	public StreamFormat putFormat(StreamFormat format)
	{
		if (formats == null) return null;

		// Replaces any existing entry with the same id.
		formats.put(format.formatId, format);
		return format;
	}

	/**
	 * An existing entry is updated only with a non-null url or label and a non-zero bitrate.
	 */
	public StreamFormat addFormatWithBitrate(int formatId, String url, String label, boolean marked, long bitrate)
	{
		if (formats == null) return null;

		StreamFormat format = formats.get(formatId);
		if (format == null)
		{
			format = new StreamFormat(formatId, url, label, bitrate);
			formats.put(formatId, format);
		}
		else
		{
			if(url!=null) format.url = url;
			if(label!=null) format.label = label;
			if(bitrate!= 0) format.bitrate = bitrate;
		}
		if (marked)
		{
			// The prefix is added on every call with marked set, so an entry updated twice gets it
			// twice.
			if (format.label != null) format.label = String.format("* %s", format.label);
		}

		return format;
	}

	public StreamFormat addFormatFlagged(int formatId, String url, String label, boolean marked)
	{
		return addFormatWithBitrate(formatId, url, label, marked, 0L);
	}

	public void clearFormats()
	{
		if (formats != null) formats.clear();
	}

	public void setSourceUrl(String sourceUrl)
	{
		this.sourceUrl = sourceUrl;
	}

	public String getSourceUrl()
	{
		return this.sourceUrl;
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality needs the same type and an equal non-null id; two infos with null ids are never
		// equal.
		return (o != null && o instanceof VideoInfo && ((VideoInfo) o).type == type && id != null && id.equals(((VideoInfo) o).id));
	}

	public StreamFormat addFormat(int formatId, String url, String label)
	{
		return addFormatFlagged(formatId, url, label, false);
	}

	public StreamFormat getFormatById(String formatId)
	{
		// Integer.valueOf throws NumberFormatException on a non-numeric id; the same holds in
		// setFormatLabel.
		return (formats != null) ? formats.get(Integer.valueOf(formatId).intValue()) : null;
	}

	public StreamFormat getFormat(int itag)
	{
		return (formats != null) ? formats.get(Integer.valueOf(itag).intValue()) : null;
	}

	public void setFormatLabel(String formatId, String label)
	{
		int itag = Integer.valueOf(formatId).intValue();
		StreamFormat format = formats.get(itag);
		if (format != null) format.label = label;
		else formats.put(itag, new StreamFormat(itag, null, label));
	}

	public int getFormatCount()
	{
		return (formats != null) ? formats.size() : 0;
	}

	public String getThumbnailUrl()
	{
		String url;

		if (thumbnailUrl != null) url = thumbnailUrl;
		else
		{
			switch (type)
			{
				case 1: // YouTube

					url = new StringBuffer("http://i4.ytimg.com/vi/").append(id).append("/hqdefault.jpg").toString();
					break;

				default:
					// Here thumbnailUrl is null, so only type 1 can build an address and other
					// types return null.
					url = thumbnailUrl;
			}
		}
		return url;
	}

	public void initRelated()
	{
		related = new ArrayList<VideoInfo>();
	}

	public VideoInfo copy()
	{
		// related and formats are shared with the copy rather than duplicated, so formats added to
		// either are seen by both; sourceUrl, subtitle and loaded are not carried over.
		VideoInfo copy = new VideoInfo(type, id);
		copy.description = description;
		copy.author = author;
		copy.thumbnailUrl = thumbnailUrl;
		copy.live = live;
		copy.related = related;
		copy.ready = ready;
		copy.fetchTime = fetchTime;
		copy.channel = channel;
		copy.formats = formats;

		return copy;
	}

	@Override
	public Object clone()
	{
		return copy();
	}

	public StreamFormat getFormatOrFallback(int format)
	{
		// Ids of 100000 or more are shifted down first: 100018 looks up 18.
		if (format >= 100000) format -= 100000;
		StreamFormat info = getFormat(format);

		// YouKu has no fallback formats
		if (info == null && type != 3)
		{
			// The first of these ids that is present wins; if none is present the result stays
			// null.
			for (int f : new int[] { 18, 134, 36, 133 })
			{
				info = getFormat(f);
				if (info != null) break;
			}
		}

		return info;
	}
}
