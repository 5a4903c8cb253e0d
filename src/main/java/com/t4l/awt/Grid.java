package com.t4l.awt;

/**
 * Marks an object that has a grid that its contents can snap to.
 */
public interface Grid {
}
