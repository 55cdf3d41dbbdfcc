-- 权限操作日志: one row per logged permission operation (PermCommonUtil.addLog).
CREATE TABLE t_perm_log (
    fid BIGINT NOT NULL PRIMARY KEY,
    fop_time TIMESTAMP,
    fop_user_id BIGINT DEFAULT 0 NOT NULL,
    fop_name VARCHAR(255) DEFAULT ' ' NOT NULL,
    fop_desc VARCHAR(4000) DEFAULT ' ' NOT NULL,
    fop_key VARCHAR(100) DEFAULT ' ' NOT NULL,
    fop_result CHAR(1) DEFAULT '1' NOT NULL,
    fbizobj_id VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizobj_number VARCHAR(255) DEFAULT ' ' NOT NULL,
    fbizapp_id VARCHAR(36) DEFAULT ' ' NOT NULL,
    fclient_ip VARCHAR(100) DEFAULT ' ' NOT NULL,
    fop_item_id BIGINT DEFAULT 0 NOT NULL
);
