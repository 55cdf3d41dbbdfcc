// Stand-in for the host platform's import context: the entity imported, the options of the import (type, key fields ...) and the import form.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class ImportContext {

    private final String billFormId;
    private final Map<String, Object> option = new HashMap<>();
    private String appId;
    private String checkRightAppId;
    private String formShowParameterAppId;
    /** The import form (its parent is the list the import started from); read by plug-ins through reflection. */
    private IFormView view;

    public ImportContext(String billFormId, IFormView view) {
        this.billFormId = billFormId;
        this.view = view;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** The options: "importtype" (new / override / overridenew), "KeyFields" (comma-separated) and the plug-ins' own. */
    public Map<String, Object> getOption() {
        return option;
    }

    public void addOption(String key, Object value) {
        option.put(key, value);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public String getFormShowParameterAppId() {
        return formShowParameterAppId;
    }

    public void setFormShowParameterAppId(String formShowParameterAppId) {
        this.formShowParameterAppId = formShowParameterAppId;
    }
}
