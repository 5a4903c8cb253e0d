package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.commons.lang.math.RandomUtils;

// Java objects are transferred within the same VM by storing them in a table
// and putting only their integer key on the clipboard.

public class JavaObjectTransferable implements Transferable, ClipboardOwner {
	/**
	 * Decoders in this VM recognize these transfers by this MIME prefix.
	 */
	public static String JVM_TRANSFER_NAME = "application/x-java-custom-jvm-transfer";
	
	/**
	 * The table is shared by every instance and is guarded by synchronizing on itself.
	 */
	protected static Hashtable<Integer,Object> savedObjects = new Hashtable<Integer,Object>();

	public static int storeObject(Object object) {
		synchronized (savedObjects) {
			Integer key = null;
			while (key == null || savedObjects.containsKey(key)) key = new Integer(RandomUtils.nextInt());
			savedObjects.put(key, object);
			if (object instanceof BufferedImage) {
				((BufferedImage)object).flush();
			}
			return key;
		}
	}
	
	public static void removeObject(int key) {
		synchronized (savedObjects) {
			savedObjects.remove(new Integer(key));
		}
	}
	
	public static Object retrieveObject(int key) throws IOException {
		synchronized (savedObjects) {
			Integer key2 = new Integer(key);
			return savedObjects.get(key2);
		}
	}
	
	public static Object retrieveObject(InputStream in) throws IOException {
		// Rewinding lets a stream that was already read be decoded again from its start or mark.
		in.reset();
		int x = 0;
		int c = 0;
		while (c != -1) {
			c = in.read();
			// Bytes build up most significant first, so 0x00 0x00 0x01 0x02 gives 258; with four
			// bytes, int wraparound restores negative keys exactly.
			if (c != -1) x = x * 256 + c;
		}
		return retrieveObject(x);
	}
	
	DataFlavor[] array = new DataFlavor[1];
	int key;
	
	public JavaObjectTransferable(Object obj) {
		DataFlavor flavor = new DataFlavor(JVM_TRANSFER_NAME, "JVM Object Transfer");
		array[0] = flavor;
		
		key = storeObject(obj);
	}
	
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (flavor.equals(array[0])) {
			byte bytes[] = new byte[4];
			for (int z = 0; z < bytes.length; z++) {
				// Byte z takes the bits shifted right by (3 - z) * 8, so the key is written
				// big-endian, matching retrieveObject's reading order.
				bytes[z] = (byte)((key >> ((bytes.length-1-z)*8)) & 0x0FF);
			}
			return new ByteArrayInputStream(bytes);
		}
		throw new UnsupportedFlavorException(flavor);
	}
	
	public DataFlavor[] getTransferDataFlavors() {
		return array;
	}
	public boolean isDataFlavorSupported(DataFlavor d) {
		if (d == null) return false;
		if (d.equals(array[0])) return true;
		return false;
	}
	public void lostOwnership(Clipboard c, Transferable t) {
		// After ownership is lost, the table entry is gone, and a later lookup of this key returns
		// null.
		removeObject(key);
	}
}
