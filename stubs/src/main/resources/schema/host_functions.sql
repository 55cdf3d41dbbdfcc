-- SQL functions that the code's SQL uses and H2 lacks (implemented in kd.bos.host.data.SqlFunctions).
CREATE ALIAS IF NOT EXISTS TO_DATE FOR 'kd.bos.host.data.SqlFunctions.toDate';
