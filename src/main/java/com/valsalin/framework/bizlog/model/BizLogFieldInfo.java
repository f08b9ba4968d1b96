package com.valsalin.framework.bizlog.model;

import java.lang.reflect.Field;
import lombok.Data;

/**
 * 业务日志字段信息
 */
@Data
public class BizLogFieldInfo {

  /**
   * 操作字段
   */
  private Field logField;

  /**
   * 对应数据库列名
   */
  private String columnName;

  /**
   * 字段desc 可用于拼接日志文本描述
   */
  private String columnDesc;

  /**
   * 对应业务日志字段解析器
   */
  private String logValueParser;

  /**
   * 解析器参数
   */
  private String parserParams;

  /**
   * 是否忽略校验
   */
  private boolean ignore;
  /**
   * 值是否允许为空 默认值: false
   */
  private boolean allowEmpty;

  /**
   * 明细表主表id字段
   */
  private boolean isMasterTableIdField;

  /**
   * 是否脱敏列
   */
  private boolean isDesSensitiveColumn;

}
