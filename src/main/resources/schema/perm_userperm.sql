-- A user's direct permissions per dimension object (t_perm_userperm; the items are in
-- t_perm_userpermdetail) and direct denials (禁权, t_perm_disfunperm).
CREATE TABLE t_perm_userperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fdimtype VARCHAR(50) DEFAULT ' ' NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE t_perm_disfunperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fdimtype VARCHAR(50) DEFAULT ' ' NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentryid VARCHAR(36) DEFAULT ' ' NOT NULL,
    ffrom VARCHAR(10) DEFAULT '0' NOT NULL,
    fbizroleid BIGINT DEFAULT 0 NOT NULL,
    fsource VARCHAR(10) DEFAULT ' ' NOT NULL,
    ffromtypedesc VARCHAR(255) DEFAULT ' ' NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP
);
