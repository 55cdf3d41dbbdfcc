-- Direct permissions of users: the old-style data permission headers (t_perm_dataperm; their
-- rules are in t_perm_datapermentry, hung on users by t_perm_userdataperm), and the entities of
-- all-user apps that still check permissions (校验权限的全体用户应用实体).
CREATE TABLE t_perm_dataperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fstatus CHAR(1) DEFAULT 'C' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_perm_alluserappent (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL
);
