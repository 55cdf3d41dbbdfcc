package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * The data rules (new model) of a subject (user, user group) on its dimension objects, as
 * compared by the data-rule log.
 */
public class DimNewDrWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The rules, one text a rule: "dimType|dimId|includeSub|app|entity|permItem or property|data rule". */
    private java.util.Set<String> rules = new java.util.TreeSet<>();

    public java.util.Set<String> getRules() {
        return rules;
    }

    public void setRules(java.util.Set<String> rules) {
        this.rules = rules;
    }
}
