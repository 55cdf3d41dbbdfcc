-- 管理员类别 (entity perm_admintype): 1 administrator, 2 auditor, 3 security, ...
CREATE TABLE t_perm_admintype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_admintype_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);
-- 用户管理员标签 (entity perm_useradmintags): the user holding each admin tag; fadmintag is the
-- admin type id as text ("1", "2", "3"), or "10" for the super admin. The admin-type list's search
-- on a user name (AdminTypeListPlugin) takes the fid of the matching tag rows as admin type ids,
-- so the tag row of an admin type carries the type's id as its fid.
CREATE TABLE t_perm_useradmintag (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fadmintag VARCHAR(10) DEFAULT ' ' NOT NULL,
    ftransferorid BIGINT DEFAULT 0 NOT NULL,
    ftransfertime TIMESTAMP
);
CREATE INDEX idx_perm_useradmintag_user ON t_perm_useradmintag (fuserid);
