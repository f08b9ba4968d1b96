/*
 * Unchecked exception whose four constructors pass an optional message and cause unchanged to
 * RuntimeException, so callers need not declare or catch it.
 */
package com.valsalin.framework.sequence.exception;

public class SequenceNotFoundException extends RuntimeException {

    public SequenceNotFoundException() {
        super();
    }


    public SequenceNotFoundException(Throwable ex) {
        super(ex);
    }


    public SequenceNotFoundException(String message) {
        super(message);
    }


    public SequenceNotFoundException(String message, Throwable ex) {
        super(message, ex);
    }

}
