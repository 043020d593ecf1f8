/*
 * Runs the authenticator plugin inside the shared agent test application. HostServlet, set as the
 * host servlet, loads the authenticator by class name, initializes it with the ignore-tenant value
 * kept in a static field, and prints user, auth string and timezone. The test signs in at the test
 * SSO server and sends the token as a cookie, first as a plain token and then wrapped in a V2
 * token.
 */
package com.zaldetra.rsso.plugin.authenticator;

import static com.zaldetra.rsso.agent.AgentTestSupport.browser;
import static com.zaldetra.rsso.agent.AgentTestSupport.configure;
import static com.zaldetra.rsso.agent.AgentTestSupport.get;
import static com.zaldetra.rsso.agent.AgentTestSupport.sso;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.remedy.arsys.session.Authenticator;
import com.remedy.arsys.session.UserCredentials;
import com.zaldetra.rsso.agent.AgentTestSupport;
import com.zaldetra.rsso.sdk.impl.SSOPrincipalImpl;
import com.zaldetra.rsso.sdk.impl.SSOTokenImplV2;
import com.zaldetra.rsso.sdk.token.V2TokenManager;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RSSOAuthenticatorTest {

    /**
     * Set by the test just before each request and read by HostServlet while it serves that
     * request, so a value must be assigned before the request that relies on it.
     */
    private static String ignoreTenant;

    /** The web-tier host's part: loads the authenticator by name and shows the credentials. */
    static class HostServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                Authenticator authenticator = (Authenticator) Class.forName("com.zaldetra.rsso.plugin.authenticator.RSSOAuthenticator")
                        .getDeclaredConstructor().newInstance();
                // Each request builds and initializes a fresh authenticator, so a changed
                // ignoreTenant value takes effect on the very next request.
                authenticator.init(Collections.singletonMap("ignore-tenant", ignoreTenant));
                UserCredentials credentials = authenticator.getAuthenticatedCredentials(req, resp);
                // A null result writes nothing here, so any other body text, such as the forward
                // target checked by the test, comes from the authenticator itself.
                if (credentials != null) {
                    resp.getWriter().print(credentials.getUser() + "|" + credentials.getAuthString() + "|" + credentials.getTimezone());
                }
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        AgentTestSupport.start();
        AgentTestSupport.host = new HostServlet();
    }

    @Test
    void credentialsFromPlainAndV2Tokens() throws Exception {
        configure();
        String token = sso.signIn("alice", "d1@r1");
        String cookie = "rsso_token=" + token;
        ignoreTenant = "false";
        String forward = get(browser(), "/host?user_domain=d1", "Cookie", cookie).body();
        // Without a timezone parameter the answer names the timezone page, and it carries the
        // original address under /app as target_url.
        assertTrue(forward.startsWith("/shared/customTimezone.jsp"), forward);
        assertTrue(forward.endsWith("target_url=/app/host?user_domain=d1"), forward);

        // With ignore-tenant false the user carries its tenant (alice@t1), and the auth string is
        // the raw token from the cookie.
        assertEquals("alice@t1|" + token + "|Europe/Paris",
                get(browser(), "/host?user_domain=d1&timezone=Europe/Paris", "Cookie", cookie).body());
        ignoreTenant = "true";
        assertEquals("alice|" + token + "|UTC", get(browser(), "/host?user_domain=d1&timezone=UTC", "Cookie", cookie).body());

        long expiry = System.currentTimeMillis() + 60_000;
        // ignoreTenant is still true here, so the user is plain alice. The auth string passed on
        // is itself a V2 token, and decoding it gives back the same id, issuer and expiry.
        String v2 = V2TokenManager.encode(new SSOTokenImplV2(token, new SSOPrincipalImpl("alice", "d1@r1"), sso.getUrl(), "r1", expiry));
        String[] credentials = get(browser(), "/host?user_domain=d1&timezone=UTC", "Cookie", "rsso_token=" + v2).body().split("\\|");
        assertEquals("alice", credentials[0]);
        SSOTokenImplV2 passed = V2TokenManager.decode(credentials[1]);
        assertEquals(token, passed.getTokenID());
        assertEquals(sso.getUrl(), passed.getIssuer());
        assertEquals(expiry, passed.getExp());
    }
}
