package com.zaldetra.rsso.agent.verifier;

import com.zaldetra.rsso.agent.config.AgentConfig;
import com.zaldetra.rsso.sdk.SSOToken;

import javax.servlet.http.HttpSession;

public interface TokenVerifier {

    /**
     * Verifies the SSOtoken
     * 
     * @param token SSOToken to verify
     * @param session associated session
     * @return true if the token is valid
     */    
    public boolean verify(SSOToken token, HttpSession session);
    
    /**
     * Removes SSOtoken
     * 
     * @param token SSOToken to remove
     * @param session associated session
     */
    public void remove(SSOToken token, HttpSession session);
    
    /**
     * Adds SSOtoken
     * 
     * @param token SSOToken to add
     * @param session session to add to
     */
    public void add(SSOToken token, HttpSession session);

    /**
     * Initialize the SSOtoken verifier
     * 
     * @param config {@code AgentConfig}
     */
    public void init(AgentConfig config);
}
