<%@ include file="/init.jsp" %>

<li class="control-menu-nav-item">
	<a href="<%= HtmlUtil.escapeAttribute(themeDisplay.getURLControlPanel()) %>"><%= HtmlUtil.escape(LanguageUtil.get(request, "data")) %></a>
</li>
