/*
 * Unchecked exception that DynamicDataSourceRegister throws when master or slaver data source
 * config is missing or cannot be built, which aborts startup.
 */
package com.valsalin.framework.jdbc.exception;

/**
 * @description: Jdbc层异常
 */
public class DataSourceConfigException extends RuntimeException {

    public DataSourceConfigException() {
        super();
    }

    public DataSourceConfigException(Throwable ex) {
        super(ex);
    }

    public DataSourceConfigException(String message) {
        super(message);
    }

    public DataSourceConfigException(String message, Throwable ex) {
        super(message, ex);
    }
}
