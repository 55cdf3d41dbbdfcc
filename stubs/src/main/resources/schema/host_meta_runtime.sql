-- Runtime metadata of entities (t_meta_entity): one row per entity (fnumber) and kind (fkey, ftype),
-- the content as text in fdata. fkey 'CtrlType' rows hold the entity's permission control types
-- (the dimensions, such as DIM_ORG, or DIM_NULL for none).
CREATE TABLE t_meta_entity (
    fid VARCHAR(100) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fkey VARCHAR(50) DEFAULT ' ' NOT NULL,
    ftype INT DEFAULT 0 NOT NULL,
    fdata CLOB
);
