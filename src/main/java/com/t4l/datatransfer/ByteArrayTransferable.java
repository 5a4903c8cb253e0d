/*
 * Offers one byte array under two flavors: the given MIME type as an InputStream, and a byte[]
 * flavor whose getPrimaryType is overridden to return the whole MIME string.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.util.HashSet;

public class ByteArrayTransferable implements Transferable{
	byte[] array;
	String mimeType;
	HashSet set;
	DataFlavor inputStreamFlavor;
	DataFlavor customFlavor;
	
	public ByteArrayTransferable(byte[] array, String mimeType){
		this.array = array;
		this.mimeType = mimeType;
		
		this.set = new HashSet();
		try {
			// The one-argument DataFlavor constructor defaults the representation to InputStream;
			// if it throws, only the byte[] flavor is offered and the stream branch never matches.
			this.inputStreamFlavor = new DataFlavor(mimeType);
			set.add(inputStreamFlavor);
		} catch (ClassNotFoundException e) {				
			e.printStackTrace();
		}			
		
		this.customFlavor = new DataFlavor(array.getClass(),"Byte Array"){
			@Override
			public String getPrimaryType() {					
				return mimeType;
			}
		};
		set.add(customFlavor);
	}
	
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException{
		if(flavor.equals(this.inputStreamFlavor)){
			return new ByteArrayInputStream(array);
		}else if(flavor.equals(this.customFlavor)){
			return array;
		}
		// Flavors not built in the constructor are rejected, even if their MIME type matches.
		throw new UnsupportedFlavorException(flavor);
	}
	
	public DataFlavor[] getTransferDataFlavors() {
		return (DataFlavor[])set.toArray(new DataFlavor[set.size()]);
	}

	public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
		return set.contains(dataFlavor);
	}	
}
