-- 权限控制类型 (entity perm_ctrltype): a dimension type such as DIM_ORG, the entity of its control
-- objects (fbizobjectid, such as bos_org), and whether its objects are authorised in the system tree.
CREATE TABLE t_perm_ctrltype (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fbizobjectid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fsystreefilter CHAR(1) DEFAULT '0' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_ctrltype_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
