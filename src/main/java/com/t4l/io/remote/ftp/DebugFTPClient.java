/*
 * Wraps an existing commons-net FTPClient, forwards each overridden call to it, and writes a trace
 * of the call and its result to a stream chosen once at construction. Nearly every forwarding
 * method has the same shape: print the method name and arguments, call the same method on the
 * wrapped client, print the result indented by a tab, then return that result unchanged. Whether
 * the trace is visible depends on the debug.ftp preference read in the constructor. When that
 * preference is off, the trace goes into a stream that discards its bytes. The overridden methods
 * never use the inherited FTPClient state of this object. That is why setDefaultPort must cope
 * with being called before the wrapped client is assigned.
 */
package com.t4l.io.remote.ftp;

import com.t4l.prefs.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.parser.FTPFileEntryParserFactory;

/**
 * Because this is a subclass, an instance can be passed anywhere an FTPClient is expected. A
 * public FTPClient method that is not overridden here runs on this object's own inherited state
 * rather than on c. Any call that must reach the live connection therefore needs a forwarding
 * override shaped like the ones below.
 */
public class DebugFTPClient extends FTPClient {
	
	/**
	 * The wrapped client that receives every forwarded call. It is assigned once in the
	 * constructor and is still null while the FTPClient superclass constructor runs.
	 */
	FTPClient c;
	/**
	 * Trace sink: System.err when debugging is on, otherwise a stream whose writes do nothing.
	 * Arguments and results are turned into strings in both cases, because the concatenation
	 * happens before println is called.
	 */
	PrintStream out;
	
	/**
	 * The debug.ftp preference (default false) is read only here, so changing it later does not
	 * affect a wrapper that already exists.
	 */
	public DebugFTPClient(FTPClient c) {
		this.c = c;
		
		if (PreferenceManager.roaming.getBoolean("debug.ftp", false)) {
			out = System.err;
			// The listener is registered on c itself, so it is notified of the wrapped client's
			// protocol commands and replies. Its output goes to System.err beside the method
			// trace.
			c.addProtocolCommandListener(new FTPCommons.PrintCommandListener(new PrintWriter(System.err))); 
		} else {
			// All three write overloads have empty bodies, so whichever one PrintStream uses, the
			// bytes are dropped and nothing appears when debugging is off.
			out = new PrintStream(new OutputStream() {
				public void write(byte[] b, int off, int len) throws IOException {
				}
				
				public void write(byte[] b) throws IOException {
				}
				
				public void write(int b) throws IOException {
				}
			});
		}
	}
	
	
	/**
	 * Int-returning wrappers log the reply code the wrapped call returns. If that call throws, the
	 * exception propagates and only the call line has been printed, which marks where a failure
	 * happened.
	 */
	public int abor() throws IOException {
		out.println( "abor()" );
		int v = c.abor();
		out.println( "\t" + v );
		return v;
	}
	

	/**
	 * Boolean-returning wrappers log the success flag of the higher-level FTPClient operation on
	 * the line after the call.
	 */
	public boolean abort() throws IOException {
		out.println( "abort()" );
		boolean v = c.abort();
		out.println( "\t" + v );
		return v;
	}

	/**
	 * The account string is printed as given, unlike the masked password in login and pass.
	 */
	public int acct(String account) throws IOException {
		out.println( "acct( " + account + " )" );
		int v = c.acct(account);
		out.println( "\t" + v );
		return v;
	}

	/**
	 * Listeners go to c, not to this object, so they observe the wrapped client's traffic.
	 * removeProtocolCommandListener below removes them from c in the same way.
	 */
	public void addProtocolCommandListener(ProtocolCommandListener listener) {
		out.println( "addProtocolCommandListener( " + listener + " )" );
		c.addProtocolCommandListener(listener);
	}

	public int allo(int bytes, int recordSize) throws IOException {
		out.println( "allo( " + bytes + ", " + recordSize + "): " );
		int v = c.allo(bytes, recordSize);
		out.println( "\t" + v );
		return v;
	}

	public int allo(int bytes) throws IOException {
		out.println( "allo( " + bytes + "): " );
		int v = c.allo(bytes);
		out.println( "\t" + v );
		return v;
	}

	public boolean allocate(int bytes, int recordSize) throws IOException {
		out.println( "allocate( " + bytes + ", " + recordSize + "): " );
		boolean v = c.allocate(bytes, recordSize);
		out.println( "\t" + v );
		return v;
	}

