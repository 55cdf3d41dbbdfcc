package kd.bos.permission.formplugin.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The permission cache monitor (perm_cachemonitor, plug-in PermCacheMonitorFormPlugin): the caches
 * as a tree, their export to a JSON file, and keys and values resolved to base data.
 */
public class PermCacheMonitorFormPluginTest extends ScriptTestBase {

    /**
     * Users 10 (super admin) and 1001; saved parameters that name user 1001 two levels down and two
     * apps one level down; 1001's refused edit of a parameter puts them into the permission caches.
     */
    private static final String[] SEED = {
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable) VALUES"
            + " (10, 'admin', 'admin', '1', '1'), (1001, 'zhangsan', 'zhangsan', '1', '1')",
        "sql INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '超级管理员'),"
            + " ('u1001', 1001, 'zh_CN', '张三')",
        "sql INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10')",
        "sql INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac')",
        "sql INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000,"
            + " '{\"enablepermlog\":true,\"sysauthority\":false,\"apps\":[\"0XWTKVOQW+ML\",\"AGL01\"],\"owner\":{\"user\":\"1001\"}}')",
        "sql INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('0XWTKVOQW+ML', 'perm', 'c_sys'), ('AGL01', 'gl', 'c_fi')",
        "sql INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('al1', '0XWTKVOQW+ML', 'zh_CN', '权限管理'),"
            + " ('al2', 'AGL01', 'zh_CN', '总账')",
        "login 1001", "open bos_base_parameter", "set enablepermlog false", "close",
        "login 10", "open perm_cachemonitor",
    };

    /** The caches live in the JVM: a fresh database needs empty caches too. */
    @Before
    public void emptyCaches() {
        for (String type : CacheMrg.getAllCacheTypes().keySet()) {
            CacheMrg.clearCache(type);
        }
    }

    private static String seedThen(String... lines) throws Exception {
        String[] all = new String[SEED.length + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        System.arraycopy(lines, 0, all, SEED.length, lines.length);
        return run(all);
    }

    @Test
    public void theCachesAreShownAsATreeWithLongValuesCutInTheGrid() throws Exception {
        String out = run("sql INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (10, 'admin', 'admin')",
            "login 10", "open perm_cachemonitor", "print", "close", "sql DELETE FROM t_sec_user");
        // nothing cached yet: one row a cache type and no children
        assertShows(after(out, "open perm_cachemonitor"), "treeentryentity (5 rows)",
            "0: pid=0 | longid=0!1 | cacheName=操作规则 | cachekey=operationRule | cachevalue= |",
            "2: pid=0 | longid=0!3 | cacheName=权限系统参数 | cachekey=permSysParam | cachevalue= |");

        out = seedThen("print");
        String tree = after(out, "print");
        assertShows(tree, "treeentryentity (10 rows)",
            "3: pid=3 | longid=0!3!4 | cacheName= | cachekey=owner | cachevalue={\"user\":\"1001\"}",
            "4: pid=4 | longid=0!3!4!5 | cacheName= | cachekey=user | cachevalue=1001",
            "cachekey=apps | cachevalue=[\"0XWTKVOQW+ML\",\"AGL01\"]",
            "cachekey=sysauthority | cachevalue=false");
        // the cache row's value is longer than 100 characters: cut in the grid, whole in the tag
        Matcher row = Pattern.compile("cachekey=permSysParam \\| cachevalue=(.*?) \\| cachevalue_tag=(.*)").matcher(tree);
        assertTrue(row.find());
        assertTrue(row.group(2).length() > 100);
        assertEquals(row.group(2).substring(0, 100) + "...", row.group(1));
    }

    @Test
    public void exportOffersTheTopLevelCachesAsANestedJsonFile() throws Exception {
        String out = seedThen("do export", "print");
        Matcher url = Pattern.compile("url opened: (file:\\S*PermissionCache_\\S*\\.json)").matcher(after(out, "do export"));
        assertTrue("no download offered", url.find());
        String json = new String(Files.readAllBytes(Paths.get(new URI(url.group(1)))), StandardCharsets.UTF_8);
        assertShows(json, "\"permSysParam\":{", "\"owner\":{\"user\":\"1001\"}", "\"apps\":[\"0XWTKVOQW+ML\",\"AGL01\"]",
            "\"operationRule\":\"\"", "\"editingPermUserId\":\"\"");
    }

    @Test
    public void resolvingNeedsARowAndABaseDataType() throws Exception {
        String out = seedThen("select treeentryentity", "do basedataload", "print",
            "select treeentryentity 2", "do basedataload", "print",
            "set entityTypes perm_cachemonitor", "do basedataloadall", "print");
        assertShows(after(out, "select treeentryentity\n"), "tip: 请至少选中一行数据。");
        assertShows(after(out, "select treeentryentity 2"), "tip: 请选择键值对应基础资料类型。");
        // a type that is not base data counts as none
        String notBaseData = after(out, "set entityTypes perm_cachemonitor");
        assertShows(notBaseData, "tip: 请选择键值对应基础资料类型。", "cachevaluetreeentryentity (0 rows)");
    }

    @Test
    public void valuesOfTheRowItsChildrenOrAllItsDescendantsAreResolvedToBaseData() throws Exception {
        String out = seedThen("select treeentryentity 2", "set entityTypes bos_user,bos_devportal_bizapp",
            "do basedataload", "print", "do basedataloaddirect", "print", "do basedataloadall", "print");
        // the cache row's own value is a map: nothing to match
        String own = after(out, "do basedataload\n");
        assertShows(own.substring(0, own.indexOf("> do basedataloaddirect")),
            "success: 查询成功。未找到可以匹配的基础资料。", "cachevaluetreeentryentity (0 rows)");
        // its children: the two app ids, not the user id one level further down
        String direct = after(out, "do basedataloaddirect");
        direct = direct.substring(0, direct.indexOf("> do basedataloadall"));
        assertShows(direct, "success: 查询成功。", "cachevaluetreeentryentity (3 rows)",
            "cachevaluebdnumber=bos_devportal_bizapp", "cachevaluebdid=0XWTKVOQW+ML | cachevaluebdnumber=perm | cachevaluebdname=权限管理",
            "cachevaluebdid=AGL01 | cachevaluebdnumber=gl | cachevaluebdname=总账", "tabap: active tab cachevaluetab");
        assertNotShows(direct, "cachevaluebdid=1001");
        // all descendants: the user too
        String all = after(out, "do basedataloadall");
        assertShows(all, "cachevaluetreeentryentity (5 rows)", "cachevaluebdnumber=bos_user",
            "cachevaluebdid=1001 | cachevaluebdnumber=zhangsan | cachevaluebdname=张三", "cachevaluebdid=AGL01");
    }

    @Test
    public void keysThatAreBaseDataIdsAreResolvedIntoTheKeyTree() throws Exception {
        // an open role-assignment page marks 1001 as "being edited": the user id is a cache key
        String out = run("sqlfile examples/multidim-data.sql", "login 10",
            "open perm_userassignrole_multi paramUserId=1001 pageId=root|perm_userassignrole_multi|1001 status=EDIT",
            "open perm_cachemonitor", "select treeentryentity 5", "set entityTypes bos_user", "do basedataloaddirect",
            "print");
        String shown = after(out, "open perm_cachemonitor");
        assertShows(shown, "5: pid=0 | longid=0!6 | cacheName=正在编辑权限的用户 | cachekey=editingPermUserId | cachevalue={\"1001\":\"1\"}",
            "success: 查询成功。", "cachekeytreeentryentity (2 rows)",
            "1: pid=1 | cachekeybdid=1001 | cachekeybdnumber=zhangsan | cachekeybdname=张三",
            "cachevaluetreeentryentity (0 rows)", "tabap: active tab cachekeytab");
    }
}
