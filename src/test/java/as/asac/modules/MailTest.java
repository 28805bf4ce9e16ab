/*
 * Posts forms to the journal content portlet's mail action and reads the page that comes back: a
 * success or error alert, and a #mails list holding every mail sent so far. That list grows over
 * the whole run, so the helpers count it before a post and then compare with that count or skip
 * past it. To and subject fields repeat in groups, one subject for each to.
 */
package as.asac.modules;

import java.net.http.HttpResponse;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import org.junit.Assert;
import org.junit.Test;

/**
 * The mail action /lportal/mail of the Web Content Display portlet, posted to
 * the stand-in portal.
 */
public class MailTest extends PortalTestCase {

	@Test
	public void testBackURLRedirects() throws Exception {
		HttpResponse<String> httpResponse = post(
			_ACTION_PATH, "from", "web@asac.as", "to", "ann@example.com",
			"subject", "Back", "backURL", "/?sent=true");

		// The backURL field makes the action answer with a redirect to it instead of a page, and
		// the client does not follow redirects.
		Assert.assertEquals(302, httpResponse.statusCode());
		Assert.assertEquals(
			"/?sent=true",
			httpResponse.headers().firstValue("Location").orElse(null));
	}

	@Test
	public void testInvalidPostsSendNothing() throws Exception {
		// Each form breaks one rule: an empty subject, a bad address among several recipients, a
		// malformed sender, or two to fields with only one subject.
		String[][] forms = {
			{"from", "web@asac.as", "to", "ann@example.com", "subject", ""},
			{
				"from", "web@asac.as", "to", "ann@example.com;bob", "subject",
				"Bad address"
			},
			{"from", "web", "to", "ann@example.com", "subject", "Bad from"},
			{
				"from", "web@asac.as", "to", "ann@example.com", "to",
				"bob@example.com", "subject", "One subject for two"
			}
		};

		for (String[] form : forms) {
			// Counted again for each form, because mails from other tests stay in the list.
			int mailCount = _getMailCount();

			Document document = Jsoup.parse(post(_ACTION_PATH, form).body());

			Assert.assertEquals("error", document.select(".alert-danger").text());
			// An equal count means the failed post added no mail.
			Assert.assertEquals(mailCount, document.select("#mails li").size());
		}
	}

	@Test
	public void testPostSendsOneMailPerAddress() throws Exception {
		// The first to holds two addresses split by a semicolon, so two groups give three mails;
		// templateId 0 and an empty templateId both give the same field table.
		List<String> mails = _postMail(
			"from", "web@asac.as", "to", "ann@example.com;bob@example.com",
			"subject", "Tickets", "templateId", "0", "to", "carl@example.com",
			"subject", "Members", "templateId", "", "[$name]", "Ann &amp; Bob",
			"[$message]", "See you <b>soon</b>");

		Assert.assertEquals(3, mails.size());

		// Each [$name] field turns into a table row headed by the name without its brackets.
		String body =
			" <table> <tr><th>name</th><td>Ann & Bob</td></tr> " +
				"<tr><th>message</th><td>See you soon</td></tr> </table>";

		Assert.assertEquals(
			"From: web@asac.as To: ann@example.com Subject: Tickets" + body,
			mails.get(0));
		Assert.assertEquals(
			"From: web@asac.as To: bob@example.com Subject: Tickets" + body,
			mails.get(1));
		Assert.assertEquals(
			"From: web@asac.as To: carl@example.com Subject: Members" + body,
			mails.get(2));
	}

	@Test
	public void testPostWithoutFromSendsFromOrganization() throws Exception {
		// With no from field, the sender falls back to the organization's address.
		Assert.assertTrue(
			_postMail(
				"to", "ann@example.com", "subject", "No from"
			).get(
				0
			).startsWith(
				"From: info@asac.as To: ann@example.com"
			));
	}

	@Test
	public void testTemplateIdRendersDDMTemplate() throws Exception {
		// A real template id replaces the field table with that template's markup, filled in from
		// the same fields.
		Assert.assertEquals(
			List.of(
				"From: web@asac.as To: ann@example.com Subject: Welcome " +
					"<p>Dear Ann,</p><p>we received your message: Hi</p>"),
			_postMail(
				"from", "web@asac.as", "to", "ann@example.com", "subject",
				"Welcome", "templateId", "1001", "[$name]", "Ann",
				"[$message]", "Hi"));
	}

	/**
	 * Counts the mails listed on the home page.
	 */
	private int _getMailCount() throws Exception {
		return get("/").select("#mails li").size();
	}

	/**
	 * Returns the mails that the post sent.
	 */
	private List<String> _postMail(String... form) throws Exception {
		int mailCount = _getMailCount();

		Document document = Jsoup.parse(post(_ACTION_PATH, form).body());

		Assert.assertEquals(
			"The email was sent successfully.",
			document.select(".alert-success").text());

		// Skips the mails that were already there and collapses whitespace, so each new mail
		// compares as one line.
		return document.select(
			"#mails li"
		).stream(
		).skip(
			mailCount
		).map(
			element -> element.text().replaceAll("\\s+", " ")
		).toList();
	}

	private static final String _ACTION_PATH =
		"/?p_p_id=com_liferay_journal_content_web_portlet_JournalContentPortlet" +
			"&javax.portlet.action=/lportal/mail";
}
