package com.zaldetra.rsso.agent.plugin;

import com.zaldetra.rsso.agent.config.AgentConfig;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 *  Agent plugin for identification of RSSO realm from HttpRequest object.
 */
public interface RealmIdentifier {

    /**
     *  Define the realm identifier configuration
     * @param config
     */
    void setConfig(AgentConfig config);

    /**
     *  Find domain/realm string from HttpRequest object.
     *
     * @param request HttpServletRequest
     * @return domain/realm string
     */
    String getDomainRealm(HttpServletRequest request);

    /**
     * Resolve RSSO Server external URL to redirect user to RSSO Server specific pages for login or logout
     *
     * @param request HttpServletRequest
     * @return RSSO Server external URL, null if not defined
     */
    String getServerUrl(HttpServletRequest request, Map<String, String> urls);
}
