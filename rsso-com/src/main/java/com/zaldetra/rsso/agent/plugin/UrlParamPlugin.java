/*
 * Resolves a domain and realm from a request parameter whose name comes from "domain-param-name",
 * defaulting to "user_domain". setConfig must run first to store the config and set that name.
 * Every public method reads the value through getDomainName. getDomainRealm returns domain@realm
 * or null, while getDomainRealmWithCheck throws PluginIsNotApplicableException when the parameter
 * is missing or empty.
 */
package com.zaldetra.rsso.agent.plugin;

import com.zaldetra.rsso.agent.config.AgentConfig;
import com.zaldetra.rsso.agent.config.AgentConfigUtils;
import com.zaldetra.rsso.agent.exception.PluginIsNotApplicableException;
import com.zaldetra.rsso.agent.plugin.util.HostUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import sun.util.logging.rsso.Log;

public class UrlParamPlugin implements RealmIdentifier {

	private static final String PROP_DOMAIN_PARAM_NAME = "domain-param-name";
	private static final String DEFAULT_DOMAIN_PARAM_NAME = "user_domain";

	private String paramName;

	private AgentConfig config;

	@Override
	public void setConfig(AgentConfig config) {
		this.config = config;

		paramName = config.getProperty(PROP_DOMAIN_PARAM_NAME, DEFAULT_DOMAIN_PARAM_NAME);
	}

	@Override
	public String getDomainRealm(HttpServletRequest request) {
		String domainInfo = getDomainName(request);

		if (domainInfo == null) {
			Log.debug("No domain information found");
			return null;
		}

		Log.debug("Domain information is extracted: {}", domainInfo);
		/**
		 * If the value contains "@", treat it as {domain@realm}.
		 */
		if (domainInfo.contains("@")) {
			Log.debug("Extracting domain information from username");
			domainInfo = domainInfo.substring(domainInfo.lastIndexOf('@') + 1);
		}

		String realm = AgentConfigUtils.getRealmByDomain(config, domainInfo.toLowerCase());
		if ((realm == null) || realm.isEmpty()) {
			Log.warn("There is no tenant for domain: {}", domainInfo);
			return null;
		}
		// The domain keeps its original case; only the realm lookup used the lowercased value.
		return domainInfo + "@" + realm;
	}

	/**
	 * Reads the parameter twice, once in isApplicable and again in getDomainRealm. Even after the
	 * check passes, the result can still be null when no realm lists the domain.
	 */
	public String getDomainRealmWithCheck(HttpServletRequest request) throws PluginIsNotApplicableException {
		if (!isApplicable(request)) {
			throw new PluginIsNotApplicableException("Url param plugin is not applicable");
		}
		return getDomainRealm(request);
	}

	private String getDomainName(HttpServletRequest request) {
		// getParameter returns the first value of the named query or form parameter, or null if it
		// is absent.
		final String value = request.getParameter(paramName);
		Log.debug("Parameter: {}; Value: {}", paramName, value);
		if (value == null || value.isEmpty())
			return null;

		String trimmedValue = value.trim();
		return trimmedValue.substring(trimmedValue.indexOf('@') + 1);
	}

	@Override
	public String getServerUrl(HttpServletRequest request, Map<String, String> urls) {
		String domainName = getDomainName(request);
		return HostUtils.getServerUrlFromMap(domainName, urls);
	}

	public boolean isApplicable(HttpServletRequest request) {
		return getDomainName(request) != null;
	}

}
