/*
 * Holds one history entry. Two items are equal when their URLs are equal, and hashCode is also
 * based only on the URL, regardless of title, type, time or row id.
 */
package zendenia.tubemate.v2.model;

public class HistoryItem {
	public String title;
	public String url;
	public long timestamp;
	public int type;
	public long rowId;
	
	/**
	 * rowId stays 0 here.
	 */
	public HistoryItem(String title, String url, int type) {
		this.title = title;
		this.url = url;
		this.type = type;
	}
	
	public HistoryItem(long rowId, String title, String url, int type) {
		this.rowId = rowId;
		this.title = title;
		this.url = url;
		this.type = type;
	}
	
	/**
	 * Leaves type at 0, while the other constructors leave timestamp at 0.
	 */
	public HistoryItem(long rowId, String title, String url, long timestamp) {
		this.title = title;
		this.url = url;
		this.rowId = rowId;
		this.timestamp = timestamp;
	}	
	
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof HistoryItem)? ((HistoryItem) obj).url.equals(this.url) : false;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(url);
	}
	
}
