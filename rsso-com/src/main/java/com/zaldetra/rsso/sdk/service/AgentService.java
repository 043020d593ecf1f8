/*
 * Registers and unregisters an agent with the service at one fixed URL. Both public methods send
 * the same three form fields (token, agent-id, callback-url) through HttpsUtil and differ only in
 * the HTTP method: POST adds the agent and DELETE removes it. Nothing is read back from the
 * response here. Failures surface only as IOException.
 */
package com.zaldetra.rsso.sdk.service;

import com.zaldetra.rsso.commons.HttpsUtil;
import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.commons.RSSOLoggerFacade;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class AgentService {

	private static final Logger log = RSSOLoggerFacade.getLogger(AgentService.class);
	
	/**
	 * Parsed into a URL on every request, so a malformed value is detected only at the first call,
	 * as an IOException (MalformedURLException is a subclass), not in the constructor.
	 */
	private final String serviceUrl;
	
	public AgentService(final String serviceUrl) {
		log.debug("Creating agent service with URL '{}'", serviceUrl);
		this.serviceUrl = serviceUrl;
	}
	
	URL obtainUrl() throws IOException {
		return new URL(serviceUrl);
	}
	
	public void registerAuthenticatedAgent(final String token, final String agentId, final String callbackUrl) throws IOException {
		log.debug("Adding agent for token '{}' agent '{}' callbackUrl '{}'", new ObfuscatedToken(token), agentId, callbackUrl);
		sendRequest(token, agentId, callbackUrl, "POST");
	}
	
	public void unregisterAuthenticatedAgent(final String token, final String agentId, final String callbackUrl) throws IOException {
		log.debug("Deleting agent for token '{}' agent '{}' callbackUrl '{}'", new ObfuscatedToken(token), agentId, callbackUrl);
		sendRequest(token, agentId, callbackUrl, "DELETE");	
	}

	private void sendRequest(String token, String agentId, String callbackUrl, final String connectionMethod) throws IOException {
		
		final Map<String, String> bodyParams = new HashMap<>();
		bodyParams.put("token", token);
		bodyParams.put("agent-id", agentId);
		bodyParams.put("callback-url", callbackUrl);
		
		final Map<String, String> requestProperties = new HashMap<String, String>();
		// Declares the body as URL-encoded form data, matching the flat key/value map built above.
		requestProperties.put("Content-Type", "application/x-www-form-urlencoded");
		
		HttpsUtil.establishConnection(obtainUrl(), connectionMethod, false, bodyParams, requestProperties);
	}
}
