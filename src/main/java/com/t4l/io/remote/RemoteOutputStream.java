/*
 * Buffers written bytes in a temporary local file and, on close, uploads them into the set
 * directory under the set filename on the held Remote, then starts a fresh buffer. The superclass
 * is opened on a shared temp file and closed at once, so writes, flush, channel, equals, hashCode
 * and toString all go to the private buffer stream instead. Callers set the directory and filename
 * before closing, and close can run repeatedly, each call uploading one batch.
 */
package com.t4l.io.remote;

import com.t4l.io.FileManager;
import com.t4l.io.remote.ftp.FTPCommonsRemoteFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.swing.JFrame;

public abstract class RemoteOutputStream extends FileOutputStream {
	public abstract Remote getNewRemote(JFrame f);
	static File initfile;
	static {
		try {
			initfile=FileManager.createTempFile();
		} catch (Exception exc) {}
	}
	Remote remote;
	String dir;
	String currentFilename;
	File outfile;
	FileOutputStream output;
	boolean empty = true;
	
	public RemoteOutputStream(Remote remote) throws Exception{
		super(initfile);
		super.close();
		if(remote==null){
			this.remote = getNewRemote(null);
		}
		else{
			this.remote=remote;
		}
		reset();
	}
	private void reset() throws IOException{
		if(output!=null) output.close();
		// On the first call outfile is still null, and empty being true keeps delete from running
		// on it.
		if(!empty) outfile.delete();
		outfile=FileManager.createTempFile();
		this.empty=true;
		this.output=new FileOutputStream(outfile);
	}
	public void setFilename(String currentFilename){
		this.currentFilename=currentFilename;
	}
	public void chdir(String dir){
		this.dir=dir;
	}
	public boolean equals(Object obj){
		return output.equals(obj);
	}
	@Override
	public void flush() throws IOException{
		output.flush();
	}
	@Override
	public FileChannel getChannel(){
		return output.getChannel();
	}
	@Override
	public int hashCode(){
		return output.hashCode();
	}
	@Override
	public String toString(){
		return output.toString();
	}
	public void write(byte[] array,int offset, int length) throws IOException{	
		// A zero-length write leaves the stream marked empty, so close skips the upload.
		if(length>0)empty=false;
		output.write(array,offset,length);
	}
	public void write(byte[] array) throws IOException{
		if(array.length>0)empty=false;
		output.write(array);
	}
	public void write(int value) throws IOException{
		empty=false;
		output.write(value);
	}
	public void close() throws IOException{
		try {
			_close();
		} catch (Exception exc) {throw new RemoteException(exc.getMessage());}
	}
	private void _close() throws Exception{
		output.close();
		System.currentTimeMillis();
		// The upload is skipped when nothing was written; written data with a disconnected remote
		// raises an error and the buffer is kept.
		if(!empty && !remote.isConnected()) throw new IOException("Remote is not connected");
		if(!empty && remote.isConnected()){ //TODO [ . , / , .. ] potential errors all
			remote.chdir(FTPCommonsRemoteFile.createFTPFile(dir, true));
			// Uploads the buffer file into the directory just entered, with the wait flag set and
			// no task.
			remote.put(outfile.getAbsolutePath(), FTPCommonsRemoteFile.createFTPFile(currentFilename, false), true, null);
		}
		this.reset();
	}
	public void addRemoteListener(RemoteListener rl){
		remote.addRemoteListener(rl);
	}
	public void removeRemoteListener(RemoteListener rl){
		remote.removeRemoteListener(rl);
	}
}
