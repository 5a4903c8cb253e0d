package com.t4l.io;

import com.t4l.Tech4Learning;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;

/**
 * Writes a resource to an outputstream, first performing an inline find-n-replace on the content of the resource.
 */
public class FindReplaceResourceWriter implements ResourceWriter {
	/** Stores the keys (i.e., the pieces of text to find) and their replacements (values). */
	private HashMap<String, String> keyAndReplacementsMap;
	/** The location of the resource */
	private String resourceLocation;
	
	
	/**
	 * @param resourceLocation The target resource location.
	 * @param keyAndReplacementsMap The keys are the text to find, while the values are the text to replace them with.
	 */
	public FindReplaceResourceWriter(String resourceLocation, HashMap<String, String> keyAndReplacementsMap) {
		this.resourceLocation = resourceLocation;
		this.keyAndReplacementsMap = keyAndReplacementsMap;
	}
  
	/**
	 * Write the resource to an outputstream, replacing all occurrences of each key with its value.
	 * 
	 * @see com.t4l.io.ResourceWriter#outputResource(java.io.OutputStream)
	 */
	public void outputResource(OutputStream out) throws IOException {
		try {
			// The resource is looked up relative to the Tech4Learning class; an unknown location
			// leaves fis null and the failure is reported to the caller as an IOException.
			InputStream fis = Tech4Learning.class.getResourceAsStream(resourceLocation);
			// The default platform charset is used for both reading and writing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			OutputStreamWriter writer=new OutputStreamWriter(out);
			String line;
			while ((line = reader.readLine()) != null) {
				// Replacements apply in map iteration order, which a HashMap does not fix, so one
				// key's replacement text may be matched by a later key.
				for(String key : keyAndReplacementsMap.keySet()){
					if(line.contains(key)){
						line = line.replace(key, keyAndReplacementsMap.get(key));
					}
				}
				writer.write(line);
				// Every line, including the last, is ended with CRLF whatever the source used.
				writer.write("\r\n");
			}
			writer.flush();
			writer.close();
			reader.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Unable to write resource " + resourceLocation, e);
		}
	}
	public boolean isComparable() {
		return true;
	}
}
