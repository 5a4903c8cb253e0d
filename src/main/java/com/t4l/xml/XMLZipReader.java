/*
 * Loads a zipped document. The first entry whose name contains document.xml or main.xml is parsed
 * into the main tag, and other entries are copied to temp files recorded in resourceMap. File
 * references can then be resolved against the source file. read() tries a multithreaded pass over
 * a ZipFile when OSTricks.usingMac is set, there is no stream and the file is writable. It falls
 * back to a sequential ZipInputStream pass if that path is skipped or throws. Both paths send
 * every entry through readEntry, so subclasses change per-entry handling by overriding it; URL
 * sources are downloaded to a temp file inside read().
 */
package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLockedException;
import com.t4l.io.FileManager;
import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Enumeration;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class XMLZipReader extends XMLReader {

  /**
   * Null for stream and URL sources; only the ZipFile path and the fallback that opens the file
   * need it.
   */
  protected final File file; 
  /**
   * Set by readEntry once the main XML entry is handled, so later matching entries are treated as
   * resources; in read_zipfile it is shared by all worker threads.
   */
  protected boolean foundXMLFileYet = false;
  protected ZipFile zipFile;
  /**
   * Entries waiting to be handed to workers; filled and popped only by read_zipfile's controlling
   * thread, so entries are processed in reverse directory order.
   */
  protected Stack<ZipEntry> zipEntries = new Stack();
  /**
   * True while read_zipfile still has entries to hand out; workers keep polling until it is false
   * and their own entry is finished.
   */
  boolean reading = false;
  /**
   * Bytes for file sources, caller-supplied otherwise; a negative value makes progress
   * indeterminate, and only a positive value sets a progress maximum.
   */
  protected final long estimatedSize;
  protected InputStream inputStream;
  protected AuthenticatingURL url;
  private XMLTag mainTag;
  /**
   * Non-null only when a file constructor got write=true; then both read paths call resolveFiles
   * in their finally blocks.
   */
  private File resolveAgainst = null;

  // XML from a file; file references are resolved against it when requested
  public XMLZipReader(File sourceFile, TaskDescription taskDescription, 
          String[] ignorableEntries, boolean write,
          Cancellable cancellable) throws IOException {
    super(taskDescription, cancellable, ignorableEntries);
    this.file = sourceFile;
    this.estimatedSize = sourceFile.length();
    this.inputStream = null;
    if (write)    resolveAgainst = sourceFile;
  }

  // XML from a file with known size
  public XMLZipReader(File sourceFile, TaskDescription taskDescription, boolean makeIndeterminate, 
          String[] ignorableEntries, boolean write,
          Cancellable cancellable) throws IOException {
    // checkFile runs before delegating, so a directory fails with UnsupportedFileException before
    // anything is stored.
    this( checkFile(sourceFile), taskDescription, ignorableEntries, write, cancellable );
    if (taskDescription != null) 
      taskDescription.setIndeterminate(makeIndeterminate);
  }

  // XML from a stream with known size
  public XMLZipReader(InputStream inputStream, long estimatedSize,
          TaskDescription taskDescription, 
          String[] ignorableEntries,
          Cancellable cancellable) throws IOException {
    super(taskDescription, cancellable, ignorableEntries);
    this.estimatedSize = estimatedSize;
    this.inputStream = inputStream;
    this.file = null;
    resolveAgainst = null;
  }

  // XML loaded from a URL (possibly an on-line document) so there is no concrete File but a known size
  public XMLZipReader(URL location, long estimatedSize,
          TaskDescription taskDescription, 
          String[] ignorableEntries,
          Cancellable cancellable) throws Exception {
    this(new AuthenticatingURL(location), estimatedSize, taskDescription, ignorableEntries, cancellable);
  }
  // XML loaded from a URL (possibly an on-line document) so there is no concrete File but a known size
  public XMLZipReader(AuthenticatingURL location, long estimatedSize,
          TaskDescription taskDescription, 
          String[] ignorableEntries,
          Cancellable cancellable) throws Exception {
    // Starts with no stream; read() downloads the URL and opens the stream, so nothing is fetched
    // until reading begins.
    this((InputStream) null, estimatedSize, taskDescription, ignorableEntries, cancellable);
    url = location;
  }

    /**
     * Rejects directories only; ordinary files, including ones that do not exist, pass through
     * unchanged.
     */
    protected static File checkFile(File sourceFile) {
      if (sourceFile.isDirectory())
              throw new UnsupportedFileException("The file \"" + sourceFile.getName()+ "\" is actually a directory, and so it cannot be loaded as a saved document.");

      return sourceFile;
    }

    public XMLTag getMainTag() {
        return mainTag;
    }
  
  /**
   * Handles one zip entry from either read path. The main XML entry becomes mainTag after cleanTag
   * strips ignored resources, and macOS metadata entries are dropped. Any other entry not matched
   * by ignorableEntries is copied to a temp file whose URL goes into resourceMap under the entry's
   * last path segment.
   */
  protected void readEntry(ZipEntry entry, InputStream zin) throws IOException {
    String resourceName = entry.getName();

    // Matching is by substring, so docs/main.xml also counts, but only the first match; later
    // matches fall through to the resource branch.
    if (!foundXMLFileYet && (resourceName.indexOf("document.xml") != -1 || resourceName.indexOf("main.xml") != -1)) {
      XMLParser parser = new XMLParser(zin);
      mainTag = parser.getTags();
      
      cleanTag(mainTag, ignorableEntries);
      foundXMLFileYet = true;
    }
    else if (resourceName.endsWith(".DS_Store") // OS X
          || resourceName.startsWith("__MACOSX/")) // OS X
    {
    }
    else {
      boolean shouldUnzip = true;
      // An entry is skipped when its name without suffix, or its full name, equals a non-null
      // ignorable entry, or when the first ignorable entry is "*".
      if (ignorableEntries != null) {
        String fname = MiscIO.getFileNameWithoutSuffix(resourceName);
        for (int a = 0; a < ignorableEntries.length; a++) {
          if (ignorableEntries[a] != null && (fname.equals(ignorableEntries[a]) || ignorableEntries[0].equals("*") || resourceName.equals(ignorableEntries[a])))
          {
            shouldUnzip = false;
          }
        }
      }
      if (shouldUnzip) {

        String suffix = "";
        // Only the last path segment is kept, so entries with the same file name in different
        // folders share one resourceMap key.
        if (resourceName.indexOf("/") != -1)
          resourceName = resourceName.substring(resourceName.lastIndexOf("/") + 1);

        StringBuffer sb = new StringBuffer();
        // Keeps spaces, letters, digits and only the last dot: "My Pic-1.png" becomes "My
        // Pic1.png".
        for (int a = 0; a < resourceName.length(); a++) {
          char c = resourceName.charAt(a);
          if (c == ' ' || Character.isLetterOrDigit(c) || (c == '.' && a == resourceName.lastIndexOf('.')))
            sb.append(c);
        }
        String rootName = sb.toString();

        // A suffix is split off only when the name is longer than six characters and its last dot
        // falls within the final five. "My Pic1.png" (11 chars, dot at 7 > 5) gives rootName "My
        // Pic1" and suffix ".png"; "a.png" keeps an empty suffix.
        if (rootName.length() > 6 && rootName.lastIndexOf(".") > rootName.length() - 6) {
          suffix = rootName.substring(rootName.lastIndexOf("."));
          rootName = rootName.substring(0, rootName.length() - suffix.length());
        }

        File tmp = FileManager.createTempFile(-1, null, rootName, suffix, true);
        try {
          MiscIO.readFileFromInputStream(tmp, zin, -1, suffix);
          // The key is the unsanitized last path segment, not rootName, so lookups use the name as
          // it appears in the zip.
          resourceMap.put(resourceName, tmp.toURI().toURL());
        } catch (IOException iox) {
          // The failing entry is printed, then the exception is rethrown unchanged.
          System.err.println(entry);
          throw iox;
        }
      }
    }
  }

  /**
   * The main entry point to the bulk of the XMLZipReader system.
   */
  @Override
  public long read() throws IOException {
    // A failed download is logged and passed on to the caller as an IOException.
    if (url != null) {
      try {
        File tmp_file = MiscIO.downloadURL(url, null, null);
        inputStream = new FileInputStream(tmp_file);
      } catch (Exception ioe) {
        ErrorManager.println(ioe);
        throw (ioe instanceof IOException) ? (IOException) ioe : new IOException(ioe);
      }
    }
    
    boolean hasRead = false;
    try {
      // Any Throwable from the ZipFile path is only logged; hasRead stays false so the sequential
      // path runs instead.
      if (OSTricks.usingMac && inputStream == null && checkFile(file).canWrite()) {
        read_zipfile();
        hasRead = true;
      }
    } catch (Throwable e) {
      ErrorManager.println(e);
      hasRead = false;
    }
    if (!hasRead) {
      try {
        // Opens the file here unless a stream was given or downloaded; the finally block closes
        // whichever stream was used.
        if (inputStream == null)
          inputStream = new FileInputStream(checkFile(file));
        return read_inputstream();
      } catch (IOException ioe) {
        // A lock is recognised only by this message text and rethrown as FileLockedException
        // naming the file.
        if (ioe.getMessage() != null && ioe.getMessage().indexOf("another process has locked a portion of the file") != -1)
          throw new FileLockedException(ioe, file);
        else
          throw ioe;
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException ioex) {
            ioex.printStackTrace();
          }
        }

      }
    }
    return -1;
  }

  /**
   * Reads all entries sequentially from the input stream and returns the
   * checksum of the bytes read.
   */
  private long read_inputstream() throws IOException {
    try {
      // Progress on this path counts bytes read through MeasuredInputStream against estimatedSize,
      // unlike read_zipfile, which counts entries.
      MeasuredInputStream min = new MeasuredInputStream(inputStream);
      if (taskDescription != null) {
        taskDescription.checkCancellation();
        taskDescription.setIndeterminate(estimatedSize < 0);
        if (estimatedSize > 0L) {
          taskDescription.setMaximum((int)estimatedSize);
          taskDescription.setProgress(0);
        }
      }

      ZipInputStream zipInputStream = new ZipInputStream(new XMLZipInputStream(min));
      // Entries are handled strictly in stream order on this thread; before each one, cancellation
      // is checked through both the task and the cancellable.
      ZipEntry entry = zipInputStream.getNextEntry();
      while (entry != null) {
        if (taskDescription != null) {
          taskDescription.checkCancellation();
          taskDescription.setProgress((int) min.getBytesRead()); // Yikes! Take care of the integer pun for files >2GB
        }
        if (cancellable != null && cancellable.isCancelled()) {
          throw new UserCancelledException();
        }

        readEntry(entry, zipInputStream);
        
        // Positions the stream at the next entry even when readEntry consumed nothing, as for
        // skipped or ignored entries.
        zipInputStream.closeEntry();
        entry = zipInputStream.getNextEntry();
        
      }
      if (taskDescription != null) {
        taskDescription.setProgress(taskDescription.getMaximum());
      }
      min.close();
      inputStream.close();
      return min.getChecksum().getValue();
    } finally {
      // Runs even when reading fails partway; resolveFiles returns at once if no mainTag was
      // parsed.
      if (resolveAgainst != null)
            resolveFiles(resolveAgainst);
    }
  }

  /**
   * Reads the entries through a ZipFile, handing them out to four polling
   * worker threads until the stack of entries is empty.
   */
  private void read_zipfile() throws IOException {
    try {
      foundXMLFileYet = false;
      reading = true;
      WorkerRunnable r1, r2, r3, r4;
      Thread t1, t2, t3, t4;
      WorkerRunnable[] workers = new WorkerRunnable[]{r1 = new WorkerRunnable(),
        r2 = new WorkerRunnable(),
        r3 = new WorkerRunnable(),
        r4 = new WorkerRunnable()};
      Thread[] threads = new Thread[]{t1 = new Thread(r1, "Worker 1"),
        t2 = new Thread(r2, "Worker 2"),
        t3 = new Thread(r3, "Worker 3"),
        t4 = new Thread(r4, "Worker 4")};
      // When the file is writable, OurZipFile also opens it read-write; its close() writes the
      // closing byte.
      zipFile = new OurZipFile(file);
      
      // Push all zipped entries onto the stack.
      Enumeration<? extends ZipEntry> e = zipFile.entries();
      // All entries are pushed before any worker starts, so the stack size is the total used as
      // the progress maximum.
      while (e.hasMoreElements()) {
        ZipEntry ze = e.nextElement();
        zipEntries.push(ze);
        if (cancellable != null && cancellable.isCancelled()) {
          throw new UserCancelledException();
        }
      }

      if (taskDescription != null) {
        if (taskDescription.isFinished()) {
          throw new UserCancelledException("The user appears to have cancelled this operation before it began.");
        }
        taskDescription.setIndeterminate(estimatedSize < 0);
        if (estimatedSize > 0L) {
          taskDescription.setMaximum(zipEntries.size());
          taskDescription.setProgress(0);
        }
      }

      // Workers start only after the stack is full; each polls every 50 ms while idle.
      for (int a = 0; a < threads.length; a++) {
        threads[a].start();
      }
      // Every 10 ms the controlling thread gives at most one popped entry to the first idle worker
      // (entry == null). Once the stack is empty, reading turns false and idle workers exit.
      while (reading) {
        if (taskDescription != null && taskDescription.isFinished()) {
          reading = false;
          throw new UserCancelledException("The user appears to have cancelled this operation before it began.");
        }
        reading = !zipEntries.empty();
        if (reading) {
          for (int a = 0; a < workers.length; a++) {
            WorkerRunnable w = workers[a];
            if (w.entry == null) {
              w.setEntry(zipEntries.pop());
              break;
            }
          }
          try {
            Thread.sleep(10);
          } catch (InterruptedException ix) {
            Thread.yield();
          }
        }
      }
      // Waits until all four threads have ended before closing the ZipFile, because workers read
      // their entries from it through getInputStream.
      boolean threadalive = true;
      while (threadalive) {
        boolean ttest = false;
        for (int a = 0; a < threads.length; a++) {
          if (threads[a].isAlive()) {
            ttest = true;
          }
        }
        threadalive = ttest;
        try {
          Thread.sleep(10);
        } catch (InterruptedException ix) {
          Thread.yield();
        }
      }
      zipFile.close();
      if (taskDescription != null) {
        taskDescription.setProgress(taskDescription.getMaximum());
      }
      zipFile.close();
      if (taskDescription != null) {
        taskDescription.setProgress(taskDescription.getMaximum());
      }

      
    } finally {
      if (resolveAgainst != null)
        resolveFiles(resolveAgainst);
    }
  }

  /**
   * Resolves the file references of the main tag against the opened file and
   * warns about those that could not be resolved.
   */
  protected void resolveFiles(File openedFile) {
    if (mainTag == null) return;
    // mainTag.resolveFiles returns the references it could not resolve; an empty array prints
    // nothing.
    String[] s = mainTag.resolveFiles(openedFile);

    if (s.length > 0) {
      System.err.println("Warning: the following files could not be resolved:");
            for (int i = 0; i < s.length; i++) 
              System.err.println("\t\"" + s[i] + '\"');
    }
  }
  
  /**
   * Walks the tag tree recursively, removing each resource child whose value equals a non-null
   * ignorable name, together with a key tag directly before it.
   */
  public static void cleanTag(XMLTag t, String[] ignorableResources) {
    if (ignorableResources == null) return;
    for (int a = 0; a < t.getTagCount(); a ++) {
      XMLTag t1 = t.getTag(a);
      if (t1.getName().equals("resource")) {
        boolean hit = false;
        for (int b = 0; b < ignorableResources.length; b ++) {
          if (ignorableResources[b] != null && t1.getValue().equals(ignorableResources[b])) {
            hit = true;
          }
        }
        if (hit) {
          t.removeTag(a);
          // For children [key, resource x, key, resource y] with x ignorable: a=1 removes resource
          // x, then the key at 0, leaving [key, resource y]. The two decrements bring a to -1, so
          // the loop resumes at 0.
          t1 = t.getTag(a - 1);
          if (t1.getName().equals("key")) {
            t.removeTag(a - 1);
            a--;
          }
          // revisit the tag that moved into the removed position
          a--;
        }
      } else {  
        // Only non-resource children are recursed into; resource tags are treated as leaves.
        cleanTag(t1, ignorableResources);
      }    
    }
  }
  
  /**
   * Holds a RandomAccessFile on writable files for the lifetime of the ZipFile; the byte at offset
   * 0 is written on open and overwritten on close.
   */
  protected class OurZipFile extends ZipFile {

    RandomAccessFile r;
    boolean closed = false;

    public OurZipFile(File f) throws ZipException, IOException {
      // super(f) opens the zip first, so an unreadable zip fails before any byte is written.
      super(f);
      if (f.canWrite()) {
        try {
          r = new RandomAccessFile(f, "rw");
          // marker byte at the start of the file while it is open
          r.write(0x50);
        } catch (Exception e) {
          r = null;
          // Any failure opening or writing becomes an IOException carrying only the original's
          // text.
          throw new IOException(e.toString());
        }
      }
    }

    @Override
    public void close() throws IOException {
      super.close();
      if (r != null && !closed) {
        // The closed flag makes the byte write and close happen once even if close() is called
        // again; super.close() still runs each time.
        closed = true;
        r.seek(0);
        r.write(0x4F);
        r.close();
      }
    }
  }

  /**
   * A hand-off slot for read_zipfile: the controlling thread sets entry only while it is null, and
   * run() clears it in finally, so each worker handles one entry at a time.
   */
  protected class WorkerRunnable implements Runnable {

    ZipEntry entry;

    public void setEntry(ZipEntry entry) {
      this.entry = entry;
    }

    @Override
    public void run() {
      while (reading || entry != null) {
        if (entry != null) {
          try {
            // Each entry gets its own stream from the shared zipFile; readEntry runs in up to four
            // threads at once and writes resourceMap, mainTag and foundXMLFileYet.
            readEntry(entry, zipFile.getInputStream(entry));
            
            if (taskDescription != null) {
              if (taskDescription.isFinished()) {
                // UserCancelledException is unchecked and ends this worker thread; finally still
                // clears the entry slot.
                throw new UserCancelledException();
              }
              // Progress counts finished entries, matching the entry-count maximum set in
              // read_zipfile.
              taskDescription.setProgress(taskDescription.getProgress() + 1);
            }
          } catch (IOException iox) {
            // An I/O failure is printed and that entry dropped; the worker goes on polling for the
            // next one.
            iox.printStackTrace();
          } finally {
            entry = null;
          }
        } else {
          try {
            Thread.sleep(50);
          } catch (InterruptedException ix) {
            Thread.yield();
          }
        }
      }
    }
  }
}
