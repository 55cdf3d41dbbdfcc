-- 全功能用户 (entity perm_superuser): one row per super user.
CREATE TABLE t_perm_superuser (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL
);
CREATE INDEX idx_perm_superuser_user ON t_perm_superuser (fuserid);
