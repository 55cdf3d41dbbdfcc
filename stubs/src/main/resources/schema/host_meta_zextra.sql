-- 权限控制: entities that take no data permissions (the entity design's permission control setting).
ALTER TABLE t_meta_entitydesign ADD COLUMN IF NOT EXISTS fforbiddataperm CHAR(1) DEFAULT '0' NOT NULL;
-- 应用是否可见 (bos_devportal_bizapp.visible).
ALTER TABLE t_meta_bizapp ADD COLUMN IF NOT EXISTS fvisible CHAR(1) DEFAULT '1' NOT NULL;
