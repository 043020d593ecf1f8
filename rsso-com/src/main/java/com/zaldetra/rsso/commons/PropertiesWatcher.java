/*
 * Loads a properties file from the classpath root and, when its URL resolves to a file on disk,
 * starts a FileChangeWatcher. On each change that watcher reloads the properties and then calls
 * the propertiesChanged hook. All of this runs in the constructor. getProperty reads the most
 * recently loaded set, and isInitiated reports whether watching started.
 */
package com.zaldetra.rsso.commons;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a utility class to watch properties file change events.
 *
 */
public class PropertiesWatcher {

    private static final Logger log = LoggerFactory.getLogger(PropertiesWatcher.class);

    private final String fileName;
    private Properties properties;
    /**
     * Becomes true only once watching has started; it stays false when the resource is missing or
     * is not a plain file, such as an entry inside a jar.
     */
    private boolean initiated = false;

    public PropertiesWatcher(String fileName) {
        this.fileName = fileName;
        init();
    }

    private void init() {
        URL url = PropertiesWatcher.class.getResource("/" + fileName);
        if (url != null) {
            // The properties load before any attempt to watch, so values stay readable even when
            // the file can't be watched.
            initProperties();
            File file = null;
            try {
                file = new File(url.toURI());
            } catch (URISyntaxException | IllegalArgumentException ex) {
                log.error("File's URI can't be created based on: {}", url, ex);
            }
            if (file == null) {
                log.warn("File can't be watched: {}", fileName);
                return;
            }

            String filePath = file.getAbsolutePath();
            log.debug("File path: {}", filePath);
            FileChangeWatcher watcher = new FileChangeWatcher(filePath) {
                @Override
                protected void fileChanged() {
                    // Reloading before the hook means the subclass reads the new values.
                    initProperties();
                    propertiesChanged();
                }

                @Override
                protected void logMessage(String format, Object... args) {
                    log.debug(format, args);
                }
            };

            watcher.watch();
            initiated = true;
        } else {
            log.warn("File not found: {}", fileName);
        }
    }

    /**
     * Override this method to perform any necessary action when properties file has changed.
     */
    protected void propertiesChanged() {
    }

    private void initProperties() {
        try {
            properties = PropertiesLoader.load(fileName);
        } catch (IOException e) {
            // On failure the previously loaded properties are kept, or there are none if this was
            // the first load.
            log.warn("Failed to load file: {}", fileName, e);
        }
    }

    public String getProperty(String key) {
        // Null until a load succeeds, so every key reads as missing until then.
        if (properties != null) {
            return properties.getProperty(key);
        }
        return null;
    }

    public boolean isInitiated() {
        return initiated;
    }

}
