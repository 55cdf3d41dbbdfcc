/*
 * Runs the permission-item list through scripts: one test exports the selected items as an SQL
 * script and reads that file back, and the other tries to delete a used item together with an
 * unused one. Both start from the same two seeded items and their Chinese names; only the delete
 * test also adds the role-permission row that uses the first item.
 */
package kd.bos.permission.formplugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Permission items: the SQL script of the selected items, and the guard on deleting used items. */
public class PermitemListJobsTest extends ScriptTestBase {

    private static final String SEED_ITEMS = "sql INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES"
        + " ('47156aff000000ac', 'QXX0001', '新增'), ('2XUNUSED', 'UNUSED', '未用')";
    private static final String SEED_ITEM_NAMES = "sql INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname)"
        + " VALUES ('l1', '47156aff000000ac', 'zh_CN', '新增'), ('l2', '2XUNUSED', 'zh_CN', '未用')";
    /**
     * The only reference to an item: a role permission detail that points to the first item.
     */
    private static final String SEED_USE = "sql INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid,"
        + " fentitytypeid, fpermitemid) VALUES ('rp1', 'r1', 'app', 'perm_role', '47156aff000000ac')";

    @Test
    public void generateSqlWritesDeleteAndInsertOfTheSelectedItems() throws Exception {
        String out = run(SEED_ITEMS, SEED_ITEM_NAMES, "login 10", "list perm_permitem",
            "select pk:47156aff000000ac", "item baritem_generatesql", "print");
        assertShows(out, "success: 导出成功");
        // The export reports the written file as an opened file URL; the capture takes the path up
        // to the first whitespace.
        Matcher url = Pattern.compile("url opened: file:(\\S+)").matcher(out);
        org.junit.Assert.assertTrue(url.find());
        String script = new String(Files.readAllBytes(Paths.get(url.group(1))), StandardCharsets.UTF_8);
        assertShows(script, "DELETE FROM T_PERM_PERMITEM WHERE FID = '47156aff000000ac';",
            "VALUES ('47156aff000000ac', 'QXX0001',", "', 'zh_CN', '新增', ' ');");
        // Only the first item was selected, so the unused item must not appear in the script.
        assertNotShows(script, "2XUNUSED");
    }

    @Test
    public void deletingAReferencedItemIsRefused() throws Exception {
        String out = run(SEED_ITEMS, SEED_ITEM_NAMES, SEED_USE, "login 10", "list perm_permitem",
            "select pk:47156aff000000ac pk:2XUNUSED", "item tbldel", "print", "sql SELECT count(*) n FROM t_perm_permitem");
        // Both items were selected; a count still at 2 shows that not even the unused one was
        // deleted.
        assertShows(after(out, "item tbldel"), "tip: 存在被引用的权限项，请核实后再操作。", "n=2");
    }
}
