/*
 * Reads the preauth token from the rsso_preauth parameter of GET requests only.
 */
package com.zaldetra.rsso.agent.preauth;

import javax.servlet.http.HttpServletRequest;

/**
 * It supports GET method only.
 */
class GetPreauthProcessor implements PreauthProcessor {
    @Override
    public String getToken(HttpServletRequest request) {
        // The method check is case-sensitive, so any method other than exactly "GET" yields null.
        return "GET".equals(request.getMethod()) ? request.getParameter("rsso_preauth") : null;
    }
}
