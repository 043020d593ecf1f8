/*
 * Tests the SDK against the shared test application and test SSO server. It covers services
 * fetched by URL with and without an application name, tokens looked up by id and from requests,
 * V2 token encoding, and the cookie and request token managers. serve swaps the host servlet for a
 * Page lambda with the agent filter off, so each Page sees the raw request and the body is its
 * result or the thrown exception's simple name. Every test calls configure and reassigns the
 * static host servlet itself, so no test relies on another's setup.
 */
package com.zaldetra.rsso.sdk;

import static com.zaldetra.rsso.agent.AgentTestSupport.appUrl;
import static com.zaldetra.rsso.agent.AgentTestSupport.browser;
import static com.zaldetra.rsso.agent.AgentTestSupport.configure;
import static com.zaldetra.rsso.agent.AgentTestSupport.get;
import static com.zaldetra.rsso.agent.AgentTestSupport.sso;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.rsso.agent.AgentTestSupport;
import com.zaldetra.rsso.commons.CommonsUtil;
import com.zaldetra.rsso.sdk.exception.SSOUnavailableException;
import com.zaldetra.rsso.sdk.impl.SSOPrincipalImpl;
import com.zaldetra.rsso.sdk.impl.SSOTokenImplV2;
import com.zaldetra.rsso.sdk.service.CheckTokenService;
import com.zaldetra.rsso.sdk.token.CookieTokenManager;
import com.zaldetra.rsso.sdk.token.RequestTokenManager;
import com.zaldetra.rsso.sdk.token.V2TokenManager;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SdkTest {

    /**
     * The two user agents differ only in major version. The cookie tests show that 120 gets
     * SameSite=None on secure cross-site cookies while 60 does not, unless the patterns are
     * replaced.
     */
    private static final String CHROME_60 = "Mozilla/5.0 Chrome/60.0.3112.113 Safari/537.36";
    private static final String CHROME_120 = "Mozilla/5.0 Chrome/120.0.0.0 Safari/537.36";

    /**
     * Whatever answer returns becomes the whole response body.
     */
    interface Page {
        String answer(HttpServletRequest req, HttpServletResponse resp) throws Exception;
    }

    /** Serves the page at /host of the test application, with the agent filter switched off. */
    private static void serve(Page page) throws IOException {
        // With the filter skipped, the agent puts no service or token attributes on the request,
        // which is why getService(req) fails on such a page below.
        configure("skip-filter=true");
        AgentTestSupport.host = new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    resp.getWriter().print(page.answer(req, resp));
                } catch (Exception e) {
                    // Turning any exception into its simple class name lets tests assert on the
                    // kind of failure from the body alone.
                    resp.getWriter().print(e.getClass().getSimpleName());
                }
            }
        };
    }

    @BeforeAll
    static void start() throws Exception {
        AgentTestSupport.start();
    }

    @Test
    void serviceRegistersConsumerAndReadsConfig() {
        // The service registered under the name sdk-app reads a config that maps each realm to its
        // domain list and to its tenant.
        SSOService service = SSOServiceLib.getService(sso.getUrl(), "sdk-app");
        Map<String, Object> config = service.getConfig();
        assertEquals("rsso_token", config.get("sso-token-cookie-name"));
        assertEquals(Collections.singletonList("d1"), ((Map<?, ?>) config.get("sso-realm-domains")).get("r1"));
        assertEquals("t2", ((Map<?, ?>) config.get("sso-realm-tenant")).get("r2"));
        // the server forgets the consumer: the 403 makes the service register again
        sso.forgetAll();
        // Reading server-version after forgetAll shows the second getConfig succeeds once the
        // service has registered again.
        assertEquals("20.02.00", service.getConfig().get("server-version"));

        // A wrong server URL already fails in getService, before the service is ever used.
        assertThrows(SSOUnavailableException.class, () -> SSOServiceLib.getService(sso.getUrl() + "/missing", "sdk-app"));

        // The service fetched without an application name reads the same config data.
        Map<String, Object> v1 = SSOServiceLib.getService(sso.getUrl()).getConfig();
        assertEquals("rsso_token", v1.get("sso-token-cookie-name"));
        assertEquals(Collections.singletonList("d2"), ((Map<?, ?>) v1.get("sso-realm-domains")).get("r2"));
        assertEquals("t1", ((Map<?, ?>) v1.get("sso-realm-tenant")).get("r1"));
    }

    @Test
    void tokensByIdAndByRequest() throws Exception {
        SSOService service = SSOServiceLib.getService(sso.getUrl(), "sdk-app");
        String token = sso.signIn("ivan", "d1@r1");
        SSOToken byId = service.getToken(token);
        assertEquals("ivan", byId.getPrincipal().getName());
        assertEquals("r1", byId.getPrincipal().getRealm());
        assertEquals("t1", byId.getPrincipal().getTenant());
        // An unknown token id yields null rather than an exception.
        assertNull(service.getToken("unknown"));

        // The page copies the attribute parameter into the sso-access-token request attribute, so
        // the three requests below cover the Authorization header, that attribute and the cookie.
        serve((req, resp) -> {
            if (req.getParameter("attribute") != null) {
                req.setAttribute("sso-access-token", req.getParameter("attribute"));
            }
            SSOToken found = SSOServiceLib.getService(sso.getUrl(), "sdk-app").getToken(req);
            return found == null ? "none" : found.getClass().getSimpleName() + ":" + found.getPrincipal().getName();
        });
        assertEquals("SSOTokenImpl:ivan", get(browser(), "/host", "Authorization", "Bearer " + token).body());
        assertEquals("SSOTokenImpl:ivan", get(browser(), "/host?attribute=" + token).body());
        assertEquals("SSOTokenImpl:ivan", get(browser(), "/host", "Cookie", "rsso_token=" + token).body());
        String v2 = V2TokenManager.encode(new SSOTokenImplV2(token, new SSOPrincipalImpl("ivan", "d1@r1"), sso.getUrl(), "r1", null));
        // The class of the found token follows the cookie's form: a V2 value gives SSOTokenImplV2,
        // a plain id gives SSOTokenImpl, and an unknown id gives none.
        assertEquals("SSOTokenImplV2:ivan", get(browser(), "/host", "Cookie", "rsso_token=" + v2).body());
        assertEquals("none", get(browser(), "/host", "Cookie", "rsso_token=unknown").body());

        // the agent's part puts service and token on the request
        configure();
        AgentTestSupport.host = new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print(SSOServiceLib.getService(req).getServiceURL() + "|" + SSOServiceLib.getSSOToken(req).get().getTokenID()
                        + "|" + SSOServiceLib.getSSOPrincipal(req).get().getName());
            }
        };
        // With the filter on and a user_domain, the agent puts service, token and principal on the
        // request, which the three SSOServiceLib getters then read.
        assertEquals(sso.getUrl() + "|" + token + "|ivan", get(browser(), "/host?user_domain=d1", "Cookie", "rsso_token=" + token).body());
        serve((req, resp) -> SSOServiceLib.getService(req).getServiceURL());
        // Without the filter those request attributes are missing, and getService(req) throws
        // SSOServiceLibRuntimeException.
        assertEquals("SSOServiceLibRuntimeException", get(browser(), "/host").body());

        // the token is posted form-encoded; a JSON null keeps the header's value
        serve((req, resp) -> {
            resp.setHeader("realm", "r1");
            return "{\"user-id\":" + JSONObject.quote(req.getParameter("token")) + ",\"realm\":null}";
        });
        // The value holds +, & and =, so any slip in the form encoding would change the name the
        // page echoes back.
        SSOPrincipal checked = new CheckTokenService(appUrl + "/host").fetchUser("a+b&c=d");
        assertEquals("a+b&c=d", checked.getName());
        assertEquals("r1", checked.getRealm());
    }

    @Test
    void v2Tokens() throws Exception {
        long expiry = System.currentTimeMillis() + 60_000;
        // Encoding and then decoding keeps id, issuer, expiry, name, realm and tenant, and
        // isV2Token recognises the encoded form.
        String encoded = V2TokenManager.encode(new SSOTokenImplV2("id-1", new SSOPrincipalImpl("judy", "d1@r1", "t1"), sso.getUrl(), "r1", expiry));
        assertTrue(V2TokenManager.isV2Token(encoded));
        SSOTokenImplV2 decoded = V2TokenManager.decode(encoded);
        assertEquals("id-1", decoded.getTokenID());
        assertEquals(sso.getUrl(), decoded.getIssuer());
        assertEquals(expiry, decoded.getExp());
        assertEquals("judy", decoded.getPrincipal().getName());
        assertEquals("r1", decoded.getPrincipal().getRealm());
        assertEquals("t1", decoded.getPrincipal().getTenant());
        // The second dot-separated part is Base64 JSON that holds the realm under the key rlm.
        assertTrue(CommonsUtil.decodeBase64(encoded.split("\\.")[1]).contains("\"rlm\":\"r1\""));

        assertEquals("id-1", V2TokenManager.getTokenID(encoded));
        // getTokenID returns a non-V2 string unchanged and returns null for a string that starts
        // like a V2 token but whose rest can't be decoded.
        assertEquals("plain", V2TokenManager.getTokenID("plain"));
        assertNull(V2TokenManager.getTokenID("VND_RSSO_V2.***"));
    }

    @Test
    void cookieAndRequestTokenManagers() throws Exception {
        serve((req, resp) -> {
            CookieTokenManager manager = new CookieTokenManager("app_token", "127.0.0.1", "/app");
            if (req.getParameter("patterns") != null) {
                manager.setUnsupportedPatterns(Arrays.asList(Pattern.compile(req.getParameter("patterns"))));
            }
            if (req.getParameter("other") != null) {
                resp.addCookie(new Cookie("other", "1"));
            }
            if (req.getParameter("remove") != null) {
                manager.removeToken(resp, "value");
            } else if (req.getParameter("put") != null) {
                manager.putToken(req, resp, "value", Boolean.parseBoolean(req.getParameter("secured")),
                        Boolean.parseBoolean(req.getParameter("cross")));
            }
            // CookieTokenManager reads the app_token cookie and RequestTokenManager reads the
            // token parameter. Each prints null when its source is absent.
            return manager.getToken(req) + "|" + new RequestTokenManager().getToken(req);
        });
        assertEquals("abc|def", get(browser(), "/host?token=def", "Cookie", "app_token=abc").body());
        assertEquals("null|null", get(browser(), "/host").body());

        // Secure appears only when secured is true. SameSite=None appears only for a secure
        // cross-site cookie when the user agent doesn't match an unsupported pattern. The default
        // patterns match the version 60 agent, and setting patterns replaces them, which reverses
        // the two agents' results.
        assertEquals("app_token=value; Path=/app; Domain=127.0.0.1; HttpOnly", setCookie("put&secured=false&cross=true", CHROME_120));
        assertEquals("app_token=value; Path=/app; Domain=127.0.0.1; Secure; HttpOnly", setCookie("put&secured=true&cross=false", CHROME_120));
        assertEquals("app_token=value; Path=/app; Domain=127.0.0.1; Secure; HttpOnly; SameSite=None", setCookie("put&secured=true&cross=true", CHROME_120));
        assertEquals("app_token=value; Path=/app; Domain=127.0.0.1; Secure; HttpOnly", setCookie("put&secured=true&cross=true", CHROME_60));
        assertTrue(setCookie("put&secured=true&cross=true&patterns=Chrome/120", CHROME_60).endsWith("SameSite=None"));
        assertFalse(setCookie("put&secured=true&cross=true&patterns=Chrome/120", CHROME_120).endsWith("SameSite=None"));
        assertTrue(setCookie("remove", CHROME_120).contains("Max-Age=0"));
        // A cookie added earlier by the page stays first, and the manager's cookie is added after
        // it rather than replacing the header.
        List<String> both = get(browser(), "/host?put&secured=true&cross=true&other", "User-Agent", CHROME_120).headers().allValues("Set-Cookie");
        assertEquals("other=1", both.get(0));
        assertTrue(both.get(1).startsWith("app_token=value") && both.get(1).endsWith("SameSite=None"), both.toString());
        // a request without User-Agent
        try (Socket socket = new Socket("127.0.0.1", URI.create(appUrl).getPort())) {
            // A bare HTTP/1.0 request carries no User-Agent header, and the manager still sets
            // SameSite=None.
            socket.getOutputStream().write("GET /app/host?put&secured=true&cross=true HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertTrue(new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).contains("SameSite=None"));
        }

        serve((req, resp) -> {
            RequestTokenManager manager = new RequestTokenManager();
            // Both writing methods of RequestTokenManager throw UnsupportedOperationException, so
            // that manager only reads tokens.
            return assertThrows(UnsupportedOperationException.class, () -> manager.putToken(req, resp, "t", false, false)).getClass().getSimpleName()
                    + assertThrows(UnsupportedOperationException.class, () -> manager.removeToken(resp, "t")).getClass().getSimpleName();
        });
        assertEquals("UnsupportedOperationExceptionUnsupportedOperationException", get(browser(), "/host").body());
    }

    /**
     * Asserts that exactly one Set-Cookie header came back. It also removes the Expires attribute,
     * whose date changes with the clock, so callers can compare exact text.
     */
    private static String setCookie(String query, String userAgent) throws Exception {
        HttpResponse<String> response = get(browser(), "/host?" + query, "User-Agent", userAgent);
        List<String> cookies = response.headers().allValues("Set-Cookie");
        assertEquals(1, cookies.size(), cookies.toString());
        return cookies.get(0).replaceAll("; Expires=[^;]*", "");
    }
}
