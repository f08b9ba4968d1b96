/*
 * Result code constants; ApiResponse factories stamp SUCCESS or FAIL, and isSuccess compares
 * against SUCCESS ignoring case.
 */
package com.valsalin.framework.api.model;

/**
 * api请求响应结果
 */
public interface ApiResultCode {

    String SUCCESS = "000";

    String SUCCESS_MSG = "success";

    String FAIL = "999";

    String FAIL_MSG = "error";

}
