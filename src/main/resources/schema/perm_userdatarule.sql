-- A user's direct data rules (per permission item, and per property) on a dimension object, and the
-- old data permission model: data permissions (t_perm_datapermentry rows of one fid, each a rule on
-- an entity) given to users (t_perm_userdataperm) and roles (t_perm_roledataperm).
CREATE TABLE t_perm_userdatarule (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fdimtype VARCHAR(50) DEFAULT ' ' NOT NULL,
    fdimid BIGINT DEFAULT 0 NOT NULL,
    fisincludesub CHAR(1) DEFAULT '0' NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdataruleid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_userdatarule_prop (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fdimtype VARCHAR(50) DEFAULT ' ' NOT NULL,
    fdimid BIGINT DEFAULT 0 NOT NULL,
    fisincludesub CHAR(1) DEFAULT '0' NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpropentnum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpropkey VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdataruleid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_datapermentry (
    fentryid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    frule CLOB,
    fseq INT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_userdataperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fdimtype VARCHAR(50) DEFAULT ' ' NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL,
    fdatapermid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_roledataperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdatapermid VARCHAR(36) DEFAULT ' ' NOT NULL
);
