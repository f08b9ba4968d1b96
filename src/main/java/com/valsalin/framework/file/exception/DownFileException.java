/*
 * Checked exception declared by the IStorageFileProcessor download methods; each constructor only
 * passes message and cause to Exception.
 */
package com.valsalin.framework.file.exception;

public class DownFileException extends Exception {

    public DownFileException() {
        super();
    }

    public DownFileException(Throwable throwable) {
        super(throwable);
    }

    public DownFileException(String message) {
        super(message);
    }

    public DownFileException(String message, Throwable exception) {
        super(message, exception);
    }

}
