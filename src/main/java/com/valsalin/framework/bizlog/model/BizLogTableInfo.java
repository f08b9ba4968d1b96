package com.valsalin.framework.bizlog.model;

import java.lang.reflect.Field;
import java.util.Map;
import lombok.Data;

/**
 * 业务日志表信息
 */
@Data
public class BizLogTableInfo {

  /**
   * 记录当日数据日志的对应日志表
   */
  private String logTableName;

  /**
   * 记录日数据当中逻辑删除及逻辑插入记录的对应日志表
   */
  private String delInsLogTableName;

  /**
   * 所操作表名 例: wm_allocate_record
   */
  private String operateTableName;

  /**
   * 所操作表描述
   */
  private String operateTableDesc;

  /**
   * 操作表是否存在逻辑删除字段
   */
  private boolean hasLogicDelete;

  /**
   * 操作记录的主表id字段
   */
  private Field masterTableIdField;

  /**
   * 操作记录主表id列名
   */
  private String masterTableIdColumnName;

  /**
   * 操作的表的字段信息封装
   */
  private Map<String, BizLogFieldInfo> logFieldInfoList;
}
