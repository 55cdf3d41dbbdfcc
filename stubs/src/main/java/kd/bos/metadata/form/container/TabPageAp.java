// Stand-in for the host platform's tab page metadata: builds the control description of a tab page added at run time.
package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp {

    private String key;
    private LocaleString name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The control description: key, name and type. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("name", name == null ? null : name.getLocaleValue());
        control.put("type", "tabpage");
        return control;
    }
}
