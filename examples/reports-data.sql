-- Permissions seeded for examples/reports.txt (the permission reports).
-- users: 10 super admin (a super user); 1001 张三 (role 采购员 at 华东公司, direct data rules and field
-- permission); 1002 李四 (role 物料查看 at 华南公司, a direct grant and a direct denial, a field scheme);
-- 1003 王五 (business role 采购主管, an admin group); 1004 赵六 (disabled; in user group 采购组).
INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable, fisforbidden) VALUES (10, 'admin', 'admin', '1', '1', '0'), (1001, 'zhangsan', 'zhangsan', '1', '1', '0'), (1002, 'lisi', 'lisi', '1', '1', '0'), (1003, 'wangwu', 'wangwu', '1', '1', '0'), (1004, 'zhaoliu', 'zhaoliu', '1', '0', '0');
INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '超级管理员'), ('u1001', 1001, 'zh_CN', '张三'), ('u1002', 1002, 'zh_CN', '李四'), ('u1003', 1003, 'zh_CN', '王五'), ('u1004', 1004, 'zh_CN', '赵六');
INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10');
INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('su10', 10);

-- organizations and the org control type (permission dimension)
INSERT INTO t_org_org (fid, fnumber, fname, fparentid) VALUES (100000, 'G', '集团', 0), (100001, 'E', '华东公司', 100000), (100002, 'S', '华南公司', 100000);
INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('o0', 100000, 'zh_CN', '集团'), ('o1', 100001, 'zh_CN', '华东公司'), ('o2', 100002, 'zh_CN', '华南公司');
INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fsystreefilter, fenable, fseq) VALUES ('CT_ORG', 'DIM_ORG', '组织', 'bos_org', '1', '1', 1);
INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('ct1', 'CT_ORG', 'zh_CN', '组织');

-- clouds, apps (APP_PMX extends 采购管理; an app that extends none has an empty fmasterid), business objects and their permission control types
INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLOUD_BD', 'bdcloud', 1), ('CLOUD_SCM', 'scmcloud', 2);
INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('c1', 'CLOUD_BD', 'zh_CN', '基础服务云'), ('c2', 'CLOUD_SCM', 'zh_CN', '供应链云');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus, fseq, finheritpath) VALUES ('APP_BD', 'bd', 'CLOUD_BD', '', '2', 1, ' '), ('APP_PM', 'pm', 'CLOUD_SCM', '', '2', 2, ' '), ('APP_PMX', 'pmx', 'CLOUD_SCM', 'APP_PM', '2', 3, 'APP_PM');
INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('a1', 'APP_BD', 'zh_CN', '基础资料'), ('a2', 'APP_PM', 'zh_CN', '采购管理'), ('a3', 'APP_PMX', 'zh_CN', '采购管理扩展');
INSERT INTO t_meta_appruntime_l (fpkid, fappid, flocaleid, fname) VALUES ('ar1', 'bd', 'zh_CN', '基础资料'), ('ar2', 'pm', 'zh_CN', '采购管理');
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, fmodeltype) VALUES ('bd_material', 'bd_material', 'APP_BD', 'BaseFormModel'), ('bd_supplier', 'bd_supplier', 'APP_BD', 'BaseFormModel'), ('pm_purorder', 'pm_purorder', 'APP_PM', 'BillFormModel');
INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('e1', 'bd_material', 'zh_CN', '物料'), ('e2', 'bd_supplier', 'zh_CN', '供应商'), ('e3', 'pm_purorder', 'zh_CN', '采购订单');
INSERT INTO t_meta_formdesign (fid, fnumber, fentityid, fbizappid, fmasterid) VALUES ('bd_material', 'bd_material', 'bd_material', 'APP_BD', ' '), ('bd_supplier', 'bd_supplier', 'bd_supplier', 'APP_BD', ' '), ('pm_purorder', 'pm_purorder', 'pm_purorder', 'APP_PM', ' '), ('pmx_purorder_ext', 'pmx_purorder_ext', 'pm_purorder', 'APP_PMX', 'pm_purorder');
INSERT INTO t_meta_mainentityinfo (fid, fnumber, fdentityid, fmodeltype, fbizappid) VALUES ('bd_material', 'bd_material', 'bd_material', 'BaseFormModel', 'APP_BD'), ('bd_supplier', 'bd_supplier', 'bd_supplier', 'BaseFormModel', 'APP_BD'), ('pm_purorder', 'pm_purorder', 'pm_purorder', 'BillFormModel', 'APP_PM');
INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('ct_bd_material', 'bd_material', 'CtrlType', 9, '{"dims":["DIM_ORG"]}'), ('ct_bd_supplier', 'bd_supplier', 'CtrlType', 9, '{"dims":["DIM_ORG"]}'), ('ct_pm_purorder', 'pm_purorder', 'CtrlType', 9, '{"dims":["DIM_ORG"]}');
INSERT INTO t_perm_bizobjapp (fid, fbizappid, fbizobjid) VALUES ('boa1', 'APP_BD', 'bd_material'), ('boa2', 'APP_BD', 'bd_supplier'), ('boa3', 'APP_PM', 'pm_purorder');

