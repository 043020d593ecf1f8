/*
 * Authenticates plugin-server logins from a single-sign-on token passed as the authentication
 * string. initialize reads key:value settings from the file named by the plugin's configFile item
 * into instance fields, then builds a default SSO service from the configured URL. areaVerifyLogin
 * uses those fields on every login. It resolves a token id (V1 strings as given, V2 tokens decoded
 * and their issuer checked), fetches the token from a service, and accepts only when the
 * principal's unique name matches the requested user. Rejections return login status 2; unexpected
 * exceptions become ARException.
 */
package com.zaldetra.rsso.plugin.area;

import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.pluginsvr.plugins.AREAPlugin;
import com.zaldetra.arsys.pluginsvr.plugins.AREAResponse;
import com.zaldetra.arsys.pluginsvr.plugins.ARPluginContext;
import com.zaldetra.rsso.commons.CommonsUtil;
import com.zaldetra.rsso.commons.FileReader;
import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.sdk.SSOPrincipal;
import com.zaldetra.rsso.sdk.SSOService;
import com.zaldetra.rsso.sdk.SSOServiceLib;
import com.zaldetra.rsso.sdk.SSOToken;
import com.zaldetra.rsso.sdk.exception.TokenProcessingException;
import com.zaldetra.rsso.sdk.token.V2TokenManager;
import com.zaldetra.rsso.sdk.util.SSOUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * AREA plugin that provides authentication by the RSSO token.
 */
public class RSSOPlugin extends AREAPlugin {

	/**
	 * Name of the plugin configuration item whose value is the path of the settings file read in
	 * initialize.
	 */
	private static final String CONFIG_FILE_KEY = "configFile";

	private static final int ERROR = 2; // Appropriate steps have to be taken.
										// Functionality is affected.
	private static final int WARNING = 1; // A part of the program involved with the
											// error is still working.
	private static final int INFO = 0; // For users to have more insight into what is
										// going on in the application.

	/* Settings */
	// SSO-SERVICE-URL specifies URL of RSSO service
	private String ssoServiceUrl;
	// list of SSO-SERVICE-URL specified in V2 tokens Issuer field
	private Set<String> ssoV2TokenIssuerList = new HashSet<String>();
	// to define whether ar group should be empty in obfuscated users if external user doesn't have any
	private String arUserGroupsFix;

	/**
	 * Built once in initialize when a service URL is configured; stays null if initialization
	 * returned early or building the service failed.
	 */
	private SSOService defaultSSOService;

	/**
	 * Generic text given to the caller in every ARException; the details go only to the log.
	 */
	private static final String PLUGIN_ERROR_MSG = "An error occurred in the SSO plugin. Please, contact your system administrator.";

	/**
	 * Accepts an exact match, or a match once the last '@' and everything after it is dropped,
	 * e.g. "abc@x@y" matches "abc@x" but not "abc"; a null SSO name never matches.
	 */
	private static boolean isSameUser(String rssoUser, String arUser) {
		if (rssoUser == null) {
			return false;
		}

		if (rssoUser.equals(arUser)) {
			return true;
		}

		final int index = rssoUser.lastIndexOf('@');
		return index != -1 && rssoUser.substring(0, index).equals(arUser);
	}

	/**
	 * Returns null, after logging an error, when the configFile item is unset or names a path that
	 * does not exist; the null is still handed to FileReader.read.
	 */
	private static File getCfgFile(ARPluginContext ctx) {
		final String path = ctx.getConfigItem(CONFIG_FILE_KEY);
		if (path != null) {
			final File f = new File(path);
			if (!f.exists()) {
				logMessage(ctx, ERROR, "No config file found at '{}'", f.getAbsolutePath());
				return null;
			}
			logMessage(ctx, INFO, "Found config file at '{}'", f.getAbsolutePath());
			return f;
		} else {
			logMessage(ctx, ERROR, "AREA plugin configuration element <{}> is not set", CONFIG_FILE_KEY);
			return null;
		}
	}