	public boolean allocate(int bytes) throws IOException {
		out.println( "allo( " + bytes + "): " );
		boolean v = c.allocate(bytes);
		out.println( "\t" + v );
		return v;
	}

	/**
	 * appe and the other raw command wrappers log only the reply code. They do not move any file
	 * data themselves.
	 */
	public int appe(String pathname) throws IOException {
		out.println( "appe( " + pathname + "): " );
		int v = c.appe(pathname);
		out.println( "\t" + v );
		return v;
	}

	/**
	 * The local stream appears in the trace only through its toString. Its contents are not read
	 * here, so logging consumes none of the data that c uploads.
	 */
	public boolean appendFile(String remote, InputStream local) throws IOException {
		out.println( "appendFile( " + remote + ", " + local + "): " );
		boolean v = c.appendFile(remote, local);
		out.println( "\t" + v );
		return v;
	}

	/**
	 * The returned stream belongs to c. Under commons-net's contract the caller must close it and
	 * then call completePendingCommand, which this class also forwards to c.
	 */
	public OutputStream appendFileStream(String remote) throws IOException {
		out.println( "appendFileStream( " + remote + "): " );
		OutputStream v = c.appendFileStream(remote);
		out.println( "\t" + v );
		return v;
	}

	public int cdup() throws IOException {
		out.println( "cdup(): " );
		int v = c.cdup();
		out.println( "\t" + v );
		return v;
	}

	public boolean changeToParentDirectory() throws IOException {
		out.println( "changeToParentDirectory(): " );
		boolean v = c.changeToParentDirectory();
		out.println( "\t" + v );
		return v;
	}

	/**
	 * The working directory lives in c, so relative paths in later calls through this wrapper
	 * resolve against what this call changed.
	 */
	public boolean changeWorkingDirectory(String pathname) throws IOException {
		out.println( "changeWorkingDirectory( " + pathname + "): " );
		boolean v = c.changeWorkingDirectory(pathname);
		out.println( "\t" + v );
		return v;
	}

	/**
	 * This finishes a transfer that was started on c by one of the *FileStream methods, so it must
	 * reach the same client that opened the stream.
	 */
	public boolean completePendingCommand() throws IOException {
		out.println( "completePendingCommand(): " );
		boolean v = c.completePendingCommand();
		out.println( "\t" + v );
		return v;
	}

	/**
	 * The config object is applied to c, which is the client whose listing parser it affects.
	 */
	public void configure(FTPClientConfig config) {
		out.println( "configure( " + config + ")" );
		c.configure(config);
	}

	/**
	 * The connect overloads return nothing, so only the call line is logged. A failed connect
	 * shows as that line with no result after it.
	 */
	public void connect(InetAddress host, int port, InetAddress localAddr, int localPort) throws SocketException, IOException {
		out.println( "connect( " + host + ", " + port + ", " + localAddr + ", " + localPort + ")" );
		c.connect(host, port, localAddr, localPort);
	}


	public void connect(InetAddress host, int port) throws SocketException, IOException {
		out.println( "connect( " + host + ", " + port + "): " );
		c.connect(host, port);
	}


	public void connect(InetAddress host) throws SocketException, IOException {
		out.println( "connect( " + host + "): " );
		c.connect(host);
	}


	public void connect(String hostname, int port, InetAddress localAddr, int localPort) throws SocketException, IOException {
		out.println( "connect( " + hostname + ", " + port + ", " + localAddr + ", " + localPort + "): " );
		c.connect(hostname, port, localAddr, localPort);
	}


	public void connect(String hostname, int port) throws SocketException, IOException {
		out.println( "connect( " + hostname + ", " + port + "): " );
		c.connect(hostname, port);
	}


	public void connect(String hostname) throws SocketException, IOException {
		out.println( "connect( " + hostname + "): " );
		c.connect(hostname);
	}


	public int cwd(String directory) throws IOException {
		out.println( "cwd( " + directory + "): " );
		int v = c.cwd(directory);
		out.println( "\t" + v );
		return v;
	}


