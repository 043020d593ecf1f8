/*
 * Unchecked exception carrying a message and an optional cause; Version's static initializer
 * throws it when version.properties cannot be read.
 */
package com.zaldetra.rsso.commons.exception;

public class RssoRuntimeException extends RuntimeException {

    private static final long serialVersionUID = -6098845746615918931L;

    public RssoRuntimeException(String msg) {
        super(msg);
    }

    public RssoRuntimeException(String msg, Throwable e) {
        super(msg, e);
    }

}
