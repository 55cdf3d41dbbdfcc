-- 用户组分类 (entity perm_usergroupstandard): the standards user groups are classified by;
-- 1404221671421785088 is the preset default classification 未分类.
CREATE TABLE t_perm_usrgrpstd (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_usrgrpstd_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
INSERT INTO t_perm_usrgrpstd (fid, fnumber, fname) VALUES (1404221671421785088, '000', '未分类');
INSERT INTO t_perm_usrgrpstd_l (fpkid, fid, flocaleid, fname) VALUES ('usrgrpstd_default', 1404221671421785088, 'zh_CN', '未分类');
-- 用户组用户同步规则: a group's rule (ffilter: a serialized filter on bos_user) that syncs its members.
CREATE TABLE t_perm_usrgrpsyncrule (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusrgrpid BIGINT DEFAULT 0 NOT NULL,
    ffilter CLOB,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
-- 用户组继承关系 (entity perm_usrgrp_inh): one row per parent-child pair of user groups, read from the groups.
CREATE VIEW t_perm_usrgrpinh AS SELECT fid, fparentid, fid AS fchildrenid FROM t_sec_usergroup WHERE fparentid <> 0;
