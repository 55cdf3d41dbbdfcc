-- 系统参数: the parameter forms of the apps (console) and the saved values per org, as JSON in fdata.
CREATE TABLE t_bas_sysparaconsole (
    fid BIGINT NOT NULL PRIMARY KEY,
    fformid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_bas_sysparameter (
    fid BIGINT NOT NULL PRIMARY KEY,
    fparamid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fdata CLOB
);
-- 隐私设置: columns shown masked (fdesensitize, in scene fscene or every scene when blank) or stored encrypted.
CREATE TABLE t_bas_privacyfield (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcolumn VARCHAR(100) DEFAULT ' ' NOT NULL,
    fscene VARCHAR(50) DEFAULT ' ' NOT NULL,
    fdesensitize CHAR(1) DEFAULT '0' NOT NULL,
    fencrypt CHAR(1) DEFAULT '0' NOT NULL
);
