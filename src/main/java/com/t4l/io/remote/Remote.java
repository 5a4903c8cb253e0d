package com.t4l.io.remote;

import com.t4l.swing.TaskDescription;

import java.io.OutputStream;

/*
 * This interface can be implemented to provide file access to text files as if they were local.
 */
public interface Remote {
	/**
	 * FTP_UNDEFINED marks that no connection mode or transfer type has been chosen.
	 */
	public static final int FTP_UNDEFINED =-1;
	/**
	 * Passive and active are connection modes, while ASCII and binary are transfer types, so one
	 * setting from each pair applies.
	 */
	public static final int FTP_PASV =0;
	public static final int FTP_ACTIVE =1;
	public static final int FTP_ASCII =2;
	public static final int FTP_BINARY =3;
	/*
	 * Loads remote account settings.
	 */
	public void loadAccount(RemoteAccount ra) throws Exception;

	/*
	 * Sets the host address of remote server.
	 */
	public void setRemoteHost(String host);


	/*
	 * Sets the username and password used to authenticate to host address.
	 */
	public void setLogin(String username, String password);

	/*
	 * Sets the port of remote server.
	 */
	public void setPort(int portAddress);

	/*
	 * Sets the port timeout in seconds.
	 */
	public void setTimeout(int seconds);

	/*
	 * Change working directory to remote dir.
	 */
	public void chdir(RemoteFile dirname) throws Exception;

	/*
	 * Make parent directory current.
	 */
	public void cdup() throws Exception;

	/*
	 * Returns present working directory.
	 */
	public RemoteFile pwd() throws Exception;
	/*
	 * Remove directory dirname param.
	 */
	public void rmdir(RemoteFile dirname) throws Exception;
	/*
	 * Remove directory dirname param.
	 */
	public void rmdir(RemoteFile dirname, boolean recursive) throws Exception;
	/*
	 * Rename a file.
	 */
	public void rename(RemoteFile file, String newName) throws Exception;

	/*
	 * Delete a file.
	 */
	public void delete(RemoteFile file) throws Exception;

	/*
	 * ByteArrayOutputStream to which the fetched data is written.
	 */
	public void get(OutputStream baos, RemoteFile filename) throws Exception;
	/*
	 * Returns file.
	 */

	public byte[] get(RemoteFile filename) throws Exception;

	/*
	 * Transfer files from remote properties.host to local host.
	 */
	public void get(String localFile, RemoteFile remoteFile) throws Exception;

	/*
	 * Create a new directory in the current directory
	 */
	public void mkdir(RemoteFile folderPath, String newFolderName) throws Exception;

	/*
	 * Return a list of the files in the supplied directory.
	 */
	public RemoteFile[] dir(RemoteFile dirname) throws Exception;

	/*
	 * Check whether neaded file exist in remote folder.
	 */
	public boolean exists(RemoteFile fileDir, String fileName);

	/**
	 * Checks a single file object, unlike the overload that looks up a name inside a folder.
	 */
	public boolean exists(RemoteFile fileObj);

	/*
	 * Check whether or not server connection exists.
	 */
	public boolean isConnected();

	/*
	 * Check whether the remote file can be written.
	 */
	public boolean canWrite(RemoteFile folder);

	/*
	 * Connect to the remote host
	 */
	public void connect(RemoteFile remoteFile)throws Exception;

	/*
	 * Close connection to remote host.
	 */
	public void quit() throws Exception;


	/*
	 *Transfers a file to remote server.
	 */
	public void put(byte[] data, RemoteFile file) throws Exception;

	/**
	 * The isTemporary flag marks data the caller intends to discard after the upload.
	 */
	public void put(byte[] data, RemoteFile file, boolean isTemporary) throws Exception;

	/*
	 * Transfer files from local properties.host to remote host.
	 */
	public void put(String localFile, RemoteFile remoteFile) throws Exception;

	/**
	 * Uploads a file from the given local file path.
	 * @param localFilePath path of file to be uploaded
	 * @param remoteFile to which file is uploaded
	 * @param waitIfBuys specifies whether a progress dialog should appear to monitor upload.
	 * @throws Exception
	 */
	public void put(String localFilePath, RemoteFile remoteFile, boolean waitIfBuys, TaskDescription task) throws Exception;
	/*
	 * Abort transactions in progress.
	 */
	public void abort();

	/*
	 *Add a RemoteListener to receive messages.
	 */
	public void addRemoteListener(RemoteListener listener);

	/*
	 * Remove a RemoteListener.
	 */
	public void removeRemoteListener(RemoteListener listener);

	/*
	 * Set whether an existing file check should happen before a file is put to remote host.
	 */
	public void ignoreExistingFileCheck(boolean ignore);

	/*
	 * Returns whether there is an existing file check performed when a file is put to the remote host.
	 */
	public boolean isIgnoringExistingFileCheck();
}