-- permission items and the items each business object offers
INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47150e89000000ac', 'QXX0001', '查看'), ('47156aff000000ac', 'QXX0002', '新增'), ('4715a0df000000ac', 'QXX0003', '修改'), ('4715e1f1000000ac', 'QXX0004', '删除');
INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('pi1', '47150e89000000ac', 'zh_CN', '查看'), ('pi2', '47156aff000000ac', 'zh_CN', '新增'), ('pi3', '4715a0df000000ac', 'zh_CN', '修改'), ('pi4', '4715e1f1000000ac', 'zh_CN', '删除');
INSERT INTO t_perm_functionperm (fid, fdentitytypeid, fentitytypeid, fpermitemid, fseq) VALUES ('fp1', 'bd_material', 'bd_material', '47150e89000000ac', 1), ('fp2', 'bd_material', 'bd_material', '4715a0df000000ac', 2), ('fp3', 'pm_purorder', 'pm_purorder', '47156aff000000ac', 1);

-- common roles (系统角色 is in role group 3G8DIP1FPT8X, which the overview leaves out)
INSERT INTO t_perm_role (fid, fnumber, fname, fgroupid, fenable) VALUES ('ROLEBUYER', 'R01', '采购员', ' ', '1'), ('ROLEVIEW', 'R02', '物料查看', ' ', '1'), ('ROLESYS', 'R99', '系统角色', '3G8DIP1FPT8X', '1');
INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES ('rl1', 'ROLEBUYER', 'zh_CN', '采购员'), ('rl2', 'ROLEVIEW', 'zh_CN', '物料查看'), ('rl3', 'ROLESYS', 'zh_CN', '系统角色');
INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rp1', 'ROLEBUYER', 'APP_PM', 'pm_purorder', '47150e89000000ac'), ('rp2', 'ROLEBUYER', 'APP_PM', 'pm_purorder', '47156aff000000ac'), ('rp3', 'ROLEBUYER', 'APP_BD', 'bd_supplier', '47150e89000000ac'), ('rp4', 'ROLEVIEW', 'APP_BD', 'bd_material', '47150e89000000ac'), ('rp5', 'ROLEVIEW', 'APP_BD', 'bd_material', '4715a0df000000ac'), ('rp6', 'ROLESYS', 'APP_BD', 'bd_material', '4715e1f1000000ac');

