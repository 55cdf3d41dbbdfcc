-- The permission change entries of the business log (type PERM, written by BDLogHelper into
-- t_perm_log): their fields, column "f" + field name (those perm_log.sql does not declare).
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fnumber VARCHAR(100) DEFAULT ' ' NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fbusi_from VARCHAR(255) DEFAULT ' ' NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fbusi_type VARCHAR(100) DEFAULT ' ' NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fcloud_id VARCHAR(36) DEFAULT ' ' NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fapp_id VARCHAR(36) DEFAULT ' ' NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fform_identity VARCHAR(100) DEFAULT ' ' NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fop VARCHAR(100) DEFAULT ' ' NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fopbtn VARCHAR(255) DEFAULT ' ' NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS finterface_method VARCHAR(500) DEFAULT ' ' NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fop_item_number VARCHAR(255) DEFAULT ' ' NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fop_item_name VARCHAR(255) DEFAULT ' ' NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fpre_data CLOB;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fafter_data CLOB;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS foper_id BIGINT DEFAULT 0 NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS foper_org_id BIGINT DEFAULT 0 NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS foper_time TIMESTAMP;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fclient_type VARCHAR(50) DEFAULT ' ' NOT NULL;
ALTER TABLE t_perm_log ADD COLUMN IF NOT EXISTS fclient_name VARCHAR(100) DEFAULT ' ' NOT NULL;
-- The changed function permissions (direct grants, direct denials) of a permission log entry, one
-- row per changed item; the user columns are filled in later (PermLogFullUserInfoTask) from the
-- log's fop_item_id while fuser_id is 0.
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimfunc (
    fid BIGINT NOT NULL PRIMARY KEY,
    fperm_logid BIGINT DEFAULT 0 NOT NULL,
    fchange_type VARCHAR(10) DEFAULT ' ' NOT NULL,
    fdim_type VARCHAR(50) DEFAULT ' ' NOT NULL,
    fdim_id BIGINT DEFAULT 0 NOT NULL,
    fapp_id VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentity_id VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitem_id VARCHAR(36) DEFAULT ' ' NOT NULL,
    fuser_id BIGINT DEFAULT 0 NOT NULL,
    fuser_name VARCHAR(100) DEFAULT ' ' NOT NULL,
    fuser_number VARCHAR(100) DEFAULT ' ' NOT NULL,
    fuser_username VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_perm_log_diff_dimfunc_log ON t_perm_log_diff_dimfunc (fperm_logid);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimdis (
    fid BIGINT NOT NULL PRIMARY KEY,
    fperm_logid BIGINT DEFAULT 0 NOT NULL,
    fchange_type VARCHAR(10) DEFAULT ' ' NOT NULL,
    fdim_type VARCHAR(50) DEFAULT ' ' NOT NULL,
    fdim_id BIGINT DEFAULT 0 NOT NULL,
    fapp_id VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentity_id VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitem_id VARCHAR(36) DEFAULT ' ' NOT NULL,
    fuser_id BIGINT DEFAULT 0 NOT NULL,
    fuser_name VARCHAR(100) DEFAULT ' ' NOT NULL,
    fuser_number VARCHAR(100) DEFAULT ' ' NOT NULL,
    fuser_username VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_perm_log_diff_dimdis_log ON t_perm_log_diff_dimdis (fperm_logid);
