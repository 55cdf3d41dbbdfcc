-- The permission change entries of the business log (type PERM, written by BDLogHelper into
-- t_perm_log): their fields, column "f" + field name.
ALTER TABLE t_perm_log ADD (
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbusi_from VARCHAR(255) DEFAULT ' ' NOT NULL,
    fbusi_type VARCHAR(100) DEFAULT ' ' NOT NULL,
    fcloud_id VARCHAR(36) DEFAULT ' ' NOT NULL,
    fapp_id VARCHAR(36) DEFAULT ' ' NOT NULL,
    fform_identity VARCHAR(100) DEFAULT ' ' NOT NULL,
    fop VARCHAR(100) DEFAULT ' ' NOT NULL,
    fopbtn VARCHAR(255) DEFAULT ' ' NOT NULL,
    finterface_method VARCHAR(500) DEFAULT ' ' NOT NULL,
    fop_item_number VARCHAR(255) DEFAULT ' ' NOT NULL,
    fop_item_name VARCHAR(255) DEFAULT ' ' NOT NULL,
    fpre_data CLOB,
    fafter_data CLOB,
    foper_id BIGINT DEFAULT 0 NOT NULL,
    foper_org_id BIGINT DEFAULT 0 NOT NULL,
    foper_time TIMESTAMP,
    fclient_type VARCHAR(50) DEFAULT ' ' NOT NULL,
    fclient_name VARCHAR(100) DEFAULT ' ' NOT NULL
);
-- The changed function permissions (direct grants, direct denials) of a permission log entry, one
-- row per changed item; the user columns are filled in later (PermLogFullUserInfoTask) from the
-- log's fop_item_id while fuser_id is 0.
CREATE TABLE t_perm_log_diff_dimfunc (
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
CREATE INDEX idx_perm_log_diff_dimfunc_log ON t_perm_log_diff_dimfunc (fperm_logid);
CREATE TABLE t_perm_log_diff_dimdis (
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
CREATE INDEX idx_perm_log_diff_dimdis_log ON t_perm_log_diff_dimdis (fperm_logid);
