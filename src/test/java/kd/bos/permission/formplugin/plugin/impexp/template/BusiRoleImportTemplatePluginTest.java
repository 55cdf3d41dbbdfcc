/*
 * Checks which control types BusiRoleImportTemplatePlugin offers in the import_permctrltype
 * drop-down. It runs the template once with extra control types inserted and once after
 * t_perm_ctrltype is emptied.
 */
package kd.bos.permission.formplugin.plugin.impexp.template;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The business-role import template (BusiRoleImportTemplatePlugin): its control-type drop-down, on the
 * data of examples/bizrole-data.sql (one control type, DIM_ORG).
 */
public class BusiRoleImportTemplatePluginTest extends ScriptTestBase {

    private static final String TEMPLATE = "import kd.bos.permission.formplugin.plugin.impexp.template.BusiRoleImportTemplatePlugin";

    @Test
    public void theDropDownListsTheEnabledControlTypesExceptObjectTypesOrElseTheOrg() throws Exception {
        String out = run("sqlfile examples/bizrole-data.sql",
            "sql INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fsystreefilter, fenable, fseq) VALUES "
                + "('ct2', 'DIM_PROJ', '项目', 'bd_project', '0', '1', 2), ('ct3', 'DIM_OBJ', '对象类型', 'bos_objecttype', '0', '1', 3), "
                + "('ct4', 'DIM_OFF', '停用', 'bd_off', '0', '0', 4)",
            "login 10", "list perm_busirole", TEMPLATE, "print",
            "sql DELETE FROM t_perm_ctrltype", TEMPLATE, "print");
        // DIM_PROJ is enabled and listed. DIM_OBJ is left out because its business object is
        // bos_objecttype, and DIM_OFF because its fenable is 0. After the DELETE the drop-down
        // still offers DIM_ORG alone.
        String all = out.substring(out.indexOf("> " + TEMPLATE), out.indexOf("> sql DELETE"));
        assertShows(all, "import template drop-down import_permctrltype: [DIM_ORG, DIM_PROJ]");
        assertShows(after(out, TEMPLATE), "import template drop-down import_permctrltype: [DIM_ORG]");
    }
}
