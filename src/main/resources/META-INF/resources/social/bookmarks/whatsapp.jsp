<%@ include file="/init.jsp" %>

<%
SocialBookmark socialBookmark = (SocialBookmark)request.getAttribute("liferay-social-bookmarks:bookmark:socialBookmark");
%>

<a class="social-bookmark" href="<%= HtmlUtil.escapeAttribute(socialBookmark.getPostURL((String)request.getAttribute("liferay-social-bookmarks:bookmark:title"), (String)request.getAttribute("liferay-social-bookmarks:bookmark:url"))) %>" target="_blank"><%= HtmlUtil.escape(socialBookmark.getName(locale)) %></a>