-- data rules (new role model switched on): 本人创建 on 物料/供应商, 我有权的组织 on 物料, 华东组织 on bos_org
INSERT INTO t_perm_olddataruleenable (fid, fenable_olddatarule, fenable_roledr_newmodel) VALUES (1, '0', '1');
INSERT INTO t_perm_datarule (fid, fnumber, fname, fentitynum, fbizappid, frule, fenable, fisdetail) VALUES (5001, 'DR001', '本人创建的数据', 'bd_material', 'APP_BD', '{"filterRow":[{"fieldName":"creator","compareType":"105","value":[],"leftBracket":"","rightBracket":"","logic":"0"}]}', '1', '1'), (5002, 'DR002', '我有权组织的物料', 'bd_material', 'APP_BD', '{"filterRow":[{"fieldName":"createorg","compareType":"perm_myhasright_bos_org","value":[],"leftBracket":"(","rightBracket":"","logic":"1"},{"fieldName":"creator","compareType":"105","value":[],"leftBracket":"","rightBracket":")","logic":"0"}]}', '1', '1'), (5003, 'DR003', '华东组织', 'bos_org', ' ', '{"filterRow":[{"fieldName":"number","compareType":"67","value":[{"value":"E"}],"leftBracket":"","rightBracket":"","logic":"0"}]}', '1', '1');
INSERT INTO t_perm_datarule_l (fpkid, fid, flocaleid, fname) VALUES ('dr1', 5001, 'zh_CN', '本人创建的数据'), ('dr2', 5002, 'zh_CN', '我有权组织的物料'), ('dr3', 5003, 'zh_CN', '华东组织');
INSERT INTO t_perm_roledatarule (fid, froleid, fappid, fentitynum, fpermitemid, fdataruleid) VALUES ('rdr1', 'ROLEVIEW', 'APP_BD', 'bd_material', '47150e89000000ac', 5002), ('rdr2', 'ROLEBUYER', 'APP_BD', 'bd_supplier', '4715a0df000000ac', 5001);
INSERT INTO t_perm_roledatarule_prop (fid, froleid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid) VALUES ('rdrp1', 'ROLEVIEW', 'APP_BD', 'bd_material', 'createorg', 'bos_org', 5003);

-- field permissions: 物料查看 may not edit the material name; 采购员 gets scheme 敏感字段 (creator not visible)
-- on 供应商 and scheme 金额字段 (amount fields not visible) on 采购订单
INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) VALUES ('fpd1', 'fperm1', 'APP_BD', 'bd_material', 'name', '20'), ('fpd2', 'fperm1', 'APP_BD', 'bd_material', 'status', '0');
INSERT INTO t_perm_rolefieldperm (fid, froleid, ffieldpermid) VALUES ('rfp1', 'ROLEVIEW', 'fperm1');
INSERT INTO t_perm_fieldscheme (fid, fnumber, fname, fenable, ffieldfrom, fcontrolmode, fcontrolfieldtype) VALUES (5101, 'FS01', '敏感字段', '1', '2', '10', ' '), (5102, 'FS02', '金额字段', '1', '1', '10', 'kd.bos.metadata.entity.commonfield.AmountField');
INSERT INTO t_perm_fieldscheme_l (fpkid, fid, flocaleid, fname) VALUES ('fs1', 5101, 'zh_CN', '敏感字段'), ('fs2', 5102, 'zh_CN', '金额字段');
INSERT INTO t_perm_fieldschemed (fentryid, fid, ffieldname, fcontrolmode) VALUES (1, 5101, 'creator', '10');
INSERT INTO t_perm_rolefieldscheme (fid, froleid, fappid, fentnum, ffieldpermschemeid) VALUES ('rfs1', 'ROLEBUYER', 'APP_BD', 'bd_supplier', 5101), ('rfs2', 'ROLEBUYER', 'APP_PM', 'pm_purorder', 5102);

-- business role 采购主管: common role 采购员, at 华东公司; extra grant 物料查看; denial 采购订单新增
INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable) VALUES (6001, 'BR01', '采购主管', '1');
INSERT INTO t_perm_bizrole_l (fpkid, fid, flocaleid, fname) VALUES ('br1', 6001, 'zh_CN', '采购主管');
INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid) VALUES (1, 6001, 'ROLEBUYER');
INSERT INTO t_perm_bizroleorg (fentryid, fid, fdimtype, forgid, fisincludesuborg) VALUES (1, 6001, 'bos_org', 100001, '0');
INSERT INTO t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES (1, 6001, 'APP_BD', 'bd_material', '47150e89000000ac');
INSERT INTO t_perm_bizroledisperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES (1, 6001, 'APP_PM', 'pm_purorder', '47156aff000000ac');

