-- Seed of the user-group examples (usergroup.txt, usergrouplist.txt, usergrouptree.txt).
-- Users: 10 the super admin (admin tag "10", super user); 1001 张三 locked after 5 wrong
-- passwords; 1002 李四 (user types 1 and 2, no phone or e-mail); 1003 王五 locked; 1004 赵六 a robot
-- (user type 6); 1005 钱七 user type 2, forbidden; 1006 孙八 disabled; 1007 周九 without a chat
-- account; 1008 吴十 an admin of an admin group in charge of org 100002 (研发中心) only.
INSERT INTO t_sec_user (fid, fnumber, fusername, fphone, femail, fusertype, fenable, fisforbidden, fislocked, ferrcount, fopenid) VALUES
 (10, 'admin', 'admin', '13800000010', 'admin@example.com', '1', '1', '0', '0', 0, 'open-admin'),
 (1001, 'zhangsan', 'zhangsan', '13800001001', 'zhangsan@example.com', '1', '1', '0', '1', 5, 'open-1001'),
 (1002, 'lisi', 'lisi', ' ', ' ', '1,2', '1', '0', '0', 0, 'open-1002'),
 (1003, 'wangwu', 'wangwu', '13800001003', ' ', '1', '1', '0', '1', 6, 'open-1003'),
 (1004, 'zhaoliu', 'zhaoliu', ' ', ' ', '6', '1', '0', '0', 0, ' '),
 (1005, 'qianqi', 'qianqi', '13800001005', ' ', '2', '1', '1', '0', 0, ' '),
 (1006, 'sunba', 'sunba', '13800001006', ' ', '1', '0', '0', '0', 0, ' '),
 (1007, 'zhoujiu', 'zhoujiu', '13800001007', ' ', '1', '1', '0', '0', 0, ' '),
 (1008, 'wushi', 'wushi', '13800001008', ' ', '1', '1', '0', '0', 0, ' ');
INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES
 ('u10', 10, 'zh_CN', '超级管理员'), ('u1001', 1001, 'zh_CN', '张三'), ('u1002', 1002, 'zh_CN', '李四'),
 ('u1003', 1003, 'zh_CN', '王五'), ('u1004', 1004, 'zh_CN', '赵六'), ('u1005', 1005, 'zh_CN', '钱七'),
 ('u1006', 1006, 'zh_CN', '孙八'), ('u1007', 1007, 'zh_CN', '周九'), ('u1008', 1008, 'zh_CN', '吴十');
-- orgs and the users' main jobs
INSERT INTO t_org_org (fid, fnumber, fname, fparentid) VALUES (100000, 'HQ', '总部', 0), (100001, 'FIN', '财务中心', 100000), (100002, 'RD', '研发中心', 100000);
INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('o100000', 100000, 'zh_CN', '总部'), ('o100001', 100001, 'zh_CN', '财务中心'), ('o100002', 100002, 'zh_CN', '研发中心');
INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid, fposition, fispartjob) VALUES
 (1, 1001, 0, 100001, '会计', '0'), (2, 1002, 0, 100001, '出纳', '0'), (3, 1003, 0, 100002, '工程师', '0'),
 (4, 1007, 0, 100002, '测试', '0'), (5, 1008, 0, 100002, '经理', '0');
