-- 字段权限: field permissions (t_perm_fieldpermdetail rows of one fid, fcontrolmode '10' no view,
-- '20' no edit, '0' none) and field permission schemes (t_perm_fieldscheme: ffieldfrom '1' by field
-- type fcontrolfieldtype, '2' by the fields of t_perm_fieldschemed; fsensitive '1' a scheme of sensitive fields), assigned to
-- roles and to users.
CREATE TABLE t_perm_fieldperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_fieldpermdetail (
    fentryid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    ffieldname VARCHAR(100) DEFAULT ' ' NOT NULL,
    fcontrolmode VARCHAR(10) DEFAULT '0' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_fieldscheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    ffieldfrom CHAR(1) DEFAULT '1' NOT NULL,
    fcontrolmode VARCHAR(10) DEFAULT '0' NOT NULL,
    fcontrolfieldtype VARCHAR(255) DEFAULT ' ' NOT NULL,
    fsensitive CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE t_perm_fieldscheme_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_fieldschemed (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    ffieldname VARCHAR(100) DEFAULT ' ' NOT NULL,
    fcontrolmode VARCHAR(10) DEFAULT '0' NOT NULL
);
CREATE TABLE t_perm_rolefieldperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    ffieldpermid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_rolefieldscheme (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentnum VARCHAR(100) DEFAULT ' ' NOT NULL,
    ffieldpermschemeid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_userfieldperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fdimtype VARCHAR(50) DEFAULT ' ' NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL,
    ffieldpermid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_userfieldscheme (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fdimtype VARCHAR(50) DEFAULT ' ' NOT NULL,
    fdimid BIGINT DEFAULT 0 NOT NULL,
    fincludesub CHAR(1) DEFAULT '0' NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentnum VARCHAR(100) DEFAULT ' ' NOT NULL,
    ffieldpermschemeid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0 NOT NULL
);
