/*
 * Static helpers that read single sign-on credentials from a servlet request: a bearer token from
 * the Authorization header, a request attribute, or the SSO cookie. A v2 cookie value is decoded
 * down to its token ID. They also build a principal's unique name.
 */
package com.zaldetra.rsso.sdk.util;

import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.sdk.SSOPrincipal;
import com.zaldetra.rsso.sdk.exception.SSOServiceException;
import com.zaldetra.rsso.sdk.exception.TokenProcessingException;
import com.zaldetra.rsso.sdk.impl.SSOTokenImplV2;
import com.zaldetra.rsso.sdk.token.CookieTokenManager;
import com.zaldetra.rsso.sdk.token.V2TokenManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

public class SSOUtility {
	private static final Logger log=RSSOLoggerFacade.getLogger(SSOUtility.class);
	
	private SSOUtility() { }
	
	public static String getPrincipalUniqueName(SSOPrincipal principal) {
		String name = principal.getName();
		if (name == null) name = "";
		String tenant = principal.getTenant();
		if (tenant != null && ! tenant.trim().isEmpty()) name += "@" + tenant;
		return name;
	}

	/**
	 * A non-String value under either key fails the cast with ClassCastException.
	 */
	public static String getSSOTokenCookie(HttpServletRequest request, Map<String,Object> properties) {
        String cookieName = (String) properties.get("sso-token-cookie-name");        
        String cookieDomain = (String) properties.get("sso-token-cookie-domain-name");
		CookieTokenManager cookieManager = new CookieTokenManager(cookieName, cookieDomain);
		return cookieManager.getToken(request);
	}

	public static String getAccessTokenInAttribute(HttpServletRequest request){
		Object attr=request.getAttribute("sso-access-token");
		return attr!=null?attr.toString():null;
	}


	public static String getOAuth2TokenInHeader(HttpServletRequest req){
		return getBearerTokenInAuthorizationHeader(req.getHeader("Authorization"));
	}

	public static String getBearerTokenInAuthorizationHeader(String  authorizationHeader) {
		if(authorizationHeader!=null){
			// Exactly two whitespace-separated parts are required, so "bearer abc" gives "abc",
			// while "Bearer" alone or "Bearer a b" gives null.
			String[] parts=authorizationHeader.split("\\s+");
			if(parts.length==2){
				if("Bearer".equalsIgnoreCase(parts[0])){
					return parts[1];
				}
			}
		}
		return null;
	}

	public static boolean isOAuth2Request(HttpServletRequest req){
		return null!= getOAuth2TokenInHeader(req);
	}

	public static String getSSOTokenIdInCookie(HttpServletRequest request, Map<String,Object> properties) {
		String ssoTokenData=getSSOTokenCookie(request,properties);
		if(ssoTokenData!=null){
			// Non-v2 values are returned as they are; a v2 value that fails to decode is logged
			// and rethrown as SSOServiceException.
			if(V2TokenManager.isV2Token(ssoTokenData)){
				SSOTokenImplV2 token;
				try {
					token= V2TokenManager.decode(ssoTokenData);
				} catch (TokenProcessingException e) {
					log.error("Failed to decode v2 token data.",e);
					throw new SSOServiceException("Failed to decode v2 token data",e);
				}
				return token.getTokenID();
			}
		}
		return ssoTokenData;
	}

}
