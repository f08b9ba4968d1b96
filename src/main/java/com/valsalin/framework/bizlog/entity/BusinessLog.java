package com.valsalin.framework.bizlog.entity;

import com.valsalin.framework.model.BaseDo;
import lombok.Data;

/**
 * 业务日志
 * Every non-null field, inherited ones included, becomes a column of the INSERT built by
 * BusinessLogSqlProvider, so only columns of the business log table are declared here.
 */
@Data
public class BusinessLog extends BaseDo {

    /**
     * 业务单据ID
     */
    private String businessId;

    /**
     * 业务类型
     */
    private String bizType;

    /**
     * 日志标题
     */
    private String title;

    /**
     * 操作前数据
     */
    private String beforeData;

    /**
     * 操作后数据
     */
    private String afterData;

    /**
     * 操作结果 1成功 0失败，见 LogResultEnum
     */
    private Integer operateResult;

    /**
     * 异常信息
     */
    private String exception;

    /**
     * 执行时长(毫秒)
     */
    private Long time;

    /**
     * 操作IP地址
     */
    private String remoteAddr;

    /**
     * 用户代理
     */
    private String userAgent;

    /**
     * 请求URI
     */
    private String requestUri;

    /**
     * 请求参数
     */
    private String params;
}
