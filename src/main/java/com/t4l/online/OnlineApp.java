/*
 * Client-side gateway to a server's XML action endpoint: each request is POSTed to an action URL
 * built from the host and an action key, and the raw response bytes come back. getResponseFromPOST
 * scans XML responses for an Errors element and maps known error texts to typed exceptions. After
 * an unauthorized error it logs in again and retries once. parseBuffer turns response bytes into a
 * DOM Document, and login chains these steps to produce an OnlineAppSession. The static flags for
 * test mode, debug tagging and console output are shared by all instances.
 */
package com.t4l.online;

import com.t4l.Application;
import com.t4l.dshields.StringUtils;
import com.t4l.error.ErrorManager;
import com.t4l.io.HTTPrequestPoster;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.EncodingUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class OnlineApp
{
	final protected String subdomain;
	final protected String domain;
	final protected String host;
	/**
	 * host is subdomain and domain joined by a dot, and server_domain adds the protocol prefix;
	 * all are fixed at construction.
	 */
	final protected String server_domain;
	final protected String root_xml_element;
	protected final Application app;
	/**
	 * One poster per instance, built with the application name, version and host; every request in
	 * this class goes through it.
	 */
	protected final HTTPrequestPoster requestor;
	protected final String user;
	protected final String password;
	protected final String organizationID;
	
	/**
	 * Zero-padding formats: nf2 turns 7 into "07" and nf3 turns 7 into "007".
	 */
	protected final static NumberFormat nf2 = new DecimalFormat("00");
	protected final static NumberFormat nf3 = new DecimalFormat("000");
	/**
	 * XML prolog text declaring ISO-8859-1 encoding, ending in a newline.
	 */
	protected final static String xml_prolog = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
	/**
	 * Static, so these flags act on every instance at once; makeActionURL reads them on each
	 * request.
	 */
	protected static boolean testMode = false;
	protected static boolean debugMode = false;
	protected static String debugTag = "";
	
	/**
	 * Fails fast with RuntimeException when app, subdomain, domain, xmlRoot, user or password is
	 * null; organizationID may be null and is then left out of login.
	 */
	public OnlineApp(Application app,
					 String subdomain,
					 String domain,
					 String xmlRoot,
					 String user,
					 String password,
					 String organizationID)
	{	
		if (null == app || null == subdomain || null == domain || null == xmlRoot)
			throw new RuntimeException("Null app, subdomain, domain, or xml in OnlineApp: " +
					app + " " + subdomain + " " + domain + " " + xmlRoot);
		else
		{
			this.app = app;
			this.subdomain = subdomain;
			this.domain = domain;
			this.root_xml_element = xmlRoot;
			if ((null != user) && (null != password))
			{
				this.user = user;
				this.password = password;
			}
			else
				throw new RuntimeException("Null user or password in OnlineApp:" +
						user + " " + password);
			
			this.organizationID = organizationID;
			this.host = this.subdomain + dot + this.domain;
			this.server_domain = protocol + protocol_delim + this.host;
			String appName = Application.getApplicationName();
			if (null == appName)
				throw new RuntimeException("In the OnlineApp class constructor...\n" +
										   "   getApplicationName() returned null");
			// Float.toString renders a version such as 2.5f as "2.5", which is handed to the
			// poster along with the name.
			String appVersion = Float.toString(Application.getApplicationVersion());
			if (null == appVersion)
				throw new RuntimeException("In the OnlineApp class constructor...\n" +
					"   getApplicationVersion() returned null");
			this.requestor = new HTTPrequestPoster(appName, appVersion, host);
		}
	}
	
	private String makeActionURL(String action) {
		String url = new String(server_domain + "/xml.php?q=" + action.trim());
		if (testMode && 0 == action.indexOf("public"))
			url += "&ignoreTestMode=1";
		if (debugMode)
			url += '&' + debugTag;
		return url;
	}
	
	/**
	 * Turns a null result from doHTTPpost (null or blank action key) into a RuntimeException, so
	 * callers get either bytes or an exception.
	 */
	private byte[] submitPost(String actionKey, URLVariables postData,
                             TaskDescription taskDescription) throws IOException {
		byte[] httpPostResponse = doHTTPpost(actionKey, postData, taskDescription);
		if (null == httpPostResponse)
			throw new RuntimeException("In OnlineApp.doPostParseResult(), " +
				"got a NULL response String returned from the doHTTPpost() method");
		return httpPostResponse;
	}
	
	/**
	 * Defaults to allowing one re-login retry and passing no task description.
	 */
	protected byte[] getResponseFromPOST(String actionKey,
									   URLVariables postData) throws IOException {
		return getResponseFromPOST(actionKey, postData, true, null);
	}
	
	protected byte[] getResponseFromPOST(String actionKey,
									   URLVariables postData,
									   TaskDescription taskDescription) throws IOException {
		return getResponseFromPOST(actionKey, postData, true, taskDescription);
	}
	
	/**
	 * Sends the request, then checks the response for a server error report. Only a response whose
	 * first line starts with "<?xml" and whose text contains "<Errors>" counts as an error.
	 * Anything else, including non-XML data, is returned unchanged.
	 */
	protected byte[] getResponseFromPOST(String actionKey,
									   URLVariables postData,
									   boolean canRetryForLoginTimeout,
									   TaskDescription taskDescription) throws IOException {
		byte[] httpPostResponse = submitPost(actionKey, postData, taskDescription);
		
		String error = null;
		boolean timeoutError = false;
		boolean diskQuotaError = false;
		boolean credentialsError = false;
		
		// The roaming preference chooses between the generic message and the server's own error
		// text; disk-quota and credential errors turn the server text on regardless.
		boolean useContextTextAsError = ((PreferenceManager.roaming != null) &&
				PreferenceManager.roaming.getBoolean("OnlineApp.detailedErrorMessage", false));
		try {
			// the first 40 bytes are enough to tell whether the response is XML
			String firstLine = getFirstLine(httpPostResponse, 40);
			// An empty response yields a null first line; the resulting exception is swallowed by
			// the catch below, and the bytes are returned as a success.
			if (firstLine.startsWith("<?xml")) {
				String contents = new String(httpPostResponse, "UTF-8");
				// Error texts are matched as plain substrings of the whole document in this order,
				// so only the first match sets its flag.
				if (contents.contains("<Errors>")) {
					error = "Error in HTTP response";
					if (contents.contains("Error: Unauthorized action.")) {
						timeoutError = true;
					} else if (contents.contains("Error: Account storage exceeded.")) {
						diskQuotaError = true;
						useContextTextAsError = true;
					} else if (contents.contains("You cannot log in because your password is incorrect.")) {
						credentialsError = true;
						useContextTextAsError = true;
					} else if (contents.contains("You cannot log in because your username is incorrect.")) {
						credentialsError = true;
						useContextTextAsError = true;
					}
					// The full error document is printed to standard error whatever the preference
					// says.
					System.err.println(contents);
					if (useContextTextAsError)
					{
						// Extracts the text of the first Error element after "<Errors>". Example:
						// "<Errors><Error code="5">Storage full</Error></Errors>" leaves t
						// starting at "<Error". startIndex lands just past the first '>', endIndex
						// lands at "</Error", and error becomes "Storage full".
						String t = contents.substring(contents.indexOf("<Errors>") + "<Errors>".length());
						if (t.contains("<Error"))
						{
							int startIndex = t.indexOf("<Error");
							startIndex = t.indexOf('>', startIndex + 1) + 1;
						    int endIndex = t.indexOf("</Error", startIndex);
						    if (startIndex != -1 && endIndex != -1) {
						        error = t.substring(startIndex, endIndex);
						    }
						}
					}
				}
			}
		}
		catch (Exception ioe) { }
			
		// Dispatch order: an unauthorized reply with retry allowed logs in again and repeats the
		// call once. Quota and credential errors get their own exception types. Everything else,
		// including a second unauthorized reply, becomes a plain IOException carrying the message.
		if (error != null) {
			if (timeoutError && canRetryForLoginTimeout) {
				// try to log in again
				login();
				// Passing false stops the chain after one extra attempt; login itself also posts
				// with retry disabled, so a failing login cannot recurse.
				return getResponseFromPOST(actionKey, postData, false, taskDescription);
			}
			else if (diskQuotaError) {
				throw new OnlineDiskQuotaException();
			}
			else if (credentialsError) {
				throw new CredentialsException(error);
			}
			throw new IOException(error);
		}
		return httpPostResponse;
	}
	
	/**
	 * Decodes at most byteLimit bytes as UTF-8 and returns the text up to the first line break, or
	 * null when nothing can be read. A limit above the array length is clamped by
	 * ByteArrayInputStream, and a zero or negative limit gives null. A multi-byte character cut at
	 * the limit decodes as a replacement character.
	 */
	protected static String getFirstLine(byte[] bytes, int byteLimit) throws IOException {
		ByteArrayInputStream is = new ByteArrayInputStream(bytes, 0, byteLimit);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		return reader.readLine();
	}
	
	/**
	 * Prints the first line of a fixed four-line sample for a range of limits: 10 gives "hello", 3
	 * gives "hel", and 0 and -1 both print null.
	 */
	public static void main(String[] args) throws IOException {
		byte[] bytes = "hello\ngoodbye\nhow are you?  I'm fine\nBoo".getBytes("UTF-8");
		System.out.println(getFirstLine(bytes, Integer.MAX_VALUE));
		System.out.println(getFirstLine(bytes, 10));
		System.out.println(getFirstLine(bytes, 1));
		System.out.println(getFirstLine(bytes, 20));
		System.out.println(getFirstLine(bytes, 50));
		System.out.println(getFirstLine(bytes, 0));
		System.out.println(getFirstLine(bytes, 2));
		System.out.println(getFirstLine(bytes, 3));
		System.out.println(getFirstLine(bytes, 4));
		System.out.println("done");
		System.out.println(getFirstLine(bytes, -1));
	}
	
	static {
		// Read once when the class loads, so later changes to the OnlineApp.output preference are
		// not seen. The assignment comes before the field declaration, which Java allows. Adding
		// an initializer to that declaration would overwrite this value, because static
		// initializers run in textual order.
		output = PreferenceManager.roaming.getBoolean("OnlineApp.output", false);
	}
	static boolean output;
	
	/**
	 * Returns null for a null or blank action key. Otherwise it posts vars to the action URL
	 * through the shared poster and returns the whole response, collected in memory.
	 */
	protected byte[] doHTTPpost(String actionKey, URLVariables vars,
                               TaskDescription taskDescription) throws IOException {
		// POST the request and return the raw response
		URL actionURL;
		byte[] response = null;
		
		if ((null == actionKey) || (1 > actionKey.trim().length()))
		{
			return null;
		}
		if (null == actionKey)
			return null;
		// The upload action needs a "file" variable. The key is compared by reference, which
		// matches the constant and any identical string literal, since Java interns literals.
		if (ACTION_KEY_UPLOAD_FILE == actionKey)
		{
			if (null == vars.getVariables("file"))
			{
				throw new RuntimeException("In OnlineApp.doHTTPPost()...\n" +
						"   with actionKey == ACTION_KEY_UPLOAD_FILE, no binaryFileData has been set");
			}
		}

		ByteArrayOutputStream responseOS = null;
		try
		{
			actionURL = new URL(makeActionURL(actionKey));
			// With the OnlineApp.output preference on, the URL and variables are echoed to
			// standard output.
			if (output) {
				System.out.println("OnlineApp: doHTTPpost\n\t" + actionURL + "\n\t" + vars);
			}
			responseOS = new ByteArrayOutputStream();
			requestor.postData(vars, actionURL, responseOS, taskDescription);
			response = responseOS.toByteArray();
		}
		finally
		{
			// Closing a ByteArrayOutputStream leaves its collected bytes intact; any failure here
			// is only logged.
			try {responseOS.close();} catch (Exception e) {ErrorManager.println(e);}
		}
		return response;
	}
	
	/**
	 * True when every required key is present in params; an empty key array passes.
	 */
	private boolean verifyPostDataKeys(LinkedHashMap params, String[] requiredKeys)
	{
		for (int i = 0; i < requiredKeys.length; i++)
		{
			if (!params.containsKey(requiredKeys[i]))
				return false;
		}
		return true;
	}
	
	/**
	 * Builds a "key=value&key=value" body in the map's iteration order, which for a LinkedHashMap
	 * is insertion order. Keys are appended as they are, and values go through
	 * EncodingUtils.encodeURIComponent. Returns null when params is null, when a required key is
	 * missing (after logging the caller location), or when the map is empty.
	 */
	protected String parseParamsForPostData(LinkedHashMap params, String[] arRequiredKeys)
	{
		if (null == params)
			return null;
		StringBuffer postFields = new StringBuffer();
		Set set = params.entrySet();
		Iterator i = set.iterator();
		if (!verifyPostDataKeys(params, arRequiredKeys))
		{
			StackTraceElement trElem = Thread.currentThread().getStackTrace()[1];
			System.out.print(StringUtils.getClassMethodLine(this, trElem));
			System.err.println("verifyPostDataKeys() returned false");
			return null;
		}
		for (int ctr = 0; i.hasNext(); ctr++)
		{
			Map.Entry entry = (Map.Entry)i.next();
			// ctr counts the pairs already written, so '&' appears only between pairs: two entries
			// give "a=...&b=...".
			if (0 < ctr)
				postFields.append('&');
			postFields.append(entry.getKey().toString() + "=");
			postFields.append(EncodingUtils.encodeURIComponent(entry.getValue().toString()));
		}
		if (1 > postFields.length())
			return null;
		return postFields.toString();
	}
	
	/**
	 * Returns that many spaces, e.g. 3 gives "   "; zero or a negative count gives an empty
	 * string.
	 */
	protected String getIndentSpaces(int indent)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < indent; i++)
			buffer.append(" ");
		return buffer.toString();
	}
	
	/**
	 * Parses response bytes into a DOM Document. Throws IOException when the first 20 bytes do not
	 * begin with an XML prolog. Returns null when the parser cannot be configured, the XML is
	 * malformed, or reading fails.
	 */
	protected Document parseBuffer(byte[] buffer) throws IOException{
		// buffer = data to parse

		// check that the buffer starts with an XML prolog
		String firstLine = getFirstLine(buffer, 20);
		if (!firstLine.startsWith("<?xml")) {
			throw new IOException("Invalid XML returned: " + firstLine);
		}
		Document doc = null;

		// parse the buffer
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setIgnoringElementContentWhitespace(true);
		// Entity references stay as reference nodes instead of being expanded, and XInclude
		// processing is off.
		docBuilderFactory.setExpandEntityReferences(false);
		docBuilderFactory.setXIncludeAware(false);
		DocumentBuilder docBuilder;
		try
		{
			// keep external entities and DTDs from being loaded
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// setFeature throws ParserConfigurationException when the platform parser does not
			// support a feature, which leads to the null return below.
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilder = docBuilderFactory.newDocumentBuilder();
		}
		catch(ParserConfigurationException e)
		{
			System.err.println("Wrong parser configuration: " + e.getMessage());
			return null;
		}
		try
		{
			// The bytes are decoded as UTF-8 and encoded back to UTF-8 before parsing, so
			// malformed byte sequences reach the parser as replacement characters.
			Reader buffStream = new InputStreamReader(new ByteArrayInputStream(buffer), "UTF-8");
			StringWriter buffWriter = new StringWriter();
			HTTPrequestPoster.pipe(buffStream, buffWriter);
			byte[] barray = buffWriter.toString().getBytes("UTF-8");
			InputStream is = new ByteArrayInputStream(barray);
			doc = docBuilder.parse(is);
		}
		catch (SAXException e)
		{
			System.err.println("Wrong XML structure: " + e.getMessage());
			return null;
		}
		catch (IOException e)
		{
			// On a read failure doc stays null, so null is returned here as well.
			System.err.println("Could not read source stream data: " + e.getMessage());
		}
		
		return doc;
	}
	
	/**
	 * URL pieces joined by the constructor into server_domain.
	 */
	protected static final String protocol = "http";
	protected static final String protocol_delim = "://";
	protected static final String dot = ".";
	
	/**
	 * Action names sent as the q query parameter by makeActionURL.
	 */
	protected final static String ACTION_KEY_LOGIN = "login";
	protected final static String ACTION_KEY_WHOAMI = "whoami";
	protected final static String ACTION_KEY_UPDATE_PROFILE = "updateprofile";
	protected final static String ACTION_KEY_LOGOUT = "logout";
	protected final static String ACTION_KEY_SAVE_SESSION = "savesession";
	protected final static String ACTION_KEY_CREATE_FILE = "create";
	protected final static String ACTION_KEY_OPEN = "open";
	/**
	 * doHTTPpost requires a "file" variable when this key is used.
	 */
	protected final static String ACTION_KEY_UPLOAD_FILE = "savefile";
	protected final static String ACTION_KEY_UPLOAD_FILE_IMMEDIATELY = "savefileimmediately";
	protected final static String ACTION_KEY_DOWNLOAD_FILE = "loadfile";
	protected final static String ACTION_KEY_CLOSE  = "close";
	protected final static String ACTION_KEY_DELETE_FILE  = "deletefile";
	protected final static String ACTION_KEY_CREATE_CATEGORY  = "createcategory";
	protected final static String ACTION_KEY_CATEGORIZE_PROJECT = "categorizeproject";
	protected final static String ACTION_KEY_RENAME_CATEGORY = "renamecategory";
	protected final static String ACTION_KEY_DELETE_CATEGORY = "deletecategory";
	protected final static String ACTION_KEY_LIST_ALL_PROJECTS = "listprojects";
	protected final static String ACTION_KEY_LIST_RECENT_PROJECTS = "listrecentprojects";
	protected final static String ACTION_KEY_GET_PREVIEW = "getpreview";
	protected final static String ACTION_KEY_RENAME_PROJECT = "rename";
	protected final static String ACTION_KEY_UPDATE_PROJECT_INFO = "updateprojectinfo";
	protected final static String ACTION_KEY_GET_PROJECT_COMMENTS = "getprojectcomments";
	protected final static String ACTION_KEY_DOWNLOAD_PROJECT = "downloadproject";
	protected final static String ACTION_KEY_DELETE_PROJECT = "deleteproject";
	protected final static String ACTION_KEY_LIST_ACTIVITIES = "listactivities";
	protected final static String ACTION_KEY_GET_GRADE_LEVELS = "getgradelevels";
	protected final static String ACTION_KEY_GET_LANGUAGES = "getlanguages";
	protected final static String ACTION_KEY_GET_SUBJECTS = "getsubjects";
	protected final static String ACTION_KEY_GET_ACCT_STORAGE = "getaccountstorage";

	
	/* Login stuff */
	protected final static String REQUIRED_USERNAME_LOGIN_KEY = "username";
	/**
	 * Post field names for login; login sends username, password and orgId from this group.
	 */
	protected final static String REQUIRED_PASSWORD_LOGIN_KEY = "password";
	protected final static String REQUIRED_ORG_ID_LOGIN_KEY = "orgId";
	protected final static String REQUIRED_DOMAIN_ID_LOGIN_KEY = "domain";
	protected final static String REQUIRED_LICENSE_LOGIN_KEY = "license";
	
	/**
	 * Logs in with the stored credentials and returns the session built from the response. orgId
	 * is sent only when organizationID is neither null nor empty, and disableKeepalive=1 is always
	 * added. Retry is disabled, so an unauthorized reply raises IOException instead of calling
	 * login again.
	 */
	public OnlineAppSession login() throws IOException {
		if (this.user != null && this.password != null) {
			URLVariables params = new URLVariables();
			params.addValue(new URLVariables.StringVariable(REQUIRED_USERNAME_LOGIN_KEY, this.user));
			params.addValue(new URLVariables.StringVariable(REQUIRED_PASSWORD_LOGIN_KEY, this.password));
			if (!org.apache.commons.lang.StringUtils.isEmpty(organizationID)) {
				params.addValue(new URLVariables.StringVariable(REQUIRED_ORG_ID_LOGIN_KEY, this.organizationID));
			}
			params.addValue(new URLVariables.StringVariable("disableKeepalive", "1"));
			
			byte[] response = this.getResponseFromPOST(OnlineApp.ACTION_KEY_LOGIN, params, false, null);
			
			// createSession throws when the parsed response holds no user.
			return new OnlineAppSessionFactory().createSession(this.parseBuffer(response));
		}
		else throw new RuntimeException("Null parameters to OnlineApp.login() method");
	}
}
