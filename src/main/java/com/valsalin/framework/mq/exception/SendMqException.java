/*
 * Checked exception for message-send failures, built empty, with a message, or with a message and
 * a cause.
 */
package com.valsalin.framework.mq.exception;

public class SendMqException extends Exception {

    public SendMqException() {
    }

    public SendMqException(String message) {
        super(message);
    }

    public SendMqException(String message, Exception ex) {
        super(message, ex);
    }
}
