/**
 * Stand-ins for the Liferay services that the bundle's code and views call,
 * set the way the kernel takes them: Language (reads the bundle's
 * content/Language.properties), Portal, Html (jsoup extracts text), Props,
 * the BeanLocator behind GroupLocalService, EmailAddressLocalService and
 * MailService (prints and keeps each mail), the "vm" TemplateManager (hands
 * the work to Apache Velocity), the ItemSelector and the models the portal
 * holds. Each answers only the members that get called.
 */
package as.asac.stubs;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.item.selector.ItemSelector;
import com.liferay.item.selector.ItemSelectorCriterion;
import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.mail.kernel.service.MailService;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.EmailAddress;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.service.EmailAddressLocalService;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.template.Template;
import com.liferay.portal.kernel.template.TemplateManager;
import com.liferay.portal.kernel.template.TemplateResource;
import com.liferay.portal.kernel.util.Html;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.URLCodec;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.RegistryUtil;

import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import org.jsoup.Jsoup;

public class StandInServices {

	public static final long COMPANY_ID = 20097;

	public static final long GROUP_ID = 20121;

	public static final Map<String, String> GROUP_TYPE_SETTINGS =
		new HashMap<>();

	public static final long ORGANIZATION_ID = 30001;

	public static final List<MailMessage> MAIL_MESSAGES =
		Collections.synchronizedList(new ArrayList<>());

	public static DDMTemplate fetchDDMTemplate(long templateId) {
		return _ddmTemplates.get(templateId);
	}

	public static void install() {
		Logger.getLogger("").addHandler(new ConsoleHandler());

		// Every property reads as null, unlike Liferay, which reads portal.properties.
		PropsUtil.setProps(proxy(Props.class, (method, args) -> null));

		new LanguageUtil().setLanguage(
			proxy(Language.class, StandInServices::_language));
		new PortalUtil().setPortal(
			proxy(Portal.class, StandInServices::_portal));
		new HtmlUtil().setHtml(proxy(Html.class, StandInServices::_html));

		Map<String, Object> beans = new HashMap<>();

		beans.put(
			GroupLocalService.class.getName(),
			proxy(
				GroupLocalService.class,
				(method, args) -> method.getName().matches("(fetch|get)Group") ?
					_groups.get(args[0]) : null));
		beans.put(
			EmailAddressLocalService.class.getName(),
			proxy(
				EmailAddressLocalService.class,
				(method, args) -> !method.getName().equals(
					"getEmailAddresses") ? null :
						_emailAddresses.stream(
						).filter(
							emailAddress ->
								(emailAddress.getCompanyId() == (long)args[0]) &&
								emailAddress.getClassName().equals(args[1]) &&
								(emailAddress.getClassPK() == (long)args[2])
						).collect(
							Collectors.toList()
						)));
		// No mail is sent: each message is printed to standard output and added to MAIL_MESSAGES.
		beans.put(
			MailService.class.getName(),
			proxy(MailService.class, StandInServices::_sendEmail));

		PortalBeanLocatorUtil.setBeanLocator(
			proxy(
				BeanLocator.class,
				(method, args) -> method.getName().equals("locate") ?
					beans.get(args[0]) :
						method.getName().equals("getClassLoader") ?
							StandInServices.class.getClassLoader() : null));

		RegistryUtil.setRegistry(new BasicRegistryImpl());

		RegistryUtil.getRegistry().registerService(
			TemplateManager.class,
			proxy(
				TemplateManager.class,
				(method, args) -> method.getName().equals("getTemplate") ?
					_velocityTemplate((TemplateResource)args[0]) :
						method.getName().equals("getName") ? "vm" : null),
			Collections.singletonMap("language.type", "vm"));
	}

	public static ItemSelector itemSelector() {
		return proxy(
			ItemSelector.class,
			(method, args) -> {
				// The returned PortletURL gives the same fixed path from every method, toString
				// included; the path is built from the event name and the simple class names of
				// each criterion and its first return type.
				if (!method.getName().equals("getItemSelectorURL")) {
					return null;
				}

				ItemSelectorCriterion[] itemSelectorCriteria =
					(ItemSelectorCriterion[])args[args.length - 1];

				String url =
					"/item-selector?itemSelectedEventName=" +
						URLCodec.encodeURL((String)args[args.length - 2]) +
							"&criteria=" +
								Stream.of(
									itemSelectorCriteria
								).map(
									criterion ->
										criterion.getClass().getSimpleName() +
											":" +
												criterion.
													getDesiredItemSelectorReturnTypes(
													).get(
														0
													).getClass(
													).getSimpleName()
								).collect(
									Collectors.joining(",")
								);

				return proxy(PortletURL.class, (urlMethod, urlArgs) -> url);
			});
	}

	public static <T> T model(
		Class<T> clazz, Map<String, Object> values,
		Map<String, String> settings) {

		// Every getter comes from values by method name, so a missing one gives null, or zero or
		// false for a primitive.
		return proxy(
			clazz,
			(method, args) -> method.getName().endsWith("SettingsProperty") ?
				settings.get(args[0]) : values.get(method.getName()));
	}

