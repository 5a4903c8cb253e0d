/*
 * Loads one category of stamps, chosen by id and locale, from a bundled XML resource and, when the
 * media server is available, from an online query. The results go into stamps, and the category
 * name goes into name. load runs once under loadLock and moves status from NOT_LOADED through
 * LOADING to LOADED, FAILED or CANCELLED. isEmpty, getStamps, getName and toString throw until one
 * of those final states is reached. Both sources go through loadStamps, which turns a
 * media/category XML tree into Stamp objects and checks for cancellation before each child.
 */
package com.t4l.ib.pixie.editors.stamp;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.MediaServer;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Vector;

class LocalizedStampCollection implements LoadableResource, Comparable<LocalizedStampCollection> {
  final int id;
  final int weight;
  final Locale locale;
  /**
   * These flags choose which of the two sources load tries.
   */
  final boolean useDefaultResources, useOnlineResources;

  /**
   * Thrown when a media tag has no category tag or an online query returns no stamps; load
   * tolerates it only from the online source.
   */
  static class EmptyCategoryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EmptyCategoryException(int id) {
      super("the category id " + id + " is empty");
    }
  }

  /**
   * Serializes load, so a concurrent caller waits and then returns at once because status is
   * already final.
   */
  private Object loadLock = new Object();
  private Status status = Status.NOT_LOADED;

  Vector<Stamp> stamps = new Vector<Stamp>();
  String name;
  private boolean accessedOnline; // did this object ever actually get any stamps from the media server?
  
  /**
   * The public form enables both the bundled and the online source.
   */
  public LocalizedStampCollection(Locale locale, int id, int weight) {
    this(locale, id, weight, true, true);
  }
  
  protected LocalizedStampCollection(Locale locale, int id, int weight, boolean useDefaultResources, boolean useOnlineResources) {
    this.locale = locale;
    this.id = id;
    this.weight = weight;
    this.useDefaultResources = useDefaultResources;
    this.useOnlineResources = useOnlineResources;
  }

  public int compareTo(LocalizedStampCollection o) {
    // Sorts ascending by weight: weight 2 sorts before weight 5 because 2 - 5 is negative.
    return weight - o.weight;
  }

  public Status getStatus() {
    return status;
  }

  /**
   * returns <code>true</code> if this stamp collection has no stamps.
   * 
   * @throws IllegalStateException if <code>load()</code> has not yet been invoked (and completed) on
   *           the object.
   */
  public boolean isEmpty() {
    if(status != Status.LOADED && status != Status.FAILED && status != Status.CANCELLED)
      throw new IllegalStateException("this method should not be called until load() completes");
    return stamps.size() == 0;
  }

  /**
   * @throws IllegalStateException if <code>load()</code> has not yet been invoked (and completed) on
   *           the object.
   */
  public Stamp[] getStamps() {
    if(status != Status.LOADED && status != Status.FAILED && status != Status.CANCELLED)
      throw new IllegalStateException("this method should not be called until load() completes");
    return stamps.toArray(new Stamp[stamps.size()]);
  }

  public boolean isAccessedOnline() {
    return accessedOnline;
  }
  
  public void load(TaskDescription taskDescription) {
    synchronized (loadLock) {
      // A finished load of any outcome is never repeated, since nothing here sets status back to
      // NOT_LOADED.
      if(status == Status.LOADED || status == Status.FAILED || status == Status.CANCELLED) { return; }

      status = Status.LOADING;
      
      try {
        // Local stamps load first, so they remain if the online step is skipped, comes back empty
        // or hits an unknown host.
        if(useDefaultResources)
          stamps = loadLocalStamps(taskDescription);
        
        if(useOnlineResources && MediaServer.isAvailable())
          try {
            // A successful online load replaces the local stamps rather than adding to them.
            stamps = loadOnlineStamps(taskDescription);
            accessedOnline = true;
          }
          catch(EmptyCategoryException e) {
            // an empty online category is not treated as an error
          }
          catch(UnknownHostException e) {
            // just kill these because they probably don't have a working network connection
            ErrorManager.printOnce("This occurred while trying to load a set of online stamps " //
                                 + "from the media server.  It was not reported to the user, because it " //
                                 + "probably simply means this computer is not connected to the internet.");
            ErrorManager.printOnce(e);
          }
      }
      catch (UserCancelledException e) {
        // Comes from the per-child check in loadStamps; stamps keeps whatever it held before the
        // interrupted call.
        status = Status.CANCELLED;
        return;
      }
      catch(Exception e) {
        System.err.println("id = " + id);
        e.printStackTrace();
        // Any other exception marks the load FAILED. This includes an EmptyCategoryException from
        // the local resource and any online IOException other than UnknownHostException.
        status = Status.FAILED;
        return;
      }
      finally {
        // Runs on every exit, including the early returns above, and promotes LOADING to LOADED
        // only when no catch set a final state.
        if(status != Status.FAILED && status != Status.CANCELLED) {
          status = Status.LOADED;
        }
      }
    } // synchronized
  }

  protected Vector<Stamp> loadLocalStamps(Cancellable cancellable) throws IOException {
    // Tries the id-and-locale name first: id 3 with locale en_US gives
    // resources/id=3&locale=en_US.xml, and the fallback is resources/id=3.xml. With neither
    // present, the collection has no local stamps.
    URL resource = LocalizedStampCollection.class.getResource("resources/id=" + id + "&locale="
                                                            + locale + ".xml");
    ExtendedURL url;
    if(resource != null) {
      // use a localized resource
      url = new ExtendedURL(resource);
    }
    else {
      // fall back on a non-localized resource
      resource = LocalizedStampCollection.class.getResource("resources/id=" + id + ".xml");
      if(resource != null) {
        url = new ExtendedURL(resource);
      }
      else
         return new Vector<Stamp>();
    }
    
    return loadStamps(url, cancellable);
  }

  protected Vector<Stamp> loadOnlineStamps(Cancellable cancellable) throws IOException {
    // Appends the category id to the media server's stamp query base.
    ExtendedURL url = new ExtendedURL(MediaServer.getQueryBase("Stamps") + "&category=" + id);
    Vector<Stamp> onlineStamps = loadStamps(url, cancellable);
    // Reporting an empty result this way makes load keep the local stamps instead.
    if(onlineStamps.size() == 0)
      throw new EmptyCategoryException(id);
    return onlineStamps;
  }

  public String getName() {
    if(status != Status.LOADED && status != Status.FAILED && status != Status.CANCELLED)
      throw new IllegalStateException("this method should not be called until load() completes");
    return name;
  }

  private Vector<Stamp> loadStamps(ExtendedURL url, Cancellable cancellable) throws IOException {
    XMLParser parser = null;
    // Tries to open and parse up to four times and stops at the first success; each failure is
    // logged once, and after four failures the result is an empty vector.
    for(int ctr = 0; parser == null && ctr < 4; ctr++)
      try {
        parser = new XMLParser(url.getAuthenticatingURL().openStream());
      }
      catch(Exception e) {
        ErrorManager.printOnce(e);
      }
    if(parser == null) { return new Vector<Stamp>(); }
    XMLTag mainTag = parser.getTags();
    XMLTag mediaTag = PxStampPainterEditor.getChild(mainTag, "media");
    if (mediaTag == null) { 
      // no media tag: treat the data as having no stamps
      return new Vector<Stamp>(); 
    }
    
    // A missing media tag yields no stamps, but a media tag without a category throws.
    XMLTag categoryTag = PxStampPainterEditor.getChild(mediaTag, "category");
    if(categoryTag == null)
      throw new EmptyCategoryException(id);
    
    String incomingName = PxStampPainterEditor.getAttributeValue(categoryTag, "name");
    // The name is set before any stamps are read. An online category that later proves empty still
    // leaves its name here, even though the local stamps are kept.
    name = incomingName;

    Vector<Stamp> newStamps = new Vector<Stamp>();
    for(int i = 0; categoryTag != null && i < categoryTag.getChildCount(); i++) {
      // Checked before each child, so a cancel takes effect between Stamp constructions.
      if(cancellable != null && cancellable.isCancelled())
        throw new UserCancelledException();
      XMLTag child = (XMLTag)categoryTag.getChild(i);
      // Each child of the category tag becomes one Stamp, in document order.
      newStamps.add(new Stamp(child));
    }
    return newStamps;
  }

  @Override
  public String toString() {
    // Goes through getName, so it throws IllegalStateException until load reaches a final state.
    return getName();
  }
}
