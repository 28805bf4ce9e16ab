/**
 * Stand-in for Liferay Portal 7.3, which can't run here: starts the bundle's
 * components through ComponentRuntime, gives the bundle its ServletContext as
 * an embedded Tomcat web context over META-INF/resources and shows, as Liferay
 * places them, the control menu, the Site Administration menu, a Web Content
 * Display holding a mail form, the share buttons and the Site Pages, Page and
 * Site Settings forms.
 */
package as.asac.stubs;

import com.liferay.application.list.PanelCategory;
import com.liferay.item.selector.ItemSelector;
import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.portlet.LiferayActionRequest;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.servlet.taglib.ui.FormNavigatorCategory;
import com.liferay.portal.kernel.servlet.taglib.ui.FormNavigatorEntry;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.JavaConstants;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.product.navigation.control.menu.ProductNavigationControlMenuEntry;
import com.liferay.social.bookmarks.SocialBookmark;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ActionResponse;
import javax.portlet.PortletResponse;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

public class StandInPortal extends HttpServlet {

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = start(Integer.getInteger("portal.port", 8080));

		System.out.println(
			"Stand-in portal at http://localhost:" +
				tomcat.getConnector().getLocalPort() + "/");

		tomcat.getServer().await();
	}

	/**
	 * Starts the portal on the port (0 for any free one) over the bundle
	 * that the build wrote into target/classes.
	 */
	public static Tomcat start(int port) throws Exception {
		StandInServices.install();

		Path classesPath = Paths.get("target", "classes");

		Tomcat tomcat = new Tomcat();

		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		tomcat.setPort(port);
		tomcat.getConnector();

		Context context = tomcat.addWebapp(
			"", classesPath.resolve("META-INF/resources").toAbsolutePath().toString());

		context.setParentClassLoader(StandInPortal.class.getClassLoader());

		tomcat.start();

		StandInPortal standInPortal = new StandInPortal();

		Tomcat.addServlet(context, "portal", standInPortal);

		context.addServletMappingDecoded("/", "portal");

		ServletContext servletContext = context.getServletContext();

		standInPortal._componentRuntime = new ComponentRuntime(
			classesPath,
			List.of(
				new ComponentRuntime.Service(
					servletContext, List.of(ServletContext.class.getName()),
					Map.of("osgi.web.symbolicname", "as.asac.lportal.ce")),
				new ComponentRuntime.Service(
					StandInServices.itemSelector(),
					List.of(ItemSelector.class.getName()), Map.of())));

		return tomcat;
	}

	@Override
	protected void service(
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse)
		throws IOException {

		// The views' JSPs join the session, which the response can't open
		// once it is committed

		httpServletRequest.getSession();
		httpServletRequest.setCharacterEncoding("UTF-8");
		httpServletResponse.setContentType("text/html;charset=UTF-8");

		Locale locale = httpServletRequest.getLocale();

		boolean companyAdmin = Boolean.parseBoolean(
			httpServletRequest.getParameter("companyAdmin"));

		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setLayout(_layout);
		themeDisplay.setLocale(locale);
		// Every permission check except isCompanyAdmin gives false or null, and isCompanyAdmin
		// comes from the companyAdmin request parameter, not from the user's roles as in Liferay.
		themeDisplay.setPermissionChecker(
			StandInServices.proxy(
				PermissionChecker.class,
				(method, args) -> method.getName().equals("isCompanyAdmin") ?
					companyAdmin : null));
		themeDisplay.setScopeGroupId(StandInServices.GROUP_ID);
		themeDisplay.setURLControlPanel("/group/control_panel");
		themeDisplay.setURLCurrent(
			httpServletRequest.getRequestURL().toString());

		httpServletRequest.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);

		try {
			String formNavigatorId = httpServletRequest.getParameter(
				"formNavigatorId");

			if (formNavigatorId != null) {
				_form(
					httpServletRequest, httpServletResponse, formNavigatorId);
			}
			else if (!_processAction(
						httpServletRequest, httpServletResponse)) {

				_page(httpServletRequest, httpServletResponse, themeDisplay);
			}
		}
		catch (Exception exception) {
			throw new IOException(exception);
		}
	}

	private StandInPortal() {
		Map<String, String> layoutSetSettings = new HashMap<>();
		Map<String, String> layoutTypeSettings = new HashMap<>();

		_layout = _model(Layout.class, layoutTypeSettings);

		_forms.put(
			"layout.set.form",
			new Form(
				"Site Pages", _GROUP_PAGES_PORTLET,
				_model(LayoutSet.class, layoutSetSettings), layoutSetSettings));
		_forms.put(
			"layout.form",
			new Form("Page", _GROUP_PAGES_PORTLET, _layout, layoutTypeSettings));
		_forms.put(
			"sites.form",
			new Form(
				"Site Settings",
				"com_liferay_site_admin_web_portlet_SiteSettingsPortlet",
				GroupLocalServiceUtil.fetchGroup(StandInServices.GROUP_ID),
				StandInServices.GROUP_TYPE_SETTINGS));
	}

	private static <T> T _model(Class<T> clazz, Map<String, String> settings) {
		return StandInServices.model(
			clazz,
			Map.of("getGroupId", StandInServices.GROUP_ID, "getPlid", _PLID),
			settings);
	}

	private void _form(
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, String formNavigatorId)
		throws Exception {

		Form form = _forms.get(formNavigatorId);

		String namespace = "_" + form.portletName + "_";

		String prefix = namespace + "TypeSettingsProperties--";

		// A save only copies the TypeSettingsProperties--name-- parameters into the form's
		// in-memory map, so nothing is persisted and the values are lost when the portal stops.
		if (httpServletRequest.getMethod().equals("POST")) {
			for (String name :
					httpServletRequest.getParameterMap().keySet()) {

				if (name.startsWith(prefix) && name.endsWith("--")) {
					form.settings.put(
						name.substring(prefix.length(), name.length() - 2),
						httpServletRequest.getParameter(name));
				}
			}
		}

		httpServletRequest.setAttribute(
			"liferay-ui:form-navigator:formModelBean", form.model);
		// This portlet response answers only getNamespace; every other method gives null, false or
		// zero.
		httpServletRequest.setAttribute(
			JavaConstants.JAVAX_PORTLET_RESPONSE,
			StandInServices.proxy(
				PortletResponse.class,
				(method, args) -> method.getName().equals("getNamespace") ?
					namespace : null));

		Locale locale = httpServletRequest.getLocale();

		Map<String, String> categoryLabels = new LinkedHashMap<>();

		for (FormNavigatorCategory formNavigatorCategory :
				_componentRuntime.getServices(
					FormNavigatorCategory.class, null,
					"form.navigator.category.order")) {

			if (formNavigatorCategory.getFormNavigatorId().equals(
					formNavigatorId)) {

				categoryLabels.put(
					formNavigatorCategory.getKey(),
					formNavigatorCategory.getLabel(locale));
			}
		}

		// Liferay's own categories are not registered here, so only these two keys are added,
		// after the bundle's categories.
		for (String key : new String[] {"look-and-feel", "advanced"}) {
			categoryLabels.put(key, LanguageUtil.get(locale, key));
		}

		PrintWriter printWriter = httpServletResponse.getWriter();

		// Liferay.Util.openSelectionModal is replaced by a browser prompt: the typed text is
		// handed to onSelect as the selected value, in place of the item selector modal.
		printWriter.printf(
			"<html><head><title>%s</title><script>var Liferay = {Util: " +
				"{openSelectionModal: function(config) {var url = " +
					"prompt(config.url); if (url) {config.onSelect({value: " +
						"url});}}}};</script></head><body><a href=\"/\">Home" +
							"</a><h1>%1$s</h1><form method=\"post\">",
			form.label);

		List<FormNavigatorEntry> formNavigatorEntries =
			_componentRuntime.getServices(
				FormNavigatorEntry.class, null, "form.navigator.entry.order");

		for (Map.Entry<String, String> categoryLabel :
				categoryLabels.entrySet()) {

			List<FormNavigatorEntry> categoryEntries = new ArrayList<>();

			for (FormNavigatorEntry formNavigatorEntry : formNavigatorEntries) {
				if (formNavigatorEntry.getFormNavigatorId().equals(
						formNavigatorId) &&
					formNavigatorEntry.getCategoryKey().equals(
						categoryLabel.getKey())) {

					categoryEntries.add(formNavigatorEntry);
				}
			}

			if (categoryEntries.isEmpty()) {
				continue;
			}

			printWriter.printf(
				"<fieldset id=\"%s\"><legend>%s</legend>",
				categoryLabel.getKey(),
				HtmlUtil.escape(categoryLabel.getValue()));

			for (FormNavigatorEntry formNavigatorEntry : categoryEntries) {
				printWriter.printf(
					"<section id=\"%s\"><h3>%s</h3>",
					formNavigatorEntry.getKey(),
					HtmlUtil.escape(formNavigatorEntry.getLabel(locale)));

				formNavigatorEntry.include(
					httpServletRequest, httpServletResponse);

				printWriter.print("</section>");
			}

			printWriter.print("</fieldset>");
		}

		printWriter.print(
			"<button type=\"submit\">Save</button></form></body></html>");
	}

	private void _page(
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, ThemeDisplay themeDisplay)
		throws Exception {

		PrintWriter printWriter = httpServletResponse.getWriter();

		printWriter.print(
			"<html><head><title>" + HtmlUtil.escape(_TITLE) +
				"</title></head><body>" +
				"<ul id=\"control-menu\">");

		// Only the bundle's own entries in the user category are shown, since no Liferay entries
		// are registered here.
		for (ProductNavigationControlMenuEntry
				productNavigationControlMenuEntry :
					_componentRuntime.getServices(
						ProductNavigationControlMenuEntry.class,
						"(product.navigation.control.menu.category.key=user)",
						"product.navigation.control.menu.entry.order")) {

			if (productNavigationControlMenuEntry.isShow(httpServletRequest)) {
				productNavigationControlMenuEntry.includeIcon(
					httpServletRequest, httpServletResponse);
			}
		}

		printWriter.print("</ul><h2>Site Administration</h2><ul>");

		for (PanelCategory panelCategory :
				_componentRuntime.getServices(
					PanelCategory.class,
					"(panel.category.key=site_administration)",
					"panel.category.order")) {

			if (panelCategory.isShow(
					themeDisplay.getPermissionChecker(),
					themeDisplay.getScopeGroup())) {

				printWriter.print(
					"<li class=\"panel-category\">" +
						HtmlUtil.escape(
							panelCategory.getLabel(themeDisplay.getLocale())) +
								"</li>");
			}
		}

		for (Map.Entry<String, Form> entry : _forms.entrySet()) {
			printWriter.printf(
				"<li><a href=\"/?formNavigatorId=%s\">%s</a></li>",
				entry.getKey(), entry.getValue().label);
		}

		printWriter.print("</ul><h1>" + HtmlUtil.escape(_TITLE) + "</h1>");

		for (String key : SessionMessages.keySet(httpServletRequest)) {
			printWriter.print(
				"<p class=\"alert-success\">" +
					HtmlUtil.escape(
						LanguageUtil.get(
							httpServletRequest,
							String.valueOf(
								SessionMessages.get(httpServletRequest, key)))) +
									"</p>");
		}

		for (String key : SessionErrors.keySet(httpServletRequest)) {
			printWriter.print(
				"<p class=\"alert-danger\">" + HtmlUtil.escape(key) + "</p>");
		}

		SessionMessages.clear(httpServletRequest);
		SessionErrors.clear(httpServletRequest);

		printWriter.print(_WEB_CONTENT + "<div id=\"share\">");

		String url = httpServletRequest.getRequestURL().toString();

		for (SocialBookmark socialBookmark :
				_componentRuntime.getServices(
					SocialBookmark.class, null, "social.bookmarks.priority")) {

			httpServletRequest.setAttribute(
				"liferay-social-bookmarks:bookmark:socialBookmark",
				socialBookmark);
			httpServletRequest.setAttribute(
				"liferay-social-bookmarks:bookmark:title", _TITLE);
			httpServletRequest.setAttribute(
				"liferay-social-bookmarks:bookmark:url", url);

			socialBookmark.render(
				"_blank", _TITLE, url, httpServletRequest,
				httpServletResponse);
		}

		printWriter.print("</div><h2>Sent mails</h2><ol id=\"mails\">");

		synchronized (StandInServices.MAIL_MESSAGES) {
			for (MailMessage mailMessage : StandInServices.MAIL_MESSAGES) {
				printWriter.printf(
					"<li>From: %s To: %s Subject: %s<pre>%s</pre></li>",
					HtmlUtil.escape(String.valueOf(mailMessage.getFrom())),
					HtmlUtil.escape(String.valueOf(mailMessage.getTo()[0])),
					HtmlUtil.escape(mailMessage.getSubject()),
					HtmlUtil.escape(mailMessage.getBody()));
			}
		}

		printWriter.print("</ol></body></html>");
	}

	/**
	 * Runs the MVCActionCommand that the request names, as Liferay's portlet
	 * container does, and returns whether it redirected.
	 */
	private boolean _processAction(
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse)
		throws Exception {

		// Any request, GET or POST, that carries p_p_id and javax.portlet.action runs the action,
		// with no p_p_lifecycle check, and every matching command runs, where Liferay runs a
		// single command for each name.
		String portletName = httpServletRequest.getParameter("p_p_id");
		String actionName = httpServletRequest.getParameter(
			"javax.portlet.action");

		if ((portletName == null) || (actionName == null)) {
			return false;
		}

		String[] redirect = new String[1];

		// Only sendRedirect is recorded; every other method of the action response does nothing.
		ActionResponse actionResponse = StandInServices.proxy(
			ActionResponse.class,
			(method, args) -> method.getName().equals("sendRedirect") ?
				redirect[0] = (String)args[0] : null);

		LiferayActionRequest liferayActionRequest = StandInServices.proxy(
			LiferayActionRequest.class,
			(method, args) -> {
				switch (method.getName()) {
					case "getHttpServletRequest":
					case "getOriginalHttpServletRequest":
						return httpServletRequest;
					case "getPlid":
						return _PLID;
					case "getPortletName":
						return portletName;
					default:
						// Every other call goes to the HttpServletRequest method with the same
						// signature, so getParameter reads the plain, un-namespaced parameters,
						// and a portlet-only method throws.
						return HttpServletRequest.class.getMethod(
							method.getName(), method.getParameterTypes()
						).invoke(
							httpServletRequest, args
						);
				}
			});

		for (MVCActionCommand mvcActionCommand :
				_componentRuntime.getServices(
					MVCActionCommand.class,
					"(&(javax.portlet.name=" + portletName +
						")(mvc.command.name=" + actionName + "))",
					null)) {

			mvcActionCommand.processAction(
				liferayActionRequest, actionResponse);
		}

		if (redirect[0] == null) {
			return false;
		}

		httpServletResponse.sendRedirect(redirect[0]);

		return true;
	}

	private static final String _GROUP_PAGES_PORTLET =
		"com_liferay_layout_admin_web_portlet_GroupPagesPortlet";

	private static final long _PLID = 40001;

	private static final String _TITLE = "ASAC News & Events";

	/**
	 * The web content is fixed markup posting straight to the action, not an article rendered by
	 * Web Content Display; the to, subject and templateId fields appear twice, so each is sent
	 * with two values.
	 */
	private static final String _WEB_CONTENT = """
		<section id="web-content"><h2>Contact us</h2>
		<form method="post" action="/?p_p_id=\
		com_liferay_journal_content_web_portlet_JournalContentPortlet\
		&amp;javax.portlet.action=/lportal/mail">
		<p>From <input name="from"></p>
		<p>To <input name="to"> Subject <input name="subject"> Template
		<select name="templateId"><option value="0">simple.vm</option>
		<option value="1001">DDM template 1001</option></select></p>
		<p>To <input name="to"> Subject <input name="subject"> Template
		<select name="templateId"><option value="0">simple.vm</option>
		<option value="1001">DDM template 1001</option></select></p>
		<p>Name <input name="[$name]"></p>
		<p>Message <textarea name="[$message]"></textarea></p>
		<p>Back URL <input name="backURL"></p>
		<button type="submit">Send</button></form></section>
		""";

	private ComponentRuntime _componentRuntime;
	private final Map<String, Form> _forms = new LinkedHashMap<>();
	private final Layout _layout;

	private record Form(
		String label, String portletName, Object model,
		Map<String, String> settings) {
	}

}
