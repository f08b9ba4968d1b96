/*
 * Unchecked web-layer exception. The controller aspect sends its message back in the failed
 * ApiResponse and logs it with the stack trace.
 */
package com.valsalin.framework.web.exception;

import org.springframework.beans.BeansException;

/**
 * @description: web层异常
 */
public class WebInnerException extends BeansException {

    public WebInnerException(String msg) {
        super(msg);
    }

    public WebInnerException(String msg, Throwable cause) {
        super(msg, cause);
    }


}
