-- Seed data of the business-role examples (examples/bizrole.txt, examples/bizrole-import.txt).
-- user types: 1 职员, 2 外部人员, 3 供应商, 6 机器人
INSERT INTO t_sec_usertype (fid, fnumber, fname, fispreset) VALUES (1, '01', '职员', '1'), (2, '02', '外部人员', '1'), (3, '03', '供应商', '1'), (6, '06', '机器人', '1');
-- users: 10 and 11 super admins (admin tag 10, also super users); 1001 张三, 1002 李四 (types 1 and 2),
-- 1003 王五, 1004 赵六 (in org 100002); 1005 钱七 is external (type 2); 1006 孙八 is disabled; 1008 is a robot
INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable, fisforbidden) VALUES (10, 'admin', 'admin', '1', '1', '0'), (1001, 'zhangsan', 'zhangsan', '1', '1', '0'), (1002, 'lisi', 'lisi', '1,2', '1', '0'), (1003, 'wangwu', 'wangwu', '1', '1', '0'), (1004, 'zhaoliu', 'zhaoliu', '1', '1', '0'), (1005, 'qianqi', 'qianqi', '2', '1', '0'), (1006, 'sunba', 'sunba', '1', '0', '0'), (1008, 'robot01', 'robot01', '6', '1', '0'), (11, 'admin2', 'admin2', '1', '1', '0');
INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '超级管理员'), ('u1001', 1001, 'zh_CN', '张三'), ('u1002', 1002, 'zh_CN', '李四'), ('u1003', 1003, 'zh_CN', '王五'), ('u1004', 1004, 'zh_CN', '赵六'), ('u1005', 1005, 'zh_CN', '钱七'), ('u1006', 1006, 'zh_CN', '孙八'), ('u1008', 1008, 'zh_CN', '机器人一号'), ('u11', 11, 'zh_CN', '第二管理员');
INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10'), (11, 11, '10');
INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('su10', 10), ('su11', 11);
-- orgs and the org dimension
INSERT INTO t_org_org (fid, fnumber, fname, fparentid) VALUES (100000, 'G01', '集团', 0), (100001, 'G01.01', '华东公司', 100000), (100002, 'G01.02', '华南公司', 100000);
INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('o0', 100000, 'zh_CN', '集团'), ('o1', 100001, 'zh_CN', '华东公司'), ('o2', 100002, 'zh_CN', '华南公司');
INSERT INTO t_sec_userposition (fentryid, fid, fdptid) VALUES (1, 1001, 100001), (2, 1002, 100001), (3, 1003, 100002), (4, 1004, 100002);
INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fsystreefilter, fenable, fseq) VALUES ('ct1', 'DIM_ORG', '组织', 'bos_org', '1', '1', 1);
INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('ct1l', 'ct1', 'zh_CN', '组织');
-- an app with one entity and two permission items (查询, 新增)
INSERT INTO t_meta_bizcloud (fid, fnumber) VALUES ('CLOUD1', 'scm');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('APP1', 'sm', 'CLOUD1');
INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('a1', 'APP1', 'zh_CN', '销售管理');
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, ftype, fpermctrltype) VALUES ('sm_salorder', 'sm_salorder', 'APP1', '0', 'bos_org');
INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('e1', 'sm_salorder', 'zh_CN', '销售订单');
INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('PI_VIEW', 'view', '查询'), ('PI_NEW', 'new', '新增'), ('80513208000000ac', 'assign', '分配');
-- common roles with their permissions
INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('ROLE_SALES', 'R_SALES', '销售员', '1'), ('ROLE_VIEW', 'R_VIEW', '只读查询', '1');
INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES ('r1', 'ROLE_SALES', 'zh_CN', '销售员'), ('r2', 'ROLE_VIEW', 'zh_CN', '只读查询');
INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rp1', 'ROLE_SALES', 'APP1', 'sm_salorder', 'PI_NEW'), ('rp2', 'ROLE_VIEW', 'APP1', 'sm_salorder', 'PI_VIEW');
-- business role groups and business roles (user types: BR001 职员, BR002 职员 and 外部人员, BR003 供应商)
INSERT INTO t_perm_bizrolegroup (fid, fnumber, fname) VALUES (300, 'G_SALES', '销售类');
INSERT INTO t_perm_bizrolegroup_l (fpkid, fid, flocaleid, fname) VALUES ('g300', 300, 'zh_CN', '销售类');
INSERT INTO t_perm_bizrole (fid, fnumber, fname, fusertype, fgroupid, fenable) VALUES (2001, 'BR001', '华东销售员', '1', 300, '1'), (2002, 'BR002', '客户经理', '1,2', 300, '1'), (2003, 'BR003', '供应商对账', '3', 300, '1');
INSERT INTO t_perm_bizrole_l (fpkid, fid, flocaleid, fname) VALUES ('b1', 2001, 'zh_CN', '华东销售员'), ('b2', 2002, 'zh_CN', '客户经理'), ('b3', 2003, 'zh_CN', '供应商对账');
INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid, fseq) VALUES (1, 2001, 'ROLE_SALES', 1), (2, 2001, 'ROLE_VIEW', 2), (3, 2002, 'ROLE_VIEW', 1), (4, 2003, 'ROLE_VIEW', 1);
INSERT INTO t_perm_bizroleorg (fentryid, fid, fdimtype, forgid, fisincludesuborg, fseq) VALUES (1, 2001, 'bos_org', 100001, '1', 1), (2, 2002, 'bos_org', 100000, '1', 1), (3, 2003, 'bos_org', 100002, '0', 1);
INSERT INTO t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid, fseq) VALUES (1, 2001, 'APP1', 'sm_salorder', 'PI_VIEW', 1);
-- 李四 holds 客户经理 already
INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid, fstarttime, fendtime, ffromtypedesc) VALUES (9001, 1002, 2002, '2024-01-01 00:00:00', '2999-12-31 23:59:59', '业务角色-分配用户');
-- permission system parameters: validity periods, the permission log, change notices and "admins see only
-- the users in their charge" on
INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac');
INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000, '{"enablevalidatetime":true,"enablepermlog":true,"authoritychangenotice":true,"enablejustshowadmincharged":true}');
INSERT INTO t_sec_usertype_l (fpkid, fid, flocaleid, fname) VALUES ('t1', 1, 'zh_CN', '职员'), ('t2', 2, 'zh_CN', '外部人员'), ('t3', 3, 'zh_CN', '供应商'), ('t6', 6, 'zh_CN', '机器人');
-- the permission management app (its forms log under it)
INSERT INTO t_meta_bizcloud (fid, fnumber) VALUES ('83bfebc8000017ac', 'bos');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('0XWTKVOQW+ML', 'perm', '83bfebc8000017ac');
-- the designs of the business-role entities, in the permission management app
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, ftype) VALUES ('perm_busirole', 'perm_busirole', '0XWTKVOQW+ML', '0'), ('perm_userbizrole', 'perm_userbizrole', '0XWTKVOQW+ML', '0');
-- 12 华东管理员: an admin (tag 2) of the admin group 501 (scheme 1), in charge of the org 华东公司 (张三, 李四);
-- the role R_BRADMIN would let him save business-role assignments (perm item 80513208000000ac) -- given later
INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype) VALUES (12, 'eastadmin', 'eastadmin', '1');
INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u12', 12, 'zh_CN', '华东管理员');
INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (12, 12, '2');
INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 'S01', '默认方案', '1');
INSERT INTO t_perm_admingroup (fid, fnumber, fname, fadminscheme) VALUES (501, 'AG_EAST', '华东管理员组', 1);
INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 12, 501);
INSERT INTO t_perm_admingrouporg (fid, fadmingroupid, forgid, fincludesub) VALUES (1, 501, 100001, '1');
INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('ROLE_BRADMIN', 'R_BRADMIN', '业务角色维护', '1');
INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rp9', 'ROLE_BRADMIN', '0XWTKVOQW+ML', 'perm_busirole', '80513208000000ac');
-- the org entity's design (the org dimension's objects), not itself permission-controlled
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, ftype, fpermctrltype) VALUES ('bos_org', 'bos_org', ' ', '0', ' ');
INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('e0', 'bos_org', 'zh_CN', '组织');
