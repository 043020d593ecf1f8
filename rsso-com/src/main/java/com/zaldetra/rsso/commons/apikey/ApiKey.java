/*
 * Holds one fixed key string behind a static getter; the class is never instantiated.
 */
package com.zaldetra.rsso.commons.apikey;

public final class ApiKey {
    private static final String API_KEY = "YOUR_API_KEY";

    private ApiKey() {

    }

    public static String getApiKey() {
        return API_KEY;
    }
}
