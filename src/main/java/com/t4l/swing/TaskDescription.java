/*
 * Tracks the observable state of a long-running task: progress against a maximum, a note, a title,
 * flags for indeterminate, finished, hideable, cancellable and cancelled, and a table of free-form
 * string values. Each setter changes a field only when the value differs, then fires
 * PropertyChangeEvents to registered listeners, and a change to cancelled also notifies cancel
 * listeners. All state round-trips through the attributes of one XML element, and Java
 * serialization writes just that XML string. Mirrors and subtasks are child descriptions whose own
 * listener pushes their changes into the parent and which cancel themselves when the parent is
 * cancelled. Warnings live in the value table as hex-encoded serialized objects under keys
 * warning0, warning1 and so on.
 */
package com.t4l.swing;

import com.t4l.Cancellable;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.swing.warning.Warning;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.util.Strings;
import com.t4l.xml.DomFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * TaskDescriptions exist in one of three states: <br/>
 * pending, completed, or cancelled <br/>
 */
@SuppressWarnings("nls")
public class TaskDescription implements Cancellable, Serializable, WarningContainer {

  private static final long serialVersionUID = 1L;

  /**
   * These names serve both as PropertyChangeEvent property names and as XML attribute names in
   * getXML/loadXML. All but title and subtext are also refused as table keys by setValue and
   * getValue.
   */
  public static final String PROPERTY_MAX = "max";

  public static final String PROPERTY_PROGRESS = "progress";

  public static final String PROPERTY_NOTE = "note";

  public static final String PROPERTY_INDETERMINATE = "indeterminate";

  public static final String PROPERTY_TITLE = "title";

  public static final String PROPERTY_HIDEABLE = "hideable";

  public static final String PROPERTY_FINISHED = "finished";

  public static final String PROPERTY_CANCELLABLE = "cancellable";

  public static final String PROPERTY_CANCELLED = "cancelled";

  public static final String PROPERTY_SUBTEXT = "subtext";

  /**
   * Every constructor goes through the four-argument one, which replaces this initial -1 through
   * setMaximum.
   */
  protected int max = -1;

  protected int progress = 0;

  protected String note = "";

  protected String title = "";

  protected boolean indeterminate = false;

  protected boolean finished = false;

  protected boolean cancelled = false;

  protected boolean hideable = true;

  /**
   * Created lazily by the first setValue; null means no user values, and getKeys then returns an
   * empty array.
   */
  protected Hashtable<String, String> table = null;

  /**
   * Transient, so readObject has to recreate both lists through initListeners; listeners
   * registered before serialization are not carried over.
   */
  protected transient Vector<PropertyChangeListener> listeners;

  protected transient Vector<ChangeListener> cancelListeners;

  /**
   * Only the single-argument setProgress consults this flag. setProgress(int, int) ignores it, and
   * so does everything that goes through that method.
   */
  private boolean alwaysIncreasing = false;

  public TaskDescription(String note, String title) {
    this(0, 100, note, title);
    setIndeterminate(true);
  }

  /**
   * initListeners must run first because every setter below fires through the listener lists. A
   * null note or title throws NullPointerException from setNote or setTitle.
   */
  public TaskDescription(int aProgress, int aMax, String aNote, String aTitle) {
    initListeners();
    setIndeterminate(false);
    setProgress(aProgress);
    setMaximum(aMax);
    setNote(aNote);
    setTitle(aTitle);
  }

  /**
   * Called from the constructor and from readObject, since transient fields come back null after
   * deserialization.
   */
  private void initListeners() {
    listeners = new Vector<PropertyChangeListener>();
    cancelListeners = new Vector<ChangeListener>();
  }

  /**
   * Starts at 0 of 100 with empty note and title, then switches to indeterminate. No listener is
   * registered yet, so that event reaches no one.
   */
  public TaskDescription() {
    this(0, 100, "", "");
    setIndeterminate(true);
  }

  public void setAlwaysIncreasing(boolean v) {
    alwaysIncreasing = v;
  }

