package com.zaldetra.rsso.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging class of Remedy SSO.
 */
public class RssoLogger {
    private static InternalLogger internalLogger;
    private static boolean addedConsoleOutput;
    private static PrintStream err = System.err;
    /**
     * Replaced with a discarding stream when console output is switched off.
     */
    static PrintStream out = System.out;

    static {
        // This first call runs LoggerCfg's static setup, so cfg file values apply before the
        // logger is created.
        if (LoggerCfg.isConsoleOutOff()) {
            PrintStream emptyOut = new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    // do nothing
                }
            });
            err = emptyOut;
            out = emptyOut;
        }
        internalLogger = createLogger();
    }

    private RssoLogger() {
    }

    /**
     * Only the first call with true has any effect. It restores System.out and System.err even when
     * console output was switched off.
     */
    public static synchronized void consoleOut(boolean isEnabled) {
        if (addedConsoleOutput || !isEnabled) {
            return;
        }

        // restore to default system outputs
        err = System.err;
        out = System.out;

        Handler handler = new ConsoleHandler();
        handler.setLevel(getLogLevelProperty());

        Logger logger = getLogger();
        if (logger != null) {
            logger.addHandler(handler);
        }
        addedConsoleOutput = true;
    }

    /**
     * Returns logger value.
     *
     * @return Logger that has been initiated by RSSO
     */
    public static Logger getLogger() {
        if (internalLogger == null) {
            return null;
        }
        return internalLogger.logger;
    }

    /**
     * Sets the specified level to RSSO logger and its handlers.
     *
     * @param level level to set
     */
    public static synchronized void setLogLevel(Level level) {
        // The file handler is locked after creation. It is unlocked only for this change and
        // locked again in finally, even if setting a level throws. Without a file handler (its
        // creation failed) there is no logger either.
        if (getHandler() == null) {
            return;
        }
        getHandler().setLocked(false);
        try {
            Logger logger = getLogger();
            if (logger != null) {
                logger.setLevel(level);
                for (Handler h : logger.getHandlers()) {
                    h.setLevel(level);
                }
            }
        } finally {
            getHandler().setLocked(true);
        }
    }

    /**
     * Recreate logger with the log configuration file in specified directory.
     *
     * @param dir directory with the log configuration file
     */
    public static void setLogCfgDir(File dir) {
        // If the directory does not exist, nothing changes.
        if (dir.exists()) {
            LoggerCfg.initFileWatcher(dir);
            recreateLogger();
        }
    }

    /**
     * Sets the log file name format and recreates the logger.
     *
     * @param nameFormat name format of the log file
     */
    public static void setNameFormat(String nameFormat) {
        if (nameFormat != null && !nameFormat.isEmpty()) {
            LoggerCfg.setLogFileName(nameFormat);
            recreateLogger();
        }
    }

    /**
     * Retrieve log file name format from the system properties or from the configuration file.
     *
     * @return name format of the log file
     */
    public static String getNameFormatSpecified() {
        // A system property wins over the cfg file. Returns null if neither has the key.
        final String name = System.getProperty(LoggerCfg.NAME_FILE_NAME);
        if (name != null) {
            return name;
        }

        Properties props = new Properties();
        try {
            File cfgFile = LoggerCfg.getCfgFile(null);
            if (cfgFile != null) {
                try (FileInputStream fis = new FileInputStream(cfgFile)) {
                    props.load(fis);
                }
            }
        } catch (Exception e) {
            err.print("Error while loading logger properties");
            e.printStackTrace(err);
        }

        return props.getProperty(LoggerCfg.NAME_FILE_NAME);
    }

    static void recreateLogger() {
        // The old handler is removed and closed before the new one is built. If building fails,
        // the logger is left without a file handler.
        synchronized (internalLogger) {
            Logger logger = getLogger();
            if (logger != null) {
                logger.setLevel(getLogLevelProperty());
                logger.removeHandler(internalLogger.handler);
                // Closed first so the new handler can open the same file names.
                internalLogger.handler.close();

                try {
                    Handler handler = createHandler();
                    logger.addHandler(handler);
                    ((LogFileHandler) handler).setLocked(true);

                    internalLogger.handler = handler;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Failed to recreate logger", e);
                }
            }
        }
    }

    private static InternalLogger createLogger() {
        Logger logger = null;
        LogFileHandler handler = null;
        try {
            handler = (LogFileHandler) createHandler();

            // An anonymous logger sits outside the named hierarchy. Turning off parent handlers
            // keeps records away from the root console handler.
            logger = Logger.getAnonymousLogger();
            logger.setUseParentHandlers(false);
            logger.addHandler(handler);
            logger.info("Logger initialized.");

            Level logLevel = getLogLevelProperty();
            logger.setLevel(logLevel);

            // Locked last, so the levels set during setup still apply.
            handler.setLocked(true);

        } catch (Exception e) {
            if (logger != null) {
                logger.log(Level.SEVERE, "Failed to initialize file logging", e);
            } else {
                e.printStackTrace(err);
            }
        }

        // If setup fails, logger or handler may be null, which is why callers of getLogger check
        // for null.
        return new InternalLogger(logger, handler);
    }

    private static Handler createHandler() throws IOException {
        File logFile = new File(LoggerCfg.getLogDir(), LoggerCfg.getLogFileName());
        out.println("Initializing Remedy SSO logging directory. Log dir: " + LoggerCfg.getLogDir());
        // limit is bytes per file and roll is the number of files. Defaults are 10485760 bytes (10
        // × 1024 × 1024) and one file. append=true continues the existing file after a restart.
        Handler handler = new LogFileHandler(logFile.getAbsolutePath(), LoggerCfg.getLimit(), LoggerCfg.getRoll(), true);
        handler.setLevel(getLogLevelProperty());
        handler.setFormatter(new LogFormatter());
        return handler;
    }

    private static LogFileHandler getHandler() {
        return (LogFileHandler) internalLogger.handler;
    }

    private static Level getLogLevelProperty() {
        String logLevelProperty = LoggerCfg.getLogLevel();

        try {
            // Accepts level names such as "FINE" or integers such as "500". Anything else falls
            // back to INFO.
            return Level.parse(logLevelProperty);
        } catch (IllegalArgumentException e) {
            Logger logger = getLogger();
            if (logger != null) {
                logger.log(Level.WARNING, "Invalid value for Remedy SSO log level: {0}. Setting default level: {1}", new Object[]{logLevelProperty, Level.INFO});
            } else {
                e.printStackTrace(err);
            }
            return Level.INFO;
        }
    }

    /**
     * Returns the RSSO log level.
     *
     * @return log level
     */
    public static Level getLevel() {
        return internalLogger.logger.getLevel();
    }
}
