-- 数据规则 (entity perm_datarule): a business entity and a filter condition (JSON in frule).
CREATE TABLE IF NOT EXISTS t_perm_datarule (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    frule CLOB,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fisdetail CHAR(1) DEFAULT '0' NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_perm_datarule_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
-- New model: the data rules of a role per entity (and per entity property).
CREATE TABLE IF NOT EXISTS t_perm_roledatarule (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdataruleid BIGINT DEFAULT 0 NOT NULL,
    fdatarulesid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS t_perm_roledatarule_prop (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpropkey VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpropentnum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdataruleid BIGINT DEFAULT 0 NOT NULL
);
-- Old model: a role's data rule scheme (t_perm_roledatarules -> t_perm_datarules_entry), whose rules
-- per permission item (t_perm_datarule_entry) and per property (t_perm_datarule_prop) name data rules.
CREATE TABLE IF NOT EXISTS t_perm_roledatarules (
    fid BIGINT NOT NULL PRIMARY KEY,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdatarulesid BIGINT DEFAULT 0 NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fadminscheme BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS t_perm_datarules_entry (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdataruleid BIGINT DEFAULT 0 NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE IF NOT EXISTS t_perm_datarule_entry (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdataruleid BIGINT DEFAULT 0 NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE IF NOT EXISTS t_perm_datarule_prop (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdataruleid BIGINT DEFAULT 0 NOT NULL,
    fpropkey VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpropentnum VARCHAR(100) DEFAULT ' ' NOT NULL
);
-- 数据规则设置 (entity perm_olddataruleenable): one record, id 1.
CREATE TABLE t_perm_olddataruleenable (
    fid BIGINT NOT NULL PRIMARY KEY,
    fenable_olddatarule CHAR(1) DEFAULT '0' NOT NULL,
    fenable_propcollapse CHAR(1) DEFAULT '0' NOT NULL,
    fenable_roledr_newmodel CHAR(1) DEFAULT '0' NOT NULL,
    fmodifydate TIMESTAMP
);
