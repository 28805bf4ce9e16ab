<%@ include file="/init.jsp" %>

<%
String key = "favicon";
String label = "Favicon";
%>

<%@ include file="/image-field.jspf" %>
