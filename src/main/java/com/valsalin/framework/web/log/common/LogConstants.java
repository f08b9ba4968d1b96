/*
 * Request header names read by LogHandler, and the fallback value it stores when a header or the
 * user is missing.
 */
package com.valsalin.framework.web.log.common;

public class LogConstants {
    public static final String LOG_TRACE_ID = "logTraceId";
    public static final String LOG_APP_NAME = "logAppName";
    public static final String LOG_USER_NAME = "logUserName";

    public static final String UNKNOW = "unknow";
}
