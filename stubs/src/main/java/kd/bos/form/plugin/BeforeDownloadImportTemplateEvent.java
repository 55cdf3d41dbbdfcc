// Stand-in for the host platform's import-template download event: the drop-down values per template column.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeforeDownloadImportTemplateEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<String>> baseDataDropDownValues = new LinkedHashMap<>();

    public BeforeDownloadImportTemplateEvent(Object source) {
        super(source);
    }

    /** Column key → the values its drop-down offers. */
    public Map<String, List<String>> getBaseDataDropDownValues() {
        return baseDataDropDownValues;
    }
}
