package com.t4l.io.remote;

/**
 * This class encapsulates the parameters of an external host for the sake of
 * connecting remotely. This class is largely archetypal only for the main
 * "access" characteristics should differ greatly among different implementing
 * classes.
 * 
 */
public interface RemoteAccount extends Comparable{

	/**
	 * Deletes this remote account and any persistant storage settings related to
	 * it.
	 */
	public void delete();

	/**
	 * Overridden here so implementations supply a readable label for the account.
	 */
	public String toString();

	public String getName();

	public void setName(String name);

	public String getHost();

	public void setHost(String hostname);

	public String getUser();

	public void setUser(String user);

	public String getPassword();

	public void setPassword(String password);

	/**
	 * The port is kept as an int, and the value meaning "use the protocol default" is left to
	 * implementations.
	 */
	public int getPort();

	public void setPort(int port);

	public String getDefaultDir();

	public void setDefaultDir(String path);

	public boolean getRememberPass();

	public void setRememberPass(boolean b);

	/**
	 * @param timeout
	 *            The timeout to set, in seconds.
	 */
	public void setTimeout(int timeout);

	/**
	 * The timeout is in seconds, matching setTimeout and Remote.setTimeout.
	 */
	public int getTimeout();

	/**
	 * Takes a raw Object because this interface extends the raw Comparable type.
	 */
	public int compareTo(Object other);

	/**
	 * Creates a clone of this RemoteAccount object.
	 * <P>
	 * <B>Note: </B> Each client should call clone to get its own copy of
	 * RemoteAccount.
	 * </P>
	 * 
	 * @return A clone of this <code>RemoteAccount</code>.
	 */
	public Object clone();

	/**
	 * Put this properties instance into the settings.
	 */
	public void putSettings(Remote remote);

}
