<%@ include file="/init.jsp" %>

<%
String key = "siteadminweb-contents";
String label = "siteadminweb-contents";
%>

<%@ include file="/field.jspf" %>
