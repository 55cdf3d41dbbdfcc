-- 用户类型 (entity bos_usertype): 1 员工, 2 客户, 3 供应商, 4 商务伙伴, 5 ... as seeded by a script.
-- fcategory: '1' internal users, '2' external users (partners); fisvisible: offered in pickers.
CREATE TABLE t_sec_usertype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL,
    fispreset CHAR(1) DEFAULT '0' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fcategory VARCHAR(10) DEFAULT '1' NOT NULL,
    fisvisible CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_sec_usertype_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);
