/*
 * RssoException subtype that only wraps a cause, so its message comes from the cause's toString.
 */
package com.zaldetra.rsso.commons.exception;

public class UnsupportedOperationRssoException extends RssoException {

    public UnsupportedOperationRssoException(Throwable e) {
        super(e);
    }

}
