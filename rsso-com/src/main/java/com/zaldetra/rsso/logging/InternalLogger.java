/*
 * Bundles a JDK Logger with the Handler attached to it; both fields stay mutable.
 */
package com.zaldetra.rsso.logging;

import java.util.logging.Handler;
import java.util.logging.Logger;

class InternalLogger {
    Logger logger;
    Handler handler;

    InternalLogger(Logger logger, Handler handler) {
        this.logger = logger;
        this.handler = handler;
    }
}
