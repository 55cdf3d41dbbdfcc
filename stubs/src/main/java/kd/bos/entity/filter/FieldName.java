// Stand-in for the host platform's ORM field name of a filter field: the property path and its caption.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FieldName {

    private final String fullFieldName;
    private final LocaleString fieldCaption;

    public FieldName(String fullFieldName, LocaleString fieldCaption) {
        this.fullFieldName = fullFieldName;
        this.fieldCaption = fieldCaption;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    /** The caption of the field (a dotted path joins the captions with "."); null when unknown. */
    public LocaleString getFieldCaption() {
        return fieldCaption;
    }
}
