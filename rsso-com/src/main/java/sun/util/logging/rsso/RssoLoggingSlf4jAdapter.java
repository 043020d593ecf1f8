/*
 * Bridges slf4j logging into the java.util.logging logger that Log.getLogger() returns, naming
 * each record's source after the class given to the constructor. Every enabled check and every
 * logging call asks Log.getLogger() afresh, so while it returns null every level reports disabled
 * and messages are dropped.
 */
package sun.util.logging.rsso;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.Marker;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * slf4j logger that writes into the RSSO file log of {@link Log}, with the class it was made for
 * as the source of each record.
 */
public class RssoLoggingSlf4jAdapter extends LegacyAbstractLogger {

    private static final long serialVersionUID = -5176934530297141352L;

    public RssoLoggingSlf4jAdapter(Class<?> clazz) {
        this.name = clazz.getName();
    }

    /**
     * A null logger counts as disabled, so callers that check first skip building the message.
     */
    private static boolean isLoggable(Level level) {
        Logger logger = Log.getLogger();
        return logger != null && logger.isLoggable(level);
    }

    /**
     * DEBUG and TRACE share FINEST, so they are on or off together; with the logger at FINE,
     * isLoggable(FINEST) is false, so both are off while INFO and above are on.
     */
    private static Level toLevel(org.slf4j.event.Level level) {
        switch (level) {
            case ERROR:
                return Level.SEVERE;
            case WARN:
                return Level.WARNING;
            case INFO:
                return Level.INFO;
            default:
                return Level.FINEST;
        }
    }

    @Override
    public boolean isTraceEnabled() {
        return isLoggable(Level.FINEST);
    }

    @Override
    public boolean isDebugEnabled() {
        return isLoggable(Level.FINEST);
    }

    @Override
    public boolean isInfoEnabled() {
        return isLoggable(Level.INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return isLoggable(Level.WARNING);
    }

    @Override
    public boolean isErrorEnabled() {
        return isLoggable(Level.SEVERE);
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(org.slf4j.event.Level level, Marker marker, String messagePattern,
            Object[] arguments, Throwable throwable) {
        Logger logger = Log.getLogger();
        if (logger != null) {
            // basicArrayFormat fills the {} placeholders in order, so "user '{}'" with ["x"] gives
            // "user 'x'"; the throwable goes separately so its stack trace is kept, and the method
            // name is null.
            logger.logp(toLevel(level), name, null, MessageFormatter.basicArrayFormat(messagePattern, arguments), throwable);
        }
    }
}
