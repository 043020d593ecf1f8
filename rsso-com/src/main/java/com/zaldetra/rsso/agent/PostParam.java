package com.zaldetra.rsso.agent;

/**
 * A name and value posted to the SSO server with a login redirect.
 */
public class PostParam {

    private final String name;
    private final String value;

    public PostParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
