/*
 * Tests the RSSO AREA plug-in against two in-process stub SSO servers: one acts as the configured
 * service and the other as a separate token issuer. Each check builds a fresh plug-in through
 * plugin(), which writes the given lines to a temporary config file and initializes the plug-in
 * with a context that serves only that file's path and appends log messages to the log list.
 * verify() must run after the plugin() call for the same plug-in, because it reuses the context
 * field that each plugin() call replaces. The tests expect status 0 for an accepted login and 2
 * for a rejected one.
 */
package com.zaldetra.rsso.plugin.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.arsys.pluginsvr.plugins.AREAPlugin;
import com.zaldetra.arsys.pluginsvr.plugins.AREAResponse;
import com.zaldetra.arsys.pluginsvr.plugins.ARPluginContext;
import com.zaldetra.arsys.pluginsvr.plugins.ARPluginInfo;
import com.zaldetra.rsso.sdk.impl.SSOPrincipalImpl;
import com.zaldetra.rsso.sdk.impl.SSOTokenImplV2;
import com.zaldetra.rsso.sdk.token.V2TokenManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.sso.SsoServer;

class RSSOPluginTest {

    /**
     * The server named by SSO-SERVICE-URL in most configs; issuer signs the tokens that the V2
     * test wraps.
     */
    private static SsoServer sso;
    private static SsoServer issuer;
    private final List<String> log = new ArrayList<>();
    private ARPluginContext context;

    @BeforeAll
    static void startServers() throws Exception {
        Properties settings = new Properties();
        // Both servers share these settings, so each one's real address is read back through
        // getUrl().
        settings.setProperty("sso.port", "0");
        sso = new SsoServer(settings);
        sso.start();
        issuer = new SsoServer(settings);
        issuer.start();
    }

    @AfterAll
    static void stopServers() throws Exception {
        sso.stop();
        issuer.stop();
    }

    /** Loads the plug-in by name and initializes it as the plug-in host does. */
    private AREAPlugin plugin(String... configLines) throws Exception {
        Path config = Files.createTempFile("rsso", ".cfg");
        Files.write(config, List.of(configLines));
        ARPluginInfo info = new ARPluginInfo("RSSO");
        context = new ARPluginContext() {
            public String getConfigItem(String name) {
                return "configFile".equals(name) ? config.toString() : null;
            }

            public ARPluginInfo getPluginInfo() {
                return info;
            }

            public void logMessage(ARPluginInfo pluginInfo, int level, String message) {
                log.add(level + " " + message);
            }
        };
        AREAPlugin plugin = (AREAPlugin) Class.forName("com.zaldetra.rsso.plugin.area.RSSOPlugin").getDeclaredConstructor().newInstance();
        plugin.initialize(context);
        return plugin;
    }

    private AREAResponse verify(AREAPlugin plugin, String user, String authString) throws Exception {
        return plugin.areaVerifyLogin(context, user, null, "127.0.0.1", authString);
    }

    @Test
    void verifiesLoginsAtTheServer() throws Exception {
        AREAPlugin plugin = plugin("SSO-SERVICE-URL: " + sso.getUrl() + "/");
        String token = sso.signIn("alice", "*@*");
        AREAResponse ok = verify(plugin, "alice", token);
        assertEquals(0, ok.getLoginStatus());
        assertNull(ok.getGroups());
        // A token signed in for alice is rejected for another user, and empty or unknown tokens
        // are rejected too.
        assertEquals(2, verify(plugin, "bob", token).getLoginStatus());
        assertEquals(2, verify(plugin, "alice", "").getLoginStatus());
        assertEquals(2, verify(plugin, "alice", "unknown-token").getLoginStatus());

        // With AR-USER-GROUPS-FIX set, groups come back as an empty string instead of null; this
        // URL also has no trailing slash.
        assertEquals("", verify(plugin("SSO-SERVICE-URL: " + sso.getUrl(), "AR-USER-GROUPS-FIX: true"), "alice", token).getGroups());

        // With no service URL configured, login fails and a level 2 message is logged.
        assertEquals(2, verify(plugin("AR-USER-GROUPS-FIX: true"), "alice", token).getLoginStatus());
        assertTrue(log.contains("2 Login failed because RSSO Service is not configured"), log.toString());
    }

    @Test
    void checksV2TokensAtTheirListedIssuer() throws Exception {
        String tokenId = issuer.signIn("carol", "*@*");
        // The token names issuer as its issuer and expires one minute from now.
        String v2 = V2TokenManager.encode(new SSOTokenImplV2(tokenId, new SSOPrincipalImpl("carol", "*"), issuer.getUrl(), "*",
                System.currentTimeMillis() + 60_000));
        // The issuer list gives the URL in upper case, and the test expects it to match anyway.
        assertEquals(0, verify(plugin("SSO-SERVICE-URL: " + sso.getUrl(), "SSO-TOKEN-V2-ISSUER-LIST: " + issuer.getUrl().toUpperCase()),
                "carol", v2).getLoginStatus());
        // A list that names only the other server rejects this token.
        assertEquals(2, verify(plugin("SSO-SERVICE-URL: " + sso.getUrl(), "SSO-TOKEN-V2-ISSUER-LIST: " + sso.getUrl()),
                "carol", v2).getLoginStatus());
        // without an issuer list only the configured service is trusted
        assertEquals(2, verify(plugin("SSO-SERVICE-URL: " + sso.getUrl()), "carol", v2).getLoginStatus());
        // Without a list, the token is accepted once its issuer is the configured service.
        assertEquals(0, verify(plugin("SSO-SERVICE-URL: " + issuer.getUrl()), "carol", v2).getLoginStatus());
    }
}
