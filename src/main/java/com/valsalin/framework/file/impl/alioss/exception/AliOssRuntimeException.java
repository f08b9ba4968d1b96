/*
 * Unchecked exception for OSS storage errors, offering the four standard RuntimeException
 * constructors without adding behaviour.
 */
package com.valsalin.framework.file.impl.alioss.exception;

public class AliOssRuntimeException extends RuntimeException{
    public AliOssRuntimeException() {
    }

    public AliOssRuntimeException(Throwable throwable) {
        super(throwable);
    }

    public AliOssRuntimeException(String message) {
        super(message);
    }

    public AliOssRuntimeException(String message, Throwable exception) {
        super(message, exception);
    }
}
