/*
 * Base checked exception; the constructors taking format and args build the message through
 * Str.concat, and the rest hand message and cause to Exception unchanged.
 */
package com.zaldetra.rsso.commons.exception;

import com.zaldetra.rsso.commons.Str;

public class RssoException extends Exception {
    private static final long serialVersionUID = -214888164081534098L;

    public RssoException(Throwable e, String format, Object... args) {
        super(Str.concat(format, args), e);
    }

    public RssoException(String message, Throwable cause) {
        super(message, cause);
    }

    public RssoException(Throwable e) {
        super(e);
    }

    public RssoException(String format, Object... args) {
        super(Str.concat(format, args));
    }
}
