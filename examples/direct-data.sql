-- Seed of the direct permission examples (examples/direct*.txt).
-- users: 10 the super admin (admin tag 10); 1001 张三 and 1002 李四 get permissions directly;
-- 1004 赵六 is a robot (user type 6); 1006 孙八 is disabled
INSERT INTO t_sec_usertype (fid, fnumber, fname, fispreset) VALUES (1, '01', '职员', '1');
INSERT INTO t_sec_usertype_l (fpkid, fid, flocaleid, fname) VALUES ('ut1', 1, 'zh_CN', '职员');
INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable, fisforbidden) VALUES (10, 'admin', 'admin', '1', '1', '0'), (1001, 'zhangsan', 'zhangsan', '1', '1', '0'), (1002, 'lisi', 'lisi', '1', '1', '0'), (1004, 'zhaoliu', 'zhaoliu', '6', '1', '0'), (1006, 'sunba', 'sunba', '1', '0', '0');
INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '超级管理员'), ('u1001', 1001, 'zh_CN', '张三'), ('u1002', 1002, 'zh_CN', '李四'), ('u1004', 1004, 'zh_CN', '赵六'), ('u1006', 1006, 'zh_CN', '孙八');
INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10');
-- two orgs (not a single-org tenant) and the org control type
INSERT INTO t_org_org (fid, fnumber, fname, fparentid) VALUES (100000, 'G01', '集团', 0), (100001, 'G01.01', '华东公司', 100000);
INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('o100000', 100000, 'zh_CN', '集团'), ('o100001', 100001, 'zh_CN', '华东公司');
INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fsystreefilter, fenable, fseq) VALUES ('CT1', 'DIM_ORG', '组织', 'bos_org', '0', '1', 1);
INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('CT1l', 'CT1', 'zh_CN', '组织');
-- permission log on
INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac');
INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000, '{"enablepermlog":true}');
-- cloud 财务云 with the apps 总账 (gl) and 应收 (ar) (extending no app: empty fmasterid); each app has one entity
INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLFI', 'FI', 1);
INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('c1', 'CLFI', 'zh_CN', '财务云');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus, ftype, fseq) VALUES ('APPGL', 'gl', 'CLFI', '', '2', '0', 1), ('APPAR', 'ar', 'CLFI', '', '2', '0', 2);
INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('a1', 'APPGL', 'zh_CN', '总账'), ('a2', 'APPAR', 'zh_CN', '应收');
INSERT INTO t_meta_appruntime (fid, fappid, fdeploystatus, fusertype) VALUES ('APPGL', 'gl', '2', '1,5'), ('APPAR', 'ar', '2', '1');
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid) VALUES ('gl_voucher', 'gl_voucher', 'APPGL'), ('ar_bill', 'ar_bill', 'APPAR');
INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('e1', 'gl_voucher', 'zh_CN', '凭证'), ('e2', 'ar_bill', 'zh_CN', '应收单');
INSERT INTO t_meta_bizunitrelform (fid, fbizappid, fformid) VALUES ('r1', 'APPGL', 'gl_voucher'), ('r2', 'APPAR', 'ar_bill');
-- permission items: 查看, 新增 on the voucher; 查看, 修改 on the receivable bill
INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47156aff000000ac', 'QXX0001', '查看'), ('4715a0df000000ac', 'QXX0002', '新增'), ('4715e1f1000000ac', 'QXX0003', '修改');
INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('p1', '47156aff000000ac', 'zh_CN', '查看'), ('p2', '4715a0df000000ac', 'zh_CN', '新增'), ('p3', '4715e1f1000000ac', 'zh_CN', '修改');
INSERT INTO t_perm_functionperm (fid, fdentitytypeid, fentitytypeid, fpermitemid, fseq) VALUES ('f1', 'gl_voucher', 'gl_voucher', '47156aff000000ac', 1), ('f2', 'gl_voucher', 'gl_voucher', '4715a0df000000ac', 2), ('f3', 'ar_bill', 'ar_bill', '47156aff000000ac', 1), ('f4', 'ar_bill', 'ar_bill', '4715e1f1000000ac', 2);
-- 李四 already holds 查看 on the voucher in 集团 directly
INSERT INTO t_perm_userperm (fid, fuserid, fdimtype, forgid, fisincludesuborg) VALUES ('UP1', 1002, 'DIM_ORG', 100000, '0');
INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid) VALUES ('UP1', 'UPD1', 1002, 'bos_org', 100000, '0', 'APPGL', 'gl_voucher', '47156aff000000ac');
-- the org entity (the object entity of the org control type)
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid) VALUES ('bos_org', 'bos_org', ' ');
INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('e0', 'bos_org', 'zh_CN', '组织');
-- the permission forms' own app (system cloud), for the permission log
INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('83bfebc800000bac', 'SYS', 0);
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus, ftype, fseq) VALUES ('0XWTKVOQW+ML', 'perm', '83bfebc800000bac', '', '2', '0', 0);
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid) VALUES ('perm_direct_perm_multi', 'perm_direct_perm_multi', '0XWTKVOQW+ML'), ('perm_userpermdetail', 'perm_userpermdetail', '0XWTKVOQW+ML'), ('perm_direct_disperm', 'perm_direct_disperm', '0XWTKVOQW+ML');
-- a second control type: user groups
INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fsystreefilter, fenable, fseq) VALUES ('CT2', 'DIM_USRGRP', '用户组', 'bos_usergroup', '0', '1', 2);
INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('CT2l', 'CT2', 'zh_CN', '用户组');
-- a data rule of the voucher
INSERT INTO t_perm_datarule (fid, fnumber, fname, fentitynum, fbizappid, fenable, fisdetail) VALUES (501, 'DR01', '本部门凭证', 'gl_voucher', 'APPGL', '1', '1');
INSERT INTO t_perm_datarule_l (fpkid, fid, flocaleid, fname) VALUES ('dr501', 501, 'zh_CN', '本部门凭证');
