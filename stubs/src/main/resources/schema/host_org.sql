-- 组织 (entity bos_org): the organizations that permissions are granted on (the org dimension).
CREATE TABLE t_org_org (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fparentid BIGINT DEFAULT 0 NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fstatus CHAR(1) DEFAULT 'C' NOT NULL
);
CREATE TABLE t_org_org_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
