// Stand-in for the host platform's list plug-in base class: the list events a plug-in may override.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** Before the list opens a bill form (new, or a row to edit). */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    /** After the rows of one export page were queried: the plug-in may rewrite them. */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    /** The user pressed search in the list's filter container. */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** A field of the filter container opens its picker: a plug-in may add filters and custom parameters. */
    public void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent args) {
    }

    /** Before the list creates its data provider: a plug-in may set its own. */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /** The user starts a chat with a row's user: a plug-in may cancel it. */
    public void chat(kd.bos.list.events.ChatEvent e) {
    }

    /** The list builds the entity type of its rows: a plug-in may replace it. */
    public void billListGetEntityType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs e) {
    }

    /** The filter container checks a filter scheme before it is used: false refuses it. */
    public boolean filterContainerSchemeValidate(kd.bos.form.control.events.filter.FilterSchemeDto args) {
        return true;
    }

    /** The primary key of the list's focused row. */
    public Object getFocusRowPkId() {
        kd.bos.form.control.Control list = getView() == null ? null : getView().getControl("billlistap");
        return list instanceof kd.bos.list.BillList ? ((kd.bos.list.BillList) list).getFocusRowPkId() : null;
    }
}
