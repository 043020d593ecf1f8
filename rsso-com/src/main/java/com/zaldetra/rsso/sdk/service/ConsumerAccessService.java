/*
 * Registers this consumer with the access server's /token endpoint using an API key and wraps the
 * outcome in a ConsumerAccessTokenProvider. registerConsumer sends the key, the consumer id, the
 * current version and, when one can be found, the host name, marked as JSON. The response decides
 * the provider's status. A 400 gives REJECTED, and a 200 with a usable body gives OBTAINED holding
 * the returned data value. Anything else gives INCOMPATIBLE.
 */
package com.zaldetra.rsso.sdk.service;

import com.zaldetra.rsso.commons.CommonsUtil;
import com.zaldetra.rsso.commons.HttpsUtil;
import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.commons.exception.RssoRuntimeException;
import com.zaldetra.rsso.commons.version.Version;
import com.zaldetra.rsso.sdk.token.ConsumerAccessStatus;
import com.zaldetra.rsso.sdk.token.ConsumerAccessTokenProvider;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class ConsumerAccessService implements Serializable {

	private static final long serialVersionUID = -8104335114829542637L;

	private static final String REGISTRATION_ENDPOINT = "/token";

	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String CONTENT_TYPE_JSON = "application/json";

	private static final Logger log = RSSOLoggerFacade.getLogger(ConsumerAccessService.class);

	private String accessUrl;
	private String consumerId;

	public ConsumerAccessService(final String accessUrl, final String consumerId) {
		log.debug("Creating ConsumerAccessService with URL '{}' and consumer '{}'", accessUrl, consumerId);
		this.accessUrl = accessUrl;
		this.consumerId = consumerId;
	}

	URL obtainRegistrationServiceURL() throws MalformedURLException {
		return new URL(accessUrl + REGISTRATION_ENDPOINT);
	}

	public ConsumerAccessTokenProvider registerConsumer(final String apiKey) {

		log.debug("Registering consumer '{}' at server '{}'", consumerId, accessUrl);
		final Map<String, String> bodyParams = new HashMap<String, String>();
		bodyParams.put("apiKey", apiKey);

		String clientHostname = getHostName();
		log.debug("Consumer hostname '{}'", clientHostname);

		// getHostName returns an empty string when no name is found, and the field is then left
		// out rather than sent empty.
		if (!CommonsUtil.isNullOrEmpty(clientHostname)) {
			bodyParams.put("consumerHostname", clientHostname);
		}

		bodyParams.put("consumerId", consumerId);
		bodyParams.put("consumer_version", Version.CURRENT);

		final Map<String, String> requestProperties = new HashMap<String, String>();
		requestProperties.put(CONTENT_TYPE_HEADER, CONTENT_TYPE_JSON);

		try {
			HttpURLConnection urlConnection = HttpsUtil.establishConnection(obtainRegistrationServiceURL(),
					"POST", null, bodyParams, requestProperties, true);
			// getResponseCode sends the request. A 400 maps to REJECTED, while every other code
			// except 200 falls through to INCOMPATIBLE.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
				log.debug("Failed to register consumer. HTTP_BAD_REQUEST");
				return new ConsumerAccessTokenProvider(ConsumerAccessStatus.REJECTED);
			}

			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				log.debug("Server responded successfully");

				String payload;
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));) {
					payload = reader.lines().collect(Collectors.joining());
				}

				// The body must fit a string-to-string map; anything else raises a
				// JsonParseException subtype, which is rethrown below as RssoRuntimeException.
				// Example: {"data": "abc"} yields a provider holding abc.
				Map<String, String> tokenValue = new Gson().fromJson(payload,
						new TypeToken<Map<String, String>>() {
						}.getType());
				// A null or empty map, such as the result of parsing {}, falls through to
				// INCOMPATIBLE.
				if (!CommonsUtil.isNullOrEmpty(tokenValue)) {

					// The provider is given a reference to this service alongside the token value.
					ConsumerAccessTokenProvider tokenProvider = new ConsumerAccessTokenProvider(
							ConsumerAccessStatus.OBTAINED, tokenValue.get("data"), this);
					log.debug("Obtained consumer access token '{}'", tokenProvider);
					return tokenProvider;
				}
			}

		} catch (IOException ex) {
			// failed to register
		} catch (JsonParseException exp) {
			// Parse errors, unlike I/O errors, propagate to the caller as an unchecked exception.
			log.error("Failed to parse response from the server", exp);
			throw new RssoRuntimeException("Failed to parse successful response from the server", exp);
		}

		// Reached after an IOException (including a connection failure or a malformed URL), after
		// a 200 with an empty map, or after any code other than 200 and 400.
		log.debug("Failed to register consumer");
		return new ConsumerAccessTokenProvider(ConsumerAccessStatus.INCOMPATIBLE);
	}

	/**
	 * Uses the HOSTNAME environment variable first, then the local host's canonical name. It
	 * returns an empty string rather than null when both fail.
	 */
	private String getHostName() {
		String hostname = System.getenv("HOSTNAME");
		if (CommonsUtil.isNullOrEmpty(hostname)) {
			try {
				hostname = InetAddress.getLocalHost().getCanonicalHostName();
			} catch (UnknownHostException e) {
				hostname = null;
			}
		}

		return hostname == null ? "" : hostname;
	}
}
