<%-- Stand-in web-tier host: the protected page, showing the signed-in user. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.zaldetra.rsso.sdk.SSOPrincipal,com.zaldetra.rsso.sdk.SSOServiceLib" %>
<% SSOPrincipal principal = SSOServiceLib.getSSOPrincipal(request).orElse(null); %>
<!DOCTYPE html>
<html>
<head><title>Protected page</title></head>
<body>
<h1>Protected page</h1>
<p>User: <%= principal == null ? "none" : principal.getName() + " (realm " + principal.getRealm() + ")" %></p>
<p><a href="host.jsp">Web-tier host</a> | <a href="logout">Log out</a></p>
</body>
</html>
