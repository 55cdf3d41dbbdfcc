-- Seed of the admin-group examples (admingroup.txt, adminscheme.txt, admintag.txt, oldadmin.txt).
-- Users: 1/2/3 are the virtual admin accounts (administrator/auditor/security), 10 the super
-- admin account; 2001.. are ordinary users.
INSERT INTO t_sec_user (fid, fnumber, fusername, fphone, femail, fusertype, fenable) VALUES
 (1, 'administrator', 'administrator', '13800000001', 'administrator@example.com', '1', '1'),
 (2, 'auditor', 'auditor', '13800000002', ' ', '1', '1'),
 (3, 'security', 'security', ' ', ' ', '1', '1'),
 (10, 'admin', 'admin', '13800000010', 'admin@example.com', '1', '1'),
 (2001, 'zhangsan', 'zhangsan', '13800002001', 'zhangsan@example.com', '1', '1'),
 (2002, 'lisi', 'lisi', '13800002002', 'lisi@example.com', '1', '1'),
 (2003, 'wangwu', 'wangwu', '13800002003', 'wangwu@example.com', '1', '1'),
 (2004, 'zhaoliu', 'zhaoliu', '13800002004', 'zhaoliu@example.com', '1', '1'),
 (2005, 'qianqi', 'qianqi', '13800002005', 'qianqi@example.com', '1', '1');
INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES
 ('u1', 1, 'zh_CN', '系统管理员'), ('u2', 2, 'zh_CN', '审计管理员'), ('u3', 3, 'zh_CN', '安全管理员'),
 ('u10', 10, 'zh_CN', '超级管理员'), ('u2001', 2001, 'zh_CN', '张三'), ('u2002', 2002, 'zh_CN', '李四'),
 ('u2003', 2003, 'zh_CN', '王五'), ('u2004', 2004, 'zh_CN', '赵六'), ('u2005', 2005, 'zh_CN', '钱七');

-- admin types and the holders of their tags ("10": the super admin)
INSERT INTO t_perm_admintype (fid, fnumber, fname) VALUES (1, 'administrator', '系统管理员'),
 (2, 'auditor', '审计员'), (3, 'security', '安全员');
INSERT INTO t_perm_admintype_l (fpkid, fid, flocaleid, fname) VALUES ('at1', 1, 'zh_CN', '系统管理员'),
 ('at2', 2, 'zh_CN', '审计员'), ('at3', 3, 'zh_CN', '安全员');
INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (1, 1, '1'), (2, 2, '2'), (3, 3, '3'), (10, 10, '10');

-- schemes: 默认方案 (preset, enabled: administrator + auditor), 三员方案 (all three types)
INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable, fispreset, fisallowbizoperate) VALUES
 (100000000001, 'default', '默认方案', '1', '1', '0'),
 (100000000002, 'threeadmin', '三员方案', '0', '0', '1');
INSERT INTO t_perm_adminscheme_l (fpkid, fid, flocaleid, fname) VALUES
 ('as1', 100000000001, 'zh_CN', '默认方案'), ('as2', 100000000002, 'zh_CN', '三员方案');
INSERT INTO t_perm_adminschemeentry (fentryid, fid, fseq, fadmintype) VALUES
 (100000000011, 100000000001, 1, 1), (100000000012, 100000000001, 2, 2),
 (100000000021, 100000000002, 1, 1), (100000000022, 100000000002, 2, 2), (100000000023, 100000000002, 3, 3);

-- admin groups of 默认方案: 系统管理员 > 财务管理员 > 总账管理员; 系统管理员 > 人力管理员; 审计员
INSERT INTO t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, flongnumber, fadminscheme, fadmintype) VALUES
 (100000000101, 'administrator', '系统管理员', 0, 1, 'administrator', 100000000001, 1),
 (100000000102, 'fin', '财务管理员', 100000000101, 2, 'administrator!fin', 100000000001, 1),
 (100000000103, 'gl', '总账管理员', 100000000102, 3, 'administrator!fin!gl', 100000000001, 1),
 (100000000104, 'hr', '人力管理员', 100000000101, 2, 'administrator!hr', 100000000001, 1),
 (100000000201, 'auditor', '审计员', 0, 1, 'auditor', 100000000001, 2);
