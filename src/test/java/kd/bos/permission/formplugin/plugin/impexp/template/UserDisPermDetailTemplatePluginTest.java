/*
 * Checks the import_dimtype drop-down of the direct-denial import template. With an enabled
 * object-type row and a disabled row added to t_perm_ctrltype, it lists only DIM_ORG and
 * DIM_USRGRP, and with the table emptied it falls back to DIM_ORG alone.
 */
package kd.bos.permission.formplugin.plugin.impexp.template;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The direct-denial import template (UserDisPermDetailTemplatePlugin) of the list perm_direct_disperm: its
 * control-type drop-down, on examples/direct-data.sql (DIM_ORG and DIM_USRGRP enabled).
 */
public class UserDisPermDetailTemplatePluginTest extends ScriptTestBase {

    /**
     * Script command that runs the template; its echo in the transcript marks where each run's
     * output begins.
     */
    private static final String TEMPLATE = "import kd.bos.permission.formplugin.plugin.impexp.template.UserDisPermDetailTemplatePlugin";

    @Test
    public void theDropDownListsTheEnabledControlTypesExceptObjectTypesOrElseTheOrg() throws Exception {
        String out = run("sqlfile examples/direct-data.sql",
            "sql INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fsystreefilter, fenable, fseq) VALUES "
                + "('ct3', 'DIM_OBJ', '对象类型', 'bos_objecttype', '0', '1', 3), ('ct4', 'DIM_OFF', '停用', 'bd_off', '0', '0', 4)",
            "login 10", "list perm_direct_disperm", TEMPLATE, "print",
            "sql DELETE FROM t_perm_ctrltype", TEMPLATE, "print");
        // Cuts out the first run, from its echo up to the echo of the DELETE that empties the
        // control-type table.
        String all = out.substring(out.indexOf("> " + TEMPLATE), out.indexOf("> sql DELETE"));
        assertShows(all, "import template drop-down import_dimtype: [DIM_ORG, DIM_USRGRP]");
        assertShows(after(out, TEMPLATE), "import template drop-down import_dimtype: [DIM_ORG]");
    }
}
