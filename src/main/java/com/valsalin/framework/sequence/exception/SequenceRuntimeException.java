/*
 * Unchecked exception whose four constructors pass an optional message and cause straight to
 * RuntimeException, so throwing it needs no throws clause.
 */
package com.valsalin.framework.sequence.exception;

public class SequenceRuntimeException extends RuntimeException {

    public SequenceRuntimeException() {
        super();
    }


    public SequenceRuntimeException(Throwable ex) {
        super(ex);
    }


    public SequenceRuntimeException(String message) {
        super(message);
    }


    public SequenceRuntimeException(String message, Throwable ex) {
        super(message, ex);
    }
}
