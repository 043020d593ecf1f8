package com.zaldetra.rsso.sdk.token;

import com.zaldetra.rsso.commons.CommonsUtil;
import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.commons.RSSOLoggerFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * The manages Cookie tokens and also checks backward compatibility 
 * for the {@code SameSite} Cookie attribute
 * according to the specific browser {@code User-Agent}.<br> 
 * The Cookie attribute {@code SameSite=None} is set ONLY if the protocol 
 * is HTTPS, the cross-site mode is requested and the browser is not 
 * detected as incompatible with this attribute.<br>
 * If needed list of {@code User-Agent} patterns can be updated 
 * only by {@link #setUnsupportedPatterns(List)}.<br>
 * All detailed logs will be available for the {@code DEBUG} level.
 *
 */
public class CookieTokenManager implements HttpTokenManager {
	private static final Logger log = RSSOLoggerFacade.getLogger(CookieTokenManager.class);

	/**
	 * The constructor requires all three. removeToken uses the same domain and path as
	 * createTokenCookie, so the browser matches and deletes the original cookie.
	 */
	private final String cookieName;
	private final String cookieDomain;
	private final String cookiePath;
	/**
	 * List of {@code User-Agent} or REGEX pattern to be updated
	 * using the {@link #setUnsupportedPatterns(List)}.
	 */
	private List<Pattern> unsupportedPatterns;

	/**
	 * List of {@code User-Agent} compatibility test patterns.
	 */
	public static final List<Pattern> FIXED_UNSUPPORTED_PATTERNS = Collections
			.unmodifiableList(Arrays.asList(
					/*
					 * iOS12 / all browsers
					 */
					Pattern.compile("\\(iP.+; CPU .*OS 12[_\\d]*.*\\) AppleWebKit/"),
					/*
					 * MacOSX 10.14 / Safari
					 */
					Pattern.compile("^.*Macintosh;.*Mac OS X 10_14.*Version.*Safari.*$"),
					/*
					 * Chrome/Chromium v51 <> v66
					 */
					Pattern.compile("(Chromium|Chrome)/(5[1-9]|6[0-6])\\.(\\d+)(?:\\.(\\d+)|)(?:\\.(\\d+)|)"),
					/*
					 * UC Browser up to v11
					 */
					Pattern.compile("UCBrowser/[0-9][0-1]?.(\\d+)\\.(\\d+)[\\.\\d]*"),
					/*
					 * UC Browser v12 up to 12.12.X
					 */
					Pattern.compile("UCBrowser/12.[0-9][0-2]?.(\\d+)[\\.\\d]*"),
					/*
					 * UC Browser v12.13.0 <> 12.13.2
					 */
					Pattern.compile("UCBrowser/12.13.[0-2][\\.\\d]*")
					));

	/**
	 * Constructs a {@link CookieTokenManager} using the default {@code /}
	 * as root.
	 * 
	 * @param cookieName   the cookie name
	 * @param cookieDomain the specific domain
	 */
	public CookieTokenManager(String cookieName, String cookieDomain) {
		this(cookieName, cookieDomain, "/");
	}

	/**
	 * Constructs a {@link CookieTokenManager}.
	 * 
	 * @param cookieName   the cookie name
	 * @param cookieDomain the specific domain
	 * @param cookiePath   the cookie path, must not be {@code null}
	 */
	public CookieTokenManager(String cookieName, String cookieDomain, String cookiePath) {
		CommonsUtil.validateNotNull(cookieName, "cookieName");
		CommonsUtil.validateNotNull(cookieDomain, "cookieDomain");
		CommonsUtil.validateNotNull(cookiePath, "cookiePath");
		log.debug("Creating CookieTokenManager('{}', '{}', '{}')", cookieName, cookieDomain, cookiePath);
		this.cookieName = cookieName;
		this.cookieDomain = cookieDomain;
		this.cookiePath = cookiePath;
	}

	/**
	 * Sets the list of {@code User-Agent} as {@link Pattern}.<br>
	 * This list replaces {@link #FIXED_UNSUPPORTED_PATTERNS}.
	 * 
	 * @param unsupportedPatterns the list of {@code Pattern} to be set or 
	 * {@code null} to fall back to {@link #FIXED_UNSUPPORTED_PATTERNS}.
	 */
	public void setUnsupportedPatterns(List<Pattern> unsupportedPatterns) {
		// The given list replaces the built-in patterns rather than adding to them, and null
		// restores FIXED_UNSUPPORTED_PATTERNS. The list is stored as passed, not copied here.
		this.unsupportedPatterns = unsupportedPatterns;
	}

	/**
	 * Puts the token into the {@link HttpServletResponse}.<br>
	 * A new cookie will be created for each new token.
	 * 
	 * @param request          the request, used to read the {@code User-Agent}.
	 * @param response         the response storage.
	 * @param token            the token value.
	 * @param isSecured        {@code true} when {@code an HTTP&#115;} protocol 
	 * is used or {@code false} 
	 * when {@code an HTTP} protocol is used.
	 * 
	 * @param isCrossSite {@code true} when the {@code SameSite=None}
	 * attribute should be set otherwise {@code false}
	 */
	@Override
	public void putToken(HttpServletRequest request, HttpServletResponse response, String token, 
						 boolean isSecured, boolean isCrossSite) {
		// The cookie is always added, whatever the protocol or browser. Only the SameSite
		// attribute below depends on the request.
		response.addCookie(createTokenCookie(token, isSecured));
		
		// SameSite=None is added only over HTTPS, where the Secure flag is also set. A request is
		// also needed to read the User-Agent, and the deprecated overloads pass a null request.
		if(isSecured && isCrossSite && request != null) {
			String userAgent = Objects.toString(request.getHeader("User-Agent"), "");
			
			// True when no pattern matched, meaning the browser is treated as handling
			// SameSite=None.
			if(supportsCrossSite(userAgent)) {
				// Cookie has no SameSite setter in this servlet API, so the attribute is appended
				// to the last Set-Cookie header, the one addCookie produced; the others are kept.
				// This step must stay after addCookie.
				List<String> currentCookies = new ArrayList<>(response.getHeaders("Set-Cookie"));
				int last = currentCookies.size() - 1;
				currentCookies.set(last, currentCookies.get(last) + "; SameSite=None");
				response.setHeader("Set-Cookie", currentCookies.get(0));
				currentCookies.subList(1, currentCookies.size()).forEach(cookie -> response.addHeader("Set-Cookie", cookie));
			}
		}
			
	}

	/**
	 * Searches in the cookies for the cookie with name as {@link #cookieName} and
	 * returns its value.
	 * 
	 * @param request the request has to contain cookies.
	 * @return the token value or {@code null} if not set.
	 */
	@Override
	public String getToken(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			log.debug("Processing cookies collection, looking for name: '{}'", cookieName);
			// The first cookie with a matching name wins. Null is returned when the request has no
			// cookies or none of them match.
			for (Cookie cookie : cookies) {
				log.debug("Processing cookies collection, cookie name: '{}'", cookie.getName());
				if (cookieName.equals(cookie.getName())) {
					String tokenValue = cookie.getValue();
					log.debug("Found cookie name: '{}', value: '{}'", cookieName, new ObfuscatedToken(tokenValue));
					return tokenValue;
				}
			}
		}
		log.debug("There is no cookie found with name '{}'", cookieName);
		return null;
	}

	/**
	 * Removes the Cookie with the name as {@link #cookieName}.
	 * 
	 * @param response the response to store data into.
	 * @param token the token value.
	 */
	@Override
	public void removeToken(HttpServletResponse response, String token) {
		log.debug("Removing token '{}' from cookie '{}'", new ObfuscatedToken(token), cookieName);
		Cookie removeCookie = new Cookie(cookieName, token);
		removeCookie.setDomain(cookieDomain);
		// Max-Age 0 tells the browser to delete the cookie at once. The value sent does not matter
		// for the deletion.
		removeCookie.setMaxAge(0);
		removeCookie.setPath(cookiePath);
		response.addCookie(removeCookie);
	}

	/**
	 * Creates a {@link Cookie} with the name as {@link #cookieName} with the
	 * MaxAge -1 and the given token as Cookie value.
	 * 
	 * @param tokenValue the token value to be used as the Cookie value
	 * @param isSecured     {@code true} when an HTTPS protocol is used or
	 *                      {@code false} when an HTTP protocol is used.
	 *                     
	 * @return a {@code Cookie} the instance to be used
	 */
	private Cookie createTokenCookie(String tokenValue, boolean isSecured) {

		log.debug("Creating cookie '{}' with token '{}' using domain '{}'", cookieName, new ObfuscatedToken(tokenValue),
				cookieDomain);
		Cookie tokenCookie = new Cookie(cookieName, tokenValue);
		/*
		 * MaxAge is set to -1 which mean the cookie is deleted when the
		 * browser is closed
		 */
		tokenCookie.setMaxAge(-1);

		tokenCookie.setPath(cookiePath);

		/*
		 * HttpOnly Cookie will not be accessible by scripting
		 * languages such as Javascript.
		 */
		tokenCookie.setHttpOnly(true);

		tokenCookie.setDomain(cookieDomain);
		/*
		 * If the connection is protected (https) then we have to secure
		 * the cookie
		 */
		if (isSecured) {
			// On plain HTTP the Secure flag is left off, because the browser would not send the
			// cookie back over that connection.
			tokenCookie.setSecure(true);
		}

		return tokenCookie;
	}
	
	/**
	 * @return {@link #unsupportedPatterns} if not {@code null} or 
	 * {@link #FIXED_UNSUPPORTED_PATTERNS} otherwise.
	 */
	private List<Pattern> getUnsupportedPatterns() {
		if (unsupportedPatterns != null) {
			log.debug("Using custom list of unsupported patterns: '{}'", unsupportedPatterns);
			return unsupportedPatterns;
		}

		log.debug("Using built-in list of unsupported patterns: '{}'", FIXED_UNSUPPORTED_PATTERNS);
		return FIXED_UNSUPPORTED_PATTERNS;
	}

	/**
	 * Matches the given agent against the patterns of {@link #getUnsupportedPatterns()}.
	 * 
	 * @param userAgent the {@code User-Agent} of the client's request to be tested
	 * 
	 * @return {@code true} when the given agent is supported (not matching any 
	 * {@code Pattern} or
	 * {@code false} when the given agent is <strong>not</strong>
	 * supported  (matching any {@code Pattern})
	 */
	private boolean supportsCrossSite(String userAgent) {
		for (Pattern pattern : getUnsupportedPatterns()) {
			Matcher matcher = pattern.matcher(userAgent);
			// This uses find, not matches, so an unanchored pattern can hit any part of the
			// User-Agent. The first hit decides.
			if (matcher.find()) {
				if (log.isInfoEnabled()) {
					log.info("Browser incompatible with 'SameSite' cookie attribute"
							+ " according to pattern: '{}' detected by user-agent '{}'",
							pattern.pattern(), userAgent);
				}
				return false;
			}
		}
		log.debug("Browser supports 'SameSite' cookie attribute");
		return true;
	}

}
