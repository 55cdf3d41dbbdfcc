-- 权限变更日志: one row per permission change that an operation logs when its option ENTSAVE_PERMLOG
-- is "1" (busitype: perm_permlogbusitype number; op/opbtn/formnum/interfacemethod: the permlog_*
-- option variables; fcontent: what changed, as JSON).
CREATE TABLE t_perm_permlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbusitype VARCHAR(100) DEFAULT ' ' NOT NULL,
    fop VARCHAR(100) DEFAULT ' ' NOT NULL,
    fopbtn VARCHAR(255) DEFAULT ' ' NOT NULL,
    fformnum VARCHAR(100) DEFAULT ' ' NOT NULL,
    finterfacemethod VARCHAR(500) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fobjid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fobjnumber VARCHAR(255) DEFAULT ' ' NOT NULL,
    fopuserid BIGINT DEFAULT 0 NOT NULL,
    foptime TIMESTAMP,
    fcontent CLOB
);