	/**
	 * Splits at the first colon only, so a value that itself has colons, such as a URL with a
	 * port, keeps them; a line with no colon returns the whole trimmed line because indexOf gives
	 * -1 and the substring starts at 0.
	 */
	private static String parseVal(String line) {
		// String representation is "<key> : <value>" or "<key>:<value>"
		return line.substring(line.indexOf(':') + 1).trim();
	}

	/**
	 * Every rejection uses status 2, the same value that is logged.
	 */
	private static AREAResponse generateErrorResponse(ARPluginContext ctx, String errorMsg) {

		AREAResponse resp = new AREAResponse();

		// log messages, set return values
		logMessage(ctx, ERROR, errorMsg);
		logMessage(ctx, ERROR, "The returned login status is '{}'", Integer.toString(2));
		resp.setLoginStatus(2);
		return resp;
	}

	private static SSOService getSsoService(String url) {
		return SSOServiceLib.getService(url, "ar_plugin");
	}

	/**
	 * Messages use '{}' placeholders filled from the trailing arguments before being written
	 * through the plugin context.
	 */
	private static void logMessage(ARPluginContext ctx, int level, String format, String... msg) {
		final String message = Str.concat(format, msg);
		ctx.logMessage(ctx.getPluginInfo(), level, message);
	}

	public boolean areaNeedSync(ARPluginContext ctx) {
		return false;
	}

	/**
	 * Any exception in this block, including the RuntimeException raised for a bad file read, is
	 * caught by the outer handler, logged with its cause and rethrown as ARException 5501.
	 */
	public void initialize(ARPluginContext ctx) throws ARException {
		try {
			logMessage(ctx, INFO, "Trying to initialize plug-in '{}'", ctx.getPluginInfo().getName());

			// A value already set on the JVM wins; the file's entry for this property is applied
			// only when it was unset at startup.
			String skipTlsChecksProperty = System.getProperty("com.zaldetra.rsso.tls.disable.checks");
			if (skipTlsChecksProperty != null) {
				logMessage(ctx, INFO, "The system property '{}' is set to '{}'", "com.zaldetra.rsso.tls.disable.checks",
						skipTlsChecksProperty);
			}

			// read configuration file
			try {
				// Each line is trimmed and matched by key prefix; when a key repeats, the later
				// line overrides the earlier one, and unknown lines are ignored.
				new FileReader() {

					protected void proceed(String line) {
						line = line.trim();
						if (line.startsWith("SSO-SERVICE-URL")) {
							// Trailing slashes are removed so the URL compares equal to issuer
							// values normalized the same way.
							ssoServiceUrl = parseVal(line).replaceAll("/+$", "");
							logMessage(ctx, INFO, "SSO-SERVICE-URL = '{}'", ssoServiceUrl);
						} else if (line.startsWith("SSO-TOKEN-V2-ISSUER-LIST")) {
							// Cleared first so only the last list line counts; entries are
							// trimmed, lowercased and stripped of trailing slashes to match the
							// lowercased token issuer.
							ssoV2TokenIssuerList.clear();
							final String ssoV2TokenIssuerStr = parseVal(line);
							for (String issuer : ssoV2TokenIssuerStr.split(",")) {
								if (!CommonsUtil.isNullOrEmpty(issuer)) {
									ssoV2TokenIssuerList.add(issuer.trim().toLowerCase().replaceAll("/+$", ""));
								}
							}
							logMessage(ctx, INFO, "SSO-TOKEN-V2-ISSUER-LIST = '{}'", ssoV2TokenIssuerList.toString());
						} else if (line.startsWith("AR-USER-GROUPS-FIX")) {
							arUserGroupsFix = parseVal(line);
							logMessage(ctx, INFO, "AR-USER-GROUPS-FIX = '{}'", arUserGroupsFix);
						} else if (line.startsWith("com.zaldetra.rsso.tls.disable.checks")
								&& skipTlsChecksProperty == null) {
							// Written to a JVM-wide system property, so it affects all code in the
							// process, not just this plugin.
							String skipTlsChecks = parseVal(line);
							logMessage(ctx, INFO, "Setting system property '{}' to '{}'",
									"com.zaldetra.rsso.tls.disable.checks", skipTlsChecks);
							System.setProperty("com.zaldetra.rsso.tls.disable.checks", skipTlsChecks);
						}
					}
				}.read(getCfgFile(ctx));
			} catch (FileReader.FileReaderException e) {
				logMessage(ctx, ERROR, "Initialization failed, read rsso.cfg file error");
				throw new RuntimeException(Str.concat("Plugin '{}' was not initialized", this.getClass().getName()),
						e);
			} catch (FileNotFoundException e) {
				// A missing file ends initialization quietly with no default service; logins then
				// try again to build one from whatever URL was read.
				logMessage(ctx, ERROR, "Unable to read configuration from file");
				return;
			}

			logMessage(ctx, INFO, "Plug-in '{}' was successfully initialized", ctx.getPluginInfo().getName());

			// without a configured service URL there is no default RSSO service
			if (CommonsUtil.isNullOrEmpty(ssoServiceUrl)) {
				logMessage(ctx, INFO, "RSSO Service URL is null or empty");
				return;
			}

			defaultSSOService = getDefaultSSOService(ctx);

		} catch (Exception e) {
			logMessage(ctx, ERROR, "Exception on initialization: {}. Cause: {}. Stacktrace: {}", e.getMessage(),
					e.getCause() != null ? e.getCause().getMessage() : e.getMessage(),
					e.getCause() != null ? Arrays.toString(e.getCause().getStackTrace())
							: Arrays.toString(e.getStackTrace()));
			throw new ARException(5501, 623, PLUGIN_ERROR_MSG);
		}
	}

