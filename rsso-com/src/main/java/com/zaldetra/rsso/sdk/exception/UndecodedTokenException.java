package com.zaldetra.rsso.sdk.exception;

/**
 * The UndecodedTokenException is an exception indicating that
 * a token string could not be decoded.
 */
public class UndecodedTokenException extends Exception {

    private static final long serialVersionUID = -1884895505087395801L;

    /**
     * Checked, unlike SSOUnavailableException, so callers must catch or declare it.
     */
    public UndecodedTokenException(Throwable cause) {
        super(cause);
    }

    public UndecodedTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
