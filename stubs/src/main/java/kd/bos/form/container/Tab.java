// Stand-in for the host platform's tab container control.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private String activeTab;

    /** Shows that tab page. */
    public void activeTab(String tabPageKey) {
        this.activeTab = tabPageKey;
    }

    @Override
    public String describeState() {
        return activeTab == null ? "" : "active tab " + activeTab;
    }
}
