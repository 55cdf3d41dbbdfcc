// Stand-in for the host platform's form metadata cache, read from metadata/form (and metadata/entity) JSON.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.form.FormMeta;

public class FormMetadataCache {

    /**
     * The form's configuration: its form metadata, or else its entity's metadata (a form without
     * a form file shows its entity). Null when neither exists.
     */
    public static FormConfig getFormConfig(String formId) {
        if (formId == null) {
            return null;
        }
        FormMeta meta = FormMeta.of(formId);
        MainEntityType entity;
        try {
            entity = EntityMetadataCache.getDataEntityType(meta.getEntity());
        } catch (IllegalArgumentException e) {
            entity = null;
        }
        if (!meta.exists() && entity == null) {
            return null;
        }
        String caption = meta.getCaption();
        if ((caption == null || caption.isEmpty()) && entity != null && entity.getDisplayName() != null) {
            caption = entity.getDisplayName().getLocaleValue();
        }
        return new FormConfig(formId, meta.getEntity(), new LocaleString(caption == null ? formId : caption));
    }
}
