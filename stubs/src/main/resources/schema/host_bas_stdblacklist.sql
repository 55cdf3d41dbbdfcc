-- 产品版本设置: what the standard edition leaves out (no row: everything is offered). ftype cloud, app, form or
-- field; fnumber the cloud id, app id, form number or field key; fparent a form's app id, a field's form number.
CREATE TABLE t_bas_stdblacklist (
    ftype VARCHAR(10) NOT NULL,
    fnumber VARCHAR(100) NOT NULL,
    fparent VARCHAR(100) DEFAULT ' ' NOT NULL
);
