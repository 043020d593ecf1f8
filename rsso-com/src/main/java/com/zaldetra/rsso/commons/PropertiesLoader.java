/*
 * Loads a Properties object from a classpath resource or, when isAbsolutePath is true, from a file
 * path, and closes the stream after reading.
 */
package com.zaldetra.rsso.commons;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;

public class PropertiesLoader {

    private static final Logger log = RSSOLoggerFacade.getLogger(PropertiesLoader.class);

    /**
     * Package-private, so outside code uses only the static methods.
     */
    PropertiesLoader() {
    }

    public static Properties load(String propFileName) throws IOException {
        return load(propFileName, false);
    }

    public static Properties load(String propFileName, boolean isAbsolutePath) throws IOException {

        if (CommonsUtil.isNullOrEmpty(propFileName)) {
            log.error("Properties file name is empty");
            throw new IOException("Properties file name is empty");
        }

        log.info("Load properties from file '{}'", propFileName);

        // Only the classpath branch yields null for a missing resource. A missing file makes
        // FileInputStream throw FileNotFoundException, an IOException, before the check below.
        InputStream inputStream = isAbsolutePath
                ? new FileInputStream(propFileName)
                : PropertiesLoader.class.getClassLoader().getResourceAsStream(propFileName);

        if (inputStream != null) {
            try (InputStream in = inputStream) {
                Properties prop = new Properties();
                prop.load(in);
                return prop;
            }
        } else {
            log.info("Properties file '{}' was not found in the classpath", propFileName);
            throw new IOException("Input stream is null");
        }
    }
}
