-- Seed of the multi-dimension role assignment examples (multidim.txt, multidim-lists.txt).
-- Users: 10 the super admin (admin tag "10"); 1001 张三, 1002 李四, 1003 王五; 1004 赵六 a robot
-- (user type 6); 1008 吴十 an admin of an admin group in charge of org 100001 (华东公司) only.
INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable) VALUES
 (10, 'admin', 'admin', '1', '1'), (1001, 'zhangsan', 'zhangsan', '1', '1'), (1002, 'lisi', 'lisi', '1', '1'),
 (1003, 'wangwu', 'wangwu', '1', '1'), (1004, 'zhaoliu', 'zhaoliu', '6', '1'), (1008, 'wushi', 'wushi', '1', '1');
INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES
 ('u10', 10, 'zh_CN', '超级管理员'), ('u1001', 1001, 'zh_CN', '张三'), ('u1002', 1002, 'zh_CN', '李四'),
 ('u1003', 1003, 'zh_CN', '王五'), ('u1004', 1004, 'zh_CN', '赵六'), ('u1008', 1008, 'zh_CN', '吴十');
INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10'), (11, 1008, '1');
INSERT INTO t_perm_adminscheme (fid, fnumber, fenable) VALUES (1, 'SCHEME', '1');
INSERT INTO t_perm_admingroup (fid, fnumber, fadminscheme) VALUES (11, 'AG_EAST', 1);
INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1008, 11);
INSERT INTO t_perm_admingrouporg (fid, fadmingroupid, forgid, fincludesub) VALUES (1, 11, 100001, '0');
-- orgs (the org dimension, control type DIM_ORG over bos_org)
INSERT INTO t_org_org (fid, fnumber, fname, fparentid) VALUES (100000, 'G01', '集团', 0), (100001, 'G01.01', '华东公司', 100000), (100002, 'G01.02', '华南公司', 100000);
INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('o0', 100000, 'zh_CN', '集团'), ('o1', 100001, 'zh_CN', '华东公司'), ('o2', 100002, 'zh_CN', '华南公司');
-- and a second control type: business partners (商务伙伴)
INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fsystreefilter, fenable, fseq) VALUES ('ct1', 'DIM_ORG', '组织', 'bos_org', '1', '1', 1), ('ct2', 'DIM_BIZPARTNER', '商务伙伴', 'bos_bizpartner', '1', '1', 2);
INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('ct1l', 'ct1', 'zh_CN', '组织'), ('ct2l', 'ct2', 'zh_CN', '商务伙伴');
-- common roles R01 出纳, R02 会计, R03 审计 (disabled)
INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'R01', '出纳', '1'), ('r2', 'R02', '会计', '1'), ('r3', 'R03', '审计', '0');
INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES ('r1l', 'r1', 'zh_CN', '出纳'), ('r2l', 'r2', 'zh_CN', '会计'), ('r3l', 'r3', 'zh_CN', '审计');
-- user groups G01 财务组 (张三, 李四) and G02 研发组 (王五)
INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (3001, 'G01', '财务组'), (3002, 'G02', '研发组');
INSERT INTO t_sec_usergroup_l (fpkid, fid, flocaleid, fname) VALUES ('g1', 3001, 'zh_CN', '财务组'), ('g2', 3002, 'zh_CN', '研发组');
INSERT INTO t_sec_usergroupstaff (fid, fusergroupid, fuserid) VALUES (1, 3001, 1001), (2, 3001, 1002), (3, 3002, 1003);
-- stored assignments: 张三 has 出纳 on 集团; 财务组 has 会计 on 华东公司
INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg, fsource, fendtime) VALUES ('ur1', 1001, 'r1', 'bos_org', 100000, '1', '2', '2999-12-31 23:59:59');
INSERT INTO t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid, fincludesub, fendtime) VALUES ('ugr1', 3001, 'r2', 'bos_org', 100001, '0', '2999-12-31 23:59:59');
-- the permission log is on
INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac');
INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000, '{"enablepermlog":true}');
-- the permission app
INSERT INTO t_meta_bizcloud (fid, fnumber) VALUES ('c_sys', 'SYS');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('0XWTKVOQW+ML', 'perm', 'c_sys');
-- the entities of the control objects (the control types' bizobjectid)
INSERT INTO t_meta_entitydesign (fid, fnumber, ftype) VALUES ('bos_org', 'bos_org', '0'), ('bos_bizpartner', 'bos_bizpartner', '0');
-- the assignment entities belong to the permission app (imports log under it)
INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, ftype) VALUES ('perm_userrole_multype', 'perm_userrole_multype', '0XWTKVOQW+ML', '0'), ('perm_usrgrprole', 'perm_usrgrprole', '0XWTKVOQW+ML', '0');
INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('eorg', 'bos_org', 'zh_CN', '组织'), ('ebp', 'bos_bizpartner', 'zh_CN', '商务伙伴');
