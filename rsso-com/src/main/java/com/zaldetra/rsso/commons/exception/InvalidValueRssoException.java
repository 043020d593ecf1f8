/*
 * Checked RssoException subtype for invalid values; each constructor passes its arguments straight
 * to the matching RssoException constructor, so the format form is filled by Str.concat.
 */
package com.zaldetra.rsso.commons.exception;

public class InvalidValueRssoException extends RssoException {
    private static final long serialVersionUID = 9010353651667990274L;

    public InvalidValueRssoException(String format, Object... args) {
        super(format, args);
    }

    public InvalidValueRssoException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidValueRssoException(Throwable e) {
        super(e);
    }
}
