-- 特殊数据权限规则 (entity perm_operationrule): a rule on an operation of an entity (or public, for every entity),
-- with its filter condition as JSON in frule; string ids.
CREATE TABLE t_perm_operationrule (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    foperationkey VARCHAR(100) DEFAULT ' ' NOT NULL,
    foperation_type VARCHAR(100) DEFAULT ' ' NOT NULL,
    fispublic CHAR(1) DEFAULT '0' NOT NULL,
    fispreset CHAR(1) DEFAULT '0' NOT NULL,
    frule CLOB
);
CREATE TABLE t_perm_operationrule_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
-- 特殊数据权限规则适用对象 (entity perm_operationruleobj): the entities (per app) a rule is enabled on.
CREATE TABLE t_perm_operationruleobj (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    foperationruleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fobjenabled CHAR(1) DEFAULT '0' NOT NULL
);
CREATE INDEX idx_perm_oprobj_rule ON t_perm_operationruleobj (foperationruleid);
-- 指定主管, 例外用户, 例外用户组, 例外角色 of a rule object.
CREATE TABLE t_perm_director (
    fid BIGINT NOT NULL PRIMARY KEY,
    foperationruleobjid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdirectorid BIGINT,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_perm_exceptuser (
    fid BIGINT NOT NULL PRIMARY KEY,
    foperationruleobjid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fuserid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_oprexusrgrp (
    fid BIGINT NOT NULL PRIMARY KEY,
    foperationruleobjid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fusergroupid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_oprexrole (
    fid BIGINT NOT NULL PRIMARY KEY,
    foperationruleobjid VARCHAR(36) DEFAULT ' ' NOT NULL,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL
);
