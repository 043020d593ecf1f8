package com.zaldetra.rsso.agent;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Tells the agent that a user session has ended, unless the session listener is switched off.
 */
public class RSSOSessionListener implements HttpSessionListener {

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        // nothing to do until the session ends
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        if (RSSOAgent.getInstance().isSessionListenerEnabled()) {
            AgentLib.sessionDestroyed(event.getSession());
        }
    }
}
