/*
 * Derives a domain and realm from the request's return host, as given by HostUtils.getReturnHost.
 * getDomainRealm drops labels from the right of the lowercased host, longest candidate first,
 * until a configured realm lists that candidate. getServerUrl grows the candidate from the first
 * label rightward, shortest first, and returns the first URL found in the given map. setConfig
 * must be called before getDomainRealm.
 */
package com.zaldetra.rsso.agent.plugin;

import com.zaldetra.rsso.agent.config.AgentConfig;
import com.zaldetra.rsso.agent.config.AgentConfigConstants;
import com.zaldetra.rsso.agent.config.AgentConfigUtils;
import com.zaldetra.rsso.agent.plugin.util.HostUtils;
import com.zaldetra.rsso.commons.CommonsUtil;

import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import sun.util.logging.rsso.Log;

public class UrlHostPlugin implements RealmIdentifier {

	private AgentConfig config;
	
	@Override
	public void setConfig(AgentConfig config) {
		this.config = config;
	}
	
	@Override
	public String getDomainRealm(HttpServletRequest request) {
		String host = HostUtils.getReturnHost(request);
		
		String domainRealm = null;
		
		// With no realms configured, the search is skipped and null is returned.
		if(!CommonsUtil.isNullOrEmpty(config.getRealms())){
			domainRealm = findDomainRealm(host);
		} 
		
		if (domainRealm == null) {
			Log.debug("There is no domainTenant for host: {}", host);
		}
		return domainRealm;
	}
	
	private String findDomainRealm(String host) {
		String domain = host.toLowerCase();
		String[] hostParts = domain.split("\\.");
		// For "App.Acme.com" the candidates are "app.acme.com", then "app.acme", then "app". Each
		// candidate is rebuilt from hostParts[0] up to hostParts[i].
		for (int i = hostParts.length - 1; i >= 0; i--) {
			StringBuilder domainAppender = new StringBuilder(hostParts[0]);
			for (int j = 1; j <= i; j++)
				domainAppender.append(".").append(hostParts[j]);
			domain = domainAppender.toString();
			String realm = AgentConfigUtils.getRealmByDomain(config, domain);
			if (realm != null)
				return domain + AgentConfigConstants.DOMAIN_REALM_DELIMITER + realm;
		}
		return null;
	}
	
	@Override
	public String getServerUrl(HttpServletRequest request, Map<String, String> urls) {
		String host = HostUtils.getReturnHost(request);
		StringTokenizer tokenizer = new StringTokenizer(host.toLowerCase(), ".");
		String domain = null;
		// For "app.acme.com" the map is probed with "app", then "app.acme", then "app.acme.com",
		// which is the reverse of the order findDomainRealm uses.
		while (tokenizer.hasMoreElements()) {
			String token = tokenizer.nextToken();
			domain = domain == null ? token : domain + "." + token;
			String serverUrl = urls.get(domain);
			if (serverUrl != null) return serverUrl;
		}
		Log.warn("There is no server URL for host: {}", host);
		return null;
	}
	
}
