package com.t4l.swf;

/**
 * A shared JPEG encoding table that can be inserted into image data
 * lacking its own tables.
 */

class GlobalJPEGEncodingTable
	{
	byte[] data;
	
	protected GlobalJPEGEncodingTable(byte[] table)
		{
		if(table == null)
			throw new NullPointerException();
		data = table;
		}
	/*
	 * Returns the image data unchanged if it already contains both a 0xff 0xdb
	 * (quantization) and a 0xff 0xc4 (Huffman) segment. Otherwise this table, without its
	 * first two and last two bytes, is inserted just before the start of scan
	 * marker (0xff 0xda).
	 */
	public byte[] adjust(byte[] imageData)
		{
		boolean foundQuantization = false;
		boolean foundHuffman = false;
		int imageDataMarker = -1;
		// The scan stops as soon as all three markers are seen, and the last byte is never read as
		// a marker start.
		for(int i=0; i < imageData.length && 
						(!foundQuantization
						|| !foundHuffman
						|| imageDataMarker == -1); ++i)
			{
			int k = imageData[i] & 0xff;
			if(k == 0xff
					&& i < (imageData.length-1))
				{
				k = imageData[i+1] & 0xff;
				if(k == 0xdb)
					foundQuantization = true;
				else if(k == 0xc4)
					foundHuffman = true;
				else if(k == 0xda && imageDataMarker == -1)
					imageDataMarker = i;
				}
			}
		if(foundQuantization && foundHuffman)
			{
			// Nothing need to be done
			return imageData;
			}
		if(imageDataMarker == -1)
			{
			throw new RuntimeException();
			}
		// The table's first two and last two bytes are dropped, e.g. a 100-byte table adds 96
		// bytes.
		byte[] newData = new byte[imageData.length + data.length - 4];
		System.arraycopy(imageData, 0, newData, 0, imageDataMarker);
		System.arraycopy(data, 2, newData, imageDataMarker, data.length - 4);
		System.arraycopy(imageData, imageDataMarker, newData, imageDataMarker
			+ data.length - 4, imageData.length - imageDataMarker);
		return newData;
		}
	}
