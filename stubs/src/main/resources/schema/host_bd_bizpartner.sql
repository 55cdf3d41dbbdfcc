-- 商务伙伴 (entity bos_bizpartner): fenable '1' in use; finternal_company: the company it stands for
-- inside the group (0: an outside partner).
CREATE TABLE t_bd_bizpartner (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    finternal_company BIGINT DEFAULT 0 NOT NULL
);
-- 商务伙伴用户 (entity bos_bizpartneruser): a user of a partner; fusertype / ftype: user type ids
-- (comma-separated); fisadmin '1' for the partner's admin (one a partner); forgid: the org that
-- manages the partner user; the contact fields as the partner user was entered.
CREATE TABLE t_bd_bizpartneruser (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizpartnerid BIGINT DEFAULT 0 NOT NULL,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fusertype VARCHAR(100) DEFAULT '3' NOT NULL,
    ftype VARCHAR(200) DEFAULT ' ' NOT NULL,
    fisadmin CHAR(1) DEFAULT '0' NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fphone VARCHAR(50) DEFAULT ' ' NOT NULL,
    femail VARCHAR(100) DEFAULT ' ' NOT NULL,
    fusername VARCHAR(100) DEFAULT ' ' NOT NULL,
    fuserfullname VARCHAR(100) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE INDEX idx_bd_bizpartneruser_partner ON t_bd_bizpartneruser (fbizpartnerid);
