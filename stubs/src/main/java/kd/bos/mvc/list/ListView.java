// Stand-in for the host platform's list view: the list of one entity, with its BillList "billlistap".
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.host.form.FormHost;
import kd.bos.host.form.FormMeta;
import kd.bos.host.form.HostFormView;
import kd.bos.list.ListShowParameter;

public class ListView extends AbstractListView implements kd.bos.list.IListView {

    private final String billFormId;

    public ListView(FormHost host, FormShowParameter parameter, FormMeta meta, String pageId, HostFormView parent) {
        super(host, parameter, meta, pageId, parent);
        this.billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId()
            : meta.getEntity();
    }

    public String getBillFormId() {
        return billFormId;
    }

    @Override
    protected String defaultControlType(String key) {
        if ("billlistap".equals(key)) {
            return "BillList";
        }
        return super.defaultControlType(key);
    }
}
