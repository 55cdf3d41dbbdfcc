/*
 * Checks the dimtypeid drop-down that RoleAndFuncImportTemplatePlugin fills, before and after
 * t_perm_ctrltype is emptied.
 */
package kd.bos.permission.formplugin.plugin.impexp.template;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The "dimtypeid" drop-down of the common-role import template (RoleAndFuncImportTemplatePlugin),
 * on the data of examples/role-data.sql (control type DIM_ORG).
 */
public class RoleAndFuncImportTemplatePluginTest extends ScriptTestBase {

    @Test
    public void theDropDownListsTheEnabledControlTypesOrOnlyTheOrganisation() throws Exception {
        String template = "import kd.bos.permission.formplugin.plugin.impexp.template.RoleAndFuncImportTemplatePlugin";
        // Logs in as 1001 and runs the template twice, around the DELETE, before one print that
        // shows both drop-down lines. The first is DIM_ORG and DIM_PRJ, with DIM_OBJ
        // (bos_objecttype) and the disabled DIM_OFF left out; the second is DIM_ORG alone.
        String out = run("sqlfile examples/role-data.sql",
            "sql INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fsystreefilter, fenable, fseq) VALUES"
                + " ('CT2', 'DIM_PRJ', '项目', 'bd_project', '0', '1', 2), ('CT3', 'DIM_OBJ', '对象', 'bos_objecttype', '0', '1', 3),"
                + " ('CT4', 'DIM_OFF', '停用', 'bd_x', '0', '0', 4)",
            "login 1001", "list perm_role", template, "sql DELETE FROM t_perm_ctrltype", template, "print", "close");
        assertShows(after(out, "print"), "import template drop-down dimtypeid: [DIM_ORG, DIM_PRJ]\n",
            "import template drop-down dimtypeid: [DIM_ORG]\n");
    }
}
