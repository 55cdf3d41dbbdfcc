// Stand-in for the host platform's base list view.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.host.form.FormHost;
import kd.bos.host.form.FormMeta;
import kd.bos.host.form.HostFormView;

public abstract class AbstractListView extends HostFormView {

    protected AbstractListView(FormHost host, FormShowParameter parameter, FormMeta meta, String pageId,
            HostFormView parent) {
        super(host, parameter, meta, pageId, parent);
    }

    private String confirmDeleteMsg;

    /** The entity (bill form) the list shows. */
    public String getBillFormId() {
        return getMeta().getEntity();
    }

    /** The text of the confirm box before the list deletes rows. */
    public void setConfirmDeleteMsg(String confirmDeleteMsg) {
        this.confirmDeleteMsg = confirmDeleteMsg;
        getHost().see(this, "confirm delete text", confirmDeleteMsg);
    }

    /** Host side: the text of the delete confirm box (null: the default). */
    public String getConfirmDeleteMsg() {
        return confirmDeleteMsg;
    }
}