INSERT INTO t_perm_admingroup_l (fpkid, fid, flocaleid, fname) VALUES
 ('ag101', 100000000101, 'zh_CN', '系统管理员'), ('ag102', 100000000102, 'zh_CN', '财务管理员'),
 ('ag103', 100000000103, 'zh_CN', '总账管理员'), ('ag104', 100000000104, 'zh_CN', '人力管理员'),
 ('ag201', 100000000201, 'zh_CN', '审计员');
-- members: administrator in 系统管理员, 张三 in 财务管理员, 李四 in 总账管理员, auditor in 审计员
INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES
 (100000000301, 1, 100000000101), (100000000302, 2001, 100000000102),
 (100000000303, 2002, 100000000103), (100000000304, 2, 100000000201);
-- the groups' function permissions in the permission app: 财务管理员 may add and remove members
-- and add, modify, delete groups and assign their permissions; 总账管理员 may only add members
INSERT INTO t_perm_admingroupfunperm (fid, fadmingroupid, fbizappid, fentitytypeid, fpermitemid) VALUES
 (100000000401, 100000000102, '0XWTKVOQW+ML', 'perm_useradmingroup', '47156aff000000ac'),
 (100000000402, 100000000102, '0XWTKVOQW+ML', 'perm_useradmingroup', '4715e1f1000000ac'),
 (100000000403, 100000000102, '0XWTKVOQW+ML', 'perm_admingroup', '47156aff000000ac'),
 (100000000404, 100000000102, '0XWTKVOQW+ML', 'perm_admingroup', '4715a0df000000ac'),
 (100000000405, 100000000102, '0XWTKVOQW+ML', 'perm_admingroup', '4715e1f1000000ac'),
 (100000000406, 100000000102, '0XWTKVOQW+ML', 'perm_admingroup', '475JVY657J0/'),
 (100000000407, 100000000103, '0XWTKVOQW+ML', 'perm_useradmingroup', '47156aff000000ac');
-- 系统管理员 may do everything in the permission app
INSERT INTO t_perm_admingroupfunperm (fid, fadmingroupid, fbizappid, fentitytypeid, fpermitemid) VALUES
 (100000000411, 100000000101, '0XWTKVOQW+ML', 'perm_useradmingroup', '47156aff000000ac'),
 (100000000412, 100000000101, '0XWTKVOQW+ML', 'perm_useradmingroup', '4715e1f1000000ac'),
 (100000000413, 100000000101, '0XWTKVOQW+ML', 'perm_admingroup', '47156aff000000ac'),
 (100000000414, 100000000101, '0XWTKVOQW+ML', 'perm_admingroup', '4715a0df000000ac'),
 (100000000415, 100000000101, '0XWTKVOQW+ML', 'perm_admingroup', '4715e1f1000000ac'),
 (100000000416, 100000000101, '0XWTKVOQW+ML', 'perm_admingroup', '475JVY657J0/');
-- names of the permission items named in the refusals
INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47156aff000000ac', 'add', '新增'),
 ('4715a0df000000ac', 'modify', '修改'), ('4715e1f1000000ac', 'delete', '删除'), ('475JVY657J0/', 'assignperm', '分配权限');
INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('pi1', '47156aff000000ac', 'zh_CN', '新增'),
 ('pi2', '4715a0df000000ac', 'zh_CN', '修改'), ('pi3', '4715e1f1000000ac', 'zh_CN', '删除'), ('pi4', '475JVY657J0/', 'zh_CN', '分配权限');
-- old admin mode (perm_admin): the virtual admin accounts (type 10) of the three admin types
INSERT INTO t_perm_admin (fid, fuserid, fadmintype, ftype) VALUES
 (100000000501, 1, 1, '10'), (100000000502, 2, 2, '10'), (100000000503, 3, 3, '10');
