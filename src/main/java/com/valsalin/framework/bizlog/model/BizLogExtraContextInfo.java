package com.valsalin.framework.bizlog.model;

import lombok.Data;

/**
 * 业务日志关于额外的操作信息
 */
@Data
public class BizLogExtraContextInfo {

  /**
   * 额外操作编码
   */
  private String extraOperationCode;

  /**
   * 额外操作描述
   */
  private String extraOperationDesc;
}
