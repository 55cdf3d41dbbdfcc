-- 用户 (entity bos_user): user types are comma-separated type ids in fusertype ("1", "1,2").
CREATE TABLE t_sec_user (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fusername VARCHAR(100) DEFAULT ' ' NOT NULL,
    fphone VARCHAR(50) DEFAULT ' ' NOT NULL,
    femail VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpicturefield VARCHAR(255) DEFAULT ' ' NOT NULL,
    fsimplepinyin VARCHAR(100) DEFAULT ' ' NOT NULL,
    fusertype VARCHAR(100) DEFAULT '1' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fisforbidden CHAR(1) DEFAULT '0' NOT NULL,
    -- login lock after wrong passwords, the wrong entries counted, when it was locked
    fislocked CHAR(1) DEFAULT '0' NOT NULL,
    ferrcount INT DEFAULT 0 NOT NULL,
    flockedtime TIMESTAMP,
    -- password hash (hex SHA-256 of salt + password), its salt, when it was last set (null: must change at login)
    fpassword VARCHAR(128) DEFAULT ' ' NOT NULL,
    fpswsalt VARCHAR(64) DEFAULT ' ' NOT NULL,
    fchgpswtime TIMESTAMP,
    -- the user's enterprise chat account (open id)
    fopenid VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_sec_user_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    ftruename VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE INDEX idx_sec_user_l_id ON t_sec_user_l (fid, flocaleid);
-- The user names, one row per user, as the given SQL joins them.
CREATE VIEW t_sec_user_u AS SELECT fid, fusername FROM t_sec_user;
