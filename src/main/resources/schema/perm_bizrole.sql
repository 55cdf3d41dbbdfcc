-- 业务角色 (entity perm_busirole, also read as perm_bizrole): common roles on dimension objects, for the user types listed.
CREATE TABLE t_perm_bizrole (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fusertype VARCHAR(100) DEFAULT ' ' NOT NULL,
    fgroupid BIGINT DEFAULT 0 NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fstatus CHAR(1) DEFAULT 'C' NOT NULL,
    fdescription VARCHAR(500) DEFAULT ' ' NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP
);
-- 业务角色多语言名称
CREATE TABLE t_perm_bizrole_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fdescription VARCHAR(500) DEFAULT ' ' NOT NULL
);
-- 业务角色分组 (entity perm_bizrolegroup): the tree of the role list.
CREATE TABLE t_perm_bizrolegroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fparentid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_bizrolegroup_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
-- 业务角色的通用角色 (entry role_entry / bizrolecomrole)
CREATE TABLE t_perm_bizrolecomrole (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
CREATE INDEX idx_perm_bizrolecomrole_id ON t_perm_bizrolecomrole (fid);
-- 业务角色的维度对象 (entry org_entry): fdimtype is the dimension entity (bos_org ...), forgid the object.
CREATE TABLE t_perm_bizroleorg (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    fdimtype VARCHAR(50) DEFAULT ' ' NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
CREATE INDEX idx_perm_bizroleorg_id ON t_perm_bizroleorg (fid);
-- 业务角色的业务功能权限 (entry bizroleperm)
CREATE TABLE t_perm_bizroleperm (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
CREATE INDEX idx_perm_bizroleperm_id ON t_perm_bizroleperm (fid);
-- 业务角色的不显示功能权限 (entry bizroledisperm)
CREATE TABLE t_perm_bizroledisperm (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
CREATE INDEX idx_perm_bizroledisperm_id ON t_perm_bizroledisperm (fid);
-- 用户业务角色 (entity perm_userbizrole): a business role given to a user, valid between the times.
CREATE TABLE t_perm_userbizrole (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fbizroleid BIGINT DEFAULT 0 NOT NULL,
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP,
    ffromtypedesc VARCHAR(255) DEFAULT ' ' NOT NULL,
    fcreaterfield BIGINT DEFAULT 0 NOT NULL,
    fcreatedatefield TIMESTAMP,
    fmodifierfield BIGINT DEFAULT 0 NOT NULL,
    fmodifydatefield TIMESTAMP
);
CREATE INDEX idx_perm_userbizrole_user ON t_perm_userbizrole (fuserid);
CREATE INDEX idx_perm_userbizrole_role ON t_perm_userbizrole (fbizroleid);
