<%-- Stand-in web-tier host: a page under the agent's excluded-url-pattern. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Public page</title></head>
<body><h1>Public page</h1><p>The agent lets this page through without sign-in.</p></body>
</html>
