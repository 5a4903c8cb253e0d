/*
 * Declares a populate call that fills an InspectorLayout and returns a boolean.
 */
package com.t4l.awt;

public interface InspectorComponent {

	boolean populate(InspectorLayout layout);

}
