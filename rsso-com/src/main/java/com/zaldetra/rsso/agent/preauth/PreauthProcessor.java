package com.zaldetra.rsso.agent.preauth;

import com.zaldetra.rsso.agent.exception.RssoAgentException;

import javax.servlet.http.HttpServletRequest;

/**
 * Gets token from the HttpServletRequest.
 */
public interface PreauthProcessor {

    /**
     * Get token from the HttpServletRequest.
     *
     * @param request request to get data from
     * @return token value or null if it doesn't exists
     */
    String getToken(HttpServletRequest request);

    /**
     * Factory method which returns PreauthProcessor according to the type parameter.
     *
     * @param type preauth token method, permissible values (GET, POST)
     * @return preauth processor
     * @throws RssoAgentException if the type is not supported
     */
    static PreauthProcessor getProcessor(String type) throws RssoAgentException {
        switch (type.toUpperCase()) {
            case "POST":
                return new PostPreauthProcessor();
            case "GET":
                return new GetPreauthProcessor();
            default:
                throw new RssoAgentException("Unknown type " + type + " for processing JWT token");
        }
    }
}
