/*
 * Holds a song's tag values as plain public fields; equality looks only at the three text tags, so
 * the same song read with and without a length still matches.
 */
package com.valrolin.media;

/**
 * The tags of a song: title, album, artist and its length in ms (0 when unknown).
 */
public class SongTags {
	public String title;
	public String album;
	public String artist;
	public long duration;

	public SongTags(String title, String album, String artist) {
		this(title, album, artist, 0);
	}

	public SongTags(String title, String album, String artist, long duration) {
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.duration = duration;
	}

	/**
	 * Null compares equal to null; two tags with the same strings but durations 0 and 215000 are
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SongTags)) return false;
		SongTags t = (SongTags) o;
		return java.util.Objects.equals(title, t.title) && java.util.Objects.equals(album, t.album)
				&& java.util.Objects.equals(artist, t.artist);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(title, album, artist);
	}
}
