/*
 * Serves a file as a collaboration resource, wrapping it in a new SerializableFile on each
 * request; the persistent and universal flags are fixed at construction.
 */
package com.t4l.collaboration.resource;

import com.google.common.base.Preconditions;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SerializableFile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public final class FileCollaborationResource implements CollaborationResourceGenerator{
	private final boolean persistent;
	private final File file;
	private final boolean universal;
	
	public FileCollaborationResource(File file, boolean persistent, boolean universal){
		this(file,persistent,universal,false);
	}
	
	public FileCollaborationResource(File file, boolean persistent, boolean universal, boolean makeCopy){
		// A null file is rejected with a NullPointerException before anything else.
		Preconditions.checkNotNull(file);
        this.persistent = persistent;
        this.universal = universal;
        
        //Optionally work from a temporary copy of the file
        if(makeCopy){
            File copiedFile = null;
            try {
				File destination = FileManager.createTempFile();
				if(MiscIO.copyFile(file,destination)){
					copiedFile = destination;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
            if(copiedFile == null){
                throw new RuntimeException("Unable to copy temp file for collaboration");
			}
            file = copiedFile;
		}
        
        this.file = file;
	}

	
	public Serializable getResource() throws Exception {
		return new SerializableFile(this.file,true);
	}
	
	public boolean isPersistent(){
		return persistent;
	}
	
	public boolean isUniversal() {
		return universal;
	}		
}
