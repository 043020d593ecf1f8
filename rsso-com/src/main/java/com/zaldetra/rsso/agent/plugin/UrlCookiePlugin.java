/*
 * Resolves a domain and realm from a request cookie. setConfig must run first: it stores the
 * config and picks the cookie name from "domain-cookie-name", defaulting to "user_domain".
 * getDomainRealm, getServerUrl and isApplicable then all read the cookie through getCookie. The
 * cookie value is trimmed, cut after its first '@', lowercased for the realm lookup, and returned
 * as domain@realm.
 */
package com.zaldetra.rsso.agent.plugin;

import com.zaldetra.rsso.agent.config.AgentConfig;
import com.zaldetra.rsso.agent.config.AgentConfigUtils;
import com.zaldetra.rsso.agent.plugin.util.HostUtils;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import sun.util.logging.rsso.Log;

public class UrlCookiePlugin implements RealmIdentifier {

	private static final String PROP_DOMAIN_COOKIE_NAME = "domain-cookie-name";
	private static final String DEFAULT_DOMAIN_COOKIE_NAME = "user_domain";

	private String cookieName;
	
	private AgentConfig config;
	
	@Override
	public void setConfig(AgentConfig config) {
		this.config = config;
		
		// Read once here, so getCookie searches for a null name until setConfig has run.
		cookieName = config.getProperty(PROP_DOMAIN_COOKIE_NAME, DEFAULT_DOMAIN_COOKIE_NAME);
	}
	
	@Override
	public String getDomainRealm(HttpServletRequest request) {
		String domainName = getDomainName(request);
		if (domainName == null) return null;
		
		String realm = AgentConfigUtils.getRealmByDomain(config, domainName.toLowerCase());
		if ((realm == null) || realm.isEmpty()) {
			Log.warn("There is no tenant for domain: {}", domainName);
			return null;
		}
		// Keeps the domain in the case it had in the cookie; only the lookup used the lowercased
		// form.
		return domainName + "@" + realm;
	}
	
	private String getDomainName(HttpServletRequest request) {
		String value = getCookie(request);
		if (value == null || value.isEmpty()) return null;
		
		String trimmedValue = value.trim();
		return trimmedValue.substring(trimmedValue.indexOf('@') + 1);
	}
	
	public String getCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			Log.debug("Processing cookies collection, looking for name: {}", cookieName);
			for (Cookie cookie : cookies) {
				// The first cookie with a matching name wins. A request with no cookies gives a
				// null array, which skips the loop.
				if (cookie.getName().equals(cookieName)) {
					String value = cookie.getValue();
					Log.debug("Found cookie name: {}, value: {}", cookieName, value);
					return value;
				}
			}
		}
		Log.debug("There is no cookie found with name: {}", cookieName);
		return null;
	}
	
	@Override
	public String getServerUrl(HttpServletRequest request, Map<String, String> urls) {
		String domainName = getDomainName(request);
		return HostUtils.getServerUrlFromMap(domainName, urls);
	}
	
	public boolean isApplicable(HttpServletRequest request) {
		// True even for an empty cookie value, while getDomainRealm treats an empty value as no
		// domain and returns null.
		return getCookie(request) != null;
	}

}
