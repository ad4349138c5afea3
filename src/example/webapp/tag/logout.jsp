<%@ taglib prefix="cas" uri="http://syrevo.edu.cn/cas-client" %><cas:logout/>
