// Stand-in for the host platform's tab container control.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private String activeTab;

    /** Shows that tab page. */
    public void activeTab(String tabPageKey) {
        this.activeTab = tabPageKey;
    }

    private final java.util.List<java.util.Map<String, Object>> addedPages = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.form.control.events.TabSelectListener> tabSelectListeners =
        new java.util.ArrayList<>();

    /** Adds tab pages at run time (descriptions built by TabPageAp.createControl). */
    public void addControls(java.util.List<java.util.Map<String, Object>> pages) {
        if (pages != null) {
            addedPages.addAll(pages);
        }
    }

    /** Removes tab pages added at run time. */
    public void deleteControls(String[] keys) {
        java.util.Set<String> gone = new java.util.HashSet<>(java.util.Arrays.asList(keys == null ? new String[0] : keys));
        addedPages.removeIf(page -> gone.contains(String.valueOf(page.get("key"))));
        if (activeTab != null && gone.contains(activeTab)) {
            activeTab = null;
        }
    }

    /**
     * Selects that tab page: the client switches to it (a page added at run time (addControls) only
     * when it was not the selected one), and the tab select listeners hear it after the current event.
     */
    public void selectTab(String tabPageKey) {
        boolean changed = tabPageKey != null && !tabPageKey.equals(activeTab);
        this.activeTab = tabPageKey;
        if (tabPageKey != null && (changed || !isAddedPage(tabPageKey)) && !tabSelectListeners.isEmpty()) {
            kd.bos.host.form.FormHost.get().later(() -> {
                if (tabPageKey.equals(activeTab)) {
                    fireTabSelected(tabPageKey);
                }
            });
        }
    }

    private boolean isAddedPage(String tabPageKey) {
        for (java.util.Map<String, Object> page : addedPages) {
            if (tabPageKey.equals(String.valueOf(page.get("key")))) {
                return true;
            }
        }
        return false;
    }

    private void fireTabSelected(String tabPageKey) {
        kd.bos.form.control.events.TabSelectEvent e = new kd.bos.form.control.events.TabSelectEvent(this, tabPageKey);
        for (kd.bos.form.control.events.TabSelectListener listener : new java.util.ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(e);
        }
    }

    /** The selected tab page's key. */
    public String getCurrentTab() {
        return activeTab;
    }

    public void addTabSelectListener(kd.bos.form.control.events.TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** Host side: the user selects a tab page; the listeners hear it. */
    public void userSelects(String tabPageKey) {
        this.activeTab = tabPageKey;
        kd.bos.form.control.events.TabSelectEvent e = new kd.bos.form.control.events.TabSelectEvent(this, tabPageKey);
        for (kd.bos.form.control.events.TabSelectListener listener : new java.util.ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(e);
        }
    }

    @Override
    public String describeState() {
        StringBuilder sb = new StringBuilder(activeTab == null ? "" : "active tab " + activeTab);
        for (java.util.Map<String, Object> page : addedPages) {
            sb.append(sb.length() == 0 ? "" : "; ").append("page ").append(page.get("key")).append(" \"")
                .append(page.get("name")).append('"');
        }
        return sb.toString();
    }
}
