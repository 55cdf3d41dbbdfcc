// Stand-in for the host platform's runtime form configuration: the form's entity and caption.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final String formId;
    private final String entityTypeId;
    private final LocaleString caption;

    public FormConfig(String formId, String entityTypeId, LocaleString caption) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
        this.caption = caption;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