  /**
   * Copies desc's state through the setters, so each real change fires its own event. The
   * cancelled flag goes through setCancelled rather than cancel(), which leaves checkCancellation
   * unaffected, and cancellable and alwaysIncreasing are not copied. For keys, each of this
   * object's keys first takes desc's value, which is null (a removal) when desc lacks the key, and
   * then all of desc's keys are copied. Example: this {a=1,b=2} and desc {b=3,c=4} give {b=3,c=4}.
   */
  public synchronized void assign(TaskDescription desc) {
    setProgress(desc.getProgress(), desc.getMaximum());
    setNote(desc.getNote());
    setTitle(desc.getTitle());
    setIndeterminate(desc.isIndeterminate());
    setFinished(desc.isFinished());
    setHideable(desc.isHideable());
    setCancelled(desc.isCancelled());

    final String theirKeys[] = desc.getKeys();
    if (theirKeys.length == 0) {
      removeAllValues();
    } else {
      final String myKeys[] = getKeys();
      for (int i = 0; i < myKeys.length; i++) {
        final String otherValue = desc.getValue(myKeys[i]);
        setValue(myKeys[i], otherValue);
      }
      for (int i = 0; i < theirKeys.length; i++) {
        final String otherValue = desc.getValue(theirKeys[i]);
        setValue(theirKeys[i], otherValue);
      }
    }
  }

  /**
   * Returns a snapshot in Hashtable enumeration order, which is unspecified. Because it is a copy,
   * callers such as removeAllValues can change the table while walking it.
   */
  public synchronized String[] getKeys() {
    if (table == null)
      return new String[0];

    final Vector<String> list = new Vector<String>();
    final Enumeration<String> e = table.keys();
    while (e.hasMoreElements()) {
      list.add(e.nextElement());
    }
    return list.toArray(new String[list.size()]);
  }

