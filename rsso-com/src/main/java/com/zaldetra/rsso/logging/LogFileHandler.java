/*
 * Extends the JDK size-rotating FileHandler in two ways. When thread info is enabled in LoggerCfg,
 * each record it accepts gets the current thread's id and name prefixed to its message. While a
 * lock flag is set, level and filter changes are refused.
 */
package com.zaldetra.rsso.logging;

import com.zaldetra.rsso.commons.Str;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class LogFileHandler extends FileHandler {
    private boolean isLocked;

    LogFileHandler(String pattern, int limit, int count, boolean append) throws IOException {
        super(pattern, limit, count, append);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        // Runs after the isLoggable check, so rejected records are left unchanged.
        enrichWithThreadInfo(record);
        super.publish(record);
    }

    private void enrichWithThreadInfo(LogRecord record) {
        if (LoggerCfg.isThreadInfoOn()) {
            Thread ct = Thread.currentThread();
            // The prefix is written into the record itself, before the formatter reads the
            // message.
            record.setMessage(Str.concat("Thread ID={}  Thread name={}\n", Long.toString(ct.getId()), ct.getName()) + record.getMessage());
        }
    }

    @Override
    public void setFilter(Filter newFilter) {
        // While locked, the new filter is dropped and only a notice is printed to RssoLogger.out.
        if (isLocked()) {
            RssoLogger.out.println("Modified setFilter() on locked handler.");
            return;
        }
        super.setFilter(newFilter);
    }

    @Override
    public synchronized void setLevel(Level newLevel) {
        if (isLocked()) {
            RssoLogger.out.println("Modified setLevel() on locked handler.");
            return;
        }
        super.setLevel(newLevel);
    }

    private boolean isLocked() {
        return isLocked;
    }

    void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }
}
