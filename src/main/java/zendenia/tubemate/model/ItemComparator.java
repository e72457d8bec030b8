/*
 * Adapts DownloadItem ordering to a Comparator by delegating to compareWith, so it follows
 * DownloadItem.sortMode.
 */
package zendenia.tubemate.model;

import java.util.Comparator;

public class ItemComparator implements Comparator
{
	@Override
	public int compare(Object o1, Object o2)
	{
		return compareItems((DownloadItem) o1, (DownloadItem) o2);
	}

	public int compareItems(DownloadItem d1, DownloadItem d2)
	{
		return d1.compareWith(d2);
	}
}
