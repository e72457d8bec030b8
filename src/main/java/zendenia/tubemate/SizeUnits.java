/*
 * With divisor 1, a 1048576-byte file is stored as 1048576.
 */
package zendenia.tubemate;

/**
 * The unit in which download sizes are kept: plain bytes.
 */
public class SizeUnits {
	/** What a length in bytes is divided by to give a stored size. */
	public static long divisor() {
		return 1;
	}
}
