package zendenia.tubemate.model;

import java.util.ArrayList;

public class StreamFormat
{
	public int formatId;
	public String codec;
	public String label;
	public long bitrate;

	public ArrayList<String> items;

	/**
	 * The second argument is stored in codec, not bitrate; this constructor leaves bitrate at 0.
	 */
	public StreamFormat(int formatId, String bitrate, String label)
	{
		super();
		this.formatId = formatId;
		this.codec = bitrate;
		this.label = label;
	}

	public StreamFormat(int formatId, String bitrate, String label, long br)
	{
		super();
		this.formatId = formatId;
		this.codec = bitrate;
		this.label = label;
		this.bitrate = br;
	}

	public void setItems(ArrayList<String> items)
	{
		this.items = items;
	}

	public ArrayList<String> getItems()
	{
		return items;
	}
}
