/*
 * Named list of queue entries that can be shuffled and later restored. shuffle saves the current
 * order in backup. While backup exists, every add, insert and remove is mirrored into it, so
 * restore returns the saved order with those changes applied. clear and restore both drop the
 * backup.
 */
package zendenia.tubemate.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist extends ArrayList<QueueEntry> implements Comparable
{
	public int position;
	public String name, description;

	/**
	 * Both add overrides route through the backup-aware helpers, so plain List calls stay in step
	 * with backup.
	 */
	@Override
	public void add(int index, QueueEntry object)
	{
		insertItem(index, object);
	}

	@Override
	public boolean add(QueueEntry object)
	{
		return addItem(object);
	}

	/**
	 * Null when no shuffle is pending.
	 */
	private ArrayList<QueueEntry> backup;

	public boolean modified;
	public static int sortMode = 0;

	@Override
	public int compareTo(Object another)
	{
		return compareByName((Playlist) another);
	}

	public Playlist(String name)
	{
		super();
		this.name = name;
	}

	public Playlist(String name, int position)
	{
		super();
		this.name = name;
		this.position = position;
	}

	public Playlist(String name, String description, int position)
	{
		super();
		this.name = name;
		this.description = description;
		this.position = position;
	}

	public String getName()
	{
		return name;
	}

	public boolean addItem(QueueEntry item)
	{
		if (backup != null) backup.add(item);
		return super.add(item);
	}

	public void insertItem(int index, QueueEntry item)
	{
		super.add(index, item);
		// The backup gets the item at its end rather than at index, so after restore an inserted
		// item sits last.
		if (backup != null) backup.add(item);
	}

	public void restore()
	{
		if (backup != null)
		{
			super.clear();
			super.addAll(backup);
			backup.clear();
			backup = null;
		}
	}

	public void shuffle()
	{
		// Calling shuffle twice saves the already shuffled order, so restore goes back only to the
		// order before the latest shuffle.
		if (backup == null) backup = new ArrayList<QueueEntry>();
		else backup.clear();
		backup.addAll(this);
		Collections.shuffle(this);
	}

	@Override
	public boolean equals(Object o)
	{
		// Matches on name alone and ignores contents; a playlist whose name is null equals
		// nothing.
		return (o instanceof Playlist) && ((Playlist) o).name != null && ((Playlist) o).name.equals(name);
	}

	@Override
	public void clear()
	{
		super.clear();
		if (backup != null)
		{
			backup.clear();
			backup = null;
		}
	}

	public void copyFrom(Playlist another)
	{
		// clear also drops any backup, so the copy starts unshuffled.
		clear();
		super.addAll(another);
	}

	public boolean removeItem(QueueEntry item)
	{
		if (backup != null) backup.remove(item);
		return super.remove(item);
	}

	public void addItems(List<QueueEntry> items)
	{
		if (backup != null) backup.addAll(items);
		super.addAll(items);
	}

	public void removeItems(List<QueueEntry> items)
	{
		if (backup != null) backup.removeAll(items);
		super.removeAll(items);
	}

	@Override
	public String toString()
	{
		return name;
	}

	public int compareByName(Playlist another)
	{
		int result = 0;
		// Only mode 0 (ascending name) and mode 1 (descending) give an order; other values make
		// all playlists compare equal.
		switch (sortMode)
		{
			case 0:
				result = name.compareTo(another.name);
				break;
			case 1:
				result = -name.compareTo(another.name);
				break;
		}

		return result;
	}
}
