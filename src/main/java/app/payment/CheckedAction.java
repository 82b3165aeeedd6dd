/*
 * An action that may throw UnsupportedEncodingException. ConfirmDialog runs it when OK is tapped
 * and catches that exception.
 */
package app.payment;

import java.io.UnsupportedEncodingException;

public interface CheckedAction {
    void execute() throws UnsupportedEncodingException;
}
