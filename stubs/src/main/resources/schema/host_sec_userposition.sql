-- 用户职位 (entry of bos_user): the departments (orgs) a user works in; fispartjob '0' marks the main job.
CREATE TABLE t_sec_userposition (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fdptid BIGINT DEFAULT 0 NOT NULL,
    fposition VARCHAR(100) DEFAULT ' ' NOT NULL,
    fispartjob CHAR(1) DEFAULT '0' NOT NULL
);
CREATE INDEX idx_sec_userposition_user ON t_sec_userposition (fid);
CREATE INDEX idx_sec_userposition_dpt ON t_sec_userposition (fdptid);
