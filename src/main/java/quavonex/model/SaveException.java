/*
 * Checked exception whose message says why a save was refused.
 */
package quavonex.model;

public class SaveException extends Exception {
	public SaveException(String message) {
		super(message);
	}
}