-- assignments (the direct permission and direct field permission headers, t_perm_userperm and
-- t_perm_userfieldperm, name the dimension by its control type number DIM_ORG; the others by its entity)
INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg, fstarttime, fendtime) VALUES ('ur1', 1001, 'ROLEBUYER', 'bos_org', 100001, '1', TIMESTAMP '2026-01-01 00:00:00', TIMESTAMP '2099-12-31 23:59:59'), ('ur2', 1002, 'ROLEVIEW', 'bos_org', 100002, '0', NULL, NULL), ('ur3', 1001, 'ROLESYS', 'bos_org', 100001, '0', NULL, NULL);
INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid, fstarttime, fendtime) VALUES (1, 1003, 6001, TIMESTAMP '2026-06-01 00:00:00', TIMESTAMP '2027-05-31 23:59:59');
INSERT INTO t_perm_userperm (fid, fuserid, fdimtype, forgid, fisincludesuborg) VALUES ('up1', 1002, 'DIM_ORG', 100001, '0');
INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid) VALUES ('up1', 'upd1', 1002, 'bos_org', 100001, '0', 'APP_BD', 'bd_supplier', '47150e89000000ac');
INSERT INTO t_perm_disfunperm (fid, fuserid, fdimtype, forgid, fisincludesuborg, fbizappid, fentitytypeid, fpermitemid) VALUES ('dis1', 1002, 'bos_org', 100002, '0', 'APP_BD', 'bd_material', '4715a0df000000ac');
INSERT INTO t_perm_userdatarule (fid, fuserid, fdimtype, fdimid, fisincludesub, fappid, fentitynum, fpermitemid, fdataruleid) VALUES ('udr1', 1001, 'bos_org', 100001, '1', 'APP_BD', 'bd_material', '47150e89000000ac', 5001);
INSERT INTO t_perm_userdatarule_prop (fid, fuserid, fdimtype, fdimid, fisincludesub, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid) VALUES ('udp1', 1001, 'bos_org', 100001, '1', 'APP_BD', 'bd_material', 'createorg', 'bos_org', 5003);
INSERT INTO t_perm_userfieldperm (fid, fuserid, fdimtype, forgid, fisincludesuborg, ffieldpermid) VALUES ('ufp1', 1001, 'DIM_ORG', 100001, '1', 'fperm1');
INSERT INTO t_perm_userfieldscheme (fid, fuserid, fdimtype, fdimid, fincludesub, fappid, fentnum, ffieldpermschemeid) VALUES ('ufs1', 1002, 'bos_org', 100002, '0', 'APP_BD', 'bd_supplier', 5101);

-- user group 采购组 (赵六): role 物料查看 at 集团 with its subordinates, business role 采购主管
INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (7001, 'UG01', '采购组');
INSERT INTO t_sec_usergroup_l (fpkid, fid, flocaleid, fname) VALUES ('ug1', 7001, 'zh_CN', '采购组');
INSERT INTO t_sec_usergroupstaff (fid, fusergroupid, fuserid) VALUES (1, 7001, 1004);
INSERT INTO t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid, fincludesub) VALUES ('ugr1', 7001, 'ROLEVIEW', 'bos_org', 100000, '1');
INSERT INTO t_perm_usrgrpbizrole (fid, fusrgrpid, fbizroleid) VALUES ('ugb1', 7001, 6001);

-- admin group 采购管理员组 (王五) of an enabled admin scheme
INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 'AS01', '管理方案', '1');
INSERT INTO t_perm_admingroup (fid, fnumber, fname, fadminscheme) VALUES (8001, 'AG01', '采购管理员组', 1);
INSERT INTO t_perm_admingroup_l (fpkid, fid, flocaleid, fname) VALUES ('ag1', 8001, 'zh_CN', '采购管理员组');
INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1003, 8001);

