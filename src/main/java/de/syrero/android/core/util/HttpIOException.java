package de.syrero.android.core.util;

import java.io.IOException;

/** An I/O failure that carries the HTTP status the server answered with. */
public class HttpIOException extends IOException {

    public final int httpStatus;

    public HttpIOException(String message, Throwable cause, int httpStatus) {
        super(message + " (" + httpStatus + ")", cause);
        this.httpStatus = httpStatus;
    }
}
