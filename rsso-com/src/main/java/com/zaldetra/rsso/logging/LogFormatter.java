/*
 * Turns each record into one line of UTC time, level, thread id, source class and method, and
 * message. Any thrown exception follows as a stack trace, along with the traces of its whole cause
 * chain. A record whose source class fails the include/exclude prefix lists from LoggerCfg becomes
 * an empty string. The first formatted record, and then one in every few hundred, is preceded by a
 * markstamp line built from the build version constants.
 */
package com.zaldetra.rsso.logging;

import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.commons.version.Version;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class LogFormatter extends Formatter {
    private static final String EOL = System.lineSeparator();

    private static String markStamp = Str.concat("n[{}]t[{}]b[{}]v[{}]", Version.BUILD, Version.TIMESTAMP, Version.BUILD_BRANCH, Version.CURRENT);

    /**
     * Default 500; see getMarkMessage for the resulting spacing of markstamps.
     */
    private static final int MARK_INT = Integer.getInteger("rsso.logger.markstamp.interval", 500);

    /**
     * Starts at -1 so the first getMarkMessage call reaches 0 and emits the stamp.
     */
    private int count = -1;

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM uuuu HH:mm:ss.SSS xxx");
    private static final ZoneId UTC = ZoneId.of("UTC");

    @Override
    public String format(LogRecord record) {
        if (!checkFilters(Optional.ofNullable(record.getSourceClassName()).orElse("unknown"))) {
            return "";
        }

        String level = defineLevel(record);
        String date = Instant.ofEpochMilli(record.getMillis()).atZone(UTC).format(DATE_FORMAT);
        String source = formatSource(record);
        String message = formatMessage(record);
        String out = Str.concat("{} {} Thread_{} {}: {}{}", date, level, Integer.toString(record.getThreadID()), source, message, EOL);

        Throwable thrown = record.getThrown();
        if (thrown != null) {
            StringBuilder st = new StringBuilder();
            st.append(thrown.getClass().getCanonicalName())
                .append(": ")
                .append((thrown instanceof NullPointerException) ? "NPE" : thrown.getLocalizedMessage())
                .append(EOL);

            for (StackTraceElement e : thrown.getStackTrace()) {
                st.append('\t').append(e.toString()).append(EOL);
            }
            for (Throwable cause = thrown.getCause(); cause != null; cause = cause.getCause()) {
                st.append("Caused by: ").append(cause.getClass().getCanonicalName()).append(": ")
                    .append(cause.getLocalizedMessage()).append(EOL);
                for (StackTraceElement e : cause.getStackTrace()) {
                    st.append('\t').append(e.toString()).append(EOL);
                }
            }
            st.append(EOL);
            out += st.toString();
        }

        String msg = getMarkMessage();
        return msg != null ? Str.concat("Markstamp: {}{}{}", msg, EOL, out) : out;
    }

    /**
     * With MARK_INT 500, call 1 sees count 0 and returns the stamp, and calls 2 to 501 see 1 to
     * 500 and return null. Call 502 sees 501 and resets to -1, so call 503 stamps again. Records
     * dropped by checkFilters return before this and are not counted.
     */
    private String getMarkMessage() {
        count++;
        if (count == 0) {
            return markStamp;
        }
        if (count > MARK_INT) {
            count = -1;
        }
        return null;
    }

    /**
     * FINE, FINER and FINEST all print as DEBUG; other levels keep their own names, such as INFO
     * or SEVERE.
     */
    private static String defineLevel(LogRecord record) {
        Level level = record.getLevel();
        int levelValue = level.intValue();

        if (levelValue == Level.FINEST.intValue()
                || levelValue == Level.FINE.intValue()
                || levelValue == Level.FINER.intValue()) {
            return "DEBUG";
        } else {
            return level.getName();
        }
    }

    /**
     * An include prefix match wins first. If includes are set, anything unmatched is rejected
     * whatever the excludes say, so excludes only take effect when includes are empty. For
     * example, with excludes com.a only, com.a.X is dropped and com.b.Y kept.
     */
    private boolean checkFilters(String sourceClassName) {
        List<String> includes = LoggerCfg.getIncludes();
        List<String> excludes = LoggerCfg.getExcludes();
        if (includes.isEmpty() && excludes.isEmpty()) {
            return true;
        }

        for (String line : includes) {
            if (sourceClassName.startsWith(line)) {
                return true;
            }
        }

        if (excludes.isEmpty()) {
            return false;
        }
        for (String line : excludes) {
            if (sourceClassName.startsWith(line)) {
                return false;
            }
        }
        return includes.isEmpty();
    }

    private static String formatSource(LogRecord record) {
        String cName = Optional.ofNullable(record.getSourceClassName()).orElse("unknown");
        String mName = Optional.ofNullable(record.getSourceMethodName()).orElse("unknown");
        return Str.concat("{}.{}()", cName, mName);
    }
}
