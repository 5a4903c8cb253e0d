package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.StringTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Utility functions for MimeType recognition.
 */
public class MimeTypes {

	public static final String SHOCKWAVE_FLASH = "application/x-shockwave-flash";
	public static final String QUICKTIME_VIDEO = "video/quicktime";
	public static final String MPEG_VIDEO = "video/mpeg";

	/**
	 * The default mime map: one mime type per line, followed by its suffixes.
	 * Replaced by the bundled resource when it can be read.
	 */
	public static String defaultMimeMap = new StringBuffer()
		.append("text/xml xml\n")
		.append("text/html\thtm html shtml\n")
		.append("text/plain java c cc cpp h txt pm ph pl sh bat properties\n")
		.append("text/rtf rtf\n")
		.append("text/x-javahelp hs jhm\n")
		.append("video/avi avi\n")
		.append("video/quicktime mov\n")
		.append("video/mpeg mp4 m4v m4a\n")
		.append("application/x-shockwave-flash swf\n")
		.append("audio/mp3 mp3\n").toString();
	static {
		try {
			StringBuffer buffer = new StringBuffer();
			// If the resource is missing, url is null and the built-in map stays in use after the
			// error is logged.
			URL url = MimeTypes.class.getResource("resources/mimetypes.default");
			BufferedReader in = new BufferedReader(
				new InputStreamReader(url.openStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				buffer.append(inputLine);
				buffer.append("\n");
			}
			in.close();
			defaultMimeMap = buffer.toString();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * @return the primary type such as "video" or "text",
	 * or "unknown".
	 */
	public static String getPrimaryType(File file) {
		String s = getMimeType(file);
		if (s==null|| s.length()==0)
			return "unknown";
		// A mime type with no slash is returned whole.
		if (s.length()>0 && s.indexOf("/")==-1)
			return s;
		return s.substring(0, s.indexOf("/"));
	}
	/**
	 * @return a mime type string such as "video/quicktime".
	 */
	public static String getMimeType(File file) {
		// Use javax.activation when it is available
		try {
			// javax.activation is reached by reflection so it is used only when it is on the
			// classpath; any failure falls through to the suffix lookup.
			Class fileTypeMapClass = Class.forName("javax.activation.FileTypeMap");
			Method m = fileTypeMapClass.getMethod("getDefaultFileTypeMap", null);
			Object fileTypeMap = m.invoke(null, null);
			m = fileTypeMapClass.getMethod("getContentType", file.getClass());
			String mimeType = (String) m.invoke(fileTypeMap, file);
			// A generic octet-stream answer is treated as unknown so the local map gets a chance.
			if (!"application/octet-stream".equals(mimeType))
				return mimeType;
		} catch (Throwable t) {
		}

		String fileType = MiscIO.getFileType(file, true);
		return getMimeTypeForFileType(fileType);
	}

	/**
	 * Determines the mime type from a file name, falling back
	 * to its suffix.
	 */
	public static String getMimeType(String fileName) {
		// Use javax.activation when it is available
		try {
			Class fileTypeMapClass = Class.forName("javax.activation.FileTypeMap");
			Method m = fileTypeMapClass.getMethod("getDefaultFileTypeMap", null);
			Object fileTypeMap = m.invoke(null, null);
			m = fileTypeMapClass.getMethod("getContentType", fileName.getClass());
			String mimeType = (String) m.invoke(fileTypeMap, fileName);
			if (!"application/octet-stream".equals(mimeType))
				return mimeType;
		} catch (Throwable t) {
		}
		String fileType = MiscIO.getSuffix(fileName, true, 10);
		return getMimeTypeForFileType(fileType);
	}

	public static String getMimeTypeForFileType(String fileType) {
		if (fileType==null|| fileType.length()==0)
			return "unknown/unknown";
		// parse the mime types from the stored map.
		String storedTypes = PreferenceManager.roaming.getString("com.t4l.mimeMap", defaultMimeMap);
		BufferedReader br = new BufferedReader(new StringReader(storedTypes));
		try {
			String s = br.readLine();
			while (s != null) {
				if (s.length()>0 && s.charAt(0) != '#'){
					StringTokenizer st = new StringTokenizer(s);
					// The first token of a line is the mime type; a matching suffix on the same
					// line returns it, compared without regard to case.
					String mimeType = st.nextToken();
					while (st.hasMoreTokens())
						if (st.nextToken().equalsIgnoreCase(fileType))
							return mimeType;
				}
				s = br.readLine();
			}
			return "unknown/unknown";
		} catch (IOException e) {
			ErrorManager.println(e);
			return "unknown/unknown";
		}
	}
}
