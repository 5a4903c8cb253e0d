package com.t4l.net;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Frame;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.concurrent.Semaphore;

import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;

/**
 * This class creates, initializes, and returns apache's HttpClient, with
 * the proxy configuration already applied.
 */
public class HttpClientFactory
{
	/**
	 * Roaming preference; when false, a 407 is returned to the caller without showing a dialog.
	 */
	public static final String SHOW_PROXY_DIALOG_KEY = "proxy.showAuthenticationDialog";

	/**
	 * Returns a proper HttpClient for making generic HTTP requests.  This method
	 * also handles the setting of the User-Agent header and the proxy
	 * credentials.
	 */
	public static HttpClient getClient()
	{
		final AuthenticatingHttpClient ahttpclient = new AuthenticatingHttpClient();
		final AuthScope authscope = getAuthScope();
		final UsernamePasswordCredentials prefcreds = getCredentials();

		// Copies the JVM's http.agent property so these requests send the same User-Agent as the
		// JVM's own HTTP connections.
		ahttpclient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));

		if (authscope != null)
		{
			// Credentials are set before any request, so a proxy that asks for authentication is
			// answered without a prompt; prefcreds may be null.
			ahttpclient.getState().setProxyCredentials(authscope, prefcreds);
		}

		final boolean using_proxy = Proxy.isHttpProxyActive();
		if (using_proxy)
		{
			final String proxy_host = Proxy.getHttpProxyHost();
			final int proxy_port = Proxy.getHttpProxyPort();

			// A null or empty host leaves the client connecting directly even when a proxy is
			// reported active.
			if (proxy_host != null && proxy_host.length() > 0)
				ahttpclient.getHostConfiguration().setProxy(proxy_host, proxy_port);
		}

		return ahttpclient;
	}

	/**
	 * Creates an authentication scope for the current proxy settings, or
	 * returns null if no proxy is in use.
	 */
	private static AuthScope getAuthScope()
	{
		boolean using_proxy = Proxy.isHttpProxyActive();
		String proxy_host = Proxy.getHttpProxyHost();
		int proxy_port = Proxy.getHttpProxyPort();

		// On Mac a configured host counts as an active proxy even when the active flag is off, and
		// the property is set to say so.
		if (OSTricks.usingMac && !using_proxy)
		{
			if (proxy_host != null)
			{
				using_proxy = true;
				System.setProperty("Proxy.proxySet", "true");
			}
		}

		if (using_proxy && proxy_host != null)
			return new AuthScope(proxy_host, proxy_port);
		else
			return null;
	}

	/**
	 * Creates a UsernamePasswordCredentials using the http proxy information.
	 * A user name of the form "domain\\user" yields NTCredentials.
	 */
	private static UsernamePasswordCredentials getCredentials()
	{
		final String proxy_user = Proxy.getHttpProxyUser();
		final String proxy_passwd = Proxy.getHttpProxyPassword();

		if (proxy_user == null || proxy_passwd == null)
			return null;

		// "CORP\\jdoe" splits into domain "CORP" and user "jdoe" at the first backslash, and the
		// local host name is sent as the workstation.
		if (proxy_user.indexOf("\\") != -1)
		{
			final int backslash_index = proxy_user.indexOf("\\");
			final String domain = proxy_user.substring(0, backslash_index);
			final String user = proxy_user.substring(backslash_index + 1);

			String host;
			try
			{
				host = InetAddress.getLocalHost().getHostName();
			}
			catch (Exception e)
			{
				// If the local host name can't be found, an empty workstation name is used and the
				// credentials are still created.
				host = "";
			}

			return new NTCredentials(user, proxy_passwd, host, domain);
		}
		else
		{
			return new UsernamePasswordCredentials(proxy_user, proxy_passwd);
		}
	}

	/**
	 * The auth challenge handler: it handles 407 responses specially by
	 * asking the user for proxy credentials.  All other requests fall through.
	 */
	static class AuthenticatingHttpClient extends HttpClient
	{
		/*
		 * @see org.apache.commons.httpclient.HttpClient#executeMethod(org.apache.commons.httpclient.HttpMethod)
		 */
		@Override
		public int executeMethod(HttpMethod method) throws IOException, HttpException
		{
			// Stands as the result only when the first attempt throws InvalidCredentialsException,
			// so that case still reaches the prompt logic below instead of returning early.
			int http_return_code = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;

			try
			{
				http_return_code = super.executeMethod(method);
			}
			catch (InvalidCredentialsException e)
			{
				// ignore this
			}
			catch (Exception e)
			{
				ErrorManager.println(e);
				// Any other failure is logged and reported as 503 instead of thrown, so callers
				// see a status code and no exception from the first attempt.
				return HttpStatus.SC_SERVICE_UNAVAILABLE;
			}

			// Once a prompt has run in this session, every later 407 is returned as is and the
			// user is not asked again.
			if (CREDENTIALS_RESET_THIS_SESSION)
				return http_return_code;

			// don't show the dialog if the user doesn't want to
			if (!PreferenceManager.roaming.getBoolean(SHOW_PROXY_DIALOG_KEY, true))
				return http_return_code;

			// TESTING forces the prompt path even when the proxy did not answer 407.
			if (http_return_code != HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED && !TESTING)
				return http_return_code;

			final AuthScope authscope = getAuthScope();
			if (authscope == null)
				return http_return_code;

			boolean got_creds = false;
			// Only the thread that wins the permit shows the dialog; the others spin here until it
			// is released.
			if (!credentialsSemaphore.tryAcquire())
			{
				// make sure that parallel attempts to auth wait for the first effort
				final boolean running_on_edt = SwingUtilities.isEventDispatchThread();
				while (true)
				{
					if (credentialsSemaphore.tryAcquire())
					{
						// A waiting thread never prompts itself; it assumes the prompting thread
						// saved new credentials and retries with them below.
						got_creds = true;
						// don't hold the semaphore
						credentialsSemaphore.release();
						break;
					}
					// make sure the screen stays updated
					if (running_on_edt)
						MiscAWT.executeLocalEventDispatchThreadRunnable(1);
					// don't use up too much CPU
					try
					{
						// Sleeps 20 ms between polls, about 50 checks a second.
						Thread.sleep(20);
					}
					catch (Exception e1)
					{
					}
				}
			}
			else
			{
				try
				{
					final UsernamePasswordCredentials creds = (UsernamePasswordCredentials) getState().getProxyCredentials(authscope);
					final UsernamePasswordCredentials prefcreds = getCredentials();

					// the stored credentials are the preferred ones and were rejected: ask the user
					if (credsMatch(creds, prefcreds) && !CREDENTIALS_RESET_THIS_SESSION)
					{
						try
						{
							// Runs on the event dispatch thread before the dialog is built;
							// failures are ignored and the dialog still shows.
							MiscAWT.invokeAndWait(new Runnable()
							{
								public void run()
								{
									Application.setLookAndFeel();
								}
							});
						}
						catch (Exception e1)
						{
						}

						final UserAuthDialog d = new UserAuthDialog(authscope.getHost());
						final String title = Strings.Get("prefsProxyUserAuthTitle");
						Frame frame = WindowManager.getForemostFrame();

						// Keeps asking while the proxy still answers 407; a saved result retries,
						// a cancelled one stops, and any other value asks again.
						loop:
							while (http_return_code == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED || TESTING)
							{
								// holds the dialog's result from the event dispatch thread
								final int[] returnval = { Integer.MAX_VALUE };

								// the dialog needs a parent frame
								if (frame == null)
									frame = new Frame();
								final ProxySettingsRunnable runnable = new ProxySettingsRunnable(d, frame, title, returnval);

								try
								{
									// Blocks until the modal dialog closes; on the event dispatch
									// thread the dialog is run directly.
									if (SwingUtilities.isEventDispatchThread())
										runnable.run();
									else
										SwingUtilities.invokeAndWait(runnable);
									if (returnval[0] == SaveablePanel.SAVED)
									{
										// grab the newly set information
										final UsernamePasswordCredentials newcreds = getCredentials();
										getState().setProxyCredentials(authscope, newcreds);
										http_return_code = super.executeMethod(method);
										System.err.println("Resetting proxy authentication: " + method.getURI().getHost() + " (status=" + http_return_code + ")");
									}
									// cancel
									else if (returnval[0] == SaveablePanel.CANCELLED)
									{
										break loop;
									}
								}
								catch (InvocationTargetException e1)
								{
									ErrorManager.println(e1);
								}
								catch (InterruptedException e1)
								{
									ErrorManager.println(e1);
								}
							}
						// only prompt once per session
						CREDENTIALS_RESET_THIS_SESSION = true;
					}
					else
					{
						// the credentials have changed underneath me
						got_creds = true;
					}
				}
				finally
				{
					// Released on every path, including exceptions from the dialog or the retry,
					// so waiting threads can't spin forever.
					credentialsSemaphore.release();
				}
			}

			// we know we need to reset the credentials
			if (got_creds)
			{
				// Reloaded from preferences because another thread may have just saved them.
				final UsernamePasswordCredentials newcreds = getCredentials();
				getState().setProxyCredentials(authscope, newcreds);
				http_return_code = super.executeMethod(method);
				System.err.println("Resetting proxy authentication: " + method.getURI().getHost() + " (status=" + http_return_code + ")");
			}
			return http_return_code;
		}

		/**
		 * Two nulls count as a match; one null does not. Any exception, such as a null user name,
		 * counts as no match.
		 */
		private boolean credsMatch(UsernamePasswordCredentials a, UsernamePasswordCredentials b)
		{
			if (a == null && b == null)
				return true;
			else if (a == null)
				return false;
			else if (b == null)
				return false;
			else
			{
				try
				{
					return a.getUserName().equals(b.getUserName()) && a.getPassword().equals(b.getPassword());
				}
				catch (Exception e)
				{
					return false;
				}
			}
		}
	}

	// only one thread at a time may prompt for credentials
	private static final Semaphore credentialsSemaphore = new Semaphore(1);

	static boolean CREDENTIALS_RESET_THIS_SESSION = false;

	private static boolean TESTING = false;

	public static class ProxySettingsRunnable implements Runnable
	{
		protected int[] returnValue;
		private final UserAuthDialog dialog;
		private final Frame frame;
		private final String title;

		public ProxySettingsRunnable(UserAuthDialog dialog, Frame frame, String title, int[] returnValue)
		{
			this.dialog = dialog;
			this.frame = frame;
			this.title = title;
			this.returnValue = returnValue;
		}

		public void run()
		{
			// Stores the dialog result in the shared array for the thread that waits in
			// invokeAndWait.
			this.returnValue[0] = this.dialog.showDialog(this.frame, this.title, true, false);
		}
	}
}
