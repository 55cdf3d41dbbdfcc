-- 云 (entity bos_devportal_bizcloud): the clouds the apps belong to.
CREATE TABLE t_meta_bizcloud (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
CREATE TABLE t_meta_bizcloud_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
