/*
 * Tests the agent's OIDC code flow with multi-domain support: an unauthenticated request is
 * redirected to the SSO authorize endpoint, the callback trades the code, sets an access-token
 * cookie and redirects to the target. Tests can alter how the server builds ID tokens, and the
 * after-each hook restores the unaltered builder so one test's tampering cannot reach another.
 */
package com.zaldetra.rsso.agent;

import static com.zaldetra.rsso.agent.AgentTestSupport.appUrl;
import static com.zaldetra.rsso.agent.AgentTestSupport.browser;
import static com.zaldetra.rsso.agent.AgentTestSupport.configure;
import static com.zaldetra.rsso.agent.AgentTestSupport.get;
import static com.zaldetra.rsso.agent.AgentTestSupport.sso;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MultiDomainTest {

    /**
     * The tests expect the access-token cookie to be named from the absolute hash code of the
     * client id.
     */
    private static final String COOKIE = "RSSO_OIDC_" + Math.abs("app-client".hashCode());

    @BeforeAll
    static void start() throws Exception {
        AgentTestSupport.start();
    }

    @AfterEach
    void honestIdTokens() {
        // The identity function makes the server build ID tokens unchanged again.
        sso.changeIdTokens(builder -> builder);
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    /** Signs in at the authorize endpoint the agent sends the browser to; answers the callback. */
    private static HttpResponse<String> authorize(HttpClient browser, String authorizeUrl) throws Exception {
        // Adding user to the authorize URL signs in directly, and the server must answer with a
        // redirect to the callback carrying a code.
        HttpResponse<String> code = get(browser, authorizeUrl + "&user=hank");
        assertTrue(location(code).startsWith(appUrl + "/_rsso/oauth/callback?code="), location(code));
        return get(browser, location(code));
    }

    @Test
    void codeFlowCallbackAndRevokingLogout() throws Exception {
        configure("multi-domain-support=true", "oauth-client-id=app-client", "oauth-client-secret=secret");
        HttpClient browser = browser();
        String authorizeUrl = location(get(browser, "/page?x=1"));
        assertTrue(authorizeUrl.startsWith(sso.getUrl() + "/oauth2/authorize?"), authorizeUrl);
        assertTrue(authorizeUrl.contains("client_id=app-client"), authorizeUrl);
        assertTrue(authorizeUrl.contains("redirect_uri=" + URLEncoder.encode(appUrl + "/_rsso/oauth/callback", StandardCharsets.UTF_8)));

        // a callback that another browser's sign-in produced is refused
        HttpClient other = browser();
        get(other, "/page");
        // The code comes from a third client's sign-in but is answered in a browser that started
        // its own flow, so it must end on the error page.
        assertErrorPage(get(other, location(get(browser(), authorizeUrl + "&user=mallory"))));

        HttpResponse<String> callback = authorize(browser, authorizeUrl);
        assertEquals(appUrl + "/page?x=1", location(callback));
        // Pulls the cookie's value out of the Set-Cookie header by matching everything up to the
        // first semicolon.
        String accessToken = callback.headers().firstValue("Set-Cookie").orElse("").replaceAll("^" + COOKIE + "=([^;]*);.*", "$1");
        assertTrue(get(browser, "/page").body().contains("user=hank"));

        // No callback-url is configured here, so the logout redirect has agent-id alone;
        // afterwards the old access token no longer authenticates and is sent back to authorize.
        assertEquals(sso.getUrl() + "/logout?agent-id=test-agent", location(get(browser, "/logout")));
        HttpResponse<String> revoked = get(browser(), "/page", "Cookie", COOKIE + "=" + accessToken);
        assertTrue(location(revoked).startsWith(sso.getUrl() + "/oauth2/authorize?"), location(revoked));

        // a target on another host is not followed: the application itself is
        String foreign = location(get(browser, "/page")).replaceAll("target_link_uri=[^&]*", "target_link_uri=" + URLEncoder.encode("http://example.org/", StandardCharsets.UTF_8));
        assertEquals(appUrl, location(authorize(browser, foreign)));

        // The OIDC flow is asserted available for "19.02.00" and not for "18.08.00".
        assertTrue(RSSOHelper.isOidcFlowAvailable("19.02.00"));
        assertFalse(RSSOHelper.isOidcFlowAvailable("18.08.00"));
    }

    @Test
    void invalidIdTokensEndOnTheErrorPage() throws Exception {
        configure("multi-domain-support=true", "oauth-client-id=app-client", "oauth-client-secret=secret");
        HttpClient browser = browser();
        String authorizeUrl = location(get(browser, "/page"));
        // Each altered token (foreign signing key, wrong audience, wrong issuer, expired a minute
        // ago) must be refused with the error page.
        sso.changeIdTokens(builder -> builder.signWith(Keys.keyPairFor(SignatureAlgorithm.RS256).getPrivate(), SignatureAlgorithm.RS256));
        assertErrorPage(authorize(browser, authorizeUrl));
        sso.changeIdTokens(builder -> builder.setAudience("other-client"));
        assertErrorPage(authorize(browser, authorizeUrl));
        sso.changeIdTokens(builder -> builder.setIssuer("http://127.0.0.1:1/rsso"));
        assertErrorPage(authorize(browser, authorizeUrl));
        sso.changeIdTokens(builder -> builder.setExpiration(new Date(System.currentTimeMillis() - 60_000)));
        assertErrorPage(authorize(browser, authorizeUrl));
    }

    private static void assertErrorPage(HttpResponse<String> response) {
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("An error occurred"), response.body());
    }
}
