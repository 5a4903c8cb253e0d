package com.obberex.audio;

import com.obberex.ArchiveReader;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipOutputStream;

import javax.swing.event.ChangeListener;

/**
 * An audio clip placed at startTime on an AudioTrack. It keeps the imported original file and a
 * current file. When serialized, the file contents go into a zip through writeResource(), and only
 * their zip keys go into the object stream.
 */
public class AudioEntry implements Serializable {

    private static final long serialVersionUID = -320335922227490719L;
	
    /** The version number of this class, written first when serializing. */
    public static final float versionNumber = (float)0.02;

    protected AudioTrack parent;
    protected double startTime;
    
    /** This is the current file associated with this entity.  It may differ
     * from "originalFile"; <code>restore()</code> switches back to the
     * original file.
     */
    protected File file;

    /** This is the original file associated with this entity.
     */
    protected File originalFile;

    
    protected String name;
    
    /** The cached duration of the audio file without having scaled it,
     * or a negative value if it is not known.
     */
    double cachedNaturalDuration = -1;
    
    /** This is the duration that the user has specified.  It may
     * vary from the cached value if we are looping.
     */
    double duration;
    
    protected boolean looping = true;
    protected String dataType;
    
    public void setParent(AudioTrack parent) {
        this.parent = parent;
    }
    
    /**
     * Any failure while copying into the com.t4l.audio type is printed and rethrown as
     * RuntimeException.
     */
    public com.t4l.audio.AudioEntry toT4LEntry() {
        try {
            com.t4l.audio.AudioEntry entry = new com.t4l.audio.AudioEntry(getOriginalFile());
            entry.setFile(getFile());
            entry.setLooping(isLooping());
            entry.setDuration(getDuration());
            entry.setName(getName());
            entry.setStartTime(getStartTime());
            return entry;
        } catch(Exception e) {
            System.err.println(this);
            throw new RuntimeException("This audio entry could be no converted: "+getFile().getName());
        }
    }
    
    public String getDataType() {
        // If dataType was never set, this throws instead of returning null.
        if(dataType==null) throw new java.lang.IllegalStateException();
        return dataType;
    }
    
    /**
     * The copy shares the File objects and the parent. dataType and the zip keys are not copied,
     * so writeResource() must run on the copy before it is serialized.
     */
    public AudioEntry(AudioEntry c) {
        this.parent = c.parent;
        this.startTime = c.startTime;
        this.file = c.file;
        this.originalFile = c.originalFile;
        this.name = c.name;
        this.cachedNaturalDuration = c.cachedNaturalDuration;
        this.duration = c.duration;
        this.looping = c.looping;
    }
    
    public int hashCode() {
      if(getFile()==null) throw new NullPointerException("There was no file associated with the audio entry \""+this+"\"");
      // Mixes in the identity hash, so two entries with equal files still hash differently.
      return this.file.hashCode()*super.hashCode();
    }
    
    public AudioEntry(double start,File file,String name) throws UnsupportedEncodingException {
        this(start,file,name,-1);
    }
    
    public AudioEntry(double start,File file,String name,double naturalDuration) throws UnsupportedEncodingException {
        this.startTime = start;
        cachedNaturalDuration = naturalDuration;
        this.file = file;
        if(name==null) {
            // With no name given, it comes from the file name up to the last occurrence of the
            // suffix, for example "song.wav" becomes "song".
            String suffix = "."+MiscIO.getSuffix(file);
            name = file.getName();
            if(name.indexOf(suffix)!=-1) name = name.substring(0,name.lastIndexOf(suffix));
        }
        this.name = name;
        naturalDuration = getNaturalDuration();
        if(naturalDuration<0) throw new UnsupportedEncodingException("The file \""+file.getName()+"\" could not be read as an audio file.");
        // The duration starts at the natural duration, so a non-looping entry plays at rate 1.
        setDuration(naturalDuration);
        this.originalFile = file;
    }
    
    public Object clone() {
        return new AudioEntry(this);
    }
    
    /** Whether this entry loops; if so, <code>getRate()</code> returns 1f.
     */
    public boolean isLooping() { return looping; }
    
    public void setLooping(boolean looping) {
        this.looping = looping;
    }
    
    public AudioTrack getParent() {
        return parent;
    }
    
    public double getStartTime() {
        return startTime;
    }
    
    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        
        // Written first so readObject() can tell the stream formats apart.
        out.writeFloat(versionNumber);
        