  /**
   * A listener that is already registered is not added again, so it gets each event only once.
   */
  public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
    if (listeners.contains(l))
      return;
    listeners.add(l);
  }

  public synchronized void removePropertyChangeListener(
      PropertyChangeListener l) {
    listeners.remove(l);
  }

  /**
   * A null value removes the key. The method returns true and fires an event, with null as the new
   * value on removal, only when the stored value actually changed. Example: setValue("k","x") on
   * an absent key fires (null, "x") and returns true; repeating it returns false and fires
   * nothing.
   */
  public synchronized boolean setValue(String key, String value) {
    rejectReservedKey(key);
    if (table == null)
      table = new Hashtable<String, String>();

    String oldValue;
    boolean returnValue;
    if (value == null) {
      oldValue = table.remove(key);
      returnValue = oldValue != null;
    } else {
      oldValue = table.get(key);
      table.put(key, value);
      returnValue = !value.equals(oldValue);
    }

    if (returnValue)
      firePropertyChangeListeners(key, oldValue, value);
    return returnValue;
  }

  /**
   * Reserved names throw here too. Returns null when the key is absent or no table exists yet.
   */
  public synchronized String getValue(String key) {
    rejectReservedKey(key);
    if (table == null)
      return null;

    return table.get(key);
  }

  /**
   * MirroredTaskDescription's listener uses this to tell built-in properties from user values; it
   * handles title before calling this.
   */
  private static boolean isReserved(String key) {
    if (PROPERTY_MAX.equals(key) || PROPERTY_PROGRESS.equals(key)
        || PROPERTY_NOTE.equals(key) || PROPERTY_INDETERMINATE.equals(key)
        || PROPERTY_FINISHED.equals(key) || PROPERTY_HIDEABLE.equals(key)
        || PROPERTY_CANCELLABLE.equals(key)
        || PROPERTY_CANCELLED.equals(key)) {
      return true;
    }
    return false;
  }

  /**
   * Lists the same eight names as isReserved, each with a message naming its typed accessors, so
   * these properties are reached only through those accessors and never through the table.
   */
  private static void rejectReservedKey(String key) {
    if (PROPERTY_MAX.equals(key))
      throw new IllegalArgumentException(
          "\"max\" is reserved. Use getMaximum()/setMaximum()");
    else if (PROPERTY_PROGRESS.equals(key))
      throw new IllegalArgumentException(
          "\"progress\" is reserved. Use getProgress()/setProgress()");
    else if (PROPERTY_NOTE.equals(key))
      throw new IllegalArgumentException(
          "\"note\" is reserved. Use getNote()/setNote()");
    else if (PROPERTY_INDETERMINATE.equals(key))
      throw new IllegalArgumentException(
          "\"indeterminate\" is reserved. Use isIndeterminate()/setIndeterminate()");
    else if (PROPERTY_FINISHED.equals(key))
      throw new IllegalArgumentException(
          "\"finished\" is reserved. Use isFinished()/setFinished()");
    else if (PROPERTY_HIDEABLE.equals(key))
      throw new IllegalArgumentException(
          "\"hideable\" is reserved. Use isHideable()/setHideable()");
    else if (PROPERTY_CANCELLED.equals(key))
      throw new IllegalArgumentException(
          "\"cancelled\" is reserved. Use isCancelled()/setCancelled()");
    else if (PROPERTY_CANCELLABLE.equals(key))
      throw new IllegalArgumentException(
          "\"cancellable\" is reserved. Use isCancellable()/setCancellable()");
  }

  /**
   * generates all property change events
   */
  protected void firePropertyChangeListeners(String property, Object oldValue,
      Object newValue) {
    // Walks the live vector by index. An exception from one listener is printed and does not stop
    // the later listeners or reach the setter that fired the event.
    for (int i = 0; i < listeners.size(); i++) {
      PropertyChangeListener l = listeners.get(i);
      try {
        l.propertyChange(new PropertyChangeEvent(this, property, oldValue,
            newValue));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Cancel listeners run after the property listeners, and only on a change to cancelled=true;
    // clearing the flag does not notify them.
    if (PROPERTY_CANCELLED.equals(property) && Boolean.TRUE.equals(newValue)) {
      for (int i = 0; i < cancelListeners.size(); i++) {
        ChangeListener l = cancelListeners.get(i);
        try {
          l.stateChanged(new ChangeEvent(this));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Sets the maximum value of progress. Returns true if a new value was set,
   * false otherwise.
   */
  public synchronized boolean setMaximum(int i) {
    // No range check is made, and progress is left as it is.
    if (max == i)
      return false;
    int oldMax = max;
    max = i;

    firePropertyChangeListeners(PROPERTY_MAX, new Integer(oldMax), new Integer(
        i));
    return true;
  }

  /**
   * Sets both progress and maximum simultaneously.
   */
  public synchronized boolean setProgress(int progress, int max) {
    // Returns early only when both values are unchanged. Otherwise both events fire even if just
    // one value moved: progress 5 with max 10 going to 5 of 20 fires progress (5,5) and max
    // (10,20). The method then clears indeterminate.
    if (this.progress == progress && this.max == max)
      return false;

    int oldProgress = this.progress;
    int oldMax = this.max;
    this.progress = progress;
    this.max = max;

    firePropertyChangeListeners(PROPERTY_PROGRESS, new Integer(oldProgress),
        new Integer(progress));

    firePropertyChangeListeners(PROPERTY_MAX, new Integer(oldMax), new Integer(
        max));

    setIndeterminate(false);

    return true;
  }

  public synchronized int getMaximum() {
    return max;
  }

  public synchronized int getProgress() {
    return progress;
  }

  /**
   * Leaves max and indeterminate untouched. Example: with alwaysIncreasing set and progress 40,
   * setProgress(30) returns false and fires nothing.
   */
  public synchronized boolean setProgress(int nv) {
    if (alwaysIncreasing && nv < progress)
      return false;

    if (progress == nv)
      return false;

    int oldProgress = progress;
    progress = nv;

    firePropertyChangeListeners(PROPERTY_PROGRESS, new Integer(oldProgress),
        new Integer(progress));

    return true;
  }

  /**
   * Whether the user may cancel the operation; true by default.
   */
  private boolean isCancellable = true;
  /**
   * Holds the exception made by the first cancel(). While it is non-null, checkCancellation
   * throws. Only cancel sets it and only clearStatus clears it; setCancelled, assign and loadXML
   * never touch it, and readObject does not restore it.
   */
  private RuntimeException firstCancellation;

  public boolean isCancellable() {
    return isCancellable;
  }

  public boolean setCancellable(boolean c) {
    if (c != isCancellable) {
      isCancellable = c;
      firePropertyChangeListeners(PROPERTY_CANCELLABLE, !c, c);
      return true;
    }
    return false;
  }

  /**
   * Worker code polls this. Each call throws a new UserCancelledException whose cause is the
   * exception recorded at the first cancel(), so the trace shows where cancellation began.
   */
  public void checkCancellation() {
    if (firstCancellation != null) {
      UserCancelledException e = new UserCancelledException();
      e.initCause(firstCancellation);
      throw e;
    }
  }

  /**
   * If a user cancels a task, an exception will be thrown on future calls of
   * checkCancellation().
   */
  public synchronized boolean cancel() {
    // Throws IllegalStateException when the task is not cancellable. Only the first call records a
    // cause, and the return value reports whether the cancelled flag changed, so a second call
    // returns false.
    if (!isCancellable)
      throw new IllegalStateException(
          "cancel called while TaskDescription not cancellable");

    if (firstCancellation == null)
      firstCancellation = new TechnicalException("cancel() invoked");
    return setCancelled(true);
  }

  public synchronized boolean isCancelled() {
    return cancelled;
  }

  /**
   * Setting true fires the cancelled event, which in turn runs the cancel listeners.
   */
  protected synchronized boolean setCancelled(boolean b) {
    if (cancelled == b)
      return false;
    cancelled = b;
    firePropertyChangeListeners(PROPERTY_CANCELLED, new Boolean(!b),
        new Boolean(b));
    return true;
  }

  /**
   * cancellation status (firstCancellation) can only be cleared using this
   * method.
   */
  public synchronized boolean clearStatus() {
    // Restores a fresh indeterminate state and returns true if any setter changed something.
    // Maximum, hideable, cancellable and table values are kept. The progress reset goes through
    // the single-argument setProgress, so alwaysIncreasing can block it.
    boolean returnStatus = false;

    firstCancellation = null;

    if (setProgress(0))
      returnStatus = true;
    if (setTitle(""))
      returnStatus = true;
    if (setNote(""))
      returnStatus = true;
    if (setIndeterminate(true))
      returnStatus = true;
    if (setCancelled(false))
      returnStatus = true;
    if (setFinished(false))
      returnStatus = true;

    return returnStatus;
  }

  public synchronized boolean setTitle(String s) {
    // Null is rejected outright. An equal title returns false with no event.
    if (s == null)
      throw new NullPointerException();
    if (s.equals(title))
      return false;
    String oldTitle = title;
    title = s;
    firePropertyChangeListeners(PROPERTY_TITLE, oldTitle, title);
    return true;
  }

  public synchronized String getTitle() {
    return title;
  }

  public synchronized boolean setIndeterminate(boolean b) {
    if (indeterminate == b)
      return false;
    indeterminate = b;
    firePropertyChangeListeners(PROPERTY_INDETERMINATE, new Boolean(!b),
        new Boolean(b));
    return true;
  }

  public synchronized boolean isIndeterminate() {
    return indeterminate;
  }

  public synchronized boolean isFinished() {
    return finished;
  }

  protected synchronized boolean setFinished(boolean b) {
    if (finished == b)
      return false;
    finished = b;
    firePropertyChangeListeners(PROPERTY_FINISHED, new Boolean(!b), new Boolean(
        b));
    return true;
  }

  public synchronized boolean isHideable() {
    return hideable;
  }

  public synchronized boolean setHideable(boolean b) {
    if (hideable == b)
      return false;
    hideable = b;
    firePropertyChangeListeners(PROPERTY_HIDEABLE, new Boolean(!b),
        new Boolean(b));
    return true;
  }

  /**
   * Only moves finished to true; clearStatus, assign and loadXML are the shown ways to set it back
   * to false.
   */
  public synchronized boolean finish() {
    return setFinished(true);
  }

  public synchronized boolean setNote(String noteNew) {
    // Same null and equality rules as setTitle.
    if (noteNew == null)
      throw new NullPointerException();
    if (noteNew.equals(note))
      return false;
    String oldNote = note;
    note = noteNew;
    firePropertyChangeListeners(PROPERTY_NOTE, oldNote, note);
    return true;
  }

  public synchronized String getNote() {
    return note;
  }

  public synchronized void addCancelListener(ChangeListener l) {
    // These listeners run only when the cancelled flag changes to true; see
    // firePropertyChangeListeners.
    if (cancelListeners.contains(l))
      return;
    cancelListeners.add(l);
  }

  public synchronized void removeCancelListener(ChangeListener l) {
    cancelListeners.remove(l);
  }

  /**
   * When the 'this' object or the given object is cancelled, the other is also
   * immediately cancelled.
   * 
   * @param cancellable
   */
  public synchronized void bind(final Cancellable cancellable) {
    // Cancellation then flows in both directions. When the other side cancels, this side cancels
    // and fires its cancelled event, and the property listener below calls cancellable.cancel()
    // again. For a TaskDescription that second call finds the flag already set and fires nothing,
    // which ends the loop. The property listener checks isCancelled on every property change, not
    // just cancellation. cancel() here throws IllegalStateException when this task is not
    // cancellable, and neither listener is ever removed.
    cancellable.addCancelListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (cancellable.isCancelled())
          cancel();
      }
    });

    this.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if (isCancelled())
          cancellable.cancel();
      }
    });

    // Brings an already-cancelled side into line at once, because the listeners only react to
    // later changes.
    if (cancellable.isCancelled()) {
      cancel();
    } else if (isCancelled()) {
      cancellable.cancel();
    }
  }

  public String toString() {
    // Printing or logging an instance shows its full state as XML.
    return getXML();
  }

  /**
   * Builds a one-element document with every value as an attribute, writes it indented as UTF-8
   * bytes and decodes them back to a String. Runtime exceptions pass through unchanged; checked
   * ones are wrapped in a RuntimeException that keeps the cause.
   */
  public synchronized String getXML() {
    try {
      Document dom2 = DomFactory.newDocument();
      Element rootEle = dom2.createElement("task-description");
      dom2.appendChild(rootEle);

      if (table != null) {
        Iterator<String> keys = table.keySet().iterator();
        while (keys.hasNext()) {
          String key = keys.next();
          String value = table.get(key);
          // setAttribute throws a runtime DOMException when a key is not a valid XML name; the key
          // and value are printed to stderr before the rethrow so the offending entry can be
          // identified.
          try {
            rootEle.setAttribute(key, value);
          } catch (RuntimeException e) {
            System.err.println("key = " + key + "\n" + "value = "
                + value);
            throw e;
          }
        }
      }

      rootEle.setAttribute(TaskDescription.PROPERTY_CANCELLED, Boolean
          .toString(isCancelled()));
      rootEle.setAttribute(TaskDescription.PROPERTY_CANCELLABLE, Boolean
          .toString(isCancellable()));
      rootEle.setAttribute(TaskDescription.PROPERTY_FINISHED, Boolean
          .toString(isFinished()));
      rootEle.setAttribute(TaskDescription.PROPERTY_HIDEABLE, Boolean
          .toString(isHideable()));
      rootEle.setAttribute(TaskDescription.PROPERTY_INDETERMINATE, Boolean
          .toString(isIndeterminate()));
      rootEle.setAttribute(TaskDescription.PROPERTY_MAX, Integer
          .toString(getMaximum()));
      rootEle.setAttribute(TaskDescription.PROPERTY_PROGRESS, Integer
          .toString(getProgress()));
      rootEle.setAttribute(TaskDescription.PROPERTY_NOTE, getNote());
      rootEle.setAttribute(TaskDescription.PROPERTY_TITLE, getTitle());

      // Uses the Xerces serializer with indenting switched on.
      org.apache.xml.serialize.OutputFormat format = new org.apache.xml.serialize.OutputFormat(
          dom2);
      org.apache.xml.serialize.XMLSerializer serializer;
      format.setIndenting(true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      serializer = new org.apache.xml.serialize.XMLSerializer(bos, format);
      serializer.serialize(dom2);

      return new String(bos.toByteArray(), "UTF-8");
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      RuntimeException e2 = new RuntimeException();
      e2.initCause(e);
      throw e2;
    }
  }

  private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    // The stream gets only the XML string and no default field data, so readObject has to rebuild
    // all state from it.
    out.writeObject(getXML());
  }

  private void readObject(java.io.ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    // Fields start at Java defaults here rather than at their initializers, and the listener lists
    // must exist before loadXML's setters fire. loadXML fills the fields back from the attributes;
    // alwaysIncreasing is not in the XML and stays false.
    initListeners();

    String xml = (String) in.readObject();
    try {
      loadXML(xml);
    } catch (ParserConfigurationException e) {
      // Parser failures are wrapped in IOException, the only checked exceptions readObject may
      // declare besides ClassNotFoundException.
      IOException e2 = new IOException();
      e2.initCause(e);
      throw e2;
    } catch (SAXException e) {
      IOException e2 = new IOException();
      e2.initCause(e);
      throw e2;
    }

    // Field initializers do not run during deserialization, so the subtask list is recreated here,
    // empty; earlier subtasks are not restored.
    subtasks = new Vector<SubTaskDescription>(3);
  }

  public synchronized void removeAllValues() {
    // Removes through setValue(key, null) so that each removal fires an event, working from a
    // snapshot of the keys.
    String keys[] = getKeys();
    for (int i = 0; i < keys.length; i++)
      setValue(keys[i], null);
  }

  private static Element parseElement(final InputStream is,
      final boolean closeStreamWhenComplete)
      throws ParserConfigurationException, SAXException, IOException {
    // Returns the document's root element. When asked to, it closes the stream in every case and
    // ignores errors from close, so they cannot replace the result or the parse exception.
    try {
      final Element element;
      {
        Document dom = DomFactory.parse(is);
        Element root = dom.getDocumentElement();
        element = root;
      }
      return element;
    } finally {
      if (closeStreamWhenComplete) {
        try {
          is.close();
        } catch (Throwable t) {
        }
      }
    }
  }

  public synchronized void loadXML(String string)
      throws UnsupportedEncodingException, ParserConfigurationException,
      SAXException, IOException {
    // The string is encoded as UTF-8 bytes for the parser, and the stream is closed afterwards.
    Element element = parseElement(new ByteArrayInputStream(string
        .getBytes("UTF-8")), true);
    loadXML(element);
  }

  public synchronized void loadXML(Element element) {
    // Clears the table first, so afterwards it holds only the element's non-built-in attributes.
    removeAllValues();
    Integer myMax = null;
    Integer myProgress = null;

    org.w3c.dom.NamedNodeMap map = element.getAttributes();
    int i = 0;
    // NamedNodeMap.item returns null past the last index, which ends the loop.
    Node node = map.item(i);
    while (node != null) {
      String name = node.getNodeName();
      String value = node.getNodeValue();
      if (PROPERTY_CANCELLED.equals(name)) {
        // Boolean.parseBoolean gives true only for "true" in any case, so any other text means
        // false. The cancelled flag is set without cancel(), so checkCancellation does not throw
        // afterwards.
        setCancelled(Boolean.parseBoolean(value));
      } else if (PROPERTY_CANCELLABLE.equals(name)) {
        setCancellable(Boolean.parseBoolean(value));
      } else if (PROPERTY_FINISHED.equals(name)) {
        setFinished(Boolean.parseBoolean(value));
      } else if (PROPERTY_HIDEABLE.equals(name)) {
        setHideable(Boolean.parseBoolean(value));
      } else if (PROPERTY_INDETERMINATE.equals(name)) {
        setIndeterminate(Boolean.parseBoolean(value));
      } else if (PROPERTY_PROGRESS.equals(name)) {
        // Progress and max are held back and applied together after the loop; getXML always writes
        // both. A non-numeric value throws NumberFormatException.
        myProgress = new Integer(value);
      } else if (PROPERTY_MAX.equals(name)) {
        myMax = new Integer(value);
      } else if (PROPERTY_NOTE.equals(name)) {
        setNote(value);
      } else if (PROPERTY_TITLE.equals(name)) {
        setTitle(value);
      } else {
        // Any attribute that is not a built-in becomes a table value through setValue.
        setValue(name, value);
      }
      i++;
      node = map.item(i);
    }
    // Both Maximum and progress must be set at the same time...
    setProgress(myProgress.intValue(), myMax.intValue());
  }

  /**
   * An unfinishable TaskDescription that automatically updates another
   * TaskDescription.
   */
  public static class MirroredTaskDescription extends TaskDescription {

    private static final long serialVersionUID = 1L;

    /**
     * The description this one forwards to, fixed at construction.
     */
    protected final transient TaskDescription parent;

    /**
     * super() runs first, so the initial indeterminate 0-of-100 events fire before any listener
     * exists. The listener on this object sends a cancel to the parent, ignores finished and title
     * so that finishing a mirror never finishes the parent, pushes every other built-in change as
     * a whole, and copies user values one at a time. The listener on the parent cancels this
     * object whenever any parent event arrives while the parent is cancelled.
     */
    MirroredTaskDescription(final TaskDescription aParent) {
      parent = aParent;
      addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
          final String n = evt.getPropertyName();

          if (PROPERTY_CANCELLED.equals(n)) {
            if (Boolean.TRUE.equals(evt.getNewValue())) {
              // parent.cancel() throws IllegalStateException when the parent is not cancellable.
              parent.cancel();
            }
          } else if (PROPERTY_FINISHED.equals(n) || PROPERTY_TITLE.equals(n)) {
            // Ignored
          } else if (isReserved(n)) {
            // Sends the full set of built-in attributes so that the parent's values stay
            // consistent with each other.
            transferAttributesToParent();
          } else {
            // User-defined values are copied to the parent.
            if (evt.getNewValue() instanceof String || evt.getNewValue() == null) {
              // Values from setValue are Strings or null, so removals are forwarded too.
              parent.setValue(n, (String) evt.getNewValue());
            }
          }
        }
      });
      parent.addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          if (parent.isCancelled())
            cancel();
        }
      });

    }

    /**
     * Progress and max go together before indeterminate. setProgress(int, int) clears the parent's
     * indeterminate flag, and the next line then restores this mirror's value: a mirror that is
     * indeterminate with new progress leaves the parent indeterminate.
     */
    protected void transferAttributesToParent() {
      parent.setNote(getNote());
      parent.setProgress(getProgress(), getMaximum());
      parent.setIndeterminate(isIndeterminate());
      parent.setHideable(isCancellable());
      parent.setCancellable(isCancellable());
    }

    public void addWarning(Warning warning) {
      // Warnings are stored in the parent's table, not in the mirror's.
      parent.addWarning(warning);
    }

  }

  /**
   * An unfinishable TaskDescription that automatically updates another
   * TaskDescription. Hides the TaskDescription title.
   */
  public static class SubTaskDescription extends MirroredTaskDescription {

    private static final long serialVersionUID = 1L;

    /**
     * Subtasks cannot be nested: a parent that is itself a subtask is rejected.
     */
    SubTaskDescription(TaskDescription aParent) {
      super(aParent);

      if (aParent instanceof SubTaskDescription) {
        throw new IllegalArgumentException();
      }
    }

    protected String getPrefix() {
      // The step number is the 1-based position of this object, compared by identity, in the
      // parent's list, and the total is the list size. Example: the second of three passes 2 and 3
      // to the message pattern. Throws when this subtask is not in the parent's list.
      final int total = parent.subtasks.size();
      for (int i = 0; i < total; i++) {
        if (parent.subtasks.get(i) == this)
          return Strings
              .Get("ExportStatus.stepAofB", new Integer(i + 1), new Integer(
                  total));
      }
      throw new RuntimeException();
    }

    protected void transferAttributesToParent() {
      // With more than one subtask the note carries a step prefix, with a space added only when
      // neither side already has one. Example: prefix "P" and note "Saving" give "P Saving";
      // prefix "P " gives the same result with no extra space. A single subtask passes its note
      // through unchanged.
      if (parent.getSubTaskCount() > 1) {
        final String prefix = getPrefix();
        final String myNote = getNote();
        final boolean hasSpace = prefix.endsWith(" ")
            || myNote.startsWith(" ");

        final String subtaskNote;
        if (hasSpace) {
          subtaskNote = prefix + myNote;
        } else {
          subtaskNote = prefix + " " + myNote;
        }

        parent.setNote(subtaskNote);
      } else {
        parent.setNote(getNote());
      }

      // The parent title is left unchanged.
      parent.setProgress(getProgress(), getMaximum());
      // Unlike the mirror version, this does not forward the cancellable flag.
      parent.setIndeterminate(isIndeterminate());
      parent.setHideable(isCancellable());
    }

    public SubTaskDescription createSubTask(int i) {
      // Subtasks cannot have subtasks of their own.
      throw new UnsupportedOperationException();
    }

    public SubTaskDescription createSubTask() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Order gives each subtask's step number. The list is transient, initialized here and recreated
   * in readObject.
   */
  transient List<SubTaskDescription> subtasks = new Vector<SubTaskDescription>(3);

  /**
   * The returned MirroredTaskDescription must *not* be used to declare that an
   * operation has finished; instead, call finish() on this object.
   */
  public MirroredTaskDescription createUnfinishableMirror() {
    return new MirroredTaskDescription(this);
  }

  public SubTaskDescription createSubTask() {
    // Appends the new subtask at the end.
    return createSubTask(getSubTaskCount());
  }

  public int getSubTaskCount() {
    return subtasks.size();
  }

  public SubTaskDescription createSubTask(int index) {
    // Inserting shifts the step numbers of later subtasks, whose parent notes refresh only at
    // their next transfer. An index outside 0..size throws IndexOutOfBoundsException from
    // Vector.add.
    final SubTaskDescription newSubtask = new SubTaskDescription(this);
    subtasks.add(index, newSubtask);
    return newSubtask;
  }

  public void addWarning(Warning warning) {
    // Stores the warning under the next free key. Example: with warning0 and warning1 present, the
    // new one becomes warning2. Going through setValue means listeners and mirrors see it.
    final int i = getWarningCount();
    setValue("warning" + i, serializeWarning(warning));
  }

  public int getWarningCount() {
    // Counts consecutive keys from warning0 and stops at the first gap.
    int ctr = 0;
    String key = "warning" + ctr;
    while ((table != null) && table.containsKey(key)) {
      ctr++;
      key = "warning" + ctr;
    }
    return ctr;
  }

  public Warning getWarning(int i) {
    // Reads the table directly, so index i must be below getWarningCount().
    final String s = table.get("warning" + i);
    return deserializeWarning(s);
  }

  public Warning[] getWarnings() {
    final Warning[] array = new Warning[getWarningCount()];
    for (int i = 0; i < array.length; i++) {
      array[i] = getWarning(i);
    }
    return array;
  }

  /**
   * Java-serializes the warning and hex-encodes the bytes so that they fit into a string value and
   * an XML attribute. Closing the ObjectOutputStream before toByteArray flushes its buffered data.
   * An IOException, for example a non-serializable field, is wrapped in a RuntimeException.
   */
  private static String serializeWarning(Warning warning) {
    try {
      final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      final ObjectOutputStream dataOut = new ObjectOutputStream(byteOut);
      dataOut.writeObject(warning);
      dataOut.close();
      byteOut.close();

      final byte[] data = byteOut.toByteArray();
      return toHexString(data);
    } catch (IOException e) {
      RuntimeException e2 = new RuntimeException();
      e2.initCause(e);
      throw e2;
    }
  }

  private static Warning deserializeWarning(String s) {
    // The inverse of serializeWarning. The warning's class must be loadable here, or the
    // ClassNotFoundException is wrapped and thrown.
    final byte[] data = fromHexString(s);
    try {
      ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
      ObjectInputStream dataIn = new ObjectInputStream(byteIn);
      Warning returnValue = (Warning) dataIn.readObject();
      dataIn.close();
      byteIn.close();
      return returnValue;
    } catch (IOException e) {
      RuntimeException e2 = new RuntimeException();
      e2.initCause(e);
      throw e2;
    } catch (ClassNotFoundException e) {
      RuntimeException e2 = new RuntimeException();
      e2.initCause(e);
      throw e2;
    }
  }

  /**
   * Converts hexadecimal Strings to a byte array.
   * 
   * @param s
   *          The hexadecimal String.
   * @return The byte array represented by the hexadecimal String.
   */
  private static byte[] fromHexString(final String s) {
    // Reads two hex digits per byte. Example: "0aff" gives the bytes 10 and 255, since write keeps
    // the low 8 bits.
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(s.length() / 2);

    int i = 0;
    while (i < s.length()) {
      try {
        int k = Integer.parseInt(s.substring(i, i + 2), 16);
        byteOut.write(k);
        i += 2;
      } catch (RuntimeException e) {
        throw e;
      }
    }
    return byteOut.toByteArray();
  }

  /**
   * Converts a byte array to a hexadecimal String.
   * 
   * @param data
   *          The byte array to be represented in hexadecimal.
   * @return The hexadecimal String representing the byte array.
   */
  private static String toHexString(final byte[] data) {
    final int size = data.length;
    StringBuffer sb = new StringBuffer(size * 2);
    for (byte b : data) {
      // Masking maps negative bytes to 0..255 so they do not sign-extend, and the padding keeps
      // two lowercase digits per byte. Example: byte 10 becomes "a" and is padded to "0a"; byte -1
      // becomes "ff".
      int i = (0x00FF & b);
      String s = Integer.toHexString(i);
      while (s.length() < 2) {
        s = "0" + s;
      }
      sb.append(s);
    }
    return sb.toString();
  }

}
