-- 权限日志业务类型 (entity perm_permlogbusitype): the business types of the permission change log, preset.
CREATE TABLE t_perm_permlogbusitype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdesc VARCHAR(255) DEFAULT ' ' NOT NULL
);
INSERT INTO t_perm_permlogbusitype (fid, fnumber, fdesc) VALUES
 (1, 'dr_add_save', '数据规则-新增保存'),
 (2, 'dr_modify_save', '数据规则-修改保存'),
 (3, 'dr_enable', '数据规则-启用'),
 (4, 'dr_disable', '数据规则-禁用'),
 (5, 'opr_enable', '特殊数据权限-启用'),
 (6, 'opr_disable', '特殊数据权限-禁用'),
 (7, 'opr_del', '特殊数据权限-删除'),
 (8, 'busi_role_assignuser', '业务角色-分配用户'),
 (9, 'common_role_assignorguser', '通用角色-按组织分配用户'),
 (10, 'common_role_assignuserorg', '通用角色-按用户分配组织'),
 (11, 'ug_assign_user', '用户组-分配用户'),
 (12, 'userassignbusirole_save', '用户-分配业务角色'),
 (13, 'userassignrole_save', '用户-分配通用角色'),
 (14, 'userclearperm_save', '用户-清除权限'),
 (15, 'usercopyperm_save', '用户-复制权限'),
 (16, 'userdirect_disfun_save', '用户-直接禁用权'),
 (17, 'userdirect_disfunlist_import', '用户-直接禁用权引入'),
 (18, 'userdirect_save', '用户-直接授权'),
 (19, 'userdirectlist_import', '用户-直接授权引入'),
 (20, 'usergroup_manageuser', '用户组-管理用户'),
 (21, 'usergroup_syncbygroup', '用户组-按组同步'),
 (22, 'common_role_add_save', '通用角色-新增保存'),
 (23, 'common_role_modify_save', '通用角色-修改保存'),
 (24, 'common_role_enable', '通用角色-启用'),
 (25, 'common_role_disable', '通用角色-禁用'),
 (26, 'common_role_del', '通用角色-删除');
INSERT INTO t_perm_permlogbusitype (fid, fnumber, fdesc) VALUES
 (101, 'busirole_role_del', '业务角色-删除'),
 (102, 'busi_role_assignuserlist_del', '业务角色分配用户列表-删除'),
 (103, 'user_assignbusirolelist_del', '用户分配业务角色列表-删除'),
 (104, 'busi_role_assignuserlist_import', '业务角色分配用户列表-引入'),
 (105, 'userassignbusirolelist_import', '用户分配业务角色列表-引入');
INSERT INTO t_perm_permlogbusitype (fid, fnumber, fdesc) VALUES
 (201, 'common_role_assignuserlist_del', '通用角色分配用户列表-删除'),
 (202, 'user_assigncomrolelist_del', '用户分配通用角色列表-删除'),
 (203, 'common_role_assignuserlist_import', '通用角色分配用户列表-引入'),
 (204, 'userassignrolelist_import', '用户分配通用角色列表-引入'),
 (205, 'common_role_assignusrgrplist_del', '通用角色分配用户组列表-删除'),
 (206, 'usrgrp_assigncomrolelist_del', '用户组分配通用角色列表-删除'),
 (207, 'common_role_assignusrgrplist_import', '通用角色分配用户组列表-引入'),
 (208, 'usrgrpassignrolelist_import', '用户组分配通用角色列表-引入'),
 (209, 'usrgrpassignrole_save', '用户组-分配通用角色'),
 (210, 'common_role_assignusrgrp', '通用角色-分配用户组');
