/*
 * Checked IOException subclass for connectivity failures, so a catch of IOException also catches
 * it; the three-argument form builds its message from format and args via Str.concat and keeps the
 * cause.
 */
package com.zaldetra.rsso.commons.exception;

import com.zaldetra.rsso.commons.Str;

import java.io.IOException;

public class RssoConnectivityException extends IOException {
    private static final long serialVersionUID = -3830973335619218823L;

    public RssoConnectivityException(String message) {
        super(message);
    }

    public RssoConnectivityException(String message, Throwable cause) {
        super(message, cause);
    }

    public RssoConnectivityException(Throwable e, String format, Object... args) {
        super(Str.concat(format, args), e);
    }
}
