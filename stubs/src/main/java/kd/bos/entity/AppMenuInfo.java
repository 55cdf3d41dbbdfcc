// Stand-in for the host platform's runtime app menu: the form a menu opens and its parameters.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {

    private final String id;
    private final String formId;
    private final String params;

    public AppMenuInfo(String id, String formId, String params) {
        this.id = id;
        this.formId = formId;
        this.params = params;
    }

    public String getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }

    public String getParams() {
        return params;
    }

    /** The menu's caption; the stand-in's menus have none (null), and callers show the form id. */
    public LocaleString getName() {
        return null;
    }
}
