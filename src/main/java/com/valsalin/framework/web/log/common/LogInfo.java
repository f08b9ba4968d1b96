/*
 * Carries trace id, app name and user name; Lombok generates the accessors and an all-arguments
 * constructor.
 */
package com.valsalin.framework.web.log.common;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 日志追踪信息
 */
@Data
@AllArgsConstructor
public class LogInfo {

    private String traceId;

    private String appName;

    private String userName;
}
