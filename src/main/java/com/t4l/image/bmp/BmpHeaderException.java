/*
 * IOException subtype, with or without a message, that callers can catch apart from other I/O
 * failures.
 */
package com.t4l.image.bmp;

import java.io.IOException;

public class BmpHeaderException extends IOException {

    private static final long serialVersionUID = 1L;

    public BmpHeaderException() {
        super();
    }

    public BmpHeaderException(String message) {
        super(message);
    }
}