-- operation rules on 物料: 审核 within 华东公司 (assigned, with directors and exceptions), the public
-- 禁用 rule (本人创建), one on a field 物料 does not have and one on an unknown operation (both left out)
INSERT INTO t_perm_operationrule (fid, fnumber, fentitytypeid, fbizappid, foperationkey, foperation_type, fispublic, fispreset, frule) VALUES ('OR1', 'OPR001', 'bd_material', 'APP_BD', 'audit', 'audit', '0', '0', '{"filterRow":[{"fieldName":"createorg","compareType":"67","value":[{"value":"100001"}],"leftBracket":"","rightBracket":"","logic":"0"}]}'), ('OR2', 'OPR002', ' ', ' ', 'disable', 'disable', '1', '1', '{"filterRow":[{"fieldName":"creator","compareType":"105","value":[],"leftBracket":"","rightBracket":"","logic":"0"}]}'), ('OR3', 'OPR003', 'bd_material', 'APP_BD', 'submit', 'submit', '0', '0', '{"filterRow":[{"fieldName":"nosuchfield","compareType":"67","value":[{"value":"1"}]}]}'), ('OR4', 'OPR004', 'bd_material', 'APP_BD', 'nosuchop', 'nosuchop', '0', '0', '{"filterRow":[{"fieldName":"creator","compareType":"105","value":[]}]}');
INSERT INTO t_perm_operationrule_l (fpkid, fid, flocaleid, fname) VALUES ('opl1', 'OR1', 'zh_CN', '只能审核华东公司的物料'), ('opl2', 'OR2', 'zh_CN', '只能禁用本人创建的数据'), ('opl3', 'OR3', 'zh_CN', '字段不存在的规则'), ('opl4', 'OR4', 'zh_CN', '操作不存在的规则');
INSERT INTO t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, fobjenabled) VALUES ('O1', 'OR1', 'bd_material', 'APP_BD', '1');
INSERT INTO t_perm_director (fid, foperationruleobjid, fdirectorid, forgid) VALUES (1, 'O1', 1001, 100001), (2, 'O1', 1001, 100002), (3, 'O1', 1002, 100001);
INSERT INTO t_perm_exceptuser (fid, foperationruleobjid, fuserid) VALUES (1, 'O1', 1003);
INSERT INTO t_perm_oprexusrgrp (fid, foperationruleobjid, fusergroupid) VALUES (1, 'O1', 7001);
INSERT INTO t_perm_oprexrole (fid, foperationruleobjid, froleid) VALUES (1, 'O1', 'ROLEVIEW');

-- a second control type: user groups (for the reports' dimension switch); 采购主管 is also set up on
-- user group 采购组; 张三 got 物料查看 and a direct grant there
INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fsystreefilter, fenable, fseq) VALUES ('CT_UG', 'DIM_USRGRP', '用户组', 'bos_usergroup', '0', '1', 2);
INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('ct2', 'CT_UG', 'zh_CN', '用户组');
INSERT INTO t_perm_bizroleorg (fentryid, fid, fdimtype, forgid, fisincludesuborg) VALUES (2, 6001, 'bos_usergroup', 7001, '0');
INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg) VALUES ('ur4', 1001, 'ROLEVIEW', 'bos_usergroup', 7001, '0');
INSERT INTO t_perm_userperm (fid, fuserid, fdimtype, forgid, fisincludesuborg) VALUES ('up2', 1001, 'DIM_USRGRP', 7001, '0');
UPDATE t_meta_entity SET fdata = '{"dims":["DIM_ORG","DIM_USRGRP"]}' WHERE fnumber = 'bd_material';

-- the old data rule model (used when the new role model is switched off): 物料查看's rule scheme gives
-- 本人创建的数据 on 物料 删除 and 华东组织 on its property 创建组织
INSERT INTO t_perm_roledatarules (fid, froleid, fdatarulesid) VALUES (9001, 'ROLEVIEW', 9001);
INSERT INTO t_perm_datarules_entry (fid, fdataruleid, fentitynum, fbizappid) VALUES (9001, 9101, 'bd_material', 'APP_BD');
INSERT INTO t_perm_datarule_entry (fid, fdataruleid, fpermitemid) VALUES (9101, 5001, '4715e1f1000000ac');
INSERT INTO t_perm_datarule_prop (fid, fdataruleid, fpropkey, fpropentnum) VALUES (9101, 5003, 'createorg', 'bos_org');
-- the old data permissions (used when the old data rule is switched on): 李四 directly, 采购员 through the role
INSERT INTO t_perm_datapermentry (fentryid, fid, fbizappid, fentitytypeid, frule) VALUES ('dpe1', 'dperm1', 'APP_BD', 'bd_material', '{"filterRow":[{"fieldName":"createorg","compareType":"67","value":[{"value":"100002"}],"leftBracket":"","rightBracket":"","logic":"0"}]}');
INSERT INTO t_perm_userdataperm (fid, fuserid, fdimtype, forgid, fisincludesuborg, fdatapermid) VALUES ('udpm1', 1002, 'DIM_ORG', 100002, '0', 'dperm1');
INSERT INTO t_perm_roledataperm (fid, froleid, fdatapermid) VALUES ('rdpm1', 'ROLEBUYER', 'dperm1');

-- permission system parameters: validity periods of assignments are on (the date columns show)
INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac');
INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000, '{"enablevalidatetime":true}');
