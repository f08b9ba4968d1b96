/*
 * Checked exception that MybatisExtendSqlProvider throws when its parameter object is null or an
 * extend column key is not a valid identifier.
 */
package com.valsalin.framework.jdbc.mybatis.exception;

public class ExtendSqlProviderException extends Exception {
    public ExtendSqlProviderException() {
    }

    public ExtendSqlProviderException(String message) {
        super(message);
    }

    public ExtendSqlProviderException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExtendSqlProviderException(Throwable cause) {
        super(cause);
    }
}
