-- 实体设计 (entity bos_entityobject; in this stand-in the id of an entity is its number; fpermctrltype:
-- the entity of the control objects its permissions are granted on, such as bos_org),
-- the runtime info of main entities and the form designs that show them.
CREATE TABLE t_meta_entitydesign (
    fid VARCHAR(100) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    ftype CHAR(1) DEFAULT '0' NOT NULL,
    fistemplate CHAR(1) DEFAULT '0' NOT NULL,
    fmodeltype VARCHAR(100) DEFAULT 'BillFormModel' NOT NULL,
    fmasterid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fparentid VARCHAR(100) DEFAULT ' ' NOT NULL,
    finheritpath VARCHAR(1000) DEFAULT ' ' NOT NULL,
    fpermctrltype VARCHAR(100) DEFAULT 'bos_org' NOT NULL
);
CREATE TABLE t_meta_entitydesign_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(100) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_meta_mainentityinfo (
    fid VARCHAR(100) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdentityid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fmodeltype VARCHAR(100) DEFAULT 'BillFormModel' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_meta_mainentityinfo_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(100) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
