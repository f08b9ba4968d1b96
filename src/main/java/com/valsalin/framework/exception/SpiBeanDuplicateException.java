/*
 * Defines an unchecked Spring BeansException subtype that carries a message and optionally a
 * cause.
 */
package com.valsalin.framework.exception;

import org.springframework.beans.BeansException;

public class SpiBeanDuplicateException extends BeansException {
    public SpiBeanDuplicateException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause for later inspection.
     */
    public SpiBeanDuplicateException(String message, Throwable ex) {
        super(message, ex);
    }
}
