/*
 * A subtype of Fillable that adds no methods of its own.
 */
package com.t4l.awt;

public interface HasMultipleFills extends Fillable {
}
