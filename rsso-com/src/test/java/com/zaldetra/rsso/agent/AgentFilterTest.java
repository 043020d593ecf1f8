/*
 * Drives the agent filter end to end through the embedded application and SSO server from
 * AgentTestSupport, with HTTP clients acting as browsers that keep cookies and stop at redirects.
 * Most tests begin with configure, which installs a fresh helper built from the base settings plus
 * that test's lines. The reload test alone rewrites the shared rsso-agent.properties file and is
 * ordered to run last.
 */
package com.zaldetra.rsso.agent;

import static com.zaldetra.rsso.agent.AgentTestSupport.appUrl;
import static com.zaldetra.rsso.agent.AgentTestSupport.browser;
import static com.zaldetra.rsso.agent.AgentTestSupport.configure;
import static com.zaldetra.rsso.agent.AgentTestSupport.get;
import static com.zaldetra.rsso.agent.AgentTestSupport.signIn;
import static com.zaldetra.rsso.agent.AgentTestSupport.sso;
import static com.zaldetra.rsso.agent.AgentTestSupport.ssoCookie;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentFilterTest {

    @BeforeAll
    static void startServers() throws Exception {
        AgentTestSupport.start();
    }

    private static String encoded(String url) {
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    /**
     * By default the agent answers 401 with a login form that posts to the SSO start URL and
     * carries goto, tenant "*@*" and each query parameter (a=1) as hidden fields. In redirect mode
     * it sends a 302 carrying goto and tenant URL-encoded in the query instead.
     */
    @Test
    void unauthenticatedRequestGoesToLogin() throws Exception {
        configure();
        HttpResponse<String> page = get(browser(), "/page?a=1");
        assertEquals(401, page.statusCode());
        assertTrue(page.body().contains("<form method=\"post\" action=\"" + sso.getUrl() + "/start\">"), page.body());
        assertTrue(page.body().contains("name=\"goto\" value=\"" + appUrl + "/page?a=1\""), page.body());
        assertTrue(page.body().contains("name=\"tenant\" value=\"*@*\""), page.body());
        assertTrue(page.body().contains("name=\"a\" value=\"1\""), page.body());

        configure("redirect-mode=true");
        page = get(browser(), "/page");
        assertEquals(302, page.statusCode());
        assertEquals(sso.getUrl() + "/start?goto=" + encoded(appUrl + "/page") + "&tenant=" + encoded("*@*"),
                page.headers().firstValue("Location").orElse(""));
    }

    /**
     * signIn returns the SSO server's redirect back to goto, and the page then shows the user;
     * getAgents confirms the agent registered itself against the token.
     */
    @Test
    void signedInUserPassesAndIsVerifiedAgain() throws Exception {
        configure();
        HttpClient browser = browser();
        HttpResponse<String> back = signIn(browser, "alice", "*@*", appUrl + "/page");
        assertEquals(appUrl + "/page", back.headers().firstValue("Location").orElse(""));
        assertTrue(get(browser, "/page").body().contains("user=alice"));
        String token = ssoCookie(browser);
        assertTrue(sso.getAgents(token).contains("test-agent"));

        // another sign-in puts a different token in the cookie: the session ends, same URL again
        signIn(browser, "bob", "*@*", appUrl + "/page");
        // After a second sign-in the cookie holds a new token, so the agent ends the old session
        // and redirects to the same URL; the following request then shows the second user.
        HttpResponse<String> page = get(browser, "/page");
        assertEquals(302, page.statusCode());
        assertEquals(appUrl + "/page", page.headers().firstValue("Location").orElse(""));
        assertTrue(get(browser, "/page").body().contains("user=bob"));

        // the timeout is 0, so the next request asks the server, which no longer knows the token
        sso.forgetAll();
        assertEquals(401, get(browser, "/page").statusCode());
    }

    /**
     * With the in-memory cache on, two requests still show the user, and forgetting all tokens on
     * the server still leads to 401 on the next request.
     */
    @Test
    void inMemoryCacheKeepsTokens() throws Exception {
        configure("use-in-memory-cache=true");
        HttpClient browser = browser();
        signIn(browser, "carol", "*@*", appUrl + "/page");
        assertTrue(get(browser, "/page").body().contains("user=carol"));
        assertTrue(get(browser, "/page").body().contains("user=carol"));
        sso.forgetAll();
        assertEquals(401, get(browser, "/page").statusCode());
    }

    /**
     * callback-url is set here so the logout redirect must carry it URL-encoded after agent-id.
     */
    @Test
    void loginLogoutAndSessionEnd() throws Exception {
        configure("callback-url=" + appUrl + "/public/bye");
        HttpClient browser = browser();
        signIn(browser, "dave", "*@*", appUrl + "/page");
        assertTrue(get(browser, "/page").body().contains("user=dave"));
        String token = ssoCookie(browser);

        // The login URL builds its form with goto taken from the Referer header rather than from
        // the login URL itself.
        HttpResponse<String> login = get(browser, "/login", "Referer", appUrl + "/page");
        assertEquals(401, login.statusCode());
        assertTrue(login.body().contains("name=\"goto\" value=\"" + appUrl + "/page\""), login.body());

        HttpResponse<String> logout = get(browser, "/logout");
        assertEquals(sso.getUrl() + "/logout?agent-id=test-agent&callback-url=" + encoded(appUrl + "/public/bye"),
                logout.headers().firstValue("Location").orElse(""));
        // Logout also unregisters the agent for that token on the SSO server.
        assertFalse(sso.getAgents(token).contains("test-agent"));

        signIn(browser, "dave", "*@*", appUrl + "/page");
        assertTrue(get(browser, "/page").body().contains("user=dave"));
        token = ssoCookie(browser);
        assertTrue(sso.getAgents(token).contains("test-agent"));
        get(browser, "/end");
        assertFalse(sso.getAgents(token).contains("test-agent"));
    }

    /**
     * /public/info matches excluded-url-pattern, so it passes with no principal (user=none). A
     * path under /_rsso/server/ becomes a form posting to the SSO /action/ URL of the same name,
     * with goto set to the application root.
     */
    @Test
    void excludedAndActionUrls() throws Exception {
        configure();
        HttpResponse<String> open = get(browser(), "/public/info");
        assertEquals(200, open.statusCode());
        assertTrue(open.body().startsWith("/public/info user=none"));

        HttpResponse<String> action = get(browser(), "/_rsso/server/reset?x=2");
        assertEquals(401, action.statusCode());
        assertTrue(action.body().contains("action=\"" + sso.getUrl() + "/action/reset\""), action.body());
        assertTrue(action.body().contains("name=\"goto\" value=\"" + appUrl + "\""), action.body());
    }

    /**
     * A Bearer header authenticates without any cookie; an unknown token gets 401.
     */
    @Test
    void bearerToken() throws Exception {
        configure();
        String token = sso.signIn("erin", "*@*");
        HttpResponse<String> page = get(browser(), "/api", "Authorization", "Bearer " + token);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("user=erin"));
        assertEquals(401, get(browser(), "/api", "Authorization", "Bearer unknown").statusCode());
    }

    /**
     * reauth=true on a signed-in session forces a new 401 form with a reauth field; the returned
     * Location carries a reauth-token starting "r_", which the application then sees as its reauth
     * attribute.
     */
    @Test
    void reauthentication() throws Exception {
        configure();
        HttpClient browser = browser();
        signIn(browser, "frank", "*@*", appUrl + "/page");
        HttpResponse<String> page = get(browser, "/page?reauth=true");
        assertEquals(401, page.statusCode());
        assertTrue(page.body().contains("name=\"reauth\" value=\"true\""), page.body());

        // the server sends the user back with a re-authentication token
        String form = "user=frank&reauth=true&tenant=*@*&goto=" + encoded(appUrl + "/page?reauth=true");
        HttpResponse<String> back = browser.send(HttpRequest.newBuilder(URI.create(sso.getUrl() + "/start"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        String location = back.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("reauth-token=r_"), location);
        page = get(browser, location);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("reauth=r_"), page.body());
    }

    /**
     * In MSP mode a request without a domain is forwarded to the domain entry page with
     * original-url; user_domain=d1 maps to tenant d1@r1 through the realm-domains setting r1=d1.
     */
    @Test
    void realms() throws Exception {
        configure("msp-deployment=true");
        HttpResponse<String> entry = get(browser(), "/page");
        assertTrue(entry.body().startsWith("/domain-entry.jsp"), entry.body());
        assertTrue(entry.body().contains("original-url=" + appUrl + "/page"), entry.body());
        assertTrue(get(browser(), "/page?user_domain=d1").body().contains("name=\"tenant\" value=\"d1@r1\""));

        configure();
        HttpClient browser = browser();
        signIn(browser, "gina", "d1@r1", appUrl + "/page?user_domain=d1");
        assertTrue(get(browser, "/page?user_domain=d1").body().contains("user=gina"));
        HttpResponse<String> other = get(browser(), "/page?user_domain=d2");
        assertTrue(other.body().contains("name=\"tenant\" value=\"d2@r2\""), other.body());
        // A session signed into realm r1 that asks for domain d2 gets the no-access message
        // instead of a login form.
        HttpClient second = browser();
        signIn(second, "gina", "d1@r1", appUrl + "/page");
        assertEquals("User gina has no access to this realm.", get(second, "/page?user_domain=d2").body());

        String url = sso.getUrl();
        // Per-domain URL lists: "*" is the default entry and d2 gets its own external URL, so only
        // d2's form posts to the "-d2" address.
        configure("sso-service-url=*:" + url + ",d2:" + url, "sso-external-url=*:" + url + ",d2:" + url + "-d2");
        assertTrue(get(browser(), "/page?user_domain=d2").body().contains("action=\"" + url + "-d2/start\""));
        assertTrue(get(browser(), "/page").body().contains("action=\"" + url + "/start\""));
    }

    @Test
    void errorPagesAndSkipFilter() throws Exception {
        int closedPort;
        // The port comes from a socket closed at once, so nothing listens there and every server
        // call fails; the 500 page is localized by Accept-Language, "ar" giving right-to-left.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        configure("sso-service-url=http://127.0.0.1:" + closedPort + "/rsso");
        HttpResponse<String> down = get(browser(), "/page", "Accept-Language", "ar");
        assertEquals(500, down.statusCode());
        assertTrue(down.body().startsWith("<html dir='rtl'><body>The single sign-on server is not available."), down.body());

        // An empty external URL gives the generic error page, and skip-filter=true lets requests
        // through untouched.
        configure("sso-external-url=");
        HttpResponse<String> missing = get(browser(), "/page");
        assertEquals(500, missing.statusCode());
        assertTrue(missing.body().startsWith("<html><body>An error occurred"), missing.body());

        configure("skip-filter=true");
        assertEquals(200, get(browser(), "/page").statusCode());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void editedConfigFileIsReloaded() throws Exception {
        // Writes the main config file the agent watches, then polls up to 100 times, 100 ms apart,
        // about ten seconds in all, until the change takes effect.
        Files.writeString(AgentTestSupport.configDir.resolve("rsso/agent/rsso-agent.properties"),
                AgentTestSupport.baseConfig() + "skip-filter=true\n");
        int status = 0;
        for (int i = 0; i < 100 && status != 200; i++) {
            Thread.sleep(100);
            status = get(browser(), "/page").statusCode();
        }
        assertEquals(200, status);
        Thread.sleep(500); // lets a second change event of the same write pass before other tests
    }
}
