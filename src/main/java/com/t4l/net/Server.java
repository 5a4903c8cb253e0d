package com.t4l.net;

import com.t4l.error.ErrorManager;

import java.io.IOException;

/**
 * Utility class for supporting server availability and current status. It
 * connects to a test URL of the enclosed server on a background thread and
 * keeps the result. A network connection is required to use this class.
 */
public class Server {
	/** The server is available and requests are succeeded */
	public static final int STATUS_OK = 0;

	/**
	 * The server is available, but an error prevents it from accepting calls
	 */
	public static final int STATUS_ERROR = 1;

	/**
	 * The server is available, but running a newer version
	 */
	public static final int STATUS_EXPIRED = 2;

	/**
	 * Set when the test connection to the server failed with an IO error
	 */
	public static final int STATUS_UNCONNECTED = 3;

    /**
     * Set before the availability has been tested, or after the test failed
     * with an unexpected exception [other than IO]
     */
	public static final int STATUS_UNKNOWN = 4;


    /** Enclosed status after attempting to connect */
	private int status = STATUS_UNKNOWN;

	/**
	 * Holds -1 until a test connection reports an HTTP status; reset() puts it back to -1.
	 */
	private int statusCode = -1;
	
	private final String name;

	private String testURL;


    /** Launches a connection to the enclosed server that will test for
     *  availability
     *
     *  @param testURL The URL to test availability against
     */
	public Server(String name, String testURL)
	{
		this.name = name;
		// The background test starts from the constructor, so every new Server opens a network
		// connection at once.
		initialize(testURL);
	}


	/**
	 * Starts a background thread that connects to the enclosed server and
	 * determines whether it is present and its status. Does nothing if the
	 * availability has already been tested.
	 * 
	 * @param incomingTestURL
	 *            The URL to test availability against
	 */
	private void initialize(String incomingTestURL)
	{
		// A second call is ignored once a test has finished; reset() clears the flag before
		// calling this again.
		if(availabilityTested) return;
		if(incomingTestURL == null)
		{
			System.err.println("An error occurred initializing \"" + name + "\"");
			// The URL is checked on the caller's thread, so a null URL fails here and not on the
			// test thread.
			throw new NullPointerException();
		}
		testURL = incomingTestURL;

		Runnable test = new Runnable()
		{
			public void run()
			{
				// Start time for the elapsed milliseconds printed when the test ends.
				long s = System.currentTimeMillis();
				try
				{
					AuthenticatingURL url = new AuthenticatingURL(testURL);
					AuthenticatingURLConnection connection = url.openConnection();
					// Caching is turned off so the test reaches the server rather than a stored
					// response.
					connection.setUsingCache(false);
					connection.connect();

					statusCode = connection.getStatus();

					// Only 2xx codes count as success; for example 404 / 100 = 4, so a 404 is
					// thrown as an IOException and ends as STATUS_UNCONNECTED.
					if(statusCode / 100 != 2) throw new IOException(name + " Server Error:"
																	+ statusCode);

					connection.disconnect();

					status = STATUS_OK;
					// The result is set before availabilityTested, so a caller that sees the test
					// finished also sees true here.
					availabilityResult = true;
				}
				catch(IOException e)
				{
					// server is unavailable
					System.err.println("An exception occurred initializing \"" + name + "\"");
					ErrorManager.println(e);
					status = STATUS_UNCONNECTED;
				}
				catch(Throwable e)
				{
					System.err.println("An exception occurred initializing \"" + name + "\"");
					ErrorManager.println(e);
					// Any failure other than IO, including runtime errors, leaves the status
					// unknown and the result false.
					status = STATUS_UNKNOWN;
				}
				finally
				{
					// Set in finally so isAvailable() stops waiting on every outcome, including a
					// thrown Error.
					availabilityTested = true;
					System.out.println(name + " (status): " + statusCode(status) + " ("
									   + (System.currentTimeMillis() - s) + "ms)");
				}
			}
		};

		// launch the test thread
		Thread t = new Thread(test, "Connecting to " + name);
		t.start();
	}


	/**
	 * Maps a status constant to its name for the log line; any other value prints as
	 * STATUS_UNKNOWN.
	 */
	private String statusCode(int s)
	{
		if(s == STATUS_OK) return "STATUS_OK";
		if(s == STATUS_ERROR) return "STATUS_ERROR";
		if(s == STATUS_EXPIRED) return "STATUS_EXPIRED";
		if(s == STATUS_UNCONNECTED) return "STATUS_UNCONNECTED";
		return "STATUS_UNKNOWN";
	}

	private volatile boolean availabilityTested = false;

	private volatile boolean availabilityResult = false;


	/**
	 * Returns whether this server is available or not. This query can be caught
	 * at any time in the lifetime of the object and blocks until the data
	 * returns
	 * 
	 * @return Whether this server is available
	 */
	public synchronized boolean isAvailable()
	{
		// Polls every 50 ms until the test thread finishes; this blocks forever if no test was
		// ever started.
		while(!availabilityTested)
		{
			try
			{
				Thread.sleep(50);
			}
			catch(InterruptedException e)
			{
				// An interrupt is swallowed and the wait goes on.
				Thread.yield();
			}
		}

		return availabilityResult;
	}
	
	public boolean isTested()
	{
		return availabilityTested;
	}

	/**
	 * Returns the enclosed server's status
	 * 
	 * @return The status. One of {@link #STATUS_OK} , {@link #STATUS_ERROR} ,
	 *         {@link #STATUS_EXPIRED} , {@link #STATUS_UNCONNECTED} ,
	 *         {@link #STATUS_UNKNOWN}
	 */
	public int getStatus()
	{
		return status;
	}

	
	/** Returns the status code from the last connection attempt */
	public int getStatusCode() {
		return statusCode;
	}

	
	/** Resets the status of this connection */
	public void reset()
	{			
		reset(null);
	}
	
	
	/** Resets the status of this connection
	 * 
	 * @param newTestURL The new URL to test availability against. A value of null
	 * indicates use the current availability URL
	 */
	public void reset(String newTestURL)
	{
		// Clearing the flags first lets initialize() start a new test instead of returning early.
		availabilityTested = false;
		availabilityResult = false;
		status = STATUS_UNKNOWN;
		statusCode = -1;
		
		// A null argument reuses the previous URL, which may itself be null and makes initialize()
		// throw.
		String testAgainst = newTestURL != null ? newTestURL : testURL;
		
		//initializes a test thread
		initialize(testAgainst);
	}
}
