/*
 * Checked exception that only wraps a cause, taking its message from that cause's toString, or
 * null without one.
 */
package com.zaldetra.rsso.sdk.exception;

public class UnencodedTokenException extends Exception {
    private static final long serialVersionUID = -3072871184680319991L;

    public UnencodedTokenException(Throwable cause) {
        super(cause);
    }
}
