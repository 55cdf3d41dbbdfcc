-- Seed data of the common-role example (examples/role.txt).
-- user types: 1 职员, 5 商务伙伴
INSERT INTO t_sec_usertype (fid, fnumber, fname, fispreset) VALUES (1, '01', '职员', '1'), (5, '05', '商务伙伴', '1');
INSERT INTO t_sec_usertype_l (fpkid, fid, flocaleid, fname) VALUES ('ut1', 1, 'zh_CN', '职员'), ('ut5', 5, 'zh_CN', '商务伙伴');
-- users: 10 the built-in super admin (limited to the system clouds in the permission trees);
-- 1001 张三 and 1002 李四 super admins (admin tag 10); 1005 钱七 holds no admin tag
INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable, fisforbidden) VALUES (10, 'admin', 'admin', '1', '1', '0'), (1001, 'zhangsan', 'zhangsan', '1', '1', '0'), (1002, 'lisi', 'lisi', '1', '1', '0'), (1005, 'qianqi', 'qianqi', '1', '1', '0');
INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '超级管理员'), ('u1001', 1001, 'zh_CN', '张三'), ('u1002', 1002, 'zh_CN', '李四'), ('u1005', 1005, 'zh_CN', '钱七');
INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10'), (11, 1001, '10'), (12, 1002, '10');
-- two orgs (not a single-org tenant) and the org dimension
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100000, 'G01', '集团'), (100001, 'G01.01', '华东公司');
INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fsystreefilter, fenable, fseq) VALUES ('DIM_ORG', 'DIM_ORG', '组织', 'bos_org', '0', '1', 1);
INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('CT1l', 'DIM_ORG', 'zh_CN', '组织');
-- permission log on (permission system parameters)
INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac');
INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000, '{"enablepermlog":true}');
-- cloud 财务云 with the apps 总账 (gl) and 应收 (ar), deployed, each its own master (no extension); each app has one entity
INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLFI', 'FI', 1);
INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('c1', 'CLFI', 'zh_CN', '财务云');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus, ftype, fseq) VALUES ('APPGL', 'gl', 'CLFI', 'APPGL', '2', '0', 1), ('APPAR', 'ar', 'CLFI', 'APPAR', '2', '0', 2);
INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('a1', 'APPGL', 'zh_CN', '总账'), ('a2', 'APPAR', 'zh_CN', '应收');
INSERT INTO t_meta_appruntime (fid, fappid, fdeploystatus) VALUES ('APPGL', 'gl', '2'), ('APPAR', 'ar', '2');
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid) VALUES ('gl_voucher', 'gl_voucher', 'APPGL'), ('ar_bill', 'ar_bill', 'APPAR');
INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('e1', 'gl_voucher', 'zh_CN', '凭证'), ('e2', 'ar_bill', 'zh_CN', '应收单');
-- the org entity (the entity of the voucher's 核算组织, whose property rules take org data rules)
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid) VALUES ('bos_org', 'bos_org', ' ');
INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('e0', 'bos_org', 'zh_CN', '组织');
INSERT INTO t_meta_bizunitrelform (fid, fbizappid, fformid) VALUES ('r1', 'APPGL', 'gl_voucher'), ('r2', 'APPAR', 'ar_bill');
-- permission items: 查看, 新增 on the voucher; 查看, 修改 on the receivable bill
INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47156aff000000ac', 'QXX0001', '查看'), ('4715a0df000000ac', 'QXX0002', '新增'), ('4715e1f1000000ac', 'QXX0003', '修改');
INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('p1', '47156aff000000ac', 'zh_CN', '查看'), ('p2', '4715a0df000000ac', 'zh_CN', '新增'), ('p3', '4715e1f1000000ac', 'zh_CN', '修改');
INSERT INTO t_perm_functionperm (fid, fdentitytypeid, fentitytypeid, fpermitemid, fseq) VALUES ('f1', 'gl_voucher', 'gl_voucher', '47156aff000000ac', 1), ('f2', 'gl_voucher', 'gl_voucher', '4715a0df000000ac', 2), ('f3', 'ar_bill', 'ar_bill', '47156aff000000ac', 1), ('f4', 'ar_bill', 'ar_bill', '4715e1f1000000ac', 2);
-- admin scheme with the top admin group 总部管理员组 (AG01)
INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 'S1', '管理方案', '1');
INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme) VALUES (501, 'AG01', '总部管理员组', 1, 1);
INSERT INTO t_perm_admingroup_l (fpkid, fid, flocaleid, fname) VALUES ('g501', 501, 'zh_CN', '总部管理员组');
-- 华南管理员组 (AG02) under it: the admin groups a role may be published to
INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fparentid, fadminscheme) VALUES (502, 'AG02', '华南管理员组', 2, 501, 1);
INSERT INTO t_perm_admingroup_l (fpkid, fid, flocaleid, fname) VALUES ('g502', 502, 'zh_CN', '华南管理员组');
-- 1003 王五 admin of 华南管理员组 only (no super admin): roles of other groups he may only view
INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable, fisforbidden) VALUES (1003, 'wangwu', 'wangwu', '1', '1', '0');
INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u1003', 1003, 'zh_CN', '王五');
INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (13, 1003, '1');
-- 华南管理员组 is in charge of the app 应收 only
INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1003, 502);
INSERT INTO t_perm_admingroupapp (fid, fadmingroupid, fbizappid) VALUES (1, 502, 'APPAR');
-- role group 财务类 (RG1): empty at first, a new role goes into it when it is focused in the list's tree
INSERT INTO t_perm_rolegroup (fid, fnumber, fname) VALUES ('RG1', 'RG01', '财务类');
-- roles: R001 出纳 (gl: voucher 查看, published to AG01), R002 会计 (disabled), R003 系统管理 (preset),
-- R004 销售 (used by the business role BR01)
INSERT INTO t_perm_role (fid, fnumber, fname, fenable, froletype, fbizdomainid, fissystem, fusescope) VALUES ('r1', 'R001', '出纳', '1', '1', 'APPGL', '0', '1'), ('r2', 'R002', '会计', '0', '1,5', 'APPGL', '0', '2'), ('r3', 'R003', '系统管理', '1', '1', ' ', '1', '2'), ('r4', 'R004', '销售', '1', '1', 'APPAR', '0', '2');
INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES ('rl1', 'r1', 'zh_CN', '出纳'), ('rl2', 'r2', 'zh_CN', '会计'), ('rl3', 'r3', 'zh_CN', '系统管理'), ('rl4', 'r4', 'zh_CN', '销售');
INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rp1', 'r1', 'APPGL', 'gl_voucher', '47156aff000000ac'), ('rp2', 'r2', 'APPGL', 'gl_voucher', '4715a0df000000ac'), ('rp4', 'r4', 'APPAR', 'ar_bill', '47156aff000000ac');
INSERT INTO t_perm_admingrouprole (fid, froleid, fadmingroupid, fmodifiable, fseq) VALUES (801, 'r1', 501, '1', 1);
INSERT INTO t_perm_bizrole (fid, fnumber, fname) VALUES (9001, 'BR01', '销售业务角色');
INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid, fseq) VALUES (1, 9001, 'r4', 1);
-- a data rule on the voucher: 本人凭证
INSERT INTO t_perm_datarule (fid, fnumber, fname, fentitynum, fbizappid, fenable, fisdetail) VALUES (701, 'DR001', '本人凭证', 'gl_voucher', 'APPGL', '1', '1');
INSERT INTO t_perm_datarule_l (fpkid, fid, flocaleid, fname) VALUES ('dr701', 701, 'zh_CN', '本人凭证');
-- runtime entity info (names searched in the function tree; the report check reads fmodeltype)
INSERT INTO t_meta_mainentityinfo (fid, fnumber, fdentityid, fmodeltype) VALUES ('gl_voucher', 'gl_voucher', 'gl_voucher', 'BillFormModel'), ('ar_bill', 'ar_bill', 'ar_bill', 'BillFormModel');
INSERT INTO t_meta_mainentityinfo_l (fpkid, fid, flocaleid, fname) VALUES ('m1', 'gl_voucher', 'zh_CN', '凭证'), ('m2', 'ar_bill', 'zh_CN', '应收单');
-- field-permission schemes: 金额字段 (ordinary) and 身份证号 (sensitive fields)
INSERT INTO t_perm_fieldscheme (fid, fnumber, fname, fenable, fsensitive) VALUES (601, 'FPS01', '金额字段', '1', '0'), (602, 'FPS02', '身份证号', '1', '1');
INSERT INTO t_perm_fieldscheme_l (fpkid, fid, flocaleid, fname) VALUES ('fs1', 601, 'zh_CN', '金额字段'), ('fs2', 602, 'zh_CN', '身份证号');
