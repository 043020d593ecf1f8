/*
 * Holds the logging settings as static properties, seeded from JVM system properties with defaults
 * and then overridden by any matching keys in a properties file. Class initialisation derives the
 * log directory, starts a watcher on the file and reads it once. When the file changes it is
 * reread, and RssoLogger.recreateLogger builds a new file handler from the fresh values. While a
 * reread runs, the isLock flag is set and each value getter polls until it clears.
 */
package com.zaldetra.rsso.logging;

import com.zaldetra.rsso.commons.FileChangeWatcher;
import com.zaldetra.rsso.commons.Str;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import sun.util.logging.rsso.Log;

class LoggerCfg {

    /**
     * The runtime type of the initial value decides how file text is converted. Long and Integer
     * are parsed and Boolean uses parseBoolean; anything else, including a null start value, is
     * stored as the raw string.
     */
    private static class Property {
        private String name;
        Object value;

        /**
         * A NumberFormatException from doParsing leaves value as it was and only logs a warning.
         */
        private abstract class Parser {
            void parse() {
                try {
                    doParsing();
                } catch (NumberFormatException e) {
                    log(Str.concat("WARNING: Wrong value was provided for property '{}'. So previous value is used '{}'", name, value));
                }
            }

            protected abstract void doParsing();
        }

        Property(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        void updateFrom(Properties props) {
            Object obj = props.get(name);
            // Keys missing from the file keep the system-property or default value.
            if (obj == null) {
                return;
            }

            String val = (String) obj;

            if (value instanceof Long) {
                new Parser() {
                    @Override
                    protected void doParsing() {
                        value = Long.parseLong(val);
                    }
                }.parse();
            } else if (value instanceof Integer) {
                new Parser() {
                    @Override
                    protected void doParsing() {
                        value = Integer.parseInt(val);
                    }
                }.parse();
            } else if (value instanceof Boolean) {
                // Any text other than true, ignoring case, gives false without a warning.
                value = Boolean.parseBoolean(val);
            } else {
                value = val;
            }

            log(Str.concat("Property '{}' was updated with '{}'", name, value.toString()));
        }
    }

    private static final String LOG_CFG_FILE = System.getProperty("rsso.log.cfg.file", "rsso-log.cfg");
    private static final boolean LOG_INIT_CONSOLE = Boolean.getBoolean("rsso.log.init.console");
    /**
     * Set by init for the length of a reload and read by the value getters; volatile so other
     * threads see the change.
     */
    private static volatile boolean isLock;
    /**
     * First config file found by getCfgFile; once set it is returned for every later lookup.
     */
    private static File cfgFile;

    private static final String NAME_THREAD_INFO_ON = "rsso.log.thread.info.on";
    private static final String NAME_CONSOLE_OUT_OFF = "rsso.log.console.out.off";
    private static final String NAME_INCLUDES = "rsso.log.include";
    private static final String NAME_EXCLUDES = "rsso.log.exclude";
    static final String NAME_FILE_NAME = "rsso.log.name.format";
    private static final String NAME_LEVEL = "rsso.log.level";
    private static final String NAME_ROLL = "rsso.log.roll";
    private static final String NAME_LIMIT = "rsso.log.limit";
    private static final String NAME_DIR = "rsso.log.dir";
    private static final String NAME_CATALINA_BASE = "catalina.base";
    private static final String NAME_TEMP_DIR = "rsso.io.tmpdir";

