package com.welvovo.geom;

/**
 * Thrown when a shape has no points, so it has no bounds.
 */
public class EmptyPathException extends Exception {

    private static final long serialVersionUID = 1L;

    public EmptyPathException() {
        // This is a checked exception, so callers must handle shapes without points.
        super("The path is empty");
    }
}
