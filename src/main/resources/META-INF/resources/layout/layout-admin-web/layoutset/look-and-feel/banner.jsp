<%@ include file="/init.jsp" %>

<%
String key = "banner";
String label = "Banner";
%>

<%@ include file="/image-field.jspf" %>
