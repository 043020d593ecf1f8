/*
 * Reloads log4j settings from a properties file path. setPropertiesFile must run first.
 * startModificationListener then creates a FileChangeWatcher on that path whose fileChanged hook
 * calls updateLoggerConfiguration and whose log output goes to debug level.
 * updateLoggerConfiguration can also be called directly.
 */
package com.zaldetra.rsso.agent.logger;

import com.zaldetra.rsso.commons.FileChangeWatcher;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerUpdater {

    private static final Logger log = LoggerFactory.getLogger(LoggerUpdater.class);

    private String log4jPropertiesPath;

    public void setPropertiesFile(String log4jPropertiesPath) {
        log.info("Configuring log4j.properties updater for file: {}", log4jPropertiesPath);
        this.log4jPropertiesPath = log4jPropertiesPath;
    }

    public void startModificationListener() {
        log.info("Start log4j.properties modification listener");

        FileChangeWatcher watcher = new FileChangeWatcher(log4jPropertiesPath) {
                @Override
                protected void fileChanged() {
                    updateLoggerConfiguration();
                }

                @Override
                protected void logMessage(String format, Object... args) {
                    log.debug(format, args);
                }
            };
        watcher.watch();
    }

    public void updateLoggerConfiguration() {
        // Without a prior setPropertiesFile call the path is null, and the File constructor throws
        // NullPointerException.
        File log4jPropertiesFile = new File(log4jPropertiesPath);
        // A missing file only logs a warning, leaving the current log4j configuration in place.
        if (log4jPropertiesFile.exists()) {
            log.debug("Log4j property file is changed: {}", log4jPropertiesPath);
            PropertyConfigurator.configure(log4jPropertiesPath);
            log.info("RSSO WebAgent log4j configured successfully");
        } else {
            log.warn("RSSO WebAgent log4j was not configured. File not found: {}", log4jPropertiesPath);
        }
    }
}
