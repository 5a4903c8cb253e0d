/*
 * Contract for clipboard converters: decode a Transferable into a requested kind of object, encode
 * an object into a Transferable, and list supported class names.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Set;

public interface TransferableToolkit {
    public Object decodeTransferable(Transferable transferable, String[] preferredType) throws Exception;

    public Transferable encodeTransferable(Object object) throws Exception;

    public Set<String> getSupportingClassNames(DataFlavor[] flavors);
}
