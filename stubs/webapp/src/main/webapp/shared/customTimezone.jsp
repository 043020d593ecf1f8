<%-- Stand-in web-tier host: sends the browser back to target_url with its time zone as the timezone parameter. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Time zone</title></head>
<body>
<span id="target" data-url="<%= request.getAttribute("target_url") %>"></span>
<script>
    var url = document.getElementById('target').getAttribute('data-url');
    var zone = Intl.DateTimeFormat().resolvedOptions().timeZone || 'UTC';
    location.replace(url + (url.indexOf('?') < 0 ? '?' : '&') + 'timezone=' + encodeURIComponent(zone));
</script>
</body>
</html>
