/*
 * Wraps a file so its bytes can be copied into a given output stream as a resource; it always
 * reports itself as comparable.
 */
package com.t4l.audio;

import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the contents of a file as a resource.
 * 
 *
 */
class FileResourceWriter implements ResourceWriter{

	File file;

	public FileResourceWriter(File file){
		this.file = file;
	}
	
	public boolean isComparable() {
		return true;
	}

	@Override
	public void outputResource(OutputStream out) throws IOException {
		MiscIO.writeFileToOutputStream(file, out, false, null);
	}
}
