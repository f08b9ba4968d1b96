CREATE TABLE IF NOT EXISTS send_mq_task_info (
  id BIGINT NOT NULL PRIMARY KEY, source_bill_id BIGINT NULL, source_bill_code VARCHAR(64) NULL,
  mq_instance_id VARCHAR(128) NULL, mq_topic VARCHAR(255) NOT NULL, mq_tag VARCHAR(255) NULL, mq_key VARCHAR(255) NULL,
  mq_body MEDIUMTEXT NULL, mq_sharding_key VARCHAR(128) NULL, mq_config_name VARCHAR(128) NULL,
  mq_partition_key VARCHAR(128) NULL, mq_type VARCHAR(32) NULL, mq_task_status VARCHAR(32) NOT NULL,
  next_send_time DATETIME NULL, send_msg_id VARCHAR(128) NULL, send_date_time DATETIME NULL,
  send_failed_times INT NOT NULL DEFAULT 0, send_failed_reason VARCHAR(2000) NULL,
  check_mq_not_at_instance_times INT NOT NULL DEFAULT 0,
  consume_date_time DATETIME NULL, consume_client_list VARCHAR(1000) NULL,
  consume_times INT NOT NULL DEFAULT 0, remarks VARCHAR(500) NULL,
  -- BaseDo columns
  sys_company_id BIGINT NULL, sys_depart_id BIGINT NULL,
  create_time DATETIME NULL, create_user_id BIGINT NULL, create_user_name VARCHAR(64) NULL,
  owner_user_id BIGINT NULL, owner_user_name VARCHAR(64) NULL,
  update_time DATETIME NULL, update_user_id BIGINT NULL, update_user_name VARCHAR(64) NULL, is_delete TINYINT NOT NULL DEFAULT 0,
  KEY idx_status_partition (mq_task_status, mq_partition_key), KEY idx_send_date_time (send_date_time)
) DEFAULT CHARSET=utf8mb4;
