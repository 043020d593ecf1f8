/*
 * Parses a URL string once into protocol, host and port text, which the getters return singly or
 * joined through Str.concat.
 */
package com.zaldetra.rsso.commons;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlParts {
    private String protocol;
    private String host;
    private String port;

    UrlParts(String url) throws MalformedURLException {
        URL inUrl = new URL(url);

        this.protocol = inUrl.getProtocol();
        this.host = inUrl.getHost();
        this.port = String.valueOf(inUrl.getPort() == -1 ? inUrl.getDefaultPort() : inUrl.getPort());
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getHostPort() {
        return Str.concat("{}:{}", this.host, this.port);
    }

    @Override
    public String toString() {
        return Str.concat("{}://{}:{}", this.protocol, this.host, this.port);
    }
}
