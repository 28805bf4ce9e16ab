/*
 * Adds a JSP-backed entry to the "sites.form" navigator under the "siteadminweb-contents"
 * category, which is matched by key. BaseJSPFormNavigatorEntry includes contents.jsp through the
 * servlet context that setServletContext receives. The component is only activated once that
 * servlet context reference is bound.
 */
package as.asac.modules.siteadminweb.contents;

import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.servlet.taglib.ui.BaseJSPFormNavigatorEntry;
import com.liferay.portal.kernel.servlet.taglib.ui.FormNavigatorEntry;

import java.util.Locale;

import javax.servlet.ServletContext;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
        immediate = true,
        property = "form.navigator.entry.order:Integer=180",
        service = FormNavigatorEntry.class
)
public class SiteAdminWebContentsFormNavigatorEntry extends BaseJSPFormNavigatorEntry<LayoutSet>
    implements FormNavigatorEntry<LayoutSet> {

    @Override
    public String getCategoryKey() {
        // This must match the category's key "siteadminweb-contents" so the entry appears under
        // that category in the sites form.
        return "siteadminweb-contents";
    }

    @Override
    public String getKey() {
        return "siteadminweb-contents";
    }

    @Override
    protected String getJspPath() {
        return "/site/site-admin-web/contents.jsp";
    }

    @Override
    public String getFormNavigatorId(){
        return "sites.form";
    }

    @Override
    public String getLabel(Locale locale) {
        return "siteadminweb-contents";
    }

    /**
     * The servlet context is taken from the bundle with this symbolic name, so the JSP path is
     * resolved within that bundle; unbind "-" means no unbind method.
     */
    @Reference(
            target = "(osgi.web.symbolicname=as.asac.lportal.ce)",
            unbind = "-"
    )
    @Override
    public void setServletContext(ServletContext servletContext) {
        super.setServletContext(servletContext);
    }

}
