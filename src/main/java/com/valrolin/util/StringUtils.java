/*
 * Small string helpers for formatting a duration in seconds as a clock value, checking for any of
 * several substrings, and reversing text.
 */
package com.valrolin.util;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public class StringUtils
{
	public static String formatDuration(int seconds)
	{
		int hours = seconds / 3600;
		// Hours are shown only when nonzero. For example, 3725 gives "1:02:05" and 125 gives
		// "02:05".
		String hoursAndMinutes = hours > 0 ? String.format("%d:%02d", hours, (seconds % 3600) / 60) : String.format("%02d", (seconds % 3600) / 60);
		return String.format("%s:%02d", hoursAndMinutes, (seconds % 3600) % 60);
	}
	
	public static boolean containsAny(String[] strs, String target)
	{
		if (strs == null || target == null)
			return false;
		
		// Returns false for an empty array. An empty string in strs matches any target.
		for (int i = 0; i < strs.length; i++)
			if (target.contains(strs[i]))
				return true;
		
		return false;
	}
	
	public static String reverse(String string)
	{
		return new StringBuffer(string).reverse().toString();
	}
	
	// end is inclusive and end index starts at 0.
	public static String reverseRange(String string, int end, int prevSpaceIndex)
	{
		// Takes characters after prevSpaceIndex up to end. For example, "ab cd" with end 4 and
		// prevSpaceIndex 2 gives "dc"; pass -1 to start at 0.
		return reverse(string.substring(prevSpaceIndex + 1, end + 1));
	}
}