	public int dele(String pathname) throws IOException {
		out.println( "dele( " + pathname + "): " );
		int v = c.dele(pathname);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * deleteFile logs the boolean outcome, while dele below logs the raw reply code of the same
	 * kind of request.
	 */
	public boolean deleteFile(String pathname) throws IOException {
		out.println( "deleteFile( " + pathname + "): " );
		boolean v = c.deleteFile(pathname);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * Only the call line is logged. Any exception from c's disconnect propagates to the caller.
	 */
	public void disconnect() throws IOException {
		out.println( "disconnect()" );
		c.disconnect();
	}


	/**
	 * The data connection mode is kept in c, so getDataConnectionMode reports whatever was set
	 * through these mode calls.
	 */
	public void enterLocalActiveMode() {
		out.println( "enterLocalActiveMode()" );
		c.enterLocalActiveMode();
	}


	public void enterLocalPassiveMode() {
		out.println( "enterLocalPassiveMode()" );
		c.enterLocalPassiveMode();
	}


	/**
	 * The host and port are printed in the call line before c tries to enter the mode, so the
	 * trace shows the target even when the result is false.
	 */
	public boolean enterRemoteActiveMode(InetAddress host, int port) throws IOException {
		out.println( "enterRemoteActiveMode( " + host + ", " + port + " ): " );
		boolean v = c.enterRemoteActiveMode(host, port);
		out.println( "\t" + v );
		return v;
	}


	public boolean enterRemotePassiveMode() throws IOException {
		out.println( "enterRemotePassiveMode(): " );
		boolean v = c.enterRemotePassiveMode();
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The identity check returns true for the same wrapper without logging. Otherwise the answer
	 * comes from c.equals, and only the indented result line is printed.
	 */
	public boolean equals(Object obj) {
		if (this == obj) return true;
		boolean v = c.equals(obj);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * Getters log an empty-argument call line and then the value read from c. When debugging is
	 * on, even simple property reads show up in the trace.
	 */
	public int getBufferSize() {
		out.println( "getBufferSize(): " );
		int v = c.getBufferSize();
		out.println( "\t" + v );
		return v;
	}


	public String getControlEncoding() {
		out.println( "getControlEncoding(): " );
		String v = c.getControlEncoding();
		out.println( "\t" + v );
		return v;
	}


	public int getDataConnectionMode() {
		out.println( "getDataConnectionMode(): " );
		int v = c.getDataConnectionMode();
		out.println( "\t" + v );
		return v;
	}


	public int getDefaultPort() {
		out.println( "getDefaultPort(): " );
		int v = c.getDefaultPort();
		out.println( "\t" + v );
		return v;
	}


	public int getDefaultTimeout() {
		out.println( "getDefaultTimeout(): " );
		int v = c.getDefaultTimeout();
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The addresses and ports reported by these getters are those of c's socket, because the
	 * connect calls above went only to c.
	 */
	public InetAddress getLocalAddress() {
		out.println( "getLocalAddress(): " );
		InetAddress v = c.getLocalAddress();
		out.println( "\t" + v );
		return v;
	}


	public int getLocalPort() {
		out.println( "getLocalPort(): " );
		int v = c.getLocalPort();
		out.println( "\t" + v );
		return v;
	}


	public String getPassiveHost() {
		out.println( "getPassiveHost(): " );
		String v = c.getPassiveHost();
		out.println( "\t" + v );
		return v;
	}


	public int getPassivePort() {
		out.println( "getPassivePort(): " );
		int v = c.getPassivePort();
		out.println( "\t" + v );
		return v;
	}


	public InetAddress getRemoteAddress() {
		out.println( "getRemoteAddress(): " );
		InetAddress v = c.getRemoteAddress();
		out.println( "\t" + v );
		return v;
	}


	public int getRemotePort() {
		out.println( "getRemotePort(): " );
		int v = c.getRemotePort();
		out.println( "\t" + v );
		return v;
	}


	/**
	 * getReply waits for and reads a reply on c's connection, whereas getReplyCode below only
	 * reports the code c already holds from the last command.
	 */
	public int getReply() throws IOException {
		out.println( "getReply(): " );
		int v = c.getReply();
		out.println( "\t" + v );
		return v;
	}


	public int getReplyCode() {
		out.println( "getReplyCode(): " );
		int v = c.getReplyCode();
		out.println( "\t" + v );
		return v;
	}


	public String getReplyString() {
		out.println( "getReplyString(): " );
		String v = c.getReplyString();
		out.println( "\t" + v );
		return v;
	}


	/**
	 * Arrays are formatted by the local toString(Object[]) so the trace shows their elements,
	 * capped at 20, rather than the array's identity.
	 */
	public String[] getReplyStrings() {
		out.println( "getReplyStrings(): " );
		String[] v = c.getReplyStrings();
		out.println( "\t" + toString(v) );
		return v;
	}


	/**
	 * The restart offset is read from c, matching setRestartOffset, which also stores it there.
	 */
	public long getRestartOffset() {
		out.println( "getRestartOffset(): " );
		long v = c.getRestartOffset();
		out.println( "\t" + v );
		return v;
	}


	/**
	 * Socket option getters throw SocketException from c unchanged. No result line is printed in
	 * that case.
	 */
	public int getSoLinger() throws SocketException {
		out.println( "getSoLinger(): " );
		int v = c.getSoLinger();
		out.println( "\t" + v );
		return v;
	}


	public int getSoTimeout() throws SocketException {
		out.println( "getSoTimeout(): " );
		int v = c.getSoTimeout();
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The full status text returned by c is printed after a tab. Its own line breaks are kept in
	 * the trace.
	 */
	public String getStatus() throws IOException {
		out.println( "getStatus(): " );
		String v = c.getStatus();
		out.println( "\t" + v );
		return v;
	}


	public String getStatus(String pathname) throws IOException {
		out.println( "getStatus( " + pathname + " ): " );
		String v = c.getStatus(pathname);
		out.println( "\t" + v );
		return v;
	}


	public String getSystemName() throws IOException {
		out.println( "getSystemName(): " );
		String v = c.getSystemName();
		out.println( "\t" + v );
		return v;
	}


	public boolean getTcpNoDelay() throws SocketException {
		out.println( "getTcpNoDelay(): " );
		boolean v = c.getTcpNoDelay();
		out.println( "\t" + v );
		return v;
	}


	public int hashCode() {
		return c.hashCode();
	}


	public int help() throws IOException {
		out.println( "help(): " );
		int v = c.help();
		out.println( "\t" + v );
		return v;
	}


	public int help(String command) throws IOException {
		out.println( "help( " + command + " ): " );
		int v = c.help(command);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The parse engine is returned exactly as c produced it. Iterating it later does not go
	 * through this wrapper and is not traced.
	 */
	public FTPListParseEngine initiateListParsing() throws IOException {
		out.println( "initiateListParsing(): " );
		FTPListParseEngine v = c.initiateListParsing();
		out.println( "\t" + v );
		return v;
	}


	public FTPListParseEngine initiateListParsing(String parserKey, String pathname) throws IOException {
		out.println( "initiateListParsing( " + parserKey + ", " + pathname + "): " );
		FTPListParseEngine v = c.initiateListParsing(parserKey, pathname);
		out.println( "\t" + v );
		return v;
	}


	public FTPListParseEngine initiateListParsing(String pathname) throws IOException {
		out.println( "initiateListParsing( " + pathname + " ): " );
		FTPListParseEngine v = c.initiateListParsing(pathname);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * isConnected reports c's connection state, not this object's inherited state.
	 */
	public boolean isConnected() {
		out.println( "isConnected(): " );
		boolean v = c.isConnected();
		out.println( "\t" + v );
		return v;
	}


	public boolean isRemoteVerificationEnabled() {
		out.println( "isRemoteVertificationEnabled(): " );
		boolean v = c.isRemoteVerificationEnabled();
		out.println( "\t" + v );
		return v;
	}


	public int list() throws IOException {
		out.println( "list(): " );
		int v = c.list();
		out.println( "\t" + v );
		return v;
	}


	public int list(String pathname) throws IOException {
		out.println( "list( " + pathname + " ): " );
		int v = c.list(pathname);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * With 25 entries, the trace line holds the first 20 files followed by " ...". The caller
	 * still receives all 25.
	 */
	public FTPFile[] listFiles() throws IOException {
		out.println( "listFiles(): " );
		FTPFile[] v = c.listFiles();
		out.println( "\t" + toString(v) );
		return v;
	}


	public FTPFile[] listFiles(String pathname) throws IOException {
		out.println( "listFiles( " + pathname + " ): " );
		FTPFile[] v = c.listFiles(pathname);
		out.println( "\t" + toString(v) );
		return v;
	}


	public String listHelp() throws IOException {
		out.println( "listHelp(): " );
		String v = c.listHelp();
		out.println( "\t" + v );
		return v;
	}


	public String listHelp(String command) throws IOException {
		out.println( "listHelp( " + command + " ): " );
		String v = c.listHelp(command);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * A null array from c prints as "null" and is returned as null, so callers still have to check
	 * for it.
	 */
	public String[] listNames() throws IOException {
		out.println( "listNames(): " );
		String[] v = c.listNames();
		out.println( "\t" + toString(v) );
		return v;
	}


	public String[] listNames(String pathname) throws IOException {
		out.println( "listNames( " + pathname + " ): " );
		String[] v = c.listNames(pathname);
		out.println( "\t" + toString(v) );
		return v;
	}


	/**
	 * The password is replaced by **** in the trace. The username and account are printed as
	 * given.
	 */
	public boolean login(String username, String password, String account) throws IOException {
		out.println( "login( " + username + ", ****, " + account + " ): " );
		boolean v = c.login(username, password, account);
		out.println( "\t" + v );
		return v;
	}


	public boolean login(String username, String password) throws IOException {
		out.println( "login( " + username + ", **** ): " );
		boolean v = c.login(username, password);
		out.println( "\t" + v );
		return v;
	}


	public boolean logout() throws IOException {
		out.println( "logout(): " );
		boolean v = c.logout();
		out.println( "\t" + v );
		return v;
	}


	/**
	 * makeDirectory logs the boolean outcome, and mkd below logs the reply code for the same
	 * request.
	 */
	public boolean makeDirectory(String pathname) throws IOException {
		out.println( "makeDirectory( " + pathname + " ): " );
		boolean v = c.makeDirectory(pathname);
		out.println( "\t" + v );
		return v;
	}


	public int mkd(String pathname) throws IOException {
		out.println( "mkd( " + pathname + " ): " );
		int v = c.mkd(pathname);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The mode value is logged as the raw integer passed in, not as a name.
	 */
	public int mode(int mode) throws IOException {
		out.println( "mode( " + mode + " ): " );
		int v = c.mode(mode);
		out.println( "\t" + v );
		return v;
	}


	public int nlst() throws IOException {
		out.println( "nlst(): " );
		int v = c.nlst();
		out.println( "\t" + v );
		return v;
	}


	public int nlst(String pathname) throws IOException {
		out.println( "nlst( " + pathname + " ): " );
		int v = c.nlst(pathname);
		out.println( "\t" + v );
		return v;
	}


	public int noop() throws IOException {
		out.println( "noop(): " );
		int v = c.noop();
		out.println( "\t" + v );
		return v;
	}


	/**
	 * pass never prints its argument, so the raw password reaches only c.
	 */
	public int pass(String password) throws IOException {
		out.println( "pass( **** ): " );
		int v = c.pass(password);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * pasv logs only the reply code. The passive host and port that c parses are read through
	 * getPassiveHost and getPassivePort.
	 */
	public int pasv() throws IOException {
		out.println( "pasv(): " );
		int v = c.pasv();
		out.println( "\t" + v );
		return v;
	}


	public int port(InetAddress host, int port) throws IOException {
		out.println( "port( " + host + ", " + port + " ): " );
		int v = c.port(host, port);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The returned path string is printed after the tab. A null return prints as "null".
	 */
	public String printWorkingDirectory() throws IOException {
		out.println( "printWorkingDirectory(): " );
		String v = c.printWorkingDirectory();
		out.println( "\t" + v );
		return v;
	}


	public int pwd() throws IOException {
		out.println( "pwd(): " );
		int v = c.pwd();
		out.println( "\t" + v );
		return v;
	}


	/**
	 * quit and logout both go to c. disconnect must still be called separately to close c's
	 * socket.
	 */
	public int quit() throws IOException {
		out.println( "quit(): " );
		int v = c.quit();
		out.println( "\t" + v );
		return v;
	}


	public int rein() throws IOException {
		out.println( "rein(): " );
		int v = c.rein();
		out.println( "\t" + v );
		return v;
	}


	/**
	 * These remote* methods act on c's server-to-server transfer setup and log only the boolean
	 * outcome.
	 */
	public boolean remoteAppend(String filename) throws IOException {
		out.println( "remoteAppend( " + filename + " ): " );
		boolean v = c.remoteAppend(filename);
		out.println( "\t" + v );
		return v;
	}


	public boolean remoteRetrieve(String filename) throws IOException {
		out.println( "remoteRetrieve( " + filename + " ): " );
		boolean v = c.remoteRetrieve(filename);
		out.println( "\t" + v );
		return v;
	}


	public boolean remoteStore(String filename) throws IOException {
		out.println( "remoteStore( " + filename + " ): " );
		boolean v = c.remoteStore(filename);
		out.println( "\t" + v );
		return v;
	}


	public boolean remoteStoreUnique() throws IOException {
		out.println( "remoteStoreUnique(): " );
		boolean v = c.remoteStoreUnique();
		out.println( "\t" + v );
		return v;
	}


	public boolean remoteStoreUnique(String filename) throws IOException {
		out.println( "remotreStoreUnique( " + filename + " ): " );
		boolean v = c.remoteStoreUnique(filename);
		out.println( "\t" + v );
		return v;
	}


	public boolean removeDirectory(String pathname) throws IOException {
		out.println( "removeDirectory( " + pathname + " ): " );
		boolean v = c.removeDirectory(pathname);
		out.println( "\t" + v );
		return v;
	}


	public void removeProtocolCommandListener(ProtocolCommandListener listener) {
		out.println( "removeProtocolListener( " + listener + " ): " );
		c.removeProtocolCommandListener(listener);
	}


	/**
	 * Both names are printed in a single line before c runs its rename. The boolean after it shows
	 * whether the server accepted the rename.
	 */
	public boolean rename(String from, String to) throws IOException {
		out.println( "rename( " + from + ", " + to + " ): " );
		boolean v = c.rename(from, to);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The marker is printed as the raw string passed to the REST command.
	 */
	public int rest(String marker) throws IOException {
		out.println( "rest( " + marker + " ): " );
		int v = c.rest(marker);
		out.println( "\t" + v );
		return v;
	}


	public int retr(String pathname) throws IOException {
		out.println( "retr( " + pathname + " ): " );
		int v = c.retr(pathname);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The whole download happens inside c.retrieveFile, so the result line appears only after the
	 * transfer has ended.
	 */
	public boolean retrieveFile(String remote, OutputStream local) throws IOException {
		out.println( "retrieveFile( " + remote + ", " + local + " ): " );
		boolean v = c.retrieveFile(remote, local);
		out.println( "\t" + v );
		return v; 
	}


	/**
	 * The caller must close this stream and then call completePendingCommand on this wrapper,
	 * which forwards that call to the same c.
	 */
	public InputStream retrieveFileStream(String remote) throws IOException {
		out.println( "retrieveFileStream( " + remote + " ): " );
		InputStream v = c.retrieveFileStream(remote);
		out.println( "\t" + v );
		return v;
	}


	public int rmd(String pathname) throws IOException {
		out.println( "rmd( " + pathname + " ): " );
		int v = c.rmd(pathname);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * rnfr and rnto are separate calls, so the trace shows them as two entries. Together they form
	 * one rename on c.
	 */
	public int rnfr(String pathname) throws IOException {
		out.println( "rnfr( " + pathname + " ): " );
		int v = c.rnfr(pathname);
		out.println( "\t" + v );
		return v;
	}


	public int rnto(String pathname) throws IOException {
		out.println( "rnto( " + pathname + " ): " );
		int v = c.rnto(pathname);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The int form takes a command index, and the trace shows that raw number rather than a
	 * command name.
	 */
	public int sendCommand(int command, String args) throws IOException {
		out.println( "sendCommand( " + command + ", " + args + " ): " );
		int v = c.sendCommand(command, args);
		out.println( "\t" + v );
		return v;
	}


	public int sendCommand(int command) throws IOException {
		out.println( "setCommand( " + command + " ): " );
		int v = c.sendCommand(command);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The command and args strings are printed as they are passed in. Nothing is masked here,
	 * including arguments of a PASS command sent this way.
	 */
	public int sendCommand(String command, String args) throws IOException {
		out.println( "sendCommand( " + command + ", " + args + " ): " );
		int v = c.sendCommand(command, args);
		out.println( "\t" + v );
		return v;
	}


	public int sendCommand(String command) throws IOException {
		out.println( "setCommand( " + command + " ): " );
		int v = c.sendCommand(command);
		out.println( "\t" + v );
		return v;
	}


	public boolean sendNoOp() throws IOException {
		out.println( "setNoOp(): " );
		boolean v = c.sendNoOp();
		out.println( "\t" + v );
		return v;
	}


	/**
	 * sendSiteCommand logs the boolean outcome, while site below logs the reply code.
	 */
	public boolean sendSiteCommand(String arguments) throws IOException {
		out.println( "sendSiteCommand( " + arguments + " ): " );
		boolean v = c.sendSiteCommand(arguments);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * Setters log only their call line because they return nothing. The value is stored in c, not
	 * in this object.
	 */
	public void setBufferSize(int bufSize) {
		out.println( "setBufferSize( " + bufSize + " )" );
		c.setBufferSize(bufSize);
	}


	/**
	 * The control encoding is set on c, which uses it for its command channel.
	 */
	public void setControlEncoding(String encoding) {
		out.println( "setControlEncoding( " + encoding + " )" );
		c.setControlEncoding(encoding);
	}


	/**
	 * The data timeout is stored in c and affects only data connections that c opens after this
	 * call.
	 */
	public void setDataTimeout(int timeout) {
		out.println( "setDataTimeout( " + timeout + " )" );
		c.setDataTimeout(timeout);
	}


	public void setDefaultPort(int port) {
		// c is still null while the superclass constructor runs
		if (c==null) {
			// Both fields are still null at this point, so the notice goes straight to System.out
			// instead of out. The preference is read again because the constructor has not read it
			// yet.
			if (PreferenceManager.roaming.getBoolean("debug.ftp", false)) {
				System.out.println( "ignoring call to setDefaultPort( " + port + " )" );
			}
			// Returning here skips the superclass's own setDefaultPort, so the value passed during
			// construction is discarded.
			return;
		}
		// Once construction has finished, the port is forwarded to c like every other setter.
		out.println( "setDefaultPort( " + port + " )" );
		c.setDefaultPort(port);
	}


	/**
	 * The default timeout is kept in c and applies to connections that c opens afterwards.
	 */
	public void setDefaultTimeout(int timeout) {
		out.println( "setDefaultTimeout( " + timeout + " )" );
		c.setDefaultTimeout(timeout);
	}


	public boolean setFileStructure(int structure) throws IOException {
		out.println( "setFileStructure( " + structure + " ): " );
		boolean v = c.setFileStructure(structure);
		out.println( "\t" + v );
		return v;
	}


	public boolean setFileTransferMode(int mode) throws IOException {
		out.println( "setFileTransferMode( " + mode + " ): " );
		boolean v = c.setFileTransferMode(mode);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The file type and the format or byte size are logged as raw integers before c sends the TYPE
	 * command.
	 */
	public boolean setFileType(int fileType, int formatOrByteSize) throws IOException {
		out.println( "setFileType( " + fileType + ", " + formatOrByteSize + " ): " );
		boolean v = c.setFileType(fileType, formatOrByteSize);
		out.println( "\t" + v );
		return v;
	}


	public boolean setFileType(int fileType) throws IOException {
		out.println( "setFileType( " + fileType + " ): " );
		boolean v = c.setFileType(fileType);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The factory is set on c, so it affects the listings that c produces.
	 */
	public void setParserFactory(FTPFileEntryParserFactory parserFactory) {
		out.println( "setParserFactory( " + parserFactory + " )" );
		c.setParserFactory(parserFactory);
	}


	public void setRemoteVerificationEnabled(boolean enable) {
		out.println( "setRemoteVerificationEnabled( " + enable + " )" );
		c.setRemoteVerificationEnabled(enable);
	}


	/**
	 * The offset is stored in c, so it affects the next transfer only if that transfer also goes
	 * through c.
	 */
	public void setRestartOffset(long offset) {
		out.println( "setRestartOffset( " + offset + " )" );
		c.setRestartOffset(offset);
	}


	/**
	 * The socket option is set on c's socket. A SocketException propagates after the call line has
	 * been printed.
	 */
	public void setSoLinger(boolean on, int val) throws SocketException {
		out.println( "setSoLinger( " + on + ", " + val + " )" );
		c.setSoLinger(on, val);
	}


	public void setSoTimeout(int timeout) throws SocketException {
		out.println( "setSoTimeout( " + timeout + " )" );
		c.setSoTimeout(timeout);
	}


	public void setTcpNoDelay(boolean on) throws SocketException {
		out.println( "setTcpNoDelay( " + on + " )" );
		c.setTcpNoDelay(on);
	}


	public int site(String parameters) throws IOException {
		out.println( "site( " + parameters + " ):" );
		int v = c.site(parameters);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * smnt logs the reply code, and structureMount below logs the boolean result of the same kind
	 * of request.
	 */
	public int smnt(String dir) throws IOException {
		out.println( "smnt( " + dir + " ): " );
		int v = c.smnt(dir);
		out.println( "\t" + v );
		return v;
	}


	public int stat() throws IOException {
		out.println( "stat(): " );
		int v = c.stat();
		out.println( "\t" + v );
		return v;
	}


	public int stat(String pathname) throws IOException {
		out.println( "stat( " + pathname + " ): " );
		int v = c.stat(pathname);
		out.println( "\t" + v );
		return v;
	}


	public int stor(String pathname) throws IOException {
		out.println( "stor( " + pathname + " ): " );
		int v = c.stor(pathname);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The entire upload happens inside c.storeFile, so the result line is printed only after the
	 * transfer has ended.
	 */
	public boolean storeFile(String remote, InputStream local) throws IOException {
		out.println( "storeFile( " + remote + ", " + local + " ): " );
		boolean v = c.storeFile(remote, local);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * As with the other *FileStream methods, the caller must close this stream and then call
	 * completePendingCommand.
	 */
	public OutputStream storeFileStream(String remote) throws IOException {
		out.println( "storeFileStream( " + remote + " ): " );
		OutputStream v = c.storeFileStream(remote);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The remote name is chosen by the server, so the trace shows only the local stream and the
	 * outcome.
	 */
	public boolean storeUniqueFile(InputStream local) throws IOException {
		out.println( "storeUniqueFile( " + local + " ): " );
		boolean v = c.storeUniqueFile(local);
		out.println( "\t" + v );
		return v;
	}


	public boolean storeUniqueFile(String remote, InputStream local) throws IOException {
		out.println( "storeUniqueFile( " + remote + ", " + local + " ): " );
		boolean v = c.storeUniqueFile(remote, local);
		out.println( "\t" + v );
		return v;
	}


	public OutputStream storeUniqueFileStream() throws IOException {
		out.println( "storeUniqueFileStream(): " );
		OutputStream v = c.storeUniqueFileStream();
		out.println( "\t" + v );
		return v;
	}


	public OutputStream storeUniqueFileStream(String remote) throws IOException {
		out.println( "storeUniqueFileStream( " + remote + " ): " );
		OutputStream v = c.storeUniqueFileStream(remote);
		out.println( "\t" + v );
		return v;
	}


	public int stou() throws IOException {
		out.println( "stou(): " );
		int v = c.stou();
		out.println( "\t" + v );
		return v;
	}


	public int stou(String pathname) throws IOException {
		out.println( "stou( " + pathname + " ): " );
		int v = c.stou(pathname);
		out.println( "\t" + v );
		return v;
	}


	public int stru(int structure) throws IOException {
		out.println( "stru( " + structure + " ): " );
		int v = c.stru(structure);
		out.println( "\t" + v );
		return v;
	}


	public boolean structureMount(String pathname) throws IOException {
		out.println( "structureMount( " + pathname + " ): " );
		boolean v = c.structureMount(pathname);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * syst logs the reply code, and getSystemName above logs the parsed system string.
	 */
	public int syst() throws IOException {
		out.println( "syst(): " );
		int v = c.syst();
		out.println( "\t" + v );
		return v;
	}


	/**
	 * This toString logs like the other methods. Any string concatenation that includes this
	 * wrapper therefore also writes a toString() trace.
	 */
	public String toString() {
		out.println( "toString(): " );
		String v = c.toString();
		out.println( "\t" + v );
		return v;
	}


	public int type(int fileType, int formatOrByteSize) throws IOException {
		out.println( "type( " + fileType + ", " + formatOrByteSize + " ): " );
		int v = c.type(fileType, formatOrByteSize);
		out.println( "\t" + v );
		return v;
	}


	public int type(int fileType) throws IOException {
		out.println( "type( " + fileType + " ): " );
		int v = c.type(fileType);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The username is printed as given. Only the password-bearing calls mask their argument.
	 */
	public int user(String username) throws IOException {
		out.println( "user( " + username + " ): " );
		int v = c.user(username);
		out.println( "\t" + v );
		return v;
	}


	/**
	 * The socket is printed with its toString before c decides whether the remote end passes its
	 * verification.
	 */
	public boolean verifyRemote(Socket socket) {
		out.println( "verifyRemote( " + socket + " ): " );
		boolean v = c.verifyRemote(socket);
		out.println( "\t" + v );
		return v;
	}
	
	/**
	 * Formats the array as "[ a, b ]" using String.valueOf, so null elements print as "null". A
	 * null array returns "null", and an empty array gives "[  ]".
	 */
	private static String toString(Object[] array) {
		if (array==null) {
			return "null";
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("[ ");
		
		// Math.min keeps the loop inside short arrays. With 3 elements it stops after index 2, and
		// with 50 it stops after index 19.
		for (int i=0;i<Math.min(array.length, 20);i++) {
			if (i!=0) {
				sb.append(", ");
			}
			sb.append(String.valueOf(array[i]));
		}
		
		// The ellipsis marks only arrays longer than the cap. An array of exactly 20 elements
		// prints in full without it.
		if (array.length>20) {
			sb.append(" ...");
		}
		sb.append(" ]");
		return sb.toString();
	}
	

}
