/*
 * Checked assembly error whose message is prefixed with the line and position where the problem
 * was found.
 */
package quavonex.model.cscripting;

/**
 * An exception raised during assembly.
 */
public class AssemblerException extends Exception {

    public AssemblerException(int line, int pos, String message) {
        super("line " + line + " position " + pos + ": " + message);
    }
}
