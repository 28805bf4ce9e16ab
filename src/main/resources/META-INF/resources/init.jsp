<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>

<%@ page import="com.liferay.item.selector.ItemSelector" %><%@
page import="com.liferay.item.selector.criteria.URLItemSelectorReturnType" %><%@
page import="com.liferay.item.selector.criteria.image.criterion.ImageItemSelectorCriterion" %><%@
page import="com.liferay.portal.kernel.language.LanguageUtil" %><%@
page import="com.liferay.portal.kernel.model.Group" %><%@
page import="com.liferay.portal.kernel.model.Layout" %><%@
page import="com.liferay.portal.kernel.model.LayoutSet" %><%@
page import="com.liferay.portal.kernel.portlet.RequestBackedPortletURLFactoryUtil" %><%@
page import="com.liferay.portal.kernel.theme.ThemeDisplay" %><%@
page import="com.liferay.portal.kernel.util.GetterUtil" %><%@
page import="com.liferay.portal.kernel.util.HtmlUtil" %><%@
page import="com.liferay.portal.kernel.util.JavaConstants" %><%@
page import="com.liferay.portal.kernel.util.WebKeys" %><%@
page import="com.liferay.social.bookmarks.SocialBookmark" %>

<%@ page import="java.util.Locale" %>

<%@ page import="javax.portlet.PortletResponse" %><%@
page import="javax.portlet.PortletURL" %>

<%
ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);

Locale locale = themeDisplay.getLocale();
%>

<%!
private static String _getSetting(Object formModelBean, String key) {
	if (formModelBean instanceof LayoutSet) {
		return ((LayoutSet)formModelBean).getSettingsProperty(key);
	}
	else if (formModelBean instanceof Layout) {
		return ((Layout)formModelBean).getTypeSettingsProperty(key);
	}

	return ((Group)formModelBean).getTypeSettingsProperty(key);
}
%>
