<%@ include file="/init.jsp" %>

<%
String key = "layoutset-apps";
String label = "layoutset-apps";
%>

<%@ include file="/field.jspf" %>
