-- 表单设计: the form designs (fid = the form number here) and the entity each shows.
CREATE TABLE IF NOT EXISTS t_meta_formdesign (
    fid VARCHAR(100) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fentityid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fmasterid VARCHAR(100) DEFAULT ' ' NOT NULL,
    ftype CHAR(1) DEFAULT '0' NOT NULL,
    fistemplate CHAR(1) DEFAULT '0' NOT NULL,
    fmodeltype VARCHAR(100) DEFAULT 'BillFormModel' NOT NULL
);
CREATE TABLE IF NOT EXISTS t_meta_formdesign_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(100) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
-- 应用与业务单元/表单: which entity designs (fformid = t_meta_entitydesign.fid) an app holds.
CREATE TABLE IF NOT EXISTS t_meta_bizunitrelform (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fformid VARCHAR(100) DEFAULT ' ' NOT NULL
);
-- 运行时应用 (fappid = the app number) with its runtime names, and the runtime menus.
CREATE TABLE IF NOT EXISTS t_meta_appruntime (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fappid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdeploystatus CHAR(1) DEFAULT '2' NOT NULL,
    falluserapp CHAR(1) DEFAULT '0' NOT NULL,
    fusertype VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE IF NOT EXISTS t_meta_appruntime_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fappid VARCHAR(100) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
CREATE TABLE IF NOT EXISTS t_meta_menuruntime (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fappid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fformid VARCHAR(100) DEFAULT ' ' NOT NULL
);
