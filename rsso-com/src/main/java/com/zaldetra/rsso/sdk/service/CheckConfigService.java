/*
 * Reads SSO cookie and realm settings from HTTP response headers rather than from a body.
 * getSSOConfig opens a connection to the service URL and adds a client-id query when one was set
 * earlier through setClientId. It maps conf-cookie-name and conf-cookie-domain to fixed config
 * keys. Each header named conf-realm-domain-<id> becomes a list of trimmed domains, and each
 * conf-realm-tenant-<id> becomes a tenant string, both keyed by <id>.
 */
package com.zaldetra.rsso.sdk.service;

import com.zaldetra.rsso.commons.HttpsUtil;
import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.commons.Str;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * CheckConfigService class communicate with RSSO app to discover SSO settings.
 */
@Deprecated
public class CheckConfigService implements Serializable {

	private static final long serialVersionUID = 4829257490609111763L;

	private static final Logger log = RSSOLoggerFacade.getLogger(CheckConfigService.class);
	private static final String RETURN_CONFIG = "Return config {}: {}";

	private final String serviceUrl;
	
	/**
	 * Optional; while null, the URL carries no query string. It must be set before getSSOConfig is
	 * called to take effect.
	 */
	private String clientId;

	public CheckConfigService(final String serviceUrl) {
		log.debug("Creating CheckConfig service with URL '{}'", serviceUrl);
		this.serviceUrl = serviceUrl;
	}

	URL obtainConfigServiceURL() throws MalformedURLException {
		String url = serviceUrl;
		if (clientId != null) {
			url = url + Str.concat("?{}={}", "client-id", clientId);
		}

		return new URL(url);
	}

	public Map<String, Object> getSSOConfig() throws IOException {

		log.debug("Trying to retrieve the configuration");

		HttpURLConnection urlConnection = HttpsUtil.establishConnection(obtainConfigServiceURL());
		Map<String, Object> config = new HashMap<String, Object>();

		// getHeaderField returns null for an absent header, so the config key is still present,
		// with a null value.
		String cookieName = urlConnection.getHeaderField("conf-cookie-name");
		config.put("sso-token-cookie-name", cookieName);
		log.debug(RETURN_CONFIG, "conf-cookie-name", cookieName);

		String cookieDomain = urlConnection.getHeaderField("conf-cookie-domain");
		config.put("sso-token-cookie-domain-name", cookieDomain);
		log.debug(RETURN_CONFIG, "conf-cookie-domain", cookieDomain);

		Map<String, List<String>> headers = urlConnection.getHeaderFields();

		Map<String, List<String>> realmDomains = new HashMap<>();
		Map<String, String> realmTenants = new HashMap<>();

		// process headers
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			final String key = entry.getKey();
			// HttpURLConnection reports the status line under a null key; skipping it keeps
			// startsWith from throwing a NullPointerException.
			if (key == null) {
				continue;
			}
			if (key.startsWith("conf-realm-domain-")) {
				log.debug(RETURN_CONFIG, key, entry.getValue());
				// The realm id is the header name after the prefix. Only the first value of the
				// header is used, split on commas and trimmed. Example: conf-realm-domain-r1 with
				// value 'a.com, b.com' gives r1 -> [a.com, b.com].
				final String realmId = key.substring("conf-realm-domain-".length());

				// split and trim
				String[] domains = entry.getValue().get(0).split(",");
				if (domains != null) {
					for (int i = 0; i < domains.length; i++) {
						domains[i] = domains[i].trim();
					}  // for
				}

				realmDomains.put(realmId, Arrays.asList(domains));
			} else if (key.startsWith("conf-realm-tenant-")) {
				log.debug(RETURN_CONFIG, key, entry.getValue());
				final String realmId = key.substring("conf-realm-tenant-".length());
				realmTenants.put(realmId, entry.getValue().get(0));
			}
		} // for

		config.put("sso-realm-domains", realmDomains);

		// Tenants are added only when at least one header was found, whereas sso-realm-domains is
		// always present, possibly as an empty map.
		if (!realmTenants.isEmpty()) {
			config.put("sso-realm-tenant", realmTenants);
		}

		return config;
	}
	
	public void setClientId(final String clientId) {
		this.clientId = clientId;
	}
}
