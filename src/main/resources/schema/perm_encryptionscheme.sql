-- 加密方案 (entity perm_encryptionscheme) and its language rows. fschemekey: the scheme's data key
-- wrapped by the key service (hex of the key encrypted with the master key, AES block by block);
-- blank for a scheme without a key. fsource: '1' made here, '2' imported.
CREATE TABLE t_perm_encryptionscheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    falgorithm VARCHAR(50) DEFAULT ' ' NOT NULL,
    flength VARCHAR(10) DEFAULT '0' NOT NULL,
    fschemekey VARCHAR(1000) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fissystem CHAR(1) DEFAULT '0' NOT NULL,
    fsource CHAR(1) DEFAULT '1' NOT NULL
);
CREATE UNIQUE INDEX idx_perm_encryptionscheme_no ON t_perm_encryptionscheme (fnumber);
CREATE TABLE t_perm_encryptionscheme_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL
);
CREATE INDEX idx_perm_encryptionscheme_l_id ON t_perm_encryptionscheme_l (fid, flocaleid);
-- The key service's master key of the schemes: 128 random bits made when the database is created.
CREATE TABLE t_perm_encryptmasterkey (
    fid INT NOT NULL PRIMARY KEY,
    fkey VARBINARY(16) NOT NULL
);
INSERT INTO t_perm_encryptmasterkey (fid, fkey) VALUES (1, SECURE_RAND(16));
-- The permission module's RSA public key registered with the key service (SchemeUtil).
CREATE TABLE t_perm_encryptpublickey (
    fid BIGINT NOT NULL PRIMARY KEY,
    fpublickey CLOB,
    fmodifytime TIMESTAMP
);
