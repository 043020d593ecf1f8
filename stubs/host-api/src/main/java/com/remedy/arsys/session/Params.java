// Stand-in for the web-tier host's request parameters.
package com.remedy.arsys.session;

import javax.servlet.http.HttpServletRequest;

public class Params {

    private final HttpServletRequest request;

    public Params(HttpServletRequest request) {
        this.request = request;
    }

    public String get(String name) {
        return request.getParameter(name);
    }
}