	/**
	 * When no service was cached, builds a new one from ssoServiceUrl on each call without storing
	 * it; any failure is logged as a warning and the null field is returned.
	 */
	private SSOService getDefaultSSOService(final ARPluginContext ctx) {
		try {
			if (defaultSSOService == null) {
				CommonsUtil.validateNotNull(this.ssoServiceUrl, "ssoServiceUrl");
				return getSsoService(this.ssoServiceUrl);
			}
		} catch (Exception e) {
			logMessage(ctx, WARNING, "Failed to initialize SSO service: {}", e.getMessage());
		}
		return defaultSSOService;
	}

	public AREAResponse areaVerifyLogin(ARPluginContext ctx, String user, String password, String networkAddress,
			String authString) throws ARException {
		// Used only for logging so the raw token does not appear in log lines.
		ObfuscatedToken obfuscatedToken = new ObfuscatedToken(authString);

		logMessage(ctx, INFO, "areaVerifyLogin()");
		logMessage(ctx, INFO, "Username '{}'", user);
		// Only whether a password was given is logged, never its text.
		logMessage(ctx, INFO, "Password '{}'", password == null || password.isEmpty() ? "" : "*****");
		logMessage(ctx, INFO, "Network address '{}'", networkAddress);
		logMessage(ctx, INFO, "Authentication string '{}'", obfuscatedToken.toString());

		try {
			SSOService ssoService = getDefaultSSOService(ctx);

			String tokenId = null;

			// An empty string is rejected before any service lookup; V2 tokens are recognized by
			// V2TokenManager, and anything else is treated as a V1 token id.
			if (CommonsUtil.isNullOrEmpty(authString)) {
				return generateErrorResponse(ctx, "The authentication string is empty");
			} else if (V2TokenManager.isV2Token(authString)) {
				try {
					logMessage(ctx, INFO, "Trying to check the V2 token '{}'", obfuscatedToken.toString());
					SSOToken ssoToken = V2TokenManager.decode(authString);
					final String ssoServiceUrlVal = ssoToken.getIssuer().toLowerCase();
					// without an issuer list only the configured service is trusted as the issuer
					if (ssoV2TokenIssuerList.isEmpty() ? !ssoServiceUrlVal.equalsIgnoreCase(ssoServiceUrl)
							: !ssoV2TokenIssuerList.contains(ssoServiceUrlVal)) {
						return generateErrorResponse(ctx,
								Str.concat("The V2 token issuer '{}' is unknown", ssoServiceUrlVal));
					} else {
						// A trusted V2 token is looked up at its own issuer's service, not the
						// default one.
						ssoService = getSsoService(ssoServiceUrlVal);
						logMessage(ctx, INFO, "Using Service URL '{}' from the V2 token", ssoServiceUrlVal);
					}
					tokenId = ssoToken.getTokenID();
				} catch (TokenProcessingException e) {
					// A decode failure is only logged here; tokenId stays null and the flow
					// continues to the service lookup.
					logMessage(ctx, ERROR, "Cannot process the V2 token. Error: '{}'", e.getMessage());
				}
			} else {
				// V1 token
				tokenId = authString;
			}

			// Reached with a null service when no default service could be built and the token was
			// not a trusted V2 token.
			if (ssoService == null) {
				return generateErrorResponse(ctx, "Login failed because RSSO Service is not configured");
			}

			SSOToken ssoToken = ssoService.getToken(tokenId);

			SSOPrincipal ssoPrinc = null;

			if (ssoToken != null) {
				ssoPrinc = ssoToken.getPrincipal();
			}

			if (ssoPrinc == null) {
				return generateErrorResponse(ctx, generateErrorMessage(user, tokenId, "SSOPrincipal has been not obtained"));
			}

			// These plain name and tenant values are only logged; the user check below uses the
			// principal's unique name instead.
			String userId = ssoPrinc.getName();
			String tenant = ssoPrinc.getTenant();
			logMessage(ctx, INFO, "Authentication String return userid = '{}', tenant = '{}'", userId, tenant);

			// Getting full name principal - SAML principal generator will be applied to ssoPrinc
			userId = SSOUtility.getPrincipalUniqueName(ssoPrinc);
			// check method getToken return value
			if (!isSameUser(userId, user)) {
				return generateErrorResponse(ctx, generateErrorMessage(user, tokenId, Str.concat("Null or different user returned '{}'", userId)));
			}

			final String msg = Str.concat("User '{}' is authenticated successfully, token '{}'", user, new ObfuscatedToken(tokenId));
			return generateSuccessResponse(ctx, msg, ssoPrinc);

		} catch (Exception e) {
			logMessage(ctx, ERROR, "An error occurred while login verification. Error: {}. Cause: {}. Stacktrace: {}",
					e.getMessage(), e.getCause() != null ? e.getCause().getMessage() : e.getMessage(),
					e.getCause() != null ? Arrays.toString(e.getCause().getStackTrace())
							: Arrays.toString(e.getStackTrace()));
			throw new ARException(5502, 623, PLUGIN_ERROR_MSG);
		}

	}

