/*
 * Sends HTTP requests through AuthenticatingURL. A static GET helper returns a response body as
 * text, and postData posts URLVariables and copies the binary reply to a caller's stream. Each
 * instance keeps fixed default request headers and a cookie map. postData sends the stored
 * cookies, then records each Set-Cookie header of the reply, so later posts on the same instance
 * carry them. With a TaskDescription and a "file" variable, the request body is wrapped in
 * MeasuredRequestEntity, which reports upload progress while the body is written.
 */
package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.AuthenticatingURLConnection;
import com.t4l.online.CredentialsException;
import com.t4l.online.URLVariables;
import com.t4l.swing.TaskDescription;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.httpclient.methods.RequestEntity;

@SuppressWarnings("unchecked")
public class HTTPrequestPoster {
  
  private static final String SET_COOKIE_KEY = "Set-Cookie";
	/**
	 * Cookie name to value, filled from Set-Cookie replies and sent by addCookies. A repeated name
	 * overwrites the earlier value.
	 */
	private Map cookies = new HashMap();
	private LinkedHashMap defaultHeaderFields = null;
  
  /**
   * Assigns the POST header fields which will be used when a POST request is
   * issued.
   */
  private LinkedHashMap assignDefaultPOSTheaderFields(String applicationName
                                                   , String applicationVersion
                                                   , String hostServerAddress) {

    // Insertion order is kept so headers go out in the order listed. Content-type is later
    // replaced in postData by the entity's own type.
    LinkedHashMap fieldHashMap = new LinkedHashMap(); // preserve order of insertion

    fieldHashMap.put("Content-type"  , "application/x-www-form-urlencoded");
    fieldHashMap.put("Accept"        , "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
    fieldHashMap.put("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
    fieldHashMap.put("Connection"    , "Keep-Alive");
    fieldHashMap.put("Host"       , hostServerAddress);

    return fieldHashMap;
  }
	
  /**
   * Constructor - initializes the POST header fields.
   */
	public HTTPrequestPoster(String applicationName, String applicationVersion, String hostServerAddress) {
	  
		defaultHeaderFields = this.assignDefaultPOSTheaderFields(applicationName, applicationVersion, hostServerAddress);
		if (null == defaultHeaderFields) {
			throw new RuntimeException("In HTTPrequestPoster constructor, unable to create and assign POST header fields");
		}
	}

	/**
	 * Sends a GET request to an http endpoint and returns the response body with line breaks removed,
	 * or null if the endpoint is not http or the request fails.
	 */
	public static String sendGetRequest(String endpoint, String requestParameters) {
		String result = null;
		if (endpoint.startsWith("http://")) {
			try {
				String urlStr = endpoint;
				if (requestParameters != null && requestParameters.length() > 0) {
					urlStr += "?" + requestParameters;
				}
				AuthenticatingURL url = new AuthenticatingURL(urlStr);
				AuthenticatingURLConnection conn = url.openConnection();
				// readLine drops line terminators, so a body of lines "a" and "b" comes back as
				// "ab".
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				rd.close();
				result = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Posts the given variables to the given URL. Returns the reply into the given OutputStream.
	 * @param vars            the variables to post.
	 * @param endpoint        the URL.
	 * @param output          the OutputStream that will be used to write the reply
	 * @param taskDescription optional progress indicator for the upload
	 */
	public void postData(URLVariables vars, URL endpoint, OutputStream output, TaskDescription taskDescription) throws IOException {
		AuthenticatingURLConnection urlc = null;
		
		try {
			// Set up the connection for POST
			urlc = AuthenticatingURL.create(endpoint).openConnection();
	    urlc.setRequestMethod("POST");
			
			urlc.setUsingCache (false);
			
      // Assign the POST header fields and values
      if (null == defaultHeaderFields) {
      	throw new IOException("The data member \"this.defaultHeaderFields\" is null");
      }
			
			// add the cookies
			addCookies(urlc);
			
      Set set = defaultHeaderFields.entrySet();
      Iterator headerIter = set.iterator();
      while (headerIter.hasNext()) {
        Map.Entry POSTheaderField = (Map.Entry)headerIter.next();
        urlc.setRequestProperty(POSTheaderField.getKey().toString(), POSTheaderField.getValue().toString());
      }

			RequestEntity entity = vars.toRequestEntity();
			
			if (taskDescription != null) {
				// The length of the first "file" variable becomes the progress total. Without a
				// task description or a file variable, the entity is sent unwrapped.
				List<URLVariables.URLVariable> list = vars.getVariables("file");
				if (list != null && list.size() > 0) {
		      File file = ((URLVariables.FileVariable) list.get(0)).getFile();
		      if (file.exists() == false)
		        throw new RuntimeException();
		      else {
						entity = new MeasuredRequestEntity(entity, taskDescription, file.length());
		      }
				}
			}
			
			urlc.setRequestEntity(entity);
			// set the content type with the boundary identifier!
			urlc.setRequestProperty("Content-type", entity.getContentType());
			
			// Get the response
			urlc.connect();
			// Any status other than 200 is an IOException, which the outer catch logs and rethrows
			// as a connection error.
			if (urlc.getStatus() != 200) {
				throw new IOException("Online server returned status: " + urlc.getStatus());
			}
			
			long totalBytes = urlc.getContentLength();
			
			InputStream in = urlc.getInputStream();
			try {
				// copy the reply as binary
				MiscIO.readInputStream(output, in, null, totalBytes);
			} catch (IOException exc) {
				ErrorManager.println(exc);
				throw new IOException("Exception while reading response");
			} finally {
				// Because cookies are read in this finally block, a failed copy still records the
				// reply's Set-Cookie headers before the error propagates.
				if (in != null) {
					in.close();
				}
        
        if (null == urlc)
          System.out.println("HttpURLConnection urlc is null");
        else {
  				Map headerFields = urlc.getHeaderFields();
  				if (headerFields.containsKey(SET_COOKIE_KEY)) {
  					List setCookies = (List)headerFields.get(SET_COOKIE_KEY);
  					Iterator setCookieIter = setCookies.iterator();
  					while(setCookieIter.hasNext()) {
  						String setCookie = (String)setCookieIter.next();
  						// Example: "SID=abc; Path=/" gives name "SID" and value "abc". "lang=en"
  						// has no ';', so its value runs to the end and is "en".
  						int ptrEqual = setCookie.indexOf('=');
  						int ptrSemiColon = setCookie.indexOf(';');
  						if (ptrSemiColon < 0) {
  							// cookie without attributes
  							ptrSemiColon = setCookie.length();
  						}
  						String cookieName = setCookie.substring(0, ptrEqual).trim();
  						String cookieValue = setCookie.substring(ptrEqual+1, ptrSemiColon);
  						cookies.put(cookieName, cookieValue);
  					}
  				}
        }
			}
		} catch (IOException exc) {
			// The new IOException's message embeds the original exception text. A
			// URISyntaxException becomes a CredentialsException instead.
			ErrorManager.println(exc);
			throw new IOException("Connection error" + exc);
		} catch (URISyntaxException exc) {
			ErrorManager.println(exc);
			throw new CredentialsException("Connection error" + exc);
		} finally {
			// Runs on every exit, including a failed connect or a non-200 status.
			if (urlc != null) {
				urlc.disconnect();
			}
		}
	}
	
	/**
	 * This implementation of the Apache RequestEntity monitors the bytes written to the output stream.
	 */
	static class MeasuredRequestEntity implements RequestEntity {
		
		/**
		 * Content length, type and repeatability are delegated unchanged to this wrapped entity.
		 */
		final RequestEntity entity;
		final long size;
		final TaskDescription taskDescription;
		
		/**
		 * Each notification first checks the task for cancellation, then refreshes the displayed
		 * progress from the stream's byte count.
		 */
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				taskDescription.checkCancellation();
				MeasuredOutputStream mOut = (MeasuredOutputStream)event.getSource();
				updateTaskDescription(mOut);
			}
		};
		
		MeasuredRequestEntity(RequestEntity wrapped, TaskDescription taskDesc, long totalSize) {
			entity = wrapped;
			taskDescription = taskDesc;
			taskDescription.setIndeterminate(true);
			size = totalSize;
		}
		
		private void updateTaskDescription(MeasuredOutputStream mOut) {
			long bytesWritten = mOut.getBytesWritten();
			// Progress shows only while the stream is open and short of the expected size.
			// Otherwise the subtext is cleared and the display goes back to indeterminate.
			if (mOut.isClosed() == false && bytesWritten < size) {
				// construct an upload string
				String text = UploadInputStream.getUploadText(bytesWritten, size, UploadInputStream.MessageType.UPLOADING);
				// Above 1 MiB both values are scaled to KiB so the int casts stay in range for
				// large files; 5242880 bytes becomes 5120.
				if (size > 1048576) {
					taskDescription.setProgress((int)(bytesWritten / 1024), (int)(size / 1024));
				} else {
					taskDescription.setProgress((int)bytesWritten, (int)size);
				}
        taskDescription.setValue("subtext", text);
			} else {
        taskDescription.setValue("subtext", null);
				taskDescription.setIndeterminate(true);
			}
		}
		
		public boolean isRepeatable() {
			return entity.isRepeatable();
		}
		
		public void writeRequest(OutputStream out) throws IOException {
			MeasuredOutputStream mOut = new MeasuredOutputStream(out);
			if (taskDescription != null) {
				// The listener is registered with a threshold of 10240. The call after
				// writeRequest below covers whatever was written since the last notification.
				mOut.addChangeListener(changeListener, 10240L, false);
			}
			entity.writeRequest(mOut);
			
			// measured output stream may not have reached it's threshold - either way, write to display at this point
			updateTaskDescription(mOut);
		}
		
		public long getContentLength() {
			return entity.getContentLength();
		}
		
		public String getContentType() {
			return entity.getContentType();
		}
	}

	/**
	 * Builds one header such as "a=1; b=2; ", including the trailing separator. Order follows
	 * HashMap iteration, and no header is set when the map is empty.
	 */
	private void addCookies(AuthenticatingURLConnection urlc) {
		if(cookies.size() > 0) {
			String value = "";
			Iterator iter = cookies.keySet().iterator();
			while(iter.hasNext()) {
				String key = (String)iter.next();
				value += key + "=" + cookies.get(key) + "; ";
			}
			urlc.setRequestProperty("Cookie", value);
		}
	}
	
	/**
	 * Copies until read returns -1, then flushes. Neither stream is closed, and each read fills a
	 * buffer of 5 * 1024 * 1024 chars.
	 */
	public static void pipe(Reader reader, Writer writer) throws IOException {
		char[] buf = new char[5 * 1024 * 1024];
		int read = 0;
		
          while ((read = reader.read(buf)) >= 0) {
            writer.write(buf, 0, read);
          }
          writer.flush();
	}
}
