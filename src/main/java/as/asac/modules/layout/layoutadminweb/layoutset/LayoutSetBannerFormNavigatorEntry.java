/*
 * Adds a fixed-label "Banner" entry to the look-and-feel category of the layout set form navigator
 * and renders it from a JSP. OSGi injects the servlet context that resolves that JSP and an item
 * selector. Each include publishes the selector as a request attribute before the JSP runs.
 */
package as.asac.modules.layout.layoutadminweb.layoutset;

import com.liferay.item.selector.ItemSelector;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.servlet.taglib.ui.BaseJSPFormNavigatorEntry;
import com.liferay.portal.kernel.servlet.taglib.ui.FormNavigatorEntry;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The order value positions this entry among other entries of the same form.
 */
@Component(
	immediate = true,
	property = {"form.navigator.entry.order:Integer=170"},
	service = FormNavigatorEntry.class
)
public class LayoutSetBannerFormNavigatorEntry
	extends BaseJSPFormNavigatorEntry<LayoutSet>
	implements FormNavigatorEntry<LayoutSet> {

	public String getCategoryKey() {
		return "look-and-feel";
	}
	@Override
	public String getKey() {
		return "banner";
	}

	@Override
	protected String getJspPath() {
		return "/layout/layout-admin-web/layoutset/look-and-feel/banner.jsp";
	}

	@Override
	public String getFormNavigatorId() {
		return "layout.set.form";
	}

	@Override
	public String getLabel(Locale locale) {
		// The same text is returned for every locale.
		return "Banner";
	}

	// The target filter binds the servlet context of the bundle with this symbolic name, and the
	// JSP path is resolved against it.
	@Override
	@Reference(
		target = "(osgi.web.symbolicname=as.asac.lportal.ce)",
		unbind = "-"
	)
	public void setServletContext(ServletContext servletContext) {
		super.setServletContext(servletContext);
	}
	
	@Reference(unbind = "-")
	public void setItemSelector(ItemSelector itemSelector) {
		_itemSelector = itemSelector;
	}

	@Override
	public void include(
			HttpServletRequest request, HttpServletResponse response)
		throws IOException {

		// This must come before the include so the JSP finds the selector when it renders.
		request.setAttribute("_itemSelector", _itemSelector);

		super.include(request, response);
	}
	
	@Reference
	private ItemSelector _itemSelector;
	
}
