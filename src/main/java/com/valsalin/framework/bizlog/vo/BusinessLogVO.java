/*
 * Read model returned by business log queries: the stored log columns together with the creating
 * and updating user and their times.
 */
package com.valsalin.framework.bizlog.vo;

import lombok.Data;

import java.util.Date;

/**
 * 业务日志查询结果
 */
@Data
public class BusinessLogVO {

    /**
     * Primary key of the log row.
     */
    private Long id;

    private String businessId;

    private String bizType;

    private String title;

    private String beforeData;

    private String afterData;

    /**
     * 操作结果 1成功 0失败
     */
    private Integer operateResult;

    private String exception;

    /**
     * 执行时长(毫秒)
     */
    private Long time;

    private String remoteAddr;

    private String userAgent;

    private String requestUri;

    private String params;

    private String createUserName;

    private Date createTime;

    private String updateUserName;

    private Date updateTime;
}