    // NOTE: keys of the properties below MUST be the same as the NAME_* keys above!
    private static Property LOG_THREAD_INFO_ON = new Property(NAME_THREAD_INFO_ON, Boolean.getBoolean(NAME_THREAD_INFO_ON));
    private static Property LOG_CONSOLE_OUT_OFF = new Property(NAME_CONSOLE_OUT_OFF, Boolean.getBoolean(NAME_CONSOLE_OUT_OFF));
    private static Property LOG_INCLUDES = new Property(NAME_INCLUDES, System.getProperty(NAME_INCLUDES));
    private static Property LOG_EXCLUDES = new Property(NAME_EXCLUDES, System.getProperty(NAME_EXCLUDES));
    private static Property LOG_FILE_NAME = new Property(NAME_FILE_NAME, System.getProperty(NAME_FILE_NAME, "rsso.%g.log"));
    private static Property LOG_LEVEL = new Property(NAME_LEVEL, System.getProperty(NAME_LEVEL, "INFO"));
    private static Property LOG_ROLL = new Property(NAME_ROLL, Integer.getInteger(NAME_ROLL, 1));
    /**
     * FileHandler limits are in bytes, so 10485760 is 10 MiB per file; with the roll default of 1
     * a single file is used.
     */
    private static Property LOG_LIMIT = new Property(NAME_LIMIT, Integer.getInteger(NAME_LIMIT, 10485760));
    private static Property CATALINA_BASE = new Property(NAME_CATALINA_BASE, System.getProperty(NAME_CATALINA_BASE));
    private static Property TEMP_DIR = new Property(NAME_TEMP_DIR, System.getProperty(NAME_TEMP_DIR, System.getProperty("java.io.tmpdir")));
    /**
     * Directory fallback order: rsso.log.dir, then catalina.base, then rsso.io.tmpdir, then
     * java.io.tmpdir.
     */
    private static Property LOG_DIR = new Property(NAME_DIR, System.getProperty(NAME_DIR, System.getProperty(NAME_CATALINA_BASE, System.getProperty(NAME_TEMP_DIR, System.getProperty("java.io.tmpdir")))));

    static {
        // When the directory equals catalina.base, logs is appended with the platform separator,
        // so /opt/tomcat becomes /opt/tomcat/logs.
        if (LOG_DIR.value.equals(CATALINA_BASE.value)) {
            LOG_DIR.value += File.separator + "logs";
        }
        // Runs on first use of this class, which RssoLogger's static block triggers through
        // isConsoleOutOff, so settings are loaded before the first handler is created.
        initFileWatcher(new File(LOG_CFG_FILE));
    }

    private LoggerCfg() {
    }

    static boolean isConsoleOutOff() {
        waitUntilLockFree();
        return (Boolean) LOG_CONSOLE_OUT_OFF.value;
    }

    /**
     * file is the directory searched after the default path. A failure to start the watcher is
     * only logged, and init still runs afterwards, so a config file, if found, is read once.
     */
    static void initFileWatcher(final File file) {
        try {
            new FileChangeWatcher(getCfgFile(file)) {
                @Override
                protected void logMessage(String format, Object... args) {
                    Log.debug(format, args);
                }

                @Override
                protected void fileChanged() {
                    init();
                    // init runs first so the recreated handler uses the reloaded directory, name,
                    // limit and level.
                    RssoLogger.recreateLogger();
                }
            }.watch();

        } catch (Exception e) {
            String cfgFilePath = "Configuration file was not found";
            if (file != null) {
                cfgFilePath = file.getAbsolutePath();
            }
            log(Str.concat("Unable to initiate watcher for logging cfg file {}", cfgFilePath), e);
        }
        init();
    }

    static boolean isThreadInfoOn() {
        waitUntilLockFree();
        return (Boolean) LOG_THREAD_INFO_ON.value;
    }

    static String getLogFileName() {
        waitUntilLockFree();
        return (String) LOG_FILE_NAME.value;
    }

    /**
     * Does not wait on the lock; a later reload that finds this key in the file replaces the name.
     */
    static void setLogFileName(String fileName) {
        LOG_FILE_NAME.value = fileName;
    }

    static String getLogLevel() {
        waitUntilLockFree();
        return (String) LOG_LEVEL.value;
    }

    static int getRoll() {
        waitUntilLockFree();
        return (Integer) LOG_ROLL.value;
    }

