-- 角色 and the function permissions of roles and users.
CREATE TABLE t_perm_role (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fgroupid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fissystem CHAR(1) DEFAULT '0' NOT NULL,
    froletype VARCHAR(50) DEFAULT '1' NOT NULL,
    fbizdomainid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdimtypeid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fusescope CHAR(1) DEFAULT '2' NOT NULL,
    fcreateadmingrpid BIGINT DEFAULT 0 NOT NULL,
    fremark VARCHAR(500) DEFAULT ' ' NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP
);
-- 角色多语言名称
CREATE TABLE t_perm_role_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fremark VARCHAR(500) DEFAULT ' ' NOT NULL
);
-- 角色分组 (entity perm_rolegroup)
CREATE TABLE t_perm_rolegroup (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fparentid VARCHAR(36) DEFAULT ' ' NOT NULL
);
-- 通用角色的公开范围: the admin groups a role is assigned to, and whether they may modify it.
CREATE TABLE t_perm_admingrouprole (
    fid BIGINT NOT NULL PRIMARY KEY,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fadmingroupid BIGINT DEFAULT 0 NOT NULL,
    fmodifiable CHAR(1) DEFAULT '0' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
CREATE INDEX idx_perm_admingrouprole_role ON t_perm_admingrouprole (froleid);
-- 用户角色: a role given to a user in a dimension (forgid of type fdimtype), valid between the times.
CREATE TABLE t_perm_userrole (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdimtype VARCHAR(50) DEFAULT ' ' NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    -- null when the assigning form left it unset (a role added without "include sub-orgs")
    fisincludesuborg CHAR(1) DEFAULT '0',
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP,
    fsource VARCHAR(50) DEFAULT ' ' NOT NULL,
    ffromtypedesc VARCHAR(255) DEFAULT ' ' NOT NULL,
    fcreaterfield BIGINT DEFAULT 0 NOT NULL,
    fcreatedatefield TIMESTAMP,
    fmodifierfield BIGINT DEFAULT 0 NOT NULL,
    fmodifydatefield TIMESTAMP
);
CREATE INDEX idx_perm_userrole_user ON t_perm_userrole (fuserid);
-- 角色功能权限明细: the permission items a role grants on the entities of an app.
CREATE TABLE t_perm_rolepermdetial (
    fid VARCHAR(36) DEFAULT ' ' NOT NULL,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE INDEX idx_perm_rolepermdetial_role ON t_perm_rolepermdetial (froleid);
CREATE INDEX idx_perm_rolepermdetial_item ON t_perm_rolepermdetial (fpermitemid);
-- 用户直接授权明细: permission items granted directly to a user in a dimension.
CREATE TABLE t_perm_userpermdetail (
    fid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentryid VARCHAR(36) NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fdimtype VARCHAR(50) DEFAULT ' ' NOT NULL,
    fdimid BIGINT DEFAULT 0 NOT NULL,
    fisincludesub CHAR(1) DEFAULT '0' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fcontrolmode VARCHAR(10) DEFAULT ' ' NOT NULL,
    fsource VARCHAR(10) DEFAULT ' ' NOT NULL,
    fbizroleid BIGINT DEFAULT 0 NOT NULL,
    ffromtypedesc VARCHAR(255) DEFAULT ' ' NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP
);
CREATE INDEX idx_perm_userpermdetail_user ON t_perm_userpermdetail (fuserid);
CREATE INDEX idx_perm_userpermdetail_item ON t_perm_userpermdetail (fpermitemid);
