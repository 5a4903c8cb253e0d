/*
 * Wraps one media sample's bytes together with its source time, sequence number, duration and
 * flags. The constructors that copy call storeBytes, which keeps a sample below a size limit in
 * memory and writes a larger one to a numbered file under the temp directory. getSample reads such
 * a file back into memory and deletes it. The other constructors keep the array they are given.
 * The size limit and the file counter are static and apply to all instances.
 */
package de.rennotro.dsj;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The Java equivalent to a IMediaSample.
 */
public class JSampleBuffer extends SampleBuffer {

    /**
     * Limit in bytes. setMaxInMemorySize changes it for every instance, but only storeBytes calls
     * made after the change see it.
     */
    private static int maxInMemorySize = 128 * 1024;
    private static int fileCounter = 0;

    /**
     * -1 means the bytes are in sample; any other value means they are in the file at
     * tempFilePath.
     */
    private int fileIndex = -1;
    private int storedSize = 0;
    private String tempFilePath;

    public JSampleBuffer(byte[] s, int off, int len, int sampleTime, int cSt, int dur, int flags) {
        this.storeBytes(s, off, len, sampleTime, cSt, dur, flags);
    }

    public JSampleBuffer(DSMediaType mt, byte[] s, int off, int len, int sampleTime, int cSt, int dur, int flags) {
        this.mediaType = mt;
        this.storeBytes(s, off, len, sampleTime, cSt, dur, flags);
    }

    public JSampleBuffer(DSMediaType mt, byte[] s, int size, int sampleTime, int cSt, int dur, int flags) {
        this.sample = s;
        this.mediaType = mt;
        this.sampleLength = size;
        this.srcTime = sampleTime;
        this.sequenceNumber = cSt;
        this.delta = dur;
        this.sampleFlags = flags;
    }

    public JSampleBuffer(DSMediaType mt, byte[] s) {
        this.sample = s;
        this.mediaType = mt;
    }

    /**
     * Keeps small samples in memory and writes larger ones to a temporary file.
     */
    private void storeBytes(byte[] saveData, int off, int size, int sampleTime, int cSt, int dur, int flags) {
        this.srcTime = sampleTime;
        this.sequenceNumber = cSt;

        // When off is not greater than size, size is treated as an end position and clamped to the
        // array length: off=10, size=100 with a 200-byte array copies 90 bytes, and off=0, size=50
        // with a 30-byte array copies 30. When off is greater, size is kept as given.
        size = off > size ? size : (size - off) > saveData.length ? saveData.length : size - off;
        this.sampleFlags = flags;

        if (size < maxInMemorySize) {
            this.sample = new byte[size];
            try {
                // A copy that runs past the end of saveData throws here and is ignored, which
                // leaves sample filled with zeros.
                System.arraycopy(saveData, off, this.sample, 0, this.sample.length);
            } catch (Exception e) {
            }
        } else {
            try {
                fileIndex = fileCounter++;
                storedSize = size;
                // The process id and counter give each written sample in this process its own file
                // name.
                tempFilePath = System.getProperty("java.io.tmpdir") + "/dsj/" + DSEnvironment.getProcessID() + "/" + fileIndex + ".dat";
                if (!(new File(new File(tempFilePath).getParent())).exists()) {
                    (new File(new File(tempFilePath).getParent())).mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(tempFilePath);
                fos.write(saveData, off, size);
                fos.flush();
                fos.close();
            } catch (Exception e) {
            }
        }

        this.delta = dur;
    }

    public byte[] getSample() {        
        if (fileIndex != -1) {
            this.sample = new byte[storedSize];
            try {
                FileInputStream fis = new FileInputStream(tempFilePath);
                int pos = 0;
                while (pos < storedSize) {
                    // A single read may return fewer bytes than asked for, so the loop advances
                    // pos until all storedSize bytes are filled.
                    pos += fis.read(this.sample, pos, storedSize - pos);
                }
                fis.close();
                new File(tempFilePath).delete();
            } catch (Exception e) {
            }
        }
        return this.sample;
    }

     public void setSampleTime(int sampleTime) {
        // A negative time is ignored and the previous time is kept.
        if(sampleTime >= 0)
        this.srcTime = sampleTime;
    }

    public void setSampleFlags(int flags) {
        this.sampleFlags = flags;
    }

    public void setMediaType(DSMediaType mt) {
        this.mediaType = mt;
    }

    public void setUserData(int userData) {
        this.userData = userData;
    }

    public void setMaxInMemorySize(int maxInMemorySize) {
        JSampleBuffer.maxInMemorySize = maxInMemorySize;
    }

     /**
      * The copy goes through the copying constructor, so the same size limit decides whether it
      * stays in memory or gets its own temp file; the media type is carried over, but userData is
      * not.
      */
     public JSampleBuffer copy() {
         byte[] s = sample;
         if (s == null) {
             // getSample deletes the temp file, so this sample keeps the bytes it read.
             s = getSample();
             fileIndex = -1;
         }
         JSampleBuffer sb = new JSampleBuffer(s, 0,s.length,srcTime,sequenceNumber,delta,sampleFlags);
         if (mediaType != null) {
             sb.setMediaType(mediaType);
         }         
         return sb;
     }
}
