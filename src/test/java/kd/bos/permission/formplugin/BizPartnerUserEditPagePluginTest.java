/*
 * Drives the business-partner user edit form with scripts that start from the list tests' data,
 * and checks what it shows. The checks cover fields prefilled from the list's partner filter, the
 * type combo, details copied from a linked user, pickers scoped by login, linking by phone or
 * e-mail, the refusal of admin contacts, the confirm when a partner already has an admin, and
 * import of type numbers. seedThen hands each script to BizPartnerUserListPluginTest.seedThen,
 * which puts that class's SEED first and runs it. Both classes therefore share one data set.
 */
package kd.bos.permission.formplugin;

import org.junit.Test;

/**
 * A business-partner user (form bos_bizpartneruser, plug-in BizPartnerUserEditPagePlugin): the new
 * user prefilled from the list's partner filter, the type combo and the linked user's details, the
 * scoped pickers, linking an existing user by phone or e-mail, the generated user name, and one admin
 * a partner, on the data of {@link BizPartnerUserListPluginTest#SEED}.
 */
public class BizPartnerUserEditPagePluginTest extends ScriptTestBase {

    /**
     * Returns the run's output text rather than a script array, so each test gets printed results
     * directly.
     */
    private static String seedThen(String... lines) throws Exception {
        return BizPartnerUserListPluginTest.seedThen(lines);
    }

    @Test
    public void aNewUserTakesThePartnerChosenInTheListsFilterAsASupplierWithoutAUser() throws Exception {
        // Focusing node 802 and filtering on it before tblnew is what prefills the partner; the
        // expected form pairs partner 802 with an empty user and type 3.
        String out = seedThen("login 10", "list bos_bizpartneruser", "node 802", "filter bizpartner.id=802",
            "item tblnew", "print");
        assertShows(after(out, "item tblnew"), "form opened: bos_bizpartneruser (MainNewTabPage, ADDNEW)",
            "bizpartner = 802 乙供应商", "user = \n", "usertype = 3", "type = 3");
    }

    @Test
    public void aPartnerUserShowsTheExternalTypesAndTheLinkedUsersCurrentDetails() throws Exception {
        // The UPDATE makes row 9004's own phone, e-mail and user name differ from user 2004's, so
        // the expected values can only come from the linked user.
        String out = seedThen("sql UPDATE t_bd_bizpartneruser SET fphone = '000', femail = 'old@x', fusername = '旧名' WHERE fid = 9004",
            "login 10", "list bos_bizpartneruser", "open bos_bizpartneruser 9004", "print");
        // the visible external types by number (供应商 3, 客户 4; the admins' type 7 is not visible, the
        // disabled type 5 is hidden)
        assertShows(after(out, "open bos_bizpartneruser 9004"), "user = 2004 孙丽", "type = 3,4",
            "phone = 13900002004", "email = sunli@partner-b.example", "username = 孙丽", "userfullname = sunli",
            "type: items [4 客户, ", "3 供应商]");
        // The internal type 1 must be absent from the items as well, not only the hidden and
        // disabled types.
        assertNotShows(after(out, "open bos_bizpartneruser 9004"), "管理员]", "职员", "停用类型");
    }

    @Test
    public void thePickersAreScopedToTheAdminsOrgsAndForAnInternalUserToInternalPartners() throws Exception {
        // User 1005 is admin of org 200 only, so its org picker is limited to id 200. Once the
        // user is set to 1005, whose type 1 is internal, the partner picker requires a non-zero
        // internal_company. The super admin 10 gets an unfiltered org picker.
        String out = seedThen("login 1005", "list bos_bizpartneruser", "open bos_bizpartneruser", "f7 org", "f7 bizpartner",
            "print", "close", "open bos_bizpartneruser", "set user 1005", "f7 bizpartner", "print", "close",
            "login 10", "open bos_bizpartneruser", "f7 org", "print");
        // indexOf finds the first org picker and the first close, so this slice covers only the
        // first form, before any user is set.
        String external = out.substring(out.indexOf("> f7 org"), out.indexOf("> close"));
        assertShows(external, "org: picker open on bos_org filters [id in ([200])]", "bizpartner: picker open on bos_bizpartner filters []");
        assertShows(after(out, "set user 1005"), "bizpartner: picker open on bos_bizpartner filters [internal_company != 0]");
        assertShows(after(out, "login 10"), "org: picker open on bos_org filters []");
    }

    @Test
    public void typingThePhoneOrEmailOfAPartnerUserLinksThatUserAndANameGivesAUserName() throws Exception {
        // Three separate new forms are opened: one linked by phone, one by e-mail and one with
        // only a user name.
        String out = seedThen("login 10", "list bos_bizpartneruser", "open bos_bizpartneruser", "set bizpartner 801",
            "set phone 13900002004", "print", "close",
            "open bos_bizpartneruser", "set email hanmei@partner-a.example", "print", "close",
            "open bos_bizpartneruser", "set username 王小明", "print");
        // The first close ends the phone case, so the e-mail and name cases are outside this
        // slice.
        String byPhone = out.substring(out.indexOf("> set phone"), out.indexOf("> close"));
        assertShows(byPhone, "user = 2004 孙丽", "email = sunli@partner-b.example", "username = 孙丽", "userfullname = sunli",
            "userfullname: disabled", "username: disabled");
        String byEmail = after(out, "set email");
        assertShows(byEmail, "user = 2002 韩梅", "phone = 13900002002", "userfullname = hanmei");
        // without a linked user the name's spelling becomes the user name ("wxm" with the stand-in's initials)
        assertShows(after(out, "set username 王小明"), "username = 王小明", "userfullname = wxm", "user = \n");
    }

