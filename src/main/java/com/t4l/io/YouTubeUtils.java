package com.t4l.io;

import com.t4l.net.HttpClientFactory;
import com.t4l.xml.DomUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Element;

/**
 * Given the GDATA YouTube API, this class does some queries to fetch a thumbnail image.
 */

public class YouTubeUtils{
	/**
	 * Fetches the video feed entry for the given video ID and parses it. The
	 * thumbnail elements are looked up but not used yet, so this currently
	 * always returns null.
	 * @param videoID
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 * @throws URISyntaxException 
	 */
	public static String getThumbnailURL(String videoID)
	throws HttpException, IOException, URISyntaxException{
		// The video ID is appended to the path unchecked; the URI constructor quotes illegal
		// characters rather than rejecting them.
		URI u =
			new URI("http", null, "gdata.youtube.com", 80,
					"/feeds/api/videos/" + videoID,
					null, null);

		GetMethod getMethod = new GetMethod(u.toString());

		HttpClient httpClient = getHttpClient();
		int status = httpClient.executeMethod(getMethod);
		// now read the response
		String response = getMethod.getResponseBodyAsString();
		// The body is read before the connection is released, since it cannot be read afterwards.
		getMethod.releaseConnection();
		// Along with 200, statuses 207 and 301 are accepted as carrying a parsable body.
		if((status==HttpStatus.SC_MULTI_STATUS)||
				(status==HttpStatus.SC_OK)||
				(status==HttpStatus.SC_MOVED_PERMANENTLY)){
			if(response!=null&&response.length()>0){
				Element xml = DomUtils.parseXML(response);
				xml.getElementsByTagName("media:thumbnail");
			}
		}
		return null;
	}
	/**
	 * Posts a video search query to the GData YouTube feed. The search terms
	 * are currently fixed; the arguments are not used.
	 * 
	 * @param query
	 *          the content to search
	 * @param strCategoryTerm
	 *          the category
	 * @throws HttpException
	 * @throws IOException
	 * @throws URISyntaxException
	 * @return the response body
	 */
	public static String searchYouTube(String query, String strCategoryTerm)
	throws HttpException, IOException, URISyntaxException{
		String strLabelTerm = "jesse+ventura";
		String strCategory = "News";
		URI u =
			new URI("http", null, "gdata.youtube.com", 80, "/feeds/api/videos",
					null, null);

		PostMethod method = new PostMethod(u.toString());
		// set it to be a GET
		method.addRequestHeader("X-HTTP-Method-Override", "GET");
		method.addRequestHeader("Host", "gdata.youtube.com");
		method.addRequestHeader("Content-Type", "application/atom+xml");
		// set the Google attribute GData- Version
		method.addRequestHeader("GData-Version", "2");
		HttpClient httpClient = getHttpClient();

		method.addParameter("va", strLabelTerm);
		method.addParameter("category", strCategory);

		// The status code is ignored; the body is returned whatever the outcome, possibly null.
		httpClient.executeMethod(method);
		// now read the response
		String response = method.getResponseBodyAsString();

		method.releaseConnection();
		return (response);
	}

	private static HttpClient getHttpClient(){
		HttpClient httpClient = HttpClientFactory.getClient();
		// Each call sets the compatibility cookie policy on the client returned by the factory.
		httpClient.getParams().setCookiePolicy(
				CookiePolicy.BROWSER_COMPATIBILITY);
		return httpClient;
	}
}
