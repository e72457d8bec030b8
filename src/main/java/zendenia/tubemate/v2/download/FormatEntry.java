/*
 * A plain mutable holder with public fields and no checks: any field may be null or reassigned
 * after construction, and toString returns title as it is, so a null title gives null.
 */
package zendenia.tubemate.v2.download;

/**
 * One row of the resolution list: the format title, its size text, and its group (audio rows form
 * one group, video rows the other). The row shows the title through toString.
 */
public class FormatEntry {
	public String title;
	public String sizeText;
	public boolean group;

	public FormatEntry(String title, String sizeText, boolean group) {
		this.title = title;
		this.sizeText = sizeText;
		this.group = group;
	}

	@Override
	public String toString() {
		return title;
	}
}
