package com.zaldetra.rsso.sdk.token;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The interface to define the behavior for a token storage mechanism.
 * If it is necessary to store a token to other place than a cookie 
 * or transfer tokens by other way than HTTP, one should implement this interface.
 *
 */
public interface HttpTokenManager {

	/**
	 * Stores a token into a response for further processing.
	 * 
	 * @param response the storage of the response.
	 * @param token    the token.
	 * @deprecated use {@link #putToken(HttpServletRequest, HttpServletResponse, String, boolean, boolean)} instead
	 */
	@Deprecated
	public default void putToken(HttpServletResponse response, String token) {
		// Delegates with isSecured false, so a token stored through this overload never gets the
		// Secure cookie flag in CookieTokenManager.
		putToken(response, token, false);
	}

	/**
	 * Stores a token into a response for further processing.
	 * 
	 * @param response  the storage of the response.
	 * @param token     the token.
	 * @param isSecured should be {@code true} if the system is configured for HTTPS
	 *                  or {@code false} if is configured for HTTP
	 * @deprecated use {@link #putToken(HttpServletRequest, HttpServletResponse, String, boolean, boolean)} instead
	 */
	@Deprecated
	public default void putToken(HttpServletResponse response, String token, boolean isSecured) {
		// Passes a null request and isCrossSite false. Implementations of the five-argument method
		// must therefore accept a null request, and CookieTokenManager then skips the SameSite
		// handling.
		putToken(null, response, token, isSecured, false);
	}

	/**
	 * Stores a token into a response for further processing.
	 * 
	 * @param request          the storage of the request.
	 * @param response         the storage of the response.
	 * @param token            the token.
	 * @param isSecured        should be {@code true} if the system is configured for HTTPS
	 *                  or {@code false} if is configured for HTTP
	 * @param isCrossSite	   should be {@code true} if the system is configured for a cross
	 *                  site configuration <code>false</code> otherwise
	 * 
	 */
	public void putToken(HttpServletRequest request, HttpServletResponse response, String token,
			boolean isSecured, boolean isCrossSite);

	/**
	 * Obtains a token from a request.
	 * 
	 * @param request the request to obtain a token from.
	 * @return a token or {@code null} in case there is no token in the {@code request}.
	 */
	public String getToken(HttpServletRequest request);

	/**
	 * Removes a token from the response (and the storage).
	 * 
	 * @param response     the storage of the response.
	 * @param tokenValue the token value to be set to {@code null} in the 
	 * token repository/cache if needed.
	 */
	public void removeToken(HttpServletResponse response, String tokenValue);
}
