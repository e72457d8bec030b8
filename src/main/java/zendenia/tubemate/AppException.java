/*
 * Checked exception that carries only a message string.
 */
package zendenia.tubemate;

public class AppException extends Exception {
	private static final long serialVersionUID = 1115610185416309504L;

	public AppException(String msg) {
		super(msg);
	}
}
