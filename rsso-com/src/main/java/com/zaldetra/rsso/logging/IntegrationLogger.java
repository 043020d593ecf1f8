/*
 * Declares logging calls at info, debug, warn and error levels, each taking a message plus varargs
 * parameters, with warn and one error overload also taking a Throwable.
 */
package com.zaldetra.rsso.logging;

public interface IntegrationLogger {

    void info(String msg, String... params);

    void debug(String msg, String... params);

    void debug(String params, Object... values);

    void warn(Throwable throwable, String message, String... params);

    void error(Throwable throwable, String message, String... params);

    void error(String message, String... params);

    void error(String message, Object... params);

}
