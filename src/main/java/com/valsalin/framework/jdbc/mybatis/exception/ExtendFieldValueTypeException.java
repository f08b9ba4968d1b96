/*
 * Checked exception for extend field values of an unexpected type; its four constructors only
 * forward message and cause to Exception.
 */
package com.valsalin.framework.jdbc.mybatis.exception;

public class ExtendFieldValueTypeException extends Exception{
    public ExtendFieldValueTypeException() {
    }

    public ExtendFieldValueTypeException(String message) {
        super(message);
    }

    public ExtendFieldValueTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExtendFieldValueTypeException(Throwable cause) {
        super(cause);
    }
}
