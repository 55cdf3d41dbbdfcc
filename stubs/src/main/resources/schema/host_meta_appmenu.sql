-- 应用菜单: the menus of the apps (the form each opens, its parameter JSON, whether it is shown).
CREATE TABLE t_meta_appmenu (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fformid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fparameter VARCHAR(2000) DEFAULT ' ' NOT NULL,
    fvisible CHAR(1) DEFAULT '1' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
-- 管理中心: apps and clouds switched off for the tenant.
CREATE TABLE t_smc_disabledapp (
    fappid VARCHAR(36) NOT NULL PRIMARY KEY
);
CREATE TABLE t_smc_disabledcloud (
    fcloudid VARCHAR(36) NOT NULL PRIMARY KEY
);
-- 运行模式黑名单: clouds, apps and entities (numbers) hidden in the tenant's run mode.
CREATE TABLE t_bas_runmodeblacklist (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcloudid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL
);