	public static <T> T proxy(Class<T> clazz, Answer answer) {
		return clazz.cast(
			Proxy.newProxyInstance(
				StandInServices.class.getClassLoader(), new Class<?>[] {clazz},
				(proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						if (method.getName().equals("equals")) {
							return proxy == args[0];
						}
						else if (method.getName().equals("hashCode")) {
							return System.identityHashCode(proxy);
						}
					}

					Object value = answer.answer(
						method, (args == null) ? new Object[0] : args);

					Class<?> returnType = method.getReturnType();

					if ((value == null) && returnType.isPrimitive() &&
						(returnType != void.class)) {

						return Array.get(Array.newInstance(returnType, 1), 0);
					}

					return value;
				}));
	}

	public interface Answer {

		public Object answer(Method method, Object[] args) throws Exception;

	}

	private static EmailAddress _emailAddress(String address, boolean primary) {
		return model(
			EmailAddress.class,
			Map.of(
				"getAddress", address, "getClassName",
				Organization.class.getName(), "getClassPK", ORGANIZATION_ID,
				"getCompanyId", COMPANY_ID, "isPrimary", primary),
			null);
	}

	private static Object _html(Method method, Object[] args) {
		if (!method.getName().matches("escape|escapeAttribute|extractText") ||
			(args[0] == null)) {

			return null;
		}

		String text = (String)args[0];

		if (method.getName().equals("extractText")) {
			return Jsoup.parse(text).text();
		}

		return text.replace(
			"&", "&amp;"
		).replace(
			"<", "&lt;"
		).replace(
			">", "&gt;"
		).replace(
			"\"", "&quot;"
		).replace(
			"'", "&#39;"
		);
	}

	private static Object _language(Method method, Object[] args) {
		// Keys come only from the bundle's content.Language bundle, so a key defined only by the
		// portal comes back unchanged.
		if (!method.getName().matches("get|getLanguageId|isAvailableLocale")) {
			return null;
		}

		Locale locale = null;

		if (args[0] instanceof PortletRequest) {
			locale = ((PortletRequest)args[0]).getLocale();
		}
		else if (args[0] instanceof HttpServletRequest) {
			locale = ((HttpServletRequest)args[0]).getLocale();
		}
		else if (args[0] instanceof Locale) {
			locale = (Locale)args[0];
		}

		if (method.getName().equals("getLanguageId")) {
			return LocaleUtil.toLanguageId(locale);
		}
		else if (method.getName().equals("isAvailableLocale")) {
			// Any locale the JVM knows counts as available, not only the locales the portal
			// enables.
			return Arrays.asList(Locale.getAvailableLocales()).contains(locale);
		}

		ResourceBundle resourceBundle = (locale == null) ?
			(ResourceBundle)args[0] :
				ResourceBundle.getBundle("content.Language", locale);

		String key = (String)args[1];

		if (resourceBundle.containsKey(key)) {
			return resourceBundle.getString(key);
		}

		return key;
	}

	private static Object _portal(Method method, Object[] args) {
		switch (method.getName()) {
			case "getHttpServletRequest":
				return ((LiferayPortletRequest)args[0]).getHttpServletRequest();
			case "getHomeURL":
				HttpServletRequest httpServletRequest =
					(HttpServletRequest)args[0];

				return String.format(
					"%s://%s:%d/", httpServletRequest.getScheme(),
					httpServletRequest.getServerName(),
					httpServletRequest.getServerPort());
			case "getLiferayPortletRequest":
			case "getOriginalServletRequest":
				return args[0];
			default:
				return null;
		}
	}

	private static Object _sendEmail(Method method, Object[] args) {
		if (!method.getName().equals("sendEmail")) {
			return null;
		}

		MailMessage mailMessage = (MailMessage)args[0];

		System.out.printf(
			"Mail from: %s to: %s subject: %s%n%s%n", mailMessage.getFrom(),
			mailMessage.getTo()[0], mailMessage.getSubject(),
			mailMessage.getBody());

		MAIL_MESSAGES.add(mailMessage);

		return null;
	}

	private static Template _velocityTemplate(
		TemplateResource templateResource) {

		VelocityContext velocityContext = new VelocityContext();

		return proxy(
			Template.class,
			(method, args) -> {
				// Only put and processTemplate act; processTemplate evaluates the resource's
				// reader with a single Velocity engine and the values put so far.
				if (method.getName().equals("put")) {
					return velocityContext.put((String)args[0], args[1]);
				}
				else if (!method.getName().equals("processTemplate")) {
					return null;
				}

				_velocityEngine.evaluate(
					velocityContext, (Writer)args[0],
					templateResource.getTemplateId(),
					templateResource.getReader());

				return null;
			});
	}

	private static final Map<Long, DDMTemplate> _ddmTemplates =
		Collections.singletonMap(
			1001L,
			model(
				DDMTemplate.class,
				Map.of(
					"getLanguage", "vm", "getScript",
					"<p>Dear $name,</p><p>we received your message: " +
						"$message</p>"),
				null));
	private static final List<EmailAddress> _emailAddresses = List.of(
		_emailAddress("board@asac.as", false),
		_emailAddress("info@asac.as", true));
	private static final Map<Long, Group> _groups = Collections.singletonMap(
		GROUP_ID,
		model(
			Group.class,
			Map.of(
				"getCompanyId", COMPANY_ID, "getGroupId", GROUP_ID,
				"getOrganizationId", ORGANIZATION_ID, "isOrganization", true),
			GROUP_TYPE_SETTINGS));
	private static final VelocityEngine _velocityEngine = new VelocityEngine();

}
