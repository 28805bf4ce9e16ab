/*
 * Adds a JSP-backed entry to the layout set form navigator under the category key
 * "layoutset-socialnetworks". BaseJSPFormNavigatorEntry includes the JSP at getJspPath through the
 * servlet context that setServletContext receives. The component is only activated once that
 * reference is bound.
 */
package as.asac.modules.layout.layoutadminweb.layoutset.socialnetworks;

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
public class LayoutSetSocialNetworksFormNavigatorEntry extends BaseJSPFormNavigatorEntry<LayoutSet>
    implements FormNavigatorEntry<LayoutSet> {

    @Override
    public String getCategoryKey() {
        // An entry appears under a category only when its category key matches the key of a
        // category registered for the same form navigator id.
        return "layoutset-socialnetworks";
    }

    @Override
    public String getKey() {
        return "layoutset-socialnetworks";
    }

    @Override
    protected String getJspPath() {
        return "/layout/layout-admin-web/layoutset/socialnetworks/socialnetworks.jsp";
    }

    @Override
    public String getFormNavigatorId(){
        return "layout.set.form";
    }

    @Override
    public String getLabel(Locale locale) {
        return "layoutset-socialnetworks";
    }

    /**
     * The servlet context comes from the bundle with this symbolic name, and the JSP path is
     * resolved within it; unbind "-" means there is no unbind callback.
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
