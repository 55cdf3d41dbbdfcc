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

    /** The number of the app the form belongs to (its form design, else its entity design), or null. */
    public String getBizAppNumber() {
        String sql = "SELECT a.fnumber FROM t_meta_bizapp a WHERE a.fid = COALESCE("
            + "(SELECT MAX(f.fbizappid) FROM t_meta_formdesign f WHERE f.fnumber = ? AND f.fbizappid <> ' '),"
            + " (SELECT MAX(e.fbizappid) FROM t_meta_entitydesign e WHERE e.fnumber = ?))";
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, sql, new Object[]{formId, entityTypeId},
            rs -> rs.next() ? rs.getString(1).trim() : null);
    }

    public LocaleString getCaption() {
        return caption;
    }

    private LocaleString height;

    /** The height the form opens with (a plug-in may change it before the form opens); null: the default. */
    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }
}
