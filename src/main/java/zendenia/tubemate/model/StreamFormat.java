/*
 * Holds one stream format of a video: its numeric id, address, display label, bitrate and an
 * optional list of strings, stored as given without checks.
 */
package zendenia.tubemate.model;

import java.util.ArrayList;

public class StreamFormat
{
	public int formatId;
	public String url;
	public String label;
	public long bitrate;

	public ArrayList<String> items;

	/**
	 * This constructor leaves bitrate at 0.
	 */
	public StreamFormat(int formatId, String url, String label)
	{
		super();
		this.formatId = formatId;
		this.url = url;
		this.label = label;
	}

	public StreamFormat(int formatId, String url, String label, long bitrate)
	{
		super();
		this.formatId = formatId;
		this.url = url;
		this.label = label;
		this.bitrate = bitrate;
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
