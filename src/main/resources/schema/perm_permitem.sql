-- 权限项 (entity perm_permitem) and its language rows.
CREATE TABLE t_perm_permitem (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    finheritmode VARCHAR(10) DEFAULT ' ' NOT NULL,
    fgroup VARCHAR(36) DEFAULT ' ' NOT NULL,
    fprepermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdescription VARCHAR(512) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_permitem_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fdescription VARCHAR(512) DEFAULT ' ' NOT NULL
);
CREATE INDEX idx_perm_permitem_l_id ON t_perm_permitem_l (fid, flocaleid);
