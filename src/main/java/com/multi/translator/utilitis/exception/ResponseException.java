/*
 * Wraps an IabResult as a checked exception whose message is the result's message and whose
 * IabResult getError returns. The int and String constructors build that result first.
 */
package com.multi.translator.utilitis.exception;

public class ResponseException extends Exception {

    IabResult error;

    public ResponseException(IabResult error) {
        this(error, null);
    }

    public ResponseException(int response, String message) {
        this(new IabResult(response, message));
    }

    public ResponseException(IabResult error, Exception e) {
        // error must be non-null, because its message is read before the field is set.
        super(error.getMessage(), e);
        this.error = error;
    }

    public ResponseException(int response, String message, Exception e) {
        this(new IabResult(response, message), e);
    }

    public IabResult getError() {
        return error;
    }
}
