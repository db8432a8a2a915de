// Stand-in for the data-access runtime's exception (that runtime cannot be had).
package com.ibm.pdq.runtime.exception;

public class DataRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataRuntimeException(String message) {
        super(message);
    }

    public DataRuntimeException(Throwable cause) {
        super(cause);
    }

    public DataRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
