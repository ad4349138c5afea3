<html><body>
<p>Signed in as ${sessionScope['cas.client.user']}.</p>
<p><a href="index.jsp?logout=true">Sign out</a></p>
</body></html>
