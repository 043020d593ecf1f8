/*
 * Stand-in for the SSO server: a plain sign-in service on 127.0.0.1 that answers what the SDK, the
 * agent and the plug-in call. Tokens are random and remembered until logout or revoke.
 */
package stub.sso;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Settings (system properties for {@link #main}, or the Properties given to the constructor):
 * {@code sso.port} (8090, 0 for a free port), {@code sso.context} (/rsso), {@code sso.external-url}
 * (default http://127.0.0.1:port/context), {@code sso.cookie-name} (rsso_token),
 * {@code sso.cookie-domain} (empty), {@code sso.realm-domains} ("realm=domain,domain;realm=..."),
 * {@code sso.realm-tenants} ("realm=tenant;..."), {@code sso.server-version} (20.02.00).
 */
public class SsoServer {

    /** A signed-in user: name, realm and tenant. */
    private static final class Session {
        final String user;
        final String realm;
        final String tenant;

        Session(String user, String realm, String tenant) {
            this.user = user;
            this.realm = realm;
            this.tenant = tenant;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String KEY_ID = "stub-key";

    private final Properties settings;
    private final Server server;
    private final Map<String, Session> tokens = new ConcurrentHashMap<>();
    private final Set<String> consumerTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> agents = new ConcurrentHashMap<>();
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final KeyPair keyPair = Keys.keyPairFor(SignatureAlgorithm.RS256);
    private volatile UnaryOperator<JwtBuilder> idTokenChanges = UnaryOperator.identity();

    public SsoServer(Properties settings) {
        this.settings = settings;
        server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(setting("sso.port", "8090"))));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(setting("sso.context", "/rsso"));
        context.addServlet(new ServletHolder(new Endpoints()), "/*");
        server.setHandler(context);
    }

    public static void main(String[] args) throws Exception {
        SsoServer server = new SsoServer(System.getProperties());
        server.start();
        System.out.println("SSO server stand-in at " + server.getUrl());
        server.server.join();
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** The service URL, e.g. http://127.0.0.1:8090/rsso. */
    public String getUrl() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + setting("sso.context", "/rsso");
    }

    public String getExternalUrl() {
        return setting("sso.external-url", getUrl());
    }

    /** Issues a live token for a user, as a sign-in would. */
    public String signIn(String user, String domainRealm) {
        String realm = domainRealm == null || domainRealm.isEmpty() ? "*" : domainRealm.substring(domainRealm.lastIndexOf('@') + 1);
        String token = randomToken();
        tokens.put(token, new Session(user, realm, parseMap(setting("sso.realm-tenants", "")).get(realm)));
        return token;
    }

    /** Forgets every token, consumer token and registration, as a restarted server would. */
    public void forgetAll() {
        tokens.clear();
        consumerTokens.clear();
        agents.clear();
    }

    /** The agent ids registered for a token. */
    public Set<String> getAgents(String token) {
        return agents.getOrDefault(token, Collections.emptySet());
    }

    /** Lets a test change every id_token this server signs from now on (claims, key). */
    public void changeIdTokens(UnaryOperator<JwtBuilder> changes) {
        idTokenChanges = changes;
    }

    private String setting(String name, String defaultValue) {
        return settings.getProperty(name, defaultValue);
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** "a=x,y;b=z" to {a: "x,y", b: "z"}. */
    private static Map<String, String> parseMap(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String entry : text.split(";")) {
            int index = entry.indexOf('=');
            if (index > 0) {
                map.put(entry.substring(0, index).trim(), entry.substring(index + 1).trim());
            }
        }
        return map;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private class Endpoints extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
            String method = req.getMethod();
            if (path.equals("/api/v1.1/consumer/token") && method.equals("POST")) {
                consumerToken(req, resp);
            } else if (path.equals("/api/v1.1/check/consumer/config")) {
                consumerConfig(req, resp);
            } else if (path.equals("/checkconfig")) {
                checkConfig(resp);
            } else if (path.equals("/checktoken") && method.equals("POST")) {
                checkToken(req, resp);
            } else if (path.equals("/agent")) {
                agent(req, resp);
            } else if (path.equals("/start") || path.equals("/oauth2/authorize")) {
                start(req, resp, path.equals("/oauth2/authorize"));
            } else if (path.equals("/logout")) {
                logout(req, resp);
            } else if (path.startsWith("/action/")) {
                page(resp, "Action " + path.substring("/action/".length()), escape(req.getParameterMap().keySet().toString()));
            } else if (path.equals("/oauth2/token") && method.equals("POST")) {
                oauthToken(req, resp);
            } else if (path.equals("/oauth2/jwks")) {
                jwks(resp);
            } else if (path.equals("/oauth2/revoke") && method.equals("POST")) {
                // Revocation only checks that an Authorization header starting with "Basic " is
                // present and never checks the client credentials inside it, whereas an OAuth 2.0
                // revocation endpoint authenticates the client before it revokes a token.
                if (String.valueOf(req.getHeader("Authorization")).startsWith("Basic ")) {
                    tokens.remove(String.valueOf(req.getParameter("token")));
                } else {
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                }
            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }

        private void consumerToken(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            JsonObject body = JsonParser.parseString(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (body.get("apiKey") == null || body.get("apiKey").getAsString().isEmpty()) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            String token = randomToken();
            consumerTokens.add(token);
            json(resp, Collections.singletonMap("data", token));
        }

        private void consumerConfig(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String authorization = req.getHeader("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            if (!consumerTokens.contains(authorization.substring("Bearer ".length()))) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("cookie_name", setting("sso.cookie-name", "rsso_token"));
            config.put("cookie_domain", setting("sso.cookie-domain", ""));
            config.put("max_session_time", 28800);
            config.put("last_modified_date", 0);
            config.put("server_version", setting("sso.server-version", "20.02.00"));
            config.put("features", Collections.emptyList());
            Map<String, List<String>> realmDomains = new LinkedHashMap<>();
            parseMap(setting("sso.realm-domains", "")).forEach((realm, domains) -> realmDomains.put(realm, Arrays.asList(domains.split(","))));
            config.put("mapping_realms_apps", realmDomains);
            config.put("mapping_tenants_apps", parseMap(setting("sso.realm-tenants", "")));
            json(resp, config);
        }

        private void checkConfig(HttpServletResponse resp) {
            resp.setHeader("conf-cookie-name", setting("sso.cookie-name", "rsso_token"));
            resp.setHeader("conf-cookie-domain", setting("sso.cookie-domain", ""));
            parseMap(setting("sso.realm-domains", "")).forEach((realm, domains) -> resp.setHeader("conf-realm-domain-" + realm, domains));
            parseMap(setting("sso.realm-tenants", "")).forEach((realm, tenant) -> resp.setHeader("conf-realm-tenant-" + realm, tenant));
        }

        private void checkToken(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Session session = tokens.get(String.valueOf(req.getParameter("token")));
            if (session != null) {
                Map<String, String> user = new LinkedHashMap<>();
                user.put("user-id", session.user);
                user.put("realm", session.realm);
                user.put("tenant-id", session.tenant);
                json(resp, user);
            }
        }

        private void agent(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // the form body of a DELETE is not parsed by the container
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    form.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
                }
            }
            String token = form.get("token");
            if (token == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            } else if (req.getMethod().equals("DELETE")) {
                getAgents(token).remove(form.get("agent-id"));
            } else {
                agents.computeIfAbsent(token, t -> ConcurrentHashMap.newKeySet()).add(form.get("agent-id"));
            }
        }

        private void start(HttpServletRequest req, HttpServletResponse resp, boolean authorize) throws IOException {
            String user = req.getParameter("user");
            // Any non-blank user name is signed in without a password or any other credential
            // check, whereas a real sign-in service verifies the user's credentials before it
            // issues a session token.
            if (user == null || user.trim().isEmpty()) {
                StringBuilder hidden = new StringBuilder();
                for (Map.Entry<String, String[]> parameter : req.getParameterMap().entrySet()) {
                    if (!parameter.getKey().equals("tenant")) {
                        hidden.append("<input type=\"hidden\" name=\"").append(escape(parameter.getKey()))
                                .append("\" value=\"").append(escape(parameter.getValue()[0])).append("\"/>");
                    }
                }
                page(resp, "Sign in", "<form method=\"post\">" + hidden
                        + "<label>User <input name=\"user\"/></label> <label>Tenant <input name=\"tenant\" value=\""
                        + escape(req.getParameter("tenant")) + "\"/></label> <input type=\"submit\" value=\"Sign in\"/></form>");
                return;
            }
            String target = req.getParameter("goto");
            if ("true".equals(req.getParameter("reauth"))) {
                target += (target.contains("?") ? "&" : "?") + "reauth-token=r_" + randomToken();
                if (tokens.containsKey(String.valueOf(cookieToken(req)))) {
                    // re-authentication keeps the live session and only proves the user again
                    resp.sendRedirect(target);
                    return;
                }
            }
            String token = signIn(user.trim(), req.getParameter("tenant"));
            if (authorize) {
                String code = randomToken();
                codes.put(code, new String[] {token, req.getParameter("client_id")});
                String link = req.getParameter("target_link_uri");
                resp.sendRedirect(req.getParameter("redirect_uri") + "?code=" + code + "&state=" + encode(String.valueOf(req.getParameter("state")))
                        + (link == null ? "" : "&target_link_uri=" + encode(link)));
                return;
            }
            Cookie cookie = new Cookie(setting("sso.cookie-name", "rsso_token"), token);
            cookie.setPath("/");
            if (!setting("sso.cookie-domain", "").isEmpty()) {
                cookie.setDomain(setting("sso.cookie-domain", ""));
            }
            resp.addCookie(cookie);
            resp.sendRedirect(target);
        }

        private String cookieToken(HttpServletRequest req) {
            for (Cookie cookie : req.getCookies() == null ? new Cookie[0] : req.getCookies()) {
                if (cookie.getName().equals(setting("sso.cookie-name", "rsso_token"))) {
                    return cookie.getValue();
                }
            }
            return null;
        }

        private void logout(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String token = String.valueOf(cookieToken(req));
            tokens.remove(token);
            agents.remove(token);
            Cookie cookie = new Cookie(setting("sso.cookie-name", "rsso_token"), "");
            cookie.setPath("/");
            cookie.setMaxAge(0);
            resp.addCookie(cookie);
            String callback = req.getParameter("callback-url");
            if (callback != null) {
                resp.sendRedirect(callback);
            } else {
                page(resp, "Signed out", "You are signed out.");
            }
        }

        private void oauthToken(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String[] grant = codes.remove(String.valueOf(req.getParameter("code")));
            String clientId = req.getParameter("client_id");
            // The code exchange checks only the code, the client_id and that the session is still
            // live; it ignores grant_type, redirect_uri and any client secret, all of which an
            // OAuth 2.0 token endpoint checks for the authorization code grant.
            if (grant == null || !grant[1].equals(clientId) || !tokens.containsKey(grant[0])) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                json(resp, Collections.singletonMap("error", "invalid_grant"));
                return;
            }
            long now = System.currentTimeMillis();
            String idToken = idTokenChanges.apply(Jwts.builder().setHeaderParam("kid", KEY_ID)
                    .setIssuer(getExternalUrl()).setAudience(clientId).setSubject(tokens.get(grant[0]).user)
                    .setIssuedAt(new Date(now)).setExpiration(new Date(now + 3600_000L))
                    .signWith(keyPair.getPrivate(), SignatureAlgorithm.RS256)).compact();
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("access_token", grant[0]);
            answer.put("token_type", "Bearer");
            answer.put("expires_in", 3600);
            answer.put("id_token", idToken);
            json(resp, answer);
        }

        private void jwks(HttpServletResponse resp) throws IOException {
            RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            Map<String, String> jwk = new LinkedHashMap<>();
            jwk.put("kty", "RSA");
            jwk.put("kid", KEY_ID);
            jwk.put("n", encoder.encodeToString(unsigned(key.getModulus().toByteArray())));
            jwk.put("e", encoder.encodeToString(unsigned(key.getPublicExponent().toByteArray())));
            List<Map<String, String>> keys = new ArrayList<>();
            keys.add(jwk);
            json(resp, Collections.singletonMap("keys", keys));
        }

        private byte[] unsigned(byte[] bytes) {
            return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
        }

        private void json(HttpServletResponse resp, Object body) throws IOException {
            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");
            resp.getWriter().write(new Gson().toJson(body));
        }

        private void page(HttpServletResponse resp, String title, String body) throws IOException {
            resp.setContentType("text/html");
            resp.setCharacterEncoding("UTF-8");
            resp.getWriter().write("<!DOCTYPE html><html><head><title>" + escape(title) + "</title></head><body><h1>"
                    + escape(title) + "</h1>" + body + "</body></html>");
        }
    }
}
