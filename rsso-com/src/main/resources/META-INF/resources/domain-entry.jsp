<%@ page contentType="text/html; charset=UTF-8" %>
<%!
    private static String escape(Object value) {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<!DOCTYPE html>
<html>
<head><title>Domain</title></head>
<body>
<% if (Boolean.TRUE.equals(request.getAttribute("realm-not-defined"))) { %>
<p>No realm is defined for the domain <%= escape(request.getAttribute("user_domain_attempt")) %>. Please enter your domain.</p>
<% } %>
<form method="get" action="<%= escape(request.getAttribute("original-url")) %>">
    <label>Domain <input type="text" name="user_domain" value="<%= escape(request.getAttribute("user_domain")) %>"/></label>
    <input type="submit" value="Continue"/>
</form>
</body>
</html>