-- the super admin; 吴十 is an administrator (tag "1") in an admin group of the enabled scheme, in charge of 研发中心
INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10'), (11, 1008, '1');
INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('su10', 10);
INSERT INTO t_perm_adminscheme (fid, fnumber, fenable) VALUES (1, 'SCHEME', '1');
INSERT INTO t_perm_admingroup (fid, fnumber, fadminscheme) VALUES (11, 'AG_RD', 1);
INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (21, 1008, 11);
INSERT INTO t_perm_admingrouporg (fid, fadmingroupid, forgid, fincludesub) VALUES (31, 11, 100002, '0');
-- permission system parameters: permission log on, passwords reset to the initial password
INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac');
INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000, '{"enablepermlog":true,"resetinitpwd":true,"initpassword":"Init#2026"}');
-- user-group classifications (1404221671421785088 未分类 is preset) and groups:
-- 未分类: 财务部 (会计组, 出纳组), 研发部, 空组; 区域: 华南区 (synced by rule: user type 2); 张三 is in 财务部,
-- 研发部 and (brought in by an earlier sync) 华南区
INSERT INTO t_perm_usrgrpstd (fid, fnumber, fname) VALUES (2001, '001', '区域');
INSERT INTO t_perm_usrgrpstd_l (fpkid, fid, flocaleid, fname) VALUES ('std2001', 2001, 'zh_CN', '区域');
INSERT INTO t_sec_usergroup (fid, fnumber, fparentid, fusrgrpstdid) VALUES
 (3001, 'G01', 0, 1404221671421785088), (3002, 'G0101', 3001, 1404221671421785088),
 (3003, 'G0102', 3001, 1404221671421785088), (3004, 'G02', 0, 1404221671421785088),
 (3005, 'G03', 0, 1404221671421785088), (3101, 'R01', 0, 2001);
INSERT INTO t_sec_usergroup_l (fpkid, fid, flocaleid, fname) VALUES
 ('g3001', 3001, 'zh_CN', '财务部'), ('g3002', 3002, 'zh_CN', '会计组'), ('g3003', 3003, 'zh_CN', '出纳组'),
 ('g3004', 3004, 'zh_CN', '研发部'), ('g3005', 3005, 'zh_CN', '空组'), ('g3101', 3101, 'zh_CN', '华南区');
INSERT INTO t_sec_usergroupstaff (fid, fusergroupid, fuserid, fsource) VALUES
 (1, 3001, 1001, '1'), (2, 3002, 1002, '1'), (3, 3003, 1006, '1'), (4, 3004, 1003, '1'), (5, 3004, 1007, '1'),
 (6, 3101, 1001, '2'), (7, 3101, 1007, '1'), (8, 3004, 1001, '1');
INSERT INTO t_perm_usrgrpsyncrule (fid, fusrgrpid, ffilter, fenable) VALUES
 (1, 3101, '{"p":"usertype","cp":"like","v":"%2%","vt":"String"}', '1');
-- 研发部 holds a common role (its members leave it when their permissions are cleared)
INSERT INTO t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid) VALUES ('ugr1', 3004, 'r_dev', 'DIM_ORG', 100002);
-- 王五's own permissions: a role and a direct grant
INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r_dev', 'R_DEV', '研发', '1');
INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid) VALUES ('ur1003', 1003, 'r_dev', 'DIM_ORG', 100002);
INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid) VALUES ('up1003', 'upe1003', 1003, 'DIM_ORG', 100002, '0XWTKVOQW+ML', 'bos_user', '47150e89000000ac');
-- the permission management app (its cloud is named in the permission log) and the old-mode admin
-- record of the super admin (read when a chat member has no chat account)
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('0XWTKVOQW+ML', 'perm', '83bfebc8000017ac');
INSERT INTO t_perm_admin (fid, fuserid, fadmintype, ftype) VALUES (1, 10, 1, '10');
-- the permission items 新增 / 删除, and 吴十's role granting 新增 (not 删除) on the user groups of the base-data app
INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47156aff000000ac', 'QXX0002', '新增'), ('4715e1f1000000ac', 'QXX0004', '删除');
INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('pi1', '47156aff000000ac', 'zh_CN', '新增'), ('pi2', '4715e1f1000000ac', 'zh_CN', '删除');
INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r_ugmaint', 'R_UG', '用户组维护', '1');
INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid) VALUES ('ur1008', 1008, 'r_ugmaint', 'DIM_ORG', 100000);
INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rp_ug1', 'r_ugmaint', '83bfebc8000037ac', 'bos_usrgrp', '47156aff000000ac');
-- the org control type (the direct-assignment form opened from a user's link shows its tab)
INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fsystreefilter, fenable, fseq) VALUES ('CT1', 'DIM_ORG', '组织', 'bos_org', '0', '1', 1);
INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('CT1l', 'CT1', 'zh_CN', '组织');
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid) VALUES ('bos_org', 'bos_org', ' ');
