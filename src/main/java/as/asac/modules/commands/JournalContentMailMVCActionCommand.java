/*
 * Handles a mail form posted from the Journal content portlet and sends templated HTML e-mails.
 * The sender, subjects, recipient entries and optional template ids come from request parameters,
 * and validate checks them before anything is sent. For each recipient entry, sendMail picks a
 * template, fills its context with portal helpers and with the request's "[$name]" parameters,
 * renders the body, and sends one message per ';'-separated address in that entry. Afterwards it
 * stores a success or error key in the session and redirects to backURL when one is given.
 */
package as.asac.modules.commands;

import as.asac.template.tools.JournalTool;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.mail.kernel.service.MailServiceUtil;
import com.liferay.petra.content.ContentUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.EmailAddress;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.service.EmailAddressLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.template.StringTemplateResource;
import com.liferay.portal.kernel.template.Template;
import com.liferay.portal.kernel.template.TemplateConstants;
import com.liferay.portal.kernel.template.TemplateManagerUtil;
import com.liferay.portal.kernel.template.TemplateResource;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.StringUtil_IW;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.Validator_IW;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Bound to the Journal content portlet under the command name "/lportal/mail", so an action URL
 * with that command name reaches doProcessAction.
 */
@Component(
		immediate = true,
		property = {
			"javax.portlet.name=com_liferay_journal_content_web_portlet_JournalContentPortlet",
			"mvc.command.name=/lportal/mail"
		},
		service = MVCActionCommand.class
	)
public class JournalContentMailMVCActionCommand extends BaseMVCActionCommand {

	@Override
	protected void doProcessAction(
			ActionRequest actionRequest, ActionResponse actionResponse)
		throws Exception {
		sendMail(actionRequest, actionResponse);
	}

	private void sendMail(
		ActionRequest actionRequest, ActionResponse actionResponse) {

		// The theme display supplies the scope group for the default sender and the layout and
		// themeDisplay values given to each template.
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long groupId = themeDisplay.getScopeGroupId();

		String languageId = LanguageUtil.getLanguageId(actionRequest);

		Locale locale = LocaleUtil.fromLanguageId(languageId);

		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);

		String backURL = StringPool.BLANK;

		// Request parameters named like "[$firstName]" become template variables; with this prefix
		// "[$" and suffix "]", that name yields the variable firstName.
		String parameterNamePrefix = StringPool.OPEN_BRACKET + StringPool.DOLLAR;
		
		String parameterNameSuffix = StringPool.CLOSE_BRACKET;
		
		String html = StringPool.BLANK;

