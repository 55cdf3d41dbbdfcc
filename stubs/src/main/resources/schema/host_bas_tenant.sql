-- 租户初始化版本: the major version the tenant was set up at (no row: the current version).
CREATE TABLE t_bas_tenantinitversion (
    fversion INT DEFAULT 0 NOT NULL
);
