/*
 * Contract for objects that print themselves as XML text to a PrintStream.
 */
package com.t4l.xml;

import com.t4l.io.ResourceManager;

import java.io.PrintStream;

public interface XMLSerializable {
    void outputXML(PrintStream out, String offset, ResourceManager rm);
}
