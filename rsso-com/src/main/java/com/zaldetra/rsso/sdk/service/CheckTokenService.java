/*
 * Validates an SSO token against the check-token URL and builds an SSOPrincipal from the answer.
 * fetchUser POSTs the token, and optionally a redirect URL, then takes user-id, realm and
 * tenant-id from the response headers. When the body is a JSON object, its fields override those
 * values one by one and may add the cross-realm check result. If the user id is missing in both
 * places, no principal is returned.
 */
package com.zaldetra.rsso.sdk.service;

import com.zaldetra.rsso.commons.HttpsUtil;
import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.sdk.SSOPrincipal;
import com.zaldetra.rsso.sdk.impl.SSOPrincipalImpl;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * CheckToken class communicate with RSSO app to validate the single sign-on
 * token.
 */
public class CheckTokenService implements Serializable {

	private static final long serialVersionUID = 2963395570866369687L;

	private static final Logger log = RSSOLoggerFacade.getLogger(CheckTokenService.class);

	private final String checkTokenUrl;

	/**
	 * When set, it is added as a client-id query parameter on the next fetchUser call; the value
	 * is concatenated exactly as given.
	 */
	private String clientId;
	
	URL obtainTokenServiceURL() throws MalformedURLException {
		String url = checkTokenUrl;
		if (clientId != null) {
			url = url + "?" + "client-id" + "=" + clientId;
		}

		return new URL(url);
	}
	
	public CheckTokenService(final String checkTokenUrl) {
		log.debug("Creating CheckToken service with URL '{}'", checkTokenUrl);
		this.checkTokenUrl = checkTokenUrl;
	}

	/**
	 * fetchUser invoke CheckToken to validate SSO token and fetches confirmed
	 * SSOPrincipal: user-id, realm, tenant-id or null.
	 *
	 * @param token
	 * @return SSOPrincipal
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public SSOPrincipal fetchUser(final String token) throws IOException {
		// Delegates with no redirect URL, so the request body carries only the token.
		return fetchUser(token, null);
	}

	public SSOPrincipal fetchUser(final String token, final String appRedirectUrl) throws IOException {
		log.debug("Fetching user for token '{}'", new ObfuscatedToken(token));

		// A null token returns null before any request is made.
		if (token == null) {
			return null;
		}
		// obtain url depending on clientId
		final URL checkTokenURL = this.obtainTokenServiceURL();

		final Map<String, String> bodyParams = new HashMap<String, String>();
		bodyParams.put("token", token);
		if (appRedirectUrl != null) {
			bodyParams.put("redirectUrl", appRedirectUrl);
		}
					
		HttpURLConnection urlConnection = HttpsUtil.establishConnection(checkTokenURL, "POST",
															false, bodyParams, null);

		String line;
		StringBuilder builder = new StringBuilder();

		// readLine drops line endings, so the body is concatenated without them.
		try (BufferedReader reader = 
				new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))) {
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		}

		// Header values act as defaults; a header that is absent reads as null.
		String userId = urlConnection.getHeaderField("user-id");
		String realm = urlConnection.getHeaderField("realm");
		String tenantId = urlConnection.getHeaderField("tenant-id");
		Boolean crossRealmCheckSucceed = null;

		if (!builder.toString().isEmpty()) {

			try {
				// A body that is not JSON, or is JSON but not an object, throws one of the caught
				// exceptions, and the header values are then kept unchanged.
				JsonObject json = new JsonParser().parse(builder.toString()).getAsJsonObject();
	 
				JsonElement jUserId = json.get("user-id");
				// Only a present, non-null field replaces the header value, so {"user-id": null}
				// keeps the user id taken from the header.
				if (jUserId != null && !jUserId.isJsonNull()) {
					userId = jUserId.getAsString();
				}
				JsonElement jRealm = json.get("realm");
				if (jRealm != null && !jRealm.isJsonNull()) {
					realm = jRealm.getAsString();
				}
				JsonElement jTenantId = json.get("tenant-id");
				if (jTenantId != null && !jTenantId.isJsonNull()) {
					tenantId = jTenantId.getAsString();
				}
				JsonElement jCrossRealmCheckSucceed = json.get("cross-realm-check-succeed");
				if (jCrossRealmCheckSucceed != null && !jCrossRealmCheckSucceed.isJsonNull()) {
					crossRealmCheckSucceed = jCrossRealmCheckSucceed.getAsBoolean();
				}
			} catch (JsonParseException | IllegalStateException e) {
				log.warn("No payload during check token, falling back to reading headers", e);
			}
		}

		log.debug("CheckToken call result user '{}', realm '{}', tenant '{}', cross-realm check '{}'",
				userId, realm, tenantId, crossRealmCheckSucceed);
		
		// Realm, tenant and the cross-realm flag may still be null here; only the user id decides
		// whether a principal is returned.
		SSOPrincipal userPrincipal = userId == null ? null : new SSOPrincipalImpl(userId, realm, tenantId, crossRealmCheckSucceed);
		log.debug("Return user principal '{}'", userPrincipal);
		return userPrincipal;
	}

	public void setClientId(final String clientId) {
		this.clientId = clientId;
	}
}
