/*
 * Loads the portal's home page and checks the control menu link, which shows only when
 * companyAdmin=true is passed, the Portlets panel category, and the two share links.
 */
package as.asac.modules;

import java.util.List;

import org.jsoup.nodes.Element;

import org.junit.Assert;
import org.junit.Test;

/**
 * The control menu, the Site Administration menu and the share buttons of the
 * stand-in portal's page.
 */
public class PageTest extends PortalTestCase {

	@Test
	public void testDataShowsForCompanyAdminsOnly() throws Exception {
		Element element = get(
			"/?companyAdmin=true"
		).selectFirst(
			"#control-menu a"
		);

		Assert.assertEquals("Data", element.text());
		Assert.assertEquals("/group/control_panel", element.attr("href"));

		Assert.assertTrue(get("/").select("#control-menu a").isEmpty());
	}

	@Test
	public void testPortletsCategoryShows() throws Exception {
		Assert.assertEquals(
			"Portlets", get("/").select("li.panel-category").text());
	}

	@Test
	public void testShareButtonsCarryTitleAndURL() throws Exception {
		// Built from the running port because each share link ends with the page's absolute URL,
		// placed after the encoded title.
		String url = url("/").toString();

		Assert.assertEquals(
			List.of(
				"WhatsApp https://api.whatsapp.com/send?text=" +
					"ASAC+News+%26+Events - " + url,
				"Email mailto:?subject=ASAC+News+%26+Events&body=" + url),
			get(
				"/"
			).select(
				"#share a"
			).stream(
			).map(
				element -> element.text() + " " + element.attr("href")
			).toList());
	}

}
