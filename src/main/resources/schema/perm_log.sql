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
    -- the changed object's id: a user id, or a role id (text) for the role forms' logs
    fop_item_id VARCHAR(36) DEFAULT '0' NOT NULL,
    -- the permission change log's own fields (business log of type PERM)
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbusi_type VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbusi_from VARCHAR(255) DEFAULT ' ' NOT NULL,
    fcloud_id VARCHAR(36) DEFAULT ' ' NOT NULL,
    fapp_id VARCHAR(36) DEFAULT ' ' NOT NULL,
    fform_identity VARCHAR(100) DEFAULT ' ' NOT NULL,
    fop VARCHAR(100) DEFAULT ' ' NOT NULL,
    fopbtn VARCHAR(100) DEFAULT ' ' NOT NULL,
    finterface_method VARCHAR(500) DEFAULT ' ' NOT NULL,
    fop_item_number VARCHAR(255) DEFAULT ' ' NOT NULL,
    fop_item_name VARCHAR(255) DEFAULT ' ' NOT NULL,
    fdiff_content CLOB,
    fpre_data CLOB,
    fafter_data CLOB
);
