/*
 * Adds a JSP-backed entry to the layout set form navigator. The entry sits under the
 * "layoutset-apps" category because its category key matches. BaseJSPFormNavigatorEntry renders
 * the JSP at getJspPath from the servlet context that setServletContext receives, and the
 * component is only activated once that reference is bound.
 */
package as.asac.modules.layout.layoutadminweb.layoutset.apps;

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
public class LayoutSetAppsFormNavigatorEntry extends BaseJSPFormNavigatorEntry<LayoutSet>
    implements FormNavigatorEntry<LayoutSet> {

    @Override
    public String getCategoryKey() {
        // This value must equal the category key returned by the apps category, or the entry will
        // not be grouped under it.
        return "layoutset-apps";
    }

    @Override
    public String getKey() {
        return "layoutset-apps";
    }

    @Override
    protected String getJspPath() {
        return "/layout/layout-admin-web/layoutset/apps/apps.jsp";
    }

    @Override
    public String getFormNavigatorId(){
        return "layout.set.form";
    }

    @Override
    public String getLabel(Locale locale) {
        return "layoutset-apps";
    }

    /**
     * The servlet context comes from the bundle with this symbolic name, so the JSP path is
     * resolved inside that bundle; unbind "-" declares that there is no unbind method.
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
