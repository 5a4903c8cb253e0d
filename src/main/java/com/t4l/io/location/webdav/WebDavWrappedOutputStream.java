package com.t4l.io.location.webdav;

import com.t4l.io.location.WrappedOutputStream;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PutMethod;

/**
 * A wrapped output stream returned by WebDavLocation.
 * This output stream can handle communicating with 
 * another stream and stop the stream transfer when all
 * data has been transfered.
 */
class WebDavWrappedOutputStream extends WrappedOutputStream {
	
	/**
	 * WebDavLocation for which this WebDavWrappedOutputStream
	 * is for. 
	 */
	WebDavLocation loc = null;
	
	/**
	 * WebDavWrappedOutputStream which communicates with the
	 * passed in WebDavLocation though the passed in HttpClient
	 * using the passed in PutMethod.
	 * 
	 * @param loc 		WebDavLocation for which to create and HTTP PUT
	 * @param httpClient	HttpClient used to communicate with the remote server
	 * @param method	PutMethod used as the HTTP method for communication
	 * 					between the client and remote server. 
	 */
	public WebDavWrappedOutputStream(WebDavLocation loc, HttpClient httpClient, PutMethod method) {
		super(httpClient, method);
		this.loc = loc;
	}

	@Override
	public void reply(PutMethod method) throws IOException {
		// This fills the location's shared lastReply, which the location's own requests also
		// overwrite.
		loc.logReply(method.getResponseBodyAsStream());
	}
	
	@Override
	public void finishedStatus(int status) throws IOException {
	    // checkStatus either returns true or throws IllegalArgumentException, so a failed PUT
	    // surfaces as that exception.
	    if(!loc.checkStatus(status)) 
            throw new IOException("Server Error: "+status+" could not output "+loc.path);
	}
	
}
