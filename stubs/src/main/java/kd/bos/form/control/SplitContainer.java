// Stand-in for the host platform's split container: remembers which panels are collapsed.
package kd.bos.form.control;

import java.util.Map;
import java.util.TreeMap;

public class SplitContainer extends Control {

    private final Map<String, Boolean> collapsed = new TreeMap<>();

    /** Collapses or expands the panel. */
    public void setCollapse(String panelKey, boolean collapse) {
        collapsed.put(panelKey, collapse);
    }

    @Override
    public String describeState() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Boolean> e : collapsed.entrySet()) {
            sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append(e.getValue() ? " collapsed" : " expanded");
        }
        return sb.toString();
    }
}
