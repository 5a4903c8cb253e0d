/*
 * Collects named request variables, plain strings or files, in insertion order and turns them into
 * an HTTP request body. addValue records whether any file was added since the last clear.
 * toRequestEntity uses that flag to pick either a multipart body built from each variable's Part
 * or a UTF-8 form-urlencoded body built by toString. Parts come from commons-httpclient, while the
 * encoding uses HttpComponents utilities.
 */
package com.t4l.online;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class to deal with URL variables
 */
public class URLVariables {

	/**
	 * A variable exposes its field name and its multipart Part; building the Part may throw
	 * IOException.
	 */
	public interface URLVariable {

		String getName();

		Part getPart() throws IOException;

	}

	public static class StringVariable implements URLVariable {

		private final String name;
		private final String value;

		public StringVariable(String name, String value) {
			this.name = name;
			this.value = value;
		}

		/*
		 * (non-Javadoc)
		 * @see com.t4l.online.URLVariables.URLVariable#getName()
		 */
		public String getName() {
			return this.name;
		}

		public String getValue() {
			return this.value;
		}

		public Part getPart() {
			return new StringPart(this.name, this.value);
		}

	}

	public static class FileVariable implements URLVariable {

		private final String name;
		/**
		 * Name reported to the server for the upload, which can differ from the on-disk name of
		 * file.
		 */
		private final String filename;
		private final File file;

		public FileVariable(String name, String filename, File file) {
			this.name = name;
			this.filename = filename;
			this.file = file;
		}

		/*
		 * (non-Javadoc)
		 * @see com.t4l.online.URLVariables.URLVariable#getName()
		 */
		public String getName() {
			return this.name;
		}

		public Part getPart() throws IOException {
			return new FilePart(this.name, this.filename, this.file);
		}

		public File getFile() {
			return this.file;
		}

	}

	/**
	 * The multipart parts and the encoded pairs both follow this insertion order.
	 */
	List<URLVariable> values = new ArrayList<URLVariable>();

	/**
	 * Set by addValue and reset only by clear, so it stays correct only when variables are added
	 * through addValue.
	 */
	boolean hasFileVariable = false;

	public void addValue(URLVariable urlVariable) {
		this.values.add(urlVariable);

		if (urlVariable instanceof FileVariable) {
			this.hasFileVariable = true;
		}
	}

	public void clear() {
		this.values.clear();
		this.hasFileVariable = false;
	}

	/**
	 * Returns every variable with this name in insertion order, or null when none match, so
	 * callers must test for null rather than for an empty list.
	 */
	public List<URLVariable> getVariables(String name) throws IOException {
		List<URLVariable> vars = new ArrayList<URLVariable>();
		for (Iterator<URLVariable> iter = this.values.iterator(); iter.hasNext();) {
			URLVariable var = iter.next();
			if (var.getName().equals(name)) {
				vars.add(var);
			}
		}
		if (vars.size() == 0) {
			return null;
		}
		return vars;
	}
	
	public RequestEntity toRequestEntity() throws IOException {
		// A single file variable forces a multipart body for all variables, string ones included.
		if (this.hasFileVariable) {
			List<Part> parts = new ArrayList<Part>();
			for (Iterator<URLVariable> iter = this.values.iterator(); iter.hasNext();) {
				URLVariable var = iter.next();
				Part part = var.getPart();
				parts.add(part);
			}
			return new MultipartRequestEntity(parts.toArray(new Part[parts
					.size()]), new HttpMethodParams());

		} else {
			// Only string variables exist on this branch, so the body is exactly the output of
			// toString.
			return new StringRequestEntity(this.toString(),
					"application/x-www-form-urlencoded", "UTF-8");
		}
	}

	@Override
	public String toString() {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Iterator<URLVariable> iter = this.values.iterator(); iter.hasNext();) {
			URLVariable var = iter.next();
			if (var instanceof StringVariable) {
				StringVariable stringVar = (StringVariable) var;
				NameValuePair pair = new BasicNameValuePair(stringVar.getName(), stringVar.getValue());
				pairs.add(pair);
			} else if (var instanceof FileVariable) {
				FileVariable fileVar = (FileVariable) var;
				// A file variable is written as file=<filename> whatever its own name. For
				// example, StringVariable("a","x y") then FileVariable("up","r.txt",f) gives
				// "a=x+y&file=r.txt".
				NameValuePair pair = new BasicNameValuePair("file", fileVar.filename);
				pairs.add(pair);
			}
		}
		return URLEncodedUtils.format(pairs, "UTF-8");
	}
}
