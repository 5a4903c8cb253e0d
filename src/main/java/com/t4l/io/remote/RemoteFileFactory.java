/*
 * Maps an implementation class to a RemoteFile, treating a path that ends in "/" as a directory;
 * any class not matched gets null.
 */
package com.t4l.io.remote;

import com.t4l.io.remote.cloud.CloudRemoteFile;
import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.io.remote.ftp.FTPCommonsRemoteFile;
import com.t4l.io.remote.webdav.WebDavRemoteFile;

/*
 * Creates remote files matching the given implementation class.
 */
public class RemoteFileFactory{
	public static RemoteFile createRemoteFile(Class remoteFileImpl, String path){
		
		if(FTPCommonsRemoteFile.class.equals(remoteFileImpl) || FTPCommons.class.equals(remoteFileImpl)){
			// Both the FTP file class and the FTP client class pick this branch, and a null path
			// counts as a directory.
			return FTPCommonsRemoteFile.createFTPFile(path, path==null || path.endsWith("/"));
		}
		else if(WebDavRemoteFile.class.equals(remoteFileImpl)){
			return new WebDavRemoteFile(path, path.endsWith("/"));
		}
		else if(CloudRemoteFile.class.equals(remoteFileImpl)){ 
		}
		return null;
	}
}
