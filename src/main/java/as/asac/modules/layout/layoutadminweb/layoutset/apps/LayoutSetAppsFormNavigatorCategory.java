/*
 * Adds a Liferay form navigator category, keyed "layoutset-apps", to the layout set form; its
 * label is looked up for the caller's locale.
 */
package as.asac.modules.layout.layoutadminweb.layoutset.apps;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.servlet.taglib.ui.FormNavigatorCategory;

import java.util.Locale;

import org.osgi.service.component.annotations.Component;

/**
 * The order property sets where this category sorts among the other categories of the same form.
 */
@Component(
        property = "form.navigator.category.order:Integer=0",
        service = FormNavigatorCategory.class
)
public class LayoutSetAppsFormNavigatorCategory
        implements FormNavigatorCategory {

    @Override
    public String getFormNavigatorId() {
        return "layout.set.form";
    }

    @Override
    public String getKey() {
        return "layoutset-apps";
    }

    @Override
    public String getLabel(Locale locale) {
        return LanguageUtil.get(locale, "layoutset-apps");
    }
}