        out.writeObject(name);
        out.writeDouble(startTime);
        out.writeDouble(cachedNaturalDuration);
        out.writeDouble(duration);
        out.writeBoolean(looping);
                          
        
        // write the key of the original file, and an additional key if the current
        // file is a separate file.
        if(zipKey1==null) throw new RuntimeException("writeObject() called before writeResource()");
        out.writeObject(zipKey1);
        // true means no second key follows. readObject() relies on this layout.
        if(file.equals(originalFile)) {
          out.writeBoolean(true);
        } else {
          if(zipKey2==null) throw new RuntimeException("writeObject() called before writeResource()");
          out.writeBoolean(false);
          out.writeObject(zipKey2);
        }
        
    }
    
    /** This keeps track of a key in the zip file, which can be used to get the file associated
     * with the object.  writeResource() must be called before writeObject() is called.
     */
    transient String zipKey1;
    
    /** If file and originalFile are <strong>not</strong> the same object, then during
     * writeResource() we grab another key to store it.  If file and originalFile 
     * are the same object then the key is unimportant, and we just store the value null
     * here.
     */
    transient String zipKey2;
    
    public void writeResource(ZipOutputStream out) throws IOException {
      String suffix = MiscIO.getSuffix(originalFile);
      // A file without a suffix is stored as ".mov".
      if(suffix==null || suffix.length()==0) suffix = "mov";
      // The zip entry is opened by addResource(), and the file bytes must be written right after
      // it, before the next entry is added.
      zipKey1 = ArchiveReader.addResource(getName(),"."+suffix,out);
      MiscIO.writeFileToOutputStream(originalFile,out,false,null);
      
      // File.equals compares paths, not contents.
      if(file.equals(originalFile)) {
        zipKey2 = null;
      } else {
        suffix = MiscIO.getSuffix(file);
        if(suffix==null || suffix.length()==0) suffix = "mov";
        zipKey2 = ArchiveReader.addResource(getName(),"."+suffix,out);
        MiscIO.writeFileToOutputStream(file,out,false,null);
      }
    }
    
    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
        
        float vNumber = in.readFloat();
        
        this.name = (String) in.readObject();
        startTime = in.readDouble();
        cachedNaturalDuration = in.readDouble();
        duration = in.readDouble();
        looping = in.readBoolean();
        
        // Streams older than 0.011 hold the file bytes inline as length, suffix and data. A second
        // length of 0 means the original file is the current file.
        if(vNumber<0.011) {
            
            long size = in.readLong();
            String suffix = (String) in.readObject();
            file = MiscIO.readFileFromInputStream(null,in,size,suffix);
            
            size = in.readLong();
            if(size==0) {
                originalFile = file;
            } else {
                suffix = (String) in.readObject();
                originalFile = MiscIO.readFileFromInputStream(null,in,size,suffix);
            }
            
        } else {
            
            // read the name of the file
            String zipKey = (String) in.readObject();
            originalFile = ArchiveReader.getFile(zipKey);
            
            // read whether or not the original file was the same as the current file
            boolean originalFileModifed = in.readBoolean();
            file = originalFile;
            if(!originalFileModifed) {
                zipKey = (String) in.readObject();
                file = ArchiveReader.getFile(zipKey);
            }
            
        }
    }
    
    public String toString() { return name; }
    
    /** Sets the file to be the original file that the user imported.
	 */
    public void restore() throws Exception {
	  // If setFile() throws, the current file is left unchanged.
	  setFile(originalFile);
    }
    
    public File getOriginalFile() {
	  return originalFile;
    }
	
	/** Sets the current file, which may be different than the original.
	 * If this fails the previous file is kept. */
	public void setFile(File file) throws Exception {
      File oldFile = this.file;
      try {
        this.file = file;  //we're not sure we can load it, so in case it fails keep a reference of this
	    cachedNaturalDuration = -1;
	    getNaturalDuration();
      } catch(Exception e) {
        this.file = oldFile;
        throw e;
      }
    }

    /** Gets the duration of the audio file <em>without</em> having
     * modifying it to match our desired duration.
     */
    public double getNaturalDuration() {
	  // A negative cache means "unknown". That case throws instead of returning the value.
	  if(cachedNaturalDuration<0) throw new java.lang.IllegalStateException();
	  return cachedNaturalDuration;
    }
    
    public File getFile() { return file; }
    
    public String getName() { return name; }
    
    /** This deletes the portions of the audio that are outside of the clip. */
    public boolean deleteClipSurroundings(double startTime,double endTime) {
        boolean success;
        success = deleteClip( 0,startTime);
        // Deletes 0..startTime, then endTime to the natural end. The second delete runs even if
        // the first failed, and the result is true only if both succeed.
        success = deleteClip( endTime,cachedNaturalDuration) && success;
        return success;
    }

    public void stopPlaying() { throw new UnsupportedOperationException(); }
    
    public boolean deleteClip(double startTime,double endTime) { throw new UnsupportedOperationException(); }

    /** If this object is looping, then it returns 1f.  Otherwise this is the rate we need to play the segment
     * for it to match the duration of the assets.
     */
    public float getRate() {
	  if(isLooping()) return 1f;
	  // Natural duration over the desired duration: 10 s of audio set to 5 s plays at 2.0. A
	  // desired duration of 0 gives Infinity.
	  return (float) (getNaturalDuration()/getDuration());
    }
    
    public void playClip(double start,double stop,double startingPoint,float rate,ChangeListener listener) { throw new UnsupportedOperationException(); }
    
    public boolean copyClip(double currentTime,double duration) { throw new UnsupportedOperationException(); }
    
    public boolean pasteClip(double currentTime) { throw new UnsupportedOperationException(); }

    public boolean cutClip(double currentTime,double duration) { throw new UnsupportedOperationException(); }

    public void play(boolean cycle,long startingPoint) { throw new UnsupportedOperationException(); }
    
    public void stop() { throw new UnsupportedOperationException(); }

    /** Sets the duration for this entry. */
    public void setDuration(double duration) { this.duration = duration; }
    
    /** Gets the duration for this entry (which might not match the natural duration). */
    public double getDuration() { return duration; }
}
