<%@ include file="/init.jsp" %>

<%
String key = "logos";
String label = "Logos";
%>

<%@ include file="/image-field.jspf" %>
