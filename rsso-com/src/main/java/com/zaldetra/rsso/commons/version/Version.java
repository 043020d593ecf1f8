/*
 * Exposes build details, read once from the version.properties classpath resource, as public
 * constants, along with version string constants and a fixed list of supported API versions. Class
 * loading runs the initializers in order: logger, property load, then filling the API list. A
 * missing resource leaves the build fields null; a resource that cannot be read fails class
 * initialization.
 */
package com.zaldetra.rsso.commons.version;

import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.commons.exception.RssoRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Version constants and build information read from version.properties.
 */
public class Version {
    /**
     * Declared before the static block, so it is already set when the load-failure path logs.
     */
    private static final Logger log = RSSOLoggerFacade.getLogger(Version.class);

    // Constants for API versions

    static final String VERSION_9_0_01 = "9.0.01";

    static final String VERSION_9_1 = "9.1";
    public static final String VERSION_9_1_01 = "9.1.01";

    static final String VERSION_9_1_01_001 = "9.1.01.001";
    public static final String VERSION_9_1_02 = "9.1.02";
    static final String VERSION_1702 = "1702";
    static final String VERSION_9_1_03 = "9.1.03";
    static final String VERSION_9_1_03_001 = "9.1.03.001";
    static final String VERSION_9_1_04 = "9.1.04";
    /** R18.02.00 */
    static final String VERSION_18_02_00 = "18.02.00";
    /** R18.05.00 */
    static final String VERSION_18_05_00 = "18.05.00";
    /** R18.08.00 */
    static final String VERSION_18_08_00 = "18.08.00";
    static final String VERSION_18_11_00 = "18.11.00";
    public static final String VERSION_19_02_00 = "19.02.00";
    static final String VERSION_19_05_00 = "19.05.00";
    static final String VERSION_19_08_00 = "19.08.00";
    static final String VERSION_19_11_00 = "19.11.00";
    /** R20.02.00 */
    static final String VERSION_20_02_00 = "20.02.00";

    /**
     * Assigned only in the static block below; each is null when the resource is absent or lacks
     * its key.
     */
    public static final String CURRENT;
    public static final String BUILD;
    public static final String TIMESTAMP;
    public static final String BUILD_BRANCH;
    public static final String COMMIT_ID;

    static {
        Properties prop = null;
        InputStream inputStream = Version.class.getClassLoader().getResourceAsStream("version.properties");
        // getResourceAsStream returns null for a missing resource; prop then stays null and no
        // exception is raised.
        if (inputStream != null) {
            prop = new Properties();
            // The Java 9 try-with-resources form closes the existing stream variable after
            // loading.
            try (inputStream) {
                prop.load(inputStream);
            } catch (IOException e) {
                log.debug(Str.concat("File version.properties does not exist. Error message: {}", e.getMessage()), e);
                // Thrown from a static initializer, this surfaces as ExceptionInInitializerError
                // and leaves the class unusable.
                throw new RssoRuntimeException("Failed to load version.properties file", e);
            }
        }

        CURRENT = prop == null ? null : prop.getProperty("project.version");
        BUILD = prop == null ? null : prop.getProperty("build.number");
        TIMESTAMP = prop == null ? null : prop.getProperty("build.timestamp");
        BUILD_BRANCH = prop == null ? null : prop.getProperty("build.branch");
        COMMIT_ID = prop == null ? null : prop.getProperty("build.commitId");
    }

    /**
     * List of supported API versions.
     */
    private static final List<String> VERSION_API = new ArrayList<>(3);

    static {
        // The list is filled only here, and the getter hands out read-only views of it.
        VERSION_API.add("1.0");
        VERSION_API.add("1.1");
        VERSION_API.add("1.2");
    }

    private Version() {}

    public static List<String> getVersionApi() {
        // Returns a live read-only view, so callers cannot add versions but share the same backing
        // list.
        return Collections.unmodifiableList(VERSION_API);
    }

}
