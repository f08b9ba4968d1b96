-- default of @BizLogTable; every @BizLogTable(logTableName=X) needs a table X of this shape
CREATE TABLE IF NOT EXISTS sys_business_operate_log (
  id BIGINT NOT NULL PRIMARY KEY, operate_data_id BIGINT, operate_type_code VARCHAR(64), operate_type_desc VARCHAR(255),
  before_update_value TEXT, before_update_value_desc TEXT, after_update_value TEXT, after_update_value_desc TEXT,
  operate_table_name VARCHAR(128), operate_table_desc VARCHAR(512), operate_column_name VARCHAR(128), operate_column_desc VARCHAR(512),
  remote_addr VARCHAR(128), user_agent VARCHAR(1024),
  sys_company_id BIGINT, sys_depart_id BIGINT, create_time DATETIME(3), create_user_id BIGINT, create_user_name VARCHAR(128),
  owner_user_id BIGINT, owner_user_name VARCHAR(128), update_time DATETIME(3), update_user_id BIGINT, update_user_name VARCHAR(128),
  is_delete TINYINT NOT NULL DEFAULT 0,
  KEY idx_operate_data (operate_data_id, operate_table_name), KEY idx_create_time (create_time)) DEFAULT CHARSET=utf8mb4;
-- business log; name = valsalin.biz.log.table-sequence-key
CREATE TABLE IF NOT EXISTS sys_business_log (
  id BIGINT NOT NULL PRIMARY KEY, business_id VARCHAR(512), biz_type VARCHAR(128), title VARCHAR(512),
  before_data LONGTEXT, after_data LONGTEXT, operate_result INT, exception TEXT, time BIGINT,
  remote_addr VARCHAR(128), user_agent VARCHAR(1024), request_uri VARCHAR(1024), params LONGTEXT,
  sys_company_id BIGINT, sys_depart_id BIGINT, create_time DATETIME(3), create_user_id BIGINT, create_user_name VARCHAR(128),
  owner_user_id BIGINT, owner_user_name VARCHAR(128), update_time DATETIME(3), update_user_id BIGINT, update_user_name VARCHAR(128),
  is_delete TINYINT NOT NULL DEFAULT 0,
  KEY idx_biz (biz_type, business_id), KEY idx_create_time (create_time)) DEFAULT CHARSET=utf8mb4;
