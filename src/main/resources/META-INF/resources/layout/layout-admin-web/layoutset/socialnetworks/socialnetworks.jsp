<%@ include file="/init.jsp" %>

<%
String key = "layoutset-socialnetworks";
String label = "layoutset-socialnetworks";
%>

<%@ include file="/field.jspf" %>
