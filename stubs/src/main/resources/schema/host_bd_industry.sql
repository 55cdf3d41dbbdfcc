-- 行业 (industries the apps belong to; t_meta_bizapp.findustry holds industry ids).
CREATE TABLE t_bd_industry (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_bd_industry_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
