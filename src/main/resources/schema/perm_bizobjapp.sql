-- 业务对象所属应用: entities (by number) that an app offers for permissions besides its own designs.
CREATE TABLE IF NOT EXISTS t_perm_bizobjapp (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fbizobjid VARCHAR(100) DEFAULT ' ' NOT NULL
);
