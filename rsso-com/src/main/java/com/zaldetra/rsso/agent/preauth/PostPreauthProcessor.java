/*
 * Reads the preauth token from the rsso_preauth parameter of POST requests only.
 */
package com.zaldetra.rsso.agent.preauth;

import javax.servlet.http.HttpServletRequest;

/**
 * It supports POST method only.
 */
class PostPreauthProcessor implements PreauthProcessor {
    @Override
    public String getToken(HttpServletRequest request) {
        // Returns null for any method other than exactly "POST", even when the parameter is
        // present.
        return "POST".equals(request.getMethod()) ? request.getParameter("rsso_preauth") : null;
    }
}
