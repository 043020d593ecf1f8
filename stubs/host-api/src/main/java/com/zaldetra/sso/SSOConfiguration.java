// Stand-in for the host application's SSO settings; the host stand-in fills them with setConfiguration.
package com.zaldetra.sso;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SSOConfiguration {

    private static final Map<String, String> CONFIGURATION = new ConcurrentHashMap<>();

    private SSOConfiguration() {
    }

    public static String getConfiguration(String name) {
        return CONFIGURATION.get(name);
    }

    public static void setConfiguration(String name, String value) {
        if (value == null) {
            CONFIGURATION.remove(name);
        } else {
            CONFIGURATION.put(name, value);
        }
    }
}
