/*
 * Loads RSSOClient by class name in the host servlet of the shared agent test application and
 * prints the filter flag, token id, principal name, SSO URL and logout URL joined by |. Between
 * requests the test changes ignore-tenant through the static SSOConfiguration, so the same sign-in
 * shows as alice@t1 or as alice.
 */
package com.zaldetra.rsso.client.impl;

import static com.zaldetra.rsso.agent.AgentTestSupport.browser;
import static com.zaldetra.rsso.agent.AgentTestSupport.configure;
import static com.zaldetra.rsso.agent.AgentTestSupport.get;
import static com.zaldetra.rsso.agent.AgentTestSupport.sso;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaldetra.atrium.sso.sdk.SSOToken;
import com.zaldetra.rsso.agent.AgentTestSupport;
import com.zaldetra.rsso.sdk.impl.SSOPrincipalImpl;
import com.zaldetra.rsso.sdk.impl.SSOTokenImplV2;
import com.zaldetra.rsso.sdk.token.V2TokenManager;
import com.zaldetra.sso.SSOClient;
import com.zaldetra.sso.SSOConfiguration;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RSSOClientTest {

    /** The host's part: loads the client by name and shows what it answers. */
    static class HostServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                // A new client is built on every request, so the servlet keeps nothing from an
                // earlier request.
                SSOClient client = (SSOClient) Class.forName("com.zaldetra.rsso.client.impl.RSSOClient").getDeclaredConstructor().newInstance();
                SSOToken token = client.getToken(req);
                resp.getWriter().print(client.isFilterEnabled() + "|" + token.getTokenID() + "|" + token.getPrincipal().getName()
                        + "|" + client.getSSOUrl() + "|" + client.getLogoutURL(req));
            } catch (Exception e) {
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
    void tokenPrincipalAndUrls() throws Exception {
        // With two logout URLs configured, getLogoutURL returns the first one, /logout.
        configure("logout-urls=/logout,/signout");
        String token = sso.signIn("alice", "d1@r1");
        // A null ignore-tenant leaves the tenant on the name, which gives alice@t1.
        SSOConfiguration.setConfiguration("ignore-tenant", null);
        assertEquals("true|" + token + "|alice@t1|" + sso.getUrl() + "|/logout",
                get(browser(), "/host?user_domain=d1", "Cookie", "rsso_token=" + token).body());

        SSOConfiguration.setConfiguration("ignore-tenant", "true");
        // The cookie holds a V2 token, yet getTokenID still returns the plain id inside it.
        String v2 = V2TokenManager.encode(new SSOTokenImplV2(token, new SSOPrincipalImpl("alice", "d1@r1"), sso.getUrl(), "r1", null));
        assertEquals("true|" + token + "|alice|" + sso.getUrl() + "|/logout",
                get(browser(), "/host?user_domain=d1", "Cookie", "rsso_token=" + v2).body());
    }
}
