/*
 * Wraps a URI that can be built from another wrapper, a string, a URL or a URI. Strings are
 * escaped for spaces and apostrophes before parsing. The scheme checks isHTTP and isFile tell
 * AuthenticatingURLConnection how to fetch. openConnection and openStream hand this wrapper to
 * that class. Hashing and toString delegate to the wrapped URI.
 */
package com.t4l.net;

import com.t4l.io.MiscIO;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.httpclient.HttpException;

public class AuthenticatingURL {
	URI uri;
	/**
	 * Returns the argument itself when it is already a wrapper, and null for any type other than
	 * the four handled.
	 */
	public static AuthenticatingURL create(Object url) throws URISyntaxException{
		if (url instanceof AuthenticatingURL){
			return (AuthenticatingURL) url;
		} else if (url instanceof String){
			return new AuthenticatingURL((String)url);
		} else if (url instanceof URL){
			return new AuthenticatingURL((URL)url);
		} else if (url instanceof URI){
			return new AuthenticatingURL((URI)url);
		} else {
			return null;
		}
	}
	public AuthenticatingURL(URI uri){
		this.uri=uri;
	}
	public AuthenticatingURL(String url) throws URISyntaxException{
		this(new URI(encodeString(url)));
	}
	
	/**
	 * Only spaces and apostrophes are escaped, e.g. "a b's" becomes "a%20b%27s"; any other
	 * character that URI rejects still makes the String constructor throw URISyntaxException.
	 */
	public static String encodeString(String url){
		url=MiscIO.replaceText(url, " ","%20");
		url=MiscIO.replaceText(url, "'","%27");
		return url;
	}
	public static String decodeString(String url){
		url=MiscIO.replaceText(url, "%20"," ");
		url=MiscIO.replaceText(url, "%27","'");
		return url;
	}
	/**
	 * Goes through the string constructor, so the URL's text is escaped before being parsed as a
	 * URI.
	 */
	public AuthenticatingURL(URL url) throws URISyntaxException{
		this(url.toString());
	}
	
	public AuthenticatingURLConnection openConnection() throws HttpException, IOException{
		return new AuthenticatingURLConnection(this);
	}
	public int hashCode(){
		return this.uri.hashCode();
		
	}
	public boolean equals(Object o){
		if (!(o instanceof AuthenticatingURL)){
			return false;
		} else {
			AuthenticatingURL u = (AuthenticatingURL)o;
			if ((this.uri==null)&&(u.uri==null)){
				return true;
			} else if ((this.uri==null)||(this.uri==null)){
				return false;
			} else {
				return this.uri.equals(u.uri);
			}
		}
	}
	
	
	public boolean isHTTP(){
		String protocol = uri.getScheme();
		boolean isHttp = false;
		if("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)){
			isHttp = true;
		}
		return isHttp;
	}

	public boolean isFile(){
		String protocol = uri.getScheme();
		boolean ifFile = false;
		if("file".equalsIgnoreCase(protocol)){
			ifFile = true;
		}
		return ifFile;
	}
	
	public String getFile(){
		String n = uri.toString();
		int i=n.lastIndexOf("/");
		if (i>0&&i<n.length()) {
			return n.substring(i+1, n.length());
		} else {
			return n;
		}
	}
	public String toString(){
		return uri.toString();
	}
	public URI getURI() {
		
		return uri;
	}
	public InputStream openStream() throws IOException {
		return this.openConnection().getInputStream();
	}
	
}
