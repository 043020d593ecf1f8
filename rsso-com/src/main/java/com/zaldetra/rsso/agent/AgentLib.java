package com.zaldetra.rsso.agent;

import javax.servlet.http.HttpSession;

/**
 * Static entry point that forwards to the shared RSSOAgent singleton; it is never instantiated.
 */
public class AgentLib {

    private AgentLib() {
    }

    /**
     * Notifies the RSSO Agent about the end of a user session
     */
    public static void sessionDestroyed(HttpSession session) {
        RSSOAgent.getInstance().sessionDestroyed(session);
    }
}
