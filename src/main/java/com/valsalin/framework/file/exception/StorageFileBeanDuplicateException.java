/*
 * Thrown when two processors register under one name; extending BeansException makes it unchecked
 * and a container-level failure.
 */
package com.valsalin.framework.file.exception;

import org.springframework.beans.BeansException;

public class StorageFileBeanDuplicateException extends BeansException {
    public StorageFileBeanDuplicateException(String message) {
        super(message);
    }

    public StorageFileBeanDuplicateException(String message, Throwable ex) {
        super(message, ex);
    }
}