	/**
	 * Group names are joined with ';', e.g. groups A and B give "A;B"; with no groups the value is
	 * null unless AR-USER-GROUPS-FIX is exactly "true", which sends an empty string instead.
	 */
	private AREAResponse generateSuccessResponse(ARPluginContext pluginContext, String msg, SSOPrincipal ssoPrinc) {

		AREAResponse resp = new AREAResponse();

		String extGroups = null;

		for (String g : ssoPrinc.getGroups()) {
			if (extGroups == null) {
				extGroups = g;
			} else {
				extGroups = extGroups + ";" + g;
			}
		}

		// checking possible error of external user no needing login and having not groups
		if (extGroups == null && "true".equals(arUserGroupsFix)) {
			extGroups = "";
		}
		logMessage(pluginContext, INFO, "user '{}', groups '{}'", ssoPrinc.getName(), extGroups);

		resp.setGroups(extGroups);
		resp.setLicenseMask(0);
		// Status 0 marks success here, against 2 for every rejection; the license mask is always
		// 0.
		resp.setLoginStatus(0);

		// log information
		logMessage(pluginContext, INFO, msg);
		logMessage(pluginContext, INFO, "The returned login status is '{}'",
				Integer.toString(0));

		return resp;
	}

	private String generateErrorMessage(String user, String authString, String errorMsg) {
		return Str.concat("Failed to authenticate user '{}' with token '{}'. Cause: {}", user, new ObfuscatedToken(authString), errorMsg);
	}
}
