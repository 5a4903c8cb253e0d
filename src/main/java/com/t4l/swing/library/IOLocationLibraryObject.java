/*
 * Wraps an IOLocation as a library entry that is both a visible label and a ResourceObject.
 * listChildren flushes the location and asks it to list its children into an ObservableList. When
 * a SortedListModel is given, a listener wraps each added location as a child and queues its
 * addition to the model, and the method returns null. Otherwise the children are wrapped into an
 * array after listing finishes. Each child keeps a link back to this object, which getParentObject
 * returns.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.awt.MiscAWT;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.TaskDescription;
import com.t4l.util.ObservableList;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Comparator;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class IOLocationLibraryObject extends ResourceLabel implements ResourceObject {
  private static final long serialVersionUID = 1L;
  IOLocation loc;
  IOLocationLibraryObject parent;

  public IOLocationLibraryObject(IOLocation loc) {
    this.loc = loc;
    // The label text comes from the location's name once, at construction, and is not refreshed
    // later.
    setText(getName());
  }

  /**
   * Used by listChildren so that each child records this object as its parent.
   */
  private IOLocationLibraryObject(IOLocationLibraryObject parent, IOLocation loc) {
    this(loc);
    this.parent = parent;
  }

  public IOLocation getIOLocation() {
    return loc;
  }

  @Override
  public String getName() {
    return loc.getName();
  }

  public String getLibraryKey() {
    return loc.getName();
  }

  public boolean isMissing() {
    return false;
  }

  public boolean isResourceContainer() {
    return loc.isDirectory();
  }

  public ResourceObject[] listChildren(final SortedListModel lm, final Cancellable cancellable) {
    final ObservableList<IOLocation> destination = new ObservableList<IOLocation>();
    if (lm != null) {
      // The listener handles only additions; contentsChanged and intervalRemoved throw, so the
      // listing must only append to destination.
      destination.addSynchronizedListener(new ListDataListener() {
        public void contentsChanged(ListDataEvent e) {
          throw new UnsupportedOperationException();
        }

        public void intervalAdded(ListDataEvent e) {
          ObservableList<IOLocation> src = (ObservableList<IOLocation>) e.getSource();
          // ListDataEvent index bounds are inclusive, so both index0 and index1 are wrapped.
          for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
            IOLocation newLoc = src.get(i);
            final IOLocationLibraryObject child = new IOLocationLibraryObject(
                IOLocationLibraryObject.this, newLoc);
            // Each model addition is queued through MiscAWT.invokeLater rather than made on the
            // listing thread.
            MiscAWT.invokeLater(new Runnable() {
              public void run() {
                lm.add(child);
              }
            });
          }
        }

        public void intervalRemoved(ListDataEvent e) {
          throw new UnsupportedOperationException();
        }
      }, true);
    }
    loc.flush();
    loc.listChildren(destination, cancellable);

    // With a model, the children have already been delivered through the listener, so no array is
    // built.
    if (lm != null) { return null; }

    IOLocationLibraryObject[] array = new IOLocationLibraryObject[destination.size()];
    for (int i = 0; i < array.length; i++) {
      IOLocation newLoc = destination.get(i);
      final IOLocationLibraryObject child = new IOLocationLibraryObject(this, newLoc);
      array[i] = child;
    }

    return array;
  }

  @Override
  public int getChildCount() {
    if (loc.isDirectory()) {
      // Each call performs a full getChildren listing just to count the entries.
      return loc.getChildren(new TaskDescription()).length;
    }
    return 0;
  }

  public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel lm, boolean recursive,
      Cancellable cancellable) {
    // Searching is not provided for locations; the result is always null.
    return null;
  }

  @Override
  public Object getObject() {
    return this;
  }

  public ResourceObject getParentObject() {
    return parent;
  }

  public ResourceLabel getResourceLabel() {
    return this;
  }

  Comparator defaultComparator;

  /**
   * The comparator is created on first request and the same instance is returned afterwards.
   */
  public Comparator getSortOrderForChildren() {
    if (defaultComparator == null) {
      defaultComparator = new LibraryFileLabelComparator();
    }
    return defaultComparator;
  }

  /**
   * Stays at -1 until setWeight is called.
   */
  int weight = -1;

  public int getWeight() {
    return weight;
  }

  public void setWeight(int weight) {
    this.weight = weight;
  }

  @Override
  public boolean updateIcon() {
    return false;
  }

  @Override
  public boolean isUpdated() {
    return true;
  }

  @Override
  protected boolean _isContainer() {
    return loc.isDirectory();
  }

  @Override
  public BufferedImage getPreview() {
    // Previews are requested at 100 by 100 pixels.
    Dimension thumbnailSize = new Dimension(100, 100);
    return loc.getThumbnail(thumbnailSize, new TaskDescription());
  }
}
