-- 用户组 (entity bos_usergroup) and its members (t_sec_usergroupstaff).
CREATE TABLE t_sec_usergroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fparentid BIGINT DEFAULT 0 NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    -- the group standard (classification, t_perm_usrgrpstd) the group belongs to; default 未分类
    fusrgrpstdid BIGINT DEFAULT 1404221671421785088 NOT NULL
);
CREATE TABLE t_sec_usergroup_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_sec_usergroupstaff (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusergroupid BIGINT DEFAULT 0 NOT NULL,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    -- how the member came in (GrpUsrFromTypeEnum: '1' hand-added, '2' synced by the group's rule) and when
    fsource CHAR(1) DEFAULT '1' NOT NULL,
    fcreatetime TIMESTAMP
);
