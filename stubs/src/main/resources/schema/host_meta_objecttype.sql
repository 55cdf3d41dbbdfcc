-- 业务对象 (entity bos_objecttype): the business entities by number (fid = the entity number), with their app.
CREATE TABLE t_meta_objecttype (
    fid VARCHAR(100) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fmodeltype VARCHAR(50) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_meta_objecttype_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(100) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
