package kd.bos.permission.formplugin.task;

/**
 * 权限动态表单-用户组分配通用角色(多维度),背景任务类: applies one user group's staged role/dimension edits.
 *
 * The form stages its edits in the page cache (see MultiDimAssignPermPlugin): rows loaded and
 * changed (DimUserEdit lists: INSERT, UPDATE, DELETE), left rows deleted before they were loaded
 * ("role$id" or "dimType$dimId"), and batch additions ("role$id1$id2" → ["dimType$dimId"], or
 * "dimType$dimId1$dimId2" → ["role$id"]). This task writes them to t_perm_usrgrprole in one
 * transaction (batch additions already stored are skipped), then clears the login orgs and form
 * rights of the groups' members, gives the members of newly assigned groups the licence groups of
 * the roles' apps, writes the permission log and clears the permission caches.
 *
 * The logic is RoleAssignUsrGrpMultiTask's with the subject and the other side swapped; this class
 * gives its own logger, message keys, texts and log type.
 */
public class UsrGrpAssignRoleMultiTask extends RoleAssignUsrGrpMultiTask {

    public UsrGrpAssignRoleMultiTask() {
        super(UsrGrpAssignRoleMultiTask.class, "usrgrp", "role", "usrGrp", "请选择用户组", "usrgrpassignrole_save");
    }
}
