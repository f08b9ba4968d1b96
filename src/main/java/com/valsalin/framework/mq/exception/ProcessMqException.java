/*
 * Checked exception for message-processing failures, built empty, with a message, or with a
 * message and a cause.
 */
package com.valsalin.framework.mq.exception;

public class ProcessMqException extends Exception {

    public ProcessMqException() {
    }

    public ProcessMqException(String message) {
        super(message);
    }

    public ProcessMqException(String message, Exception ex) {
        super(message, ex);
    }
}
