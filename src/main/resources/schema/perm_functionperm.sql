-- 功能权限 (entity perm_functionperm): the permission items an entity offers (fdentitytypeid: the
-- entity the item was designed on, fentitytypeid: the entity it applies to).
CREATE TABLE t_perm_functionperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fdentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
