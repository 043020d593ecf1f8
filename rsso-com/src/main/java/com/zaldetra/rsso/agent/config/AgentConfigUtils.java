/*
 * Static helpers that map domains to realms. One looks a domain up in the realm sections of
 * AgentConfig, and the other extracts the realm part from a domain@realm string.
 */
package com.zaldetra.rsso.agent.config;

import com.zaldetra.rsso.commons.CommonsUtil;

import java.util.List;

import sun.util.logging.rsso.Log;

public class AgentConfigUtils {

	private AgentConfigUtils() {}
	
	/**
	 * Searches over all sections in config, returns realm of the matching
	 * section.
	 */
	public static String getRealmByDomain(AgentConfig config, String domain) {
		CommonsUtil.validateNotNull(config, "config");
		CommonsUtil.validateNotNull(domain, "domain");
		
		
		List<String> realms = config.getRealms();
		// A null or empty realm list returns null at once, so getDomains is never called.
		if (CommonsUtil.isNullOrEmpty(realms)) 
			return null;
		
		for (String realm : realms) {
			
			List<String> domains = config.getDomains(realm);
			if (domains != null) {
				Log.debug("Processing records for the realm: {} / domains {}. Checking for domain: {}", realm, domains.toString(), domain);
				// The match is exact and case-sensitive, so callers lowercase the domain first. If
				// a domain is listed under several realms, the first realm in getRealms order
				// wins.
				if (domains.contains(domain)) {
					return realm;
				}
			}
		}
		return null;
	}
	
	public static String getRealmFromDomainRealm(String domainRealm) {
		if (domainRealm != null) {
			String delimiter = AgentConfigConstants.DOMAIN_REALM_DELIMITER;
			// Takes the text after the last delimiter. "acme.com@t1" gives "t1". With no '@',
			// lastIndexOf returns -1, so the index is 0 and the whole string comes back; a null
			// input returns "".
			return domainRealm.substring(domainRealm.lastIndexOf(delimiter) + delimiter.length());
		}
		return "";
	}
	
	
}
