/*
 * Adapts the RSSO agent and SDK to the SSOClient interface. Configuration calls read the shared
 * singleton agent, while getToken looks up the request's SSO service and wraps its token in
 * SSOTokenImpl, returning null when either is absent.
 */
package com.zaldetra.rsso.client.impl;

import com.zaldetra.atrium.sso.sdk.SSOToken;
import com.zaldetra.rsso.agent.RSSOAgent;
import com.zaldetra.rsso.sdk.SSOService;
import com.zaldetra.rsso.sdk.SSOServiceLib;
import com.zaldetra.rsso.sdk.impl.SSOTokenImplV2;
import com.zaldetra.sso.SSOClient;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of {@link com.zaldetra.sso.SSOClient}. This class is responsible to
 * return {@link SSOToken} from an HttpServletRequest.
 * 
 */
public class RSSOClient implements SSOClient {

	private final RSSOAgent rssoAgent = RSSOAgent.getInstance();

	public RSSOClient() {
	}

	@Override
	public boolean isFilterEnabled() {
		// Enabled only when the agent's filter is on and an SSO URL is configured, so a missing
		// URL disables it.
		return rssoAgent.isFilterEnabled() && !rssoAgent.isSSOUrlMissing();
	}

	@Override
	public SSOToken getToken(HttpServletRequest request) {
		SSOService ssoService = SSOServiceLib.getService(request);

		if (ssoService == null) {
			return null;
		}

		com.zaldetra.rsso.sdk.SSOToken token = ssoService.getToken(request);
		if (token == null) {
			return null;
		}
		// A V2 token is exposed through its V1 token.
		if (token instanceof SSOTokenImplV2) {
			return new SSOTokenImpl(((SSOTokenImplV2) token).getV1Token());
		}

		return new SSOTokenImpl(token);
	}

	@Override
	public String getSSOUrl() {
		return rssoAgent.getSSOExternalUrl();
	}

	@Override
	public void setFilterEnabled(boolean enabled) {
		// Not Required for RSSO.
	}

	@Override
	public String getLogoutURL(HttpServletRequest request) {
		// Only the first configured URL is used, the request is ignored, and a null or empty list
		// gives null.
		List<String> urls = rssoAgent.getLogoutRequestURLs();
		if (urls != null && !urls.isEmpty()) {
			return urls.get(0);
		}
		return null;
	}
}
