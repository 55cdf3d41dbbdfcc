/*
 * Checks the import_dimtype drop-down that PermUserRoleMulTypeTemplatePlugin fills for the
 * role-to-users list. It runs the template once with extra control types inserted and once after
 * t_perm_ctrltype is emptied.
 */
package kd.bos.permission.formplugin.plugin.impexp.template;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The import template of the role↔user lists (PermUserRoleMulTypeTemplatePlugin): its control type
 * drop-down, on the data of examples/multidim-data.sql.
 */
public class PermUserRoleMulTypeTemplatePluginTest extends ScriptTestBase {

    private static final String TEMPLATE = "import kd.bos.permission.formplugin.plugin.impexp.template."
        + "PermUserRoleMulTypeTemplatePlugin";

    @Test
    public void theDropDownListsTheEnabledControlTypesButBusinessObjectsOrOnlyTheOrg() throws Exception {
        String out = run("sqlfile examples/multidim-data.sql",
            "sql INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fsystreefilter, fenable, fseq)"
                + " VALUES ('ct3', 'DIM_OBJ', '业务对象', 'bos_objecttype', '1', '1', 3),"
                + " ('ct4', 'DIM_OFF', '停用', 'bd_x', '1', '0', 4)",
            "login 10", "list perm_role", "item bar_roleuserlist", TEMPLATE, "print",
            "sql DELETE FROM t_perm_ctrltype", TEMPLATE, "print");
        // DIM_OBJ is dropped for its bos_objecttype object and DIM_OFF for being disabled, leaving
        // the data's DIM_ORG and DIM_BIZPARTNER; the trailing newline makes the list end there.
        // With the table empty, only DIM_ORG remains.
        String first = out.substring(out.indexOf("> " + TEMPLATE), out.indexOf("> sql DELETE"));
        assertShows(first, "import template drop-down import_dimtype: [DIM_ORG, DIM_BIZPARTNER]\n");
        assertShows(after(out, "sql DELETE"), "import template drop-down import_dimtype: [DIM_ORG]\n");
    }
}