    static int getLimit() {
        waitUntilLockFree();
        return (Integer) LOG_LIMIT.value;
    }

    static String getLogDir() {
        waitUntilLockFree();
        return (String) LOG_DIR.value;
    }

    static String getCatalinaBase() {
        waitUntilLockFree();
        return (String) CATALINA_BASE.value;
    }

    /**
     * Splits on commas without trimming, so 'com.a, com.b' yields the prefixes com.a and ' com.b'
     * with a leading space; null or empty text gives an empty list.
     */
    static List<String> getIncludes() {
        waitUntilLockFree();
        return LOG_INCLUDES.value == null || ((String) LOG_INCLUDES.value).isEmpty()
                ? Collections.emptyList()
                : Arrays.asList(((String) LOG_INCLUDES.value).split(","));
    }

    static List<String> getExcludes() {
        waitUntilLockFree();
        return LOG_EXCLUDES.value == null || ((String) LOG_EXCLUDES.value).isEmpty()
                ? Collections.emptyList()
                : Arrays.asList(((String) LOG_EXCLUDES.value).split(","));
    }

    static String getTempDir() {
        waitUntilLockFree();
        return (String) TEMP_DIR.value;
    }

    /**
     * Polls every 10 ms while a reload holds the flag; on interrupt it restores the interrupt
     * status, logs, and keeps looping until the flag clears.
     */
    private static void waitUntilLockFree() {
        while (isLock) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log("Unexpected error while waiting for unlock", e);
            }
        }
    }

    /**
     * Without a config file the current values stay. The flag is raised before the file is opened
     * and cleared in finally, so a read or load error still releases waiting getters; properties
     * updated before an error keep their new values.
     */
    private static void init() {
        File cfgFile = getCfgFile(null);
        if (cfgFile == null) {
            return;
        }

        isLock = true;

        try (FileInputStream fis = new FileInputStream(cfgFile)) {
            log("Initiating rsso log...");

            Properties props = new Properties();
            props.load(fis);

            LOG_THREAD_INFO_ON.updateFrom(props);
            LOG_CONSOLE_OUT_OFF.updateFrom(props);
            LOG_INCLUDES.updateFrom(props);
            LOG_EXCLUDES.updateFrom(props);
            LOG_FILE_NAME.updateFrom(props);
            LOG_LEVEL.updateFrom(props);
            LOG_ROLL.updateFrom(props);
            LOG_LIMIT.updateFrom(props);
            LOG_DIR.updateFrom(props);
            CATALINA_BASE.updateFrom(props);
            TEMP_DIR.updateFrom(props);

            log("Rsso logging was initiated.");

        } catch (Exception e) {
            log("An error occurred while initiating rsso logging configuration.", e);
        } finally {
            isLock = false;
        }
    }

    /**
     * Search order is the cached file, then the default path as given (relative paths resolve
     * against the working directory), then that name inside file. Because a found file is cached,
     * a later call with another directory returns the first file.
     */
    static File getCfgFile(File file) {
        if (cfgFile != null) {
            return cfgFile;
        }

        File cfgFile = new File(LOG_CFG_FILE);
        if (cfgFile.exists()) {
            LoggerCfg.cfgFile = cfgFile;
            return cfgFile;
        }

        if (file != null) {
            cfgFile = new File(file, LOG_CFG_FILE);
            if (cfgFile.exists()) {
                LoggerCfg.cfgFile = cfgFile;
                return cfgFile;
            }
        }

        log("RSSO logging configuration file was not found");
        return null;
    }

    private static void log(String msg) {
        if (!LOG_INIT_CONSOLE) {
            return;
        }
        System.out.println("RSSO:LOG:CFG: " + msg);
    }

    private static void log(String msg, Throwable e) {
        if (!LOG_INIT_CONSOLE) {
            return;
        }
        log(msg);
        e.printStackTrace(System.out);
    }
}
