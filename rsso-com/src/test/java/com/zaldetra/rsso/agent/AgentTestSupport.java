/*
 * Shared fixture for the agent tests: starts the SSO server and an embedded Jetty application once
 * per JVM, writes the agent's log and property files into a temporary folder, and gives tests
 * helpers to reconfigure the agent, act as a browser and sign in. start must run before any static
 * field is read, since it sets them all.
 */
package com.zaldetra.rsso.agent;

import com.zaldetra.rsso.agent.cache.RSSOCacheConfigurer;
import com.zaldetra.rsso.sdk.SSOServiceLib;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import stub.sso.SsoServer;

/**
 * Runs RSSOFilter in embedded Jetty at /app against the SSO server stand-in, both on loopback.
 * The agent config lies in a temporary BMC_CONFIG_PATH folder.
 */
public class AgentTestSupport {

    /**
     * Set by start; appUrl holds the Jetty port picked at start and ends in the /app context path.
     */
    public static SsoServer sso;
    public static String appUrl;
    public static Path configDir;
    /** The host's part, served at /host when a test sets it. */
    public static HttpServlet host;
    private static Server jetty;

    /** Starts both servers once for the test JVM. */
    public static synchronized void start() throws Exception {
        if (jetty != null) {
            return;
        }
        Properties settings = new Properties();
        // Port 0 lets the system pick a free port; the realm maps pair r1 with d1/t1 and r2 with
        // d2/t2, which the realm tests rely on.
        settings.setProperty("sso.port", "0");
        settings.setProperty("sso.realm-domains", "r1=d1;r2=d2");
        settings.setProperty("sso.realm-tenants", "r1=t1;r2=t2");
        sso = new SsoServer(settings);
        sso.start();

        configDir = Files.createTempDirectory("rsso-config");
        Path agentDir = Files.createDirectories(configDir.resolve("rsso/agent"));
        // Backslashes become forward slashes because a properties file treats a backslash as an
        // escape, which would spoil a Windows path.
        Files.writeString(agentDir.resolve("rsso-log.cfg"), "rsso.log.level=FINE\nrsso.log.dir=" + configDir.toString().replace('\\', '/') + "\n");
        Files.writeString(agentDir.resolve("rsso-agent.properties"), baseConfig());

        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/app");
        // The agent reads its files from this folder, under rsso/agent.
        context.setInitParameter("BMC_CONFIG_PATH", configDir.toString());
        context.addEventListener(new RSSOSessionListener());
        // REQUEST dispatch only, so a forward inside the application, such as to the domain entry
        // page, is not filtered again.
        context.addFilter(RSSOFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new PageServlet()), "/");
        // Both mappings use the same echo servlet, so a forward to the domain entry page shows its
        // own path in the body.
        context.addServlet(new ServletHolder(new PageServlet()), "/domain-entry.jsp");
        jetty.setHandler(context);
        jetty.start();
        // The connector defaults to port 0, so the real port is only known after jetty.start().
        appUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
    }

    /**
     * token-status-cache-timeout=0 makes the agent check the token with the server on each
     * request, which the tests that forget tokens depend on.
     */
    static String baseConfig() {
        return "sso-service-url=" + sso.getUrl() + "\nsso-external-url=" + sso.getUrl()
                + "\nagent-id=test-agent\nlogin-urls=/login\nlogout-urls=/logout\nexcluded-url-pattern=/public/.*"
                + "\ntoken-status-cache-timeout=0\n";
    }

    /** Gives the agent a helper made from the base config plus the given lines, with fresh caches. */
    public static void configure(String... lines) throws IOException {
        // Each call writes scenario.properties as the base lines plus the given ones; e.g.
        // configure("redirect-mode=true") adds that one line after the base settings. The caches
        // are set up from the new config before the agent singleton is handed the helper.
        Path file = configDir.resolve("scenario.properties");
        Files.writeString(file, baseConfig() + String.join("\n", lines) + "\n");
        RSSOHelper helper = new RSSOHelper(file.toString(), true);
        helper.init();
        RSSOCacheConfigurer.init(helper.getConfig());
        RSSOAgent.getInstance().setHelper(helper);
    }

    /** A browser: keeps cookies and does not follow redirects. */
    public static HttpClient browser() {
        // A null store gives an in-memory cookie store; redirects are never followed so tests can
        // read Location.
        return HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
                .followRedirects(HttpClient.Redirect.NEVER).build();
    }

    public static HttpResponse<String> get(HttpClient browser, String url, String... headers) throws Exception {
        // A path like "/page" is prefixed with appUrl, while a full URL such as a Location value
        // is used as is; headers come as name, value pairs.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : appUrl + url));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Signs in at the stand-in as its form does and answers the redirect back to the goto URL. */
    public static HttpResponse<String> signIn(HttpClient browser, String user, String tenant, String gotoUrl) throws Exception {
        // Only tenant and goto are encoded; "*@*" becomes "*%40*", since URLEncoder keeps "*" and
        // encodes "@".
        String form = "user=" + user + "&tenant=" + URLEncoder.encode(tenant, StandardCharsets.UTF_8)
                + "&goto=" + URLEncoder.encode(gotoUrl, StandardCharsets.UTF_8);
        return browser.send(HttpRequest.newBuilder(URI.create(sso.getUrl() + "/start"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The SSO token cookie the stand-in set in the browser. */
    public static String ssoCookie(HttpClient browser) {
        // Returns null when the browser holds no rsso_token cookie.
        return ((CookieManager) browser.cookieHandler().get()).getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals("rsso_token")).map(c -> c.getValue()).findFirst().orElse(null);
    }

    /** The application: shows the principal the agent put on the request; /end ends the session. */
    static class PageServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
            // Requests to /host are handed to the host servlet only when a test has set one.
            if (req.getServletPath().equals("/host") && host != null) {
                host.service(req, resp);
                return;
            }
            if (req.getRequestURI().endsWith("/end")) {
                req.getSession().invalidate();
            }
            resp.setContentType("text/plain");
            // Attributes the agent did not set print as "null".
            resp.getWriter().print(req.getServletPath() + " user=" + SSOServiceLib.getSSOPrincipal(req).map(p -> p.getName()).orElse("none")
                    + " reauth=" + req.getAttribute("REAUTH_STRING") + " original-url=" + req.getAttribute("original-url")
                    + " realm-not-defined=" + req.getAttribute("realm-not-defined") + " target_url=" + req.getAttribute("target_url"));
        }
    }
}
