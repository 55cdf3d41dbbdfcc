-- Roles (t_perm_usrgrprole, per dimension object, with a validity period) and business roles
-- (t_perm_usrgrpbizrole) assigned to user groups.
CREATE TABLE t_perm_usrgrprole (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fusrgrpid BIGINT DEFAULT 0 NOT NULL,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdimtype VARCHAR(50) DEFAULT ' ' NOT NULL,
    fdimid BIGINT DEFAULT 0 NOT NULL,
    fincludesub CHAR(1) DEFAULT '0' NOT NULL,
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP,
    ffromtypedesc VARCHAR(255) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_usrgrpbizrole (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fusrgrpid BIGINT DEFAULT 0 NOT NULL,
    fbizroleid BIGINT DEFAULT 0 NOT NULL,
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP
);
