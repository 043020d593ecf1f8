package com.zaldetra.rsso.sdk.token;

import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.commons.RSSOLoggerFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * The manages Request parameter tokens.<br>
 * This class does not support methods 
 * {@link #putToken(HttpServletRequest, HttpServletResponse, String, boolean, boolean)} and 
 * {@link #removeToken(HttpServletResponse, String)}.<br>
 * {@code RequestTokenRetriever} is designed for using when SAML tokens
 * are sent in the body of a request so the plugin has to extract the token from 
 * the request parameters.
 *
 */
public class RequestTokenManager implements HttpTokenManager {
	private static final Logger log = RSSOLoggerFacade.getLogger(RequestTokenManager.class);
	
	private static final String ERR_MSG = 
			"SamlTokenManager.putToken() method is not supported for the RequestTokenRetriever";

	/**
	 * Tokens arrive as a request parameter and there is nothing to write back, so storing always
	 * fails with UnsupportedOperationException.
	 */
	@Override
	public void putToken(HttpServletRequest request, HttpServletResponse response, String token, 
						 boolean isSecured, boolean isCrossSite) {
		log.error(ERR_MSG);
		throw new UnsupportedOperationException(ERR_MSG);
	}
	

	/**
	 * Obtains the token from the request parameter 
	 * with name {@code token}.
	 * 
	 * @param request the request to containing the parameter.
	 * @return the token value as a {@code String} instance.
	 */
	@Override
	public String getToken(HttpServletRequest request) {
		log.debug("Getting token for request by parameter: {}", "token");
		// Reads the parameter named token. The servlet API returns null when it is absent, which
		// matches the HttpTokenManager contract for a missing token.
		String token = request.getParameter("token");
		log.debug("Return token: '{}'", new ObfuscatedToken(token));

		return token;
	}

	/**
	 * Not supported, always throws {@link UnsupportedOperationException}.
	 */
	@Override
	public void removeToken(HttpServletResponse response, String tokenValue) {
		// Always throws. Callers that may hold this manager must not rely on removeToken to clear
		// anything.
		log.error("SamlTokenManager.removeToken() Method is not supported for the RequestTokenRetriever");
		throw new UnsupportedOperationException("SamlTokenManager.removeToken() Method is"
				+ " not supported for the RequestTokenRetriever");
	}
}
