/*
 * Adds a form navigator category, keyed "siteadminweb-contents", to the "sites.form" navigator;
 * its label is localized through LanguageUtil for the requested locale.
 */
package as.asac.modules.siteadminweb.contents;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.servlet.taglib.ui.FormNavigatorCategory;

import java.util.Locale;

import org.osgi.service.component.annotations.Component;

/**
 * The category order property places this category relative to the other categories of the sites
 * form.
 */
@Component(
        property = "form.navigator.category.order:Integer=0",
        service = FormNavigatorCategory.class
)
public class SiteAdminWebContentsFormNavigatorCategory
        implements FormNavigatorCategory {

    @Override
    public String getFormNavigatorId() {
        return "sites.form";
    }

    @Override
    public String getKey() {
        return "siteadminweb-contents";
    }

    @Override
    public String getLabel(Locale locale) {
        return LanguageUtil.get(locale, "siteadminweb-contents");
    }
}
