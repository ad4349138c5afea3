<%@ taglib prefix="cas" uri="http://syrevo.edu.cn/cas-client" %><cas:auth/>
<html><body>
<p>Signed in as ${sessionScope['cas.client.user']}.</p>
<p><a href="logout.jsp">Sign out</a></p>
</body></html>
