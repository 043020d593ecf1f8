<%-- Stand-in web-tier host: loads the authenticator and the SSO client by class name, calls them and shows the results. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.remedy.arsys.session.*,com.zaldetra.sso.*,com.zaldetra.atrium.sso.sdk.SSOToken" %>
<%!
    private static String escape(Object value) {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    String ignoreTenant = application.getInitParameter("ignore-tenant");
    Map<String, String> configuration = new HashMap<>();
    configuration.put("ignore-tenant", ignoreTenant);
    Authenticator authenticator = (Authenticator) Class.forName("com.zaldetra.rsso.plugin.authenticator.RSSOAuthenticator")
            .getDeclaredConstructor().newInstance();
    authenticator.init(configuration);
    UserCredentials credentials = authenticator.getAuthenticatedCredentials(request, response);
    if (credentials == null) {
        return; // the authenticator has answered already
    }
    SSOConfiguration.setConfiguration("ignore-tenant", ignoreTenant);
    SSOClient client = (SSOClient) Class.forName("com.zaldetra.rsso.client.impl.RSSOClient").getDeclaredConstructor().newInstance();
    SSOToken token = client.getToken(request);
%>
<!DOCTYPE html>
<html>
<head><title>Web-tier host</title></head>
<body>
<h1>Authenticator</h1>
<p>User: <span id="user"><%= escape(credentials.getUser()) %></span></p>
<p>Authentication string: <span id="auth"><%= escape(credentials.getAuthString()) %></span></p>
<p>Timezone: <span id="timezone"><%= escape(credentials.getTimezone()) %></span></p>
<h1>SSO client</h1>
<p>Filter enabled: <span id="enabled"><%= client.isFilterEnabled() %></span></p>
<p>Token: <span id="token"><%= token == null ? "" : escape(token.getTokenID()) %></span></p>
<p>Principal: <span id="principal"><%= token == null ? "" : escape(token.getPrincipal().getName()) %></span></p>
<p>SSO URL: <span id="sso-url"><%= escape(client.getSSOUrl()) %></span></p>
<p>Logout URL: <span id="logout-url"><%= escape(client.getLogoutURL(request)) %></span></p>
</body>
</html>
