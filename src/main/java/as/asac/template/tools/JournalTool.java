package as.asac.template.tools;

import org.osgi.service.component.annotations.Component;

/**
 * Handed to the mail templates of JournalContentMailMVCActionCommand as
 * <code>journalTool</code>.
 */
@Component(service = JournalTool.class)
public class JournalTool {
}