		try {
			// This value appears only in the debug output below.
			String url = ParamUtil.getString(httpServletRequest, "url", PortalUtil.getHomeURL(httpServletRequest));

			backURL = ParamUtil.getString(actionRequest, "backURL");

			String[] subjects = ParamUtil.getStringValues(actionRequest, "subject", new String[0]);

			// When no "from" parameter is sent, the scope group's primary organization address is
			// used, which is empty for groups that are not organizations.
			String from = ParamUtil.getString(actionRequest, "from", getEmail(themeDisplay.getScopeGroup()));

			String[] tos = ParamUtil.getStringValues(actionRequest, "to", new String[0]);

			// Template ids line up with the "to" entries by position.
			long[] templateIds = ParamUtil.getLongValues(actionRequest, "templateId");

			String successMessage = ParamUtil.getString(actionRequest, "successMessage", "the-email-was-sent-successfully");

			if (_log.isDebugEnabled()) {
				_log.debug("url: " + url);
				_log.debug("subject: " + StringUtil.merge(subjects));
				_log.debug("from: " + from);
				_log.debug("tos: " + StringUtil.merge(tos));
				_log.debug("backURL: " + backURL);
				_log.debug("ThemeDisplay currentURL: " + themeDisplay.getURLCurrent());
				_log.debug("templateIdValues: " + StringUtil.merge(templateIds));
				_log.debug("templateType Default: " + TemplateConstants.LANG_TYPE_VM);
				_log.debug("successMessage: " + successMessage);
				_log.debug("successMessage: " + LanguageUtil.get(httpServletRequest, successMessage));
			}

			// Because validate requires as many subjects as recipient entries, subjects[index]
			// below stays in range.
			boolean valid = validate(from, tos, subjects);
			if(valid) {
				// ---- try to collect the content for the e-mail

				int index = 0;

				for(String to: tos) {
					_log.debug("to: " + to);

					// Missing ids fall back to 0; with tos of length 3 and templateIds {12, 40},
					// the third entry gets 0 and uses the default template.
					long templateId = Validator.isNotNull(templateIds) && templateIds.length > index ? templateIds[index] : 0;

					String subject = subjects[index];

					// ---- prepare template params

					String templateType = TemplateConstants.LANG_TYPE_VM;
					
					// The bundled simple Velocity template is the default body whenever no stored
					// template is found.
					String templateContent = ContentUtil.get(
						JournalContentMailMVCActionCommand.class.getClassLoader(), "templates-mail/simple.vm");

					// A zero id skips the lookup, and an id that fetches nothing leaves the
					// default template and its VM language in place.
					if (Validator.isNotNull(templateId)) {
						DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplate(templateId);

						if (Validator.isNotNull(ddmTemplate)) {
							templateType = ddmTemplate.getLanguage();

							_log.debug("templateType: " + templateType);

							templateContent = ddmTemplate.getScript();
						}
					}
					
					// ---- prepare template

					TemplateResource templateResource = new StringTemplateResource("t", templateContent);

					Template template = TemplateManagerUtil.getTemplate(templateType, templateResource, false);

					// ---- set custom context vars
					
					template.put("validator", Validator_IW.getInstance());
					template.put("languageUtil", LanguageUtil.getLanguage());
					template.put("stringUtil", StringUtil_IW.getInstance());
					template.put("locale", locale);
					template.put("layout", themeDisplay.getLayout());
					template.put("themeDisplay", themeDisplay);
					template.put("request", httpServletRequest);
					template.put("journalTool", _journalTool);

					// Every request parameter is scanned on each pass, so all recipient entries
					// get the same extra variables.
					Enumeration<String> parameterNames = httpServletRequest.getParameterNames();

					while (parameterNames.hasMoreElements()) {
						String parameterName = parameterNames.nextElement();

						if (StringUtil.startsWith(parameterName, parameterNamePrefix) &&
							StringUtil.endsWith(parameterName, parameterNameSuffix)) {

							String parameterValue = ParamUtil.getString(httpServletRequest, parameterName);
							
							// For "[$city]" with value "<b>Oslo</b>", the template gets city =
							// "Oslo", since extractText drops the markup.
							String param = StringUtils.substringBetween(parameterName, parameterNamePrefix, parameterNameSuffix);
							
							_log.debug("parameterName: " + parameterName + ", param: " + param + ", parameterValue: " + parameterValue);
							
							// param values might have HTML encoded characters, and that is not what we want here
							template.put(param, HtmlUtil.extractText(parameterValue));
						}
					}

					// ---- process template

					StringWriter stringWriter = new StringWriter();

					// The body is rendered once per recipient entry because each entry may use a
					// different template; html is replaced each time.
					template.processTemplate(stringWriter);

					html = stringWriter.toString();

					// ---- sends the e-mail

					if (_log.isDebugEnabled()) {
						_log.debug("groupId: " + groupId);
						_log.debug("html: " + html);
					}

					String[] mails = StringUtil.split(to,";");

					if (Validator.isNotNull(mails)) {

						for(String mail: mails) {
							_log.debug("mail: " + mail);
							
							// Each address is sent in its own try so that one failure does not
							// stop the remaining addresses.
							try {

								InternetAddress mailFrom = new InternetAddress(MimeUtility.encodeText(from,"UTF-8","B"));
								
								InternetAddress mailTo = new InternetAddress(mail);
								
								MailMessage mailMessage = new MailMessage();
								
								mailMessage.setSubject(subject);
								
								mailMessage.setBody(html);
								
								mailMessage.setFrom(mailFrom);
								
								mailMessage.setTo(mailTo);
								
								mailMessage.setHTMLFormat(true);
								
								MailServiceUtil.sendEmail(mailMessage);
								
							} catch (Exception e) {
								_log.error(e);
							}
						}
					}

					index++;
				}

				// The success key is added once all entries are processed, even if some sends were
				// only logged as errors.
				SessionMessages.add(httpServletRequest, "requestProcessed", successMessage);
			} else {
				SessionErrors.add(httpServletRequest, "error");
			}

			// The redirect happens after both the valid and invalid branches, but an exception
			// thrown earlier skips it.
			if (Validator.isNotNull(backURL)) {
				actionResponse.sendRedirect(backURL);
			}
		}
		catch (Exception e) {
			_log.error(e);

			SessionErrors.add(httpServletRequest, "error");
		}
	}

	// Returns true only when the sender is a valid address, no subject is null, every
	// ';'-separated address in every entry is valid, and the subject and recipient counts match;
	// empty subject and recipient arrays pass.
	private boolean validate(String from, String[] tos, String[] subjects) {

		if(Validator.isNull(from) || !Validator.isEmailAddress(from)) {
			return false;
		}

		for(String subject: subjects) {
			if(Validator.isNull(subject)) {
				return false;
			}
		}

		for(String to: tos) {
			String[] mails = StringUtil.split(to,";");
			for(String mail: mails) {
				if(Validator.isNull(mail) || !Validator.isEmailAddress(mail)) {
					return false;
				}
			}
		}

		// The count check comes last, after every subject and address has been checked on its own.
		if(subjects.length != tos.length) {
			return false;
		}
		
		return true;
	}

	// Returns the address of a primary e-mail record of the group's organization, or an empty
	// string for non-organization groups.
	private String getEmail(Group group) {
		String email = "";
		if(group.isOrganization()) {
			try {
				List<EmailAddress> emails = EmailAddressLocalServiceUtil.getEmailAddresses(group.getCompanyId(), Organization.class.getName(), group.getOrganizationId());
				for(EmailAddress e: emails) {
					// If several records are flagged primary, the last one in the list wins.
					if(e.isPrimary()){
						email = e.getAddress();
					}
				}
			} catch (SystemException e) { }
		}
		return email;
	}

	private static Log _log = LogFactoryUtil.getLog(JournalContentMailMVCActionCommand.class);

	// Injected by OSGi and passed to every template as journalTool.
	@Reference
	private JournalTool _journalTool;
}
