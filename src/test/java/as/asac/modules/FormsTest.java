/*
 * Posts one type-settings field to a form navigator page, reads the page back, and checks four
 * things: the category fieldsets, the order of the sections, the stored value, and whether the
 * field's button opens the image item selector. Each test passes the navigator id, the portlet
 * namespace, the expected category and entry ids, the key it round-trips, and whether that key's
 * button should pick images.
 */
package as.asac.modules;

import java.util.List;

import org.jsoup.nodes.Document;

import org.junit.Assert;
import org.junit.Test;

/**
 * The sections that the bundle adds to the Site Pages, Page and Site Settings
 * forms: shown in their categories, saved into the model's settings and shown
 * again.
 */
public class FormsTest extends PortalTestCase {

	@Test
	public void testPageForm() throws Exception {
		_assertForm(
			"layout.form", _GROUP_PAGES_NAMESPACE, List.of("advanced"),
			List.of("extra"), "extra", true);
	}

	@Test
	public void testSitePagesForm() throws Exception {
		_assertForm(
			"layout.set.form", _GROUP_PAGES_NAMESPACE,
			List.of("layoutset-apps", "layoutset-socialnetworks", "look-and-feel"),
			List.of(
				"layoutset-apps", "layoutset-socialnetworks", "banner", "favicon",
				"logos"),
			"banner", true);
	}

	@Test
	public void testSiteSettingsForm() throws Exception {
		// Site Settings uses its own portlet namespace, and its only section has no image picker,
		// so the last argument is false.
		_assertForm(
			"sites.form", "_com_liferay_site_admin_web_portlet_SiteSettingsPortlet_",
			List.of("siteadminweb-contents"), List.of("siteadminweb-contents"),
			"siteadminweb-contents", false);
	}

	/**
	 * Round-trips the value through a POST and a GET of the same path, then matches the page
	 * against the expected ids in document order, so both content and order must agree.
	 */
	private void _assertForm(
			String formNavigatorId, String namespace, List<String> categoryKeys,
			List<String> entryKeys, String key, boolean image)
		throws Exception {

		String path = "/?formNavigatorId=" + formNavigatorId;
		// The name is built the same way as the input's id, which lets the value be read back by
		// that id further down.
		String name = namespace + "TypeSettingsProperties--" + key + "--";
		// The ampersand and quotes check that the value survives form encoding and comes back
		// whole in the value attribute.
		String value = "/documents/" + key + "?a=1&b=\"2\"";

		post(path, name, value);

		Document document = get(path);

		Assert.assertEquals(
			categoryKeys, document.select("fieldset").eachAttr("id"));
		Assert.assertEquals(
			entryKeys, document.select("fieldset > section").eachAttr("id"));

		Assert.assertEquals(
			value, document.getElementById(name).attr("value"));

		String onclick = document.select(
			"section#" + key + " button"
		).attr(
			"onclick"
		);

		// The image flag must equal whether the button's onclick holds the item selector URL for
		// this namespace and key, so false also checks that no image selector is wired up.
		Assert.assertEquals(
			image,
			onclick.contains(
				"url: '/item-selector?itemSelectedEventName=" + namespace + key +
					"SelectItem&criteria=ImageItemSelectorCriterion:" +
						"URLItemSelectorReturnType'"));
	}

	private static final String _GROUP_PAGES_NAMESPACE =
		"_com_liferay_layout_admin_web_portlet_GroupPagesPortlet_";

}
