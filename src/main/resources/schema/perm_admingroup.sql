-- 权限控制策略 (entity perm_adminscheme): one scheme is enabled at a time; its admin types are the
-- rows of t_perm_adminschemeentry (entry "entryentity"), the function permissions each admin type
-- may grant are the rows of t_perm_adminschemedetail.
CREATE TABLE t_perm_adminscheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '0' NOT NULL,
    fispreset CHAR(1) DEFAULT '0' NOT NULL,
    fisallowbizoperate CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE t_perm_adminscheme_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_adminschemeentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fadmintype BIGINT DEFAULT 0 NOT NULL
);
CREATE INDEX idx_perm_adminschemeentry_id ON t_perm_adminschemeentry (fid);
CREATE TABLE t_perm_adminschemedetail (
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fentryid BIGINT DEFAULT 0 NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL
);

-- 管理员分组 (entity perm_admingroup): a tree per scheme and admin type; level 1 groups are the
-- top groups (no parent), flongnumber is the numbers from the top joined with "!".
CREATE TABLE t_perm_admingroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL,
    fparentid BIGINT DEFAULT 0 NOT NULL,
    flevel INT DEFAULT 1 NOT NULL,
    flongnumber VARCHAR(500) DEFAULT ' ' NOT NULL,
    fadminscheme BIGINT DEFAULT 0 NOT NULL,
    fadmintype BIGINT DEFAULT 0 NOT NULL,
    fisdomain CHAR(1) DEFAULT '0' NOT NULL,
    fdomainid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_admingroup_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE INDEX idx_perm_admingroup_l_id ON t_perm_admingroup_l (fid, flocaleid);

-- 管理域 (entity perm_admindomain)
CREATE TABLE t_perm_admindomain (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_admindomain_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);

-- 管理员 (entity perm_useradmingroup): the users of an admin group.
CREATE TABLE t_perm_useradmingroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fadmingroupid BIGINT DEFAULT 0 NOT NULL
);
CREATE INDEX idx_perm_useradmingroup_grp ON t_perm_useradmingroup (fadmingroupid);
CREATE INDEX idx_perm_useradmingroup_user ON t_perm_useradmingroup (fuserid);

-- What an admin group may manage: business units, orgs, apps, extra users, function permissions.
CREATE TABLE t_perm_admingroupbizunit (
    fid BIGINT NOT NULL PRIMARY KEY,
    fadmingroupid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fincludesub CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE t_perm_admingrouporg (
    fid BIGINT NOT NULL PRIMARY KEY,
    fadmingroupid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fincludesub CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE t_perm_admingroupapp (
    fid BIGINT NOT NULL PRIMARY KEY,
    fadmingroupid BIGINT DEFAULT 0 NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_admingroupadduser (
    fid BIGINT NOT NULL PRIMARY KEY,
    fadmingroupid BIGINT DEFAULT 0 NOT NULL,
    fuserid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_admingroupfunperm (
    fid BIGINT NOT NULL PRIMARY KEY,
    fadmingroupid BIGINT DEFAULT 0 NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL
);

-- 旧版管理员 (entity perm_admin): ftype '10' is the virtual admin account of an admin type,
-- '20' a real user made admin of that type.
CREATE TABLE t_perm_admin (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fadmintype BIGINT DEFAULT 0 NOT NULL,
    ftype VARCHAR(10) DEFAULT ' ' NOT NULL
);

-- 旧版管理员启用 (form perm_oldadminenable): one preset row; fenable '1' means the old admin
-- mode is on.
CREATE TABLE t_perm_oldadminenable (
    fid BIGINT NOT NULL PRIMARY KEY,
    fenable CHAR(1) DEFAULT '0' NOT NULL,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP
);
INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0');
