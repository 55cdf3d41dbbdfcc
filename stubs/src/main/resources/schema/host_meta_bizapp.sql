-- 应用 (entity bos_devportal_bizapp).
CREATE TABLE t_meta_bizapp (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizcloudid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fmasterid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdeploystatus CHAR(1) DEFAULT '2' NOT NULL,
    findustry VARCHAR(100) DEFAULT ' ' NOT NULL,
    ftype CHAR(1) DEFAULT '0' NOT NULL,
    fusertype VARCHAR(100) DEFAULT ' ' NOT NULL,
    falluserapp CHAR(1) DEFAULT '0' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fvisible CHAR(1) DEFAULT '1' NOT NULL,
    finheritpath VARCHAR(1000) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_meta_bizapp_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
