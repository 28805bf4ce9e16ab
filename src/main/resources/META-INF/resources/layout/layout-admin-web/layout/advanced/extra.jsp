<%@ include file="/init.jsp" %>

<%
String key = "extra";
String label = "Extra";
%>

<%@ include file="/image-field.jspf" %>