    @Test
    public void anAdminsPhoneOrEmailIsRefusedAndBlocksTheNextSaveOnce() throws Exception {
        String out = seedThen("login 10", "list bos_bizpartneruser", "open bos_bizpartneruser", "set bizpartner 801",
            "set username 新用户", "set phone 13800000010", "print", "do save", "print",
            "sql SELECT COUNT(*) AS blocked FROM t_bd_bizpartneruser", "do save", "print",
            "sql SELECT COUNT(*) AS saved FROM t_bd_bizpartneruser", "close",
            "open bos_bizpartneruser", "set email admin@example.com", "print");
        String refused = out.substring(out.indexOf("> set phone"), out.indexOf("> do save"));
        assertShows(refused, "tip: 管理员不可添加为商务伙伴用户。", "phone = \n", "user = \n");
        // Starts at the first save, the one that follows the refused phone, and ends at the count
        // query labelled blocked.
        String blocked = out.substring(out.indexOf("> do save"), out.indexOf("> sql SELECT COUNT(*) AS blocked"));
        assertNotShows(blocked, "保存成功");
        // Four is the number of seeded partner-user rows, so the blocked save added none.
        assertShows(out, "blocked=4");
        assertShows(after(out, "do save"), "success: 保存成功", "saved=5");
        assertShows(after(out, "set email admin@example.com"), "tip: 该邮箱属于管理员邮箱。", "email = \n");
    }

    @Test
    public void makingAUserThePartnersAdminAsksToReplaceTheOtherAdminWhoIsThenDemoted() throws Exception {
        // Row 9002 belongs to partner 801, whose admin is 9001. Cancel leaves both flags as they
        // were, and a second save confirmed with Yes swaps them.
        String out = seedThen("login 10", "list bos_bizpartneruser", "node 801",
            "open bos_bizpartneruser 9002", "set isadmin true", "do save", "print", "confirm Cancel",
            "sql SELECT fid, fisadmin FROM t_bd_bizpartneruser WHERE fbizpartnerid = 801 ORDER BY fid",
            "do save", "confirm Yes", "print",
            "sql SELECT fid, fisadmin FROM t_bd_bizpartneruser ORDER BY fid");
        assertShows(after(out, "open bos_bizpartneruser 9002"), "confirm: 此商务伙伴已存在管理员，是否要替换。 [OK/Cancel] (setNotAdminConfirm)");
        assertShows(after(out, "confirm Cancel"), "0: fid=9001 | fisadmin=1", "1: fid=9002 | fisadmin=0");
        String replaced = after(out, "confirm Yes");
        assertShows(replaced, "success: 保存成功", "form closed: bos_bizpartneruser", "== list bos_bizpartneruser",
            "isadmin=true", "0: fid=9001 | fisadmin=0", "1: fid=9002 | fisadmin=1",
            // the other partner keeps its admin
            "2: fid=9003 | fisadmin=1");
    }

    @Test
    public void theFirstAdminOfAPartnerIsSavedWithoutAConfirm() throws Exception {
        // Clearing 9003's flag leaves partner 802 without an admin, so marking 9004 saves with no
        // confirm.
        String out = seedThen("sql UPDATE t_bd_bizpartneruser SET fisadmin = '0' WHERE fid = 9003",
            "login 10", "list bos_bizpartneruser", "open bos_bizpartneruser 9004", "set isadmin true", "do save", "print",
            "sql SELECT fid, fisadmin FROM t_bd_bizpartneruser WHERE fbizpartnerid = 802 ORDER BY fid");
        String saved = after(out, "do save");
        assertShows(saved, "success: 保存成功", "0: fid=9003 | fisadmin=0", "1: fid=9004 | fisadmin=1");
        assertNotShows(saved, "confirm:");
    }

    @Test
    public void anImportTurnsTypeNumbersIntoIdsAndRefusesARowWithAnUnknownType() throws Exception {
        // row 1: supplier,customer; row 2: supplier,vendor (no such type)
        String out = seedThen("login 10", "importform bos_bizpartneruser examples/bizpartneruser-import.json", "print",
            "sql SELECT fbizpartnerid, fusername, fphone, ftype FROM t_bd_bizpartneruser WHERE fid > 9999 ORDER BY fid");
        // Only row 1 is written, with partner 802 and its type numbers stored as ids 3,4; fid >
        // 9999 keeps the seeded rows out of the count.
        assertShows(after(out, "importform"), "import row 1: saved",
            "import row 2 refused: “类型” 不正确，请查询人员类型列表，填写正确的编码。",
            "0: fbizpartnerid=802 | fusername=周强 | fphone=13900002101 | ftype=3,4", "(1 rows)");
    }
}
