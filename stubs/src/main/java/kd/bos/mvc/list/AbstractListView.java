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
}
