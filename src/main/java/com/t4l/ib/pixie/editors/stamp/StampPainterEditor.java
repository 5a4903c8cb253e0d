/*
 * Abstract editor for image nodes that keeps two background workers feeding the stamp UI. When the
 * locale changes, one worker builds the list of stamp collections from the bundled stamps.xml and,
 * if available, the media server, then hands it to setStampCollections. When a collection is
 * requested, the other worker loads its stamps in order and adds each loaded one to the observable
 * stamps list. Both workers drain a request queue but act only on its newest entry, and together
 * they drive setStatusWorking through a shared thread count. Static helpers read child tags and
 * attributes from parsed XML.
 */
package com.t4l.ib.pixie.editors.stamp;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.ib.pixie.PixiePreview;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.library.MediaServer;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ObservableList;
import com.t4l.visual.VisualImage;
import com.t4l.xml.XMLAttribute;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public abstract class StampPainterEditor extends Editor {

   /**
    * Observable list of loaded Stamp objects; this class changes it only inside runnables posted
    * with MiscAWT.invokeLater.
    */
   protected ObservableList stamps = new ObservableList();

   public StampPainterEditor(ApplicationFrame appFrame) {
      super(appFrame, null, new ScrollablePreview.WorkspaceMode[] { PixiePreview.STAMP_MODE });
   }

   public boolean acceptsObject(DocumentNode obj) {
      return(obj instanceof VisualImage);
   }

   public boolean acceptsSelection() {
      return(acceptsAllInSelection(true));
   }

   protected abstract void setStampCollections(List<LocalizedStampCollection> collections);

   /**
    * Queue of requested locales; its monitor also guards updateStampModeLocaleThread.
    */
   private Vector<Locale> pendingStampLocales = new Vector();
   private Thread updateStampModeLocaleThread;
   private Runnable updateStampModeLocaleRunnable = new Runnable() {
      // Reused across passes and cleared at the start of each; updateGUI hands this same Vector,
      // not a copy, to setStampCollections.
      Vector<LocalizedStampCollection> newList = new Vector();
      Runnable updateGUI = new Runnable() {
         public void run() {
            setStampCollections(newList);
         }
      };
      public void run() {
         changeActiveThreadCount(1);
         try {
            while (true) {
               Locale locale;
               synchronized (pendingStampLocales) {
                  // Emptiness is checked and the thread field cleared under the same lock that
                  // updateEditorLocale uses, so a locale added afterward always starts a new
                  // thread instead of being missed. The GUI is updated only once the queue is
                  // empty.
                  if (pendingStampLocales.size() == 0) {
                     updateStampModeLocaleThread = null;
                     MiscAWT.invokeLater(updateGUI);
                     return;
                  }
                  // Only the newest locale is built: if French, German and Spanish were queued,
                  // only Spanish is loaded and the others are dropped.
                  locale = pendingStampLocales.get(pendingStampLocales.size() - 1);
                  pendingStampLocales.clear();
               }
               newList.clear();
               // Bundled categories are read first, so when the media server lists an id already
               // seen, the bundled category is kept.
               HashSet<Integer> loadedIDs = new HashSet();
               try {
                  ExtendedURL url = new ExtendedURL(StampPainterEditor.class.getResource("resources/stamps.xml"));
                  loadCategories(locale, url, loadedIDs);
               } catch (Exception e) {
                  e.printStackTrace();
               }
               if (MediaServer.isAvailable()) {
                  try {
                     ExtendedURL url = new ExtendedURL(MediaServer.getQueryBase("Stamp"));
                     loadCategories(locale, url, loadedIDs);
                  } catch (UnknownHostException uhe) {
                     // Logged only once rather than reported to the user.
                     ErrorManager.printOnce("This occurred while trying to retrieve the list of " +
                                            "available stamp categories.  It was not reported to " +
                                            "the user, because it probably simply means this computer " +
                                            "is not connected to the internet.");
                     ErrorManager.printOnce(uhe);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
               Collections.sort(newList);
            }
         } finally {
            changeActiveThreadCount(-1);
         }
      }
      private void loadCategories(Locale locale,
                                  ExtendedURL url,
                                  HashSet<Integer> loadedIDs)
                                 throws IOException
      {
         // Expects a root tag holding media, then category, whose child tags each carry id and
         // weight. A missing media or category level yields null, and the loop then reads nothing.
         XMLParser parser = new XMLParser(url.getAuthenticatingURL().openStream());
         XMLTag mainTag = parser.getTags();
         XMLTag mediaTag = getChild(mainTag, "media");
         XMLTag categoryTag = getChild(mediaTag, "category");
         for (int i = 0; (categoryTag != null) && (i < categoryTag.getChildCount()); ++i) {
            // Each category entry is handled on its own. A missing or non-numeric id or weight, or
            // a non-tag child, throws a RuntimeException that skips just that entry.
            try {
               XMLTag child = (XMLTag)categoryTag.getChild(i);
               int id = getChildValueAsInt(child, "id");
               Integer key = new Integer(id);
               if (!loadedIDs.contains(key)) {
                  int weight = getChildValueAsInt(child, "weight");
                  LocalizedStampCollection collection = new LocalizedStampCollection(locale, id, weight);
                  // Loads the collection synchronously on this worker before it is listed.
                  collection.load(null);
                  newList.add(collection);
                  loadedIDs.add(key);
               }
            } catch (RuntimeException re) {
               re.printStackTrace();
            }
         }
      }

   };
   private int threads = 0;
   private Object threadsCountLock = new Object();
   /**
    * Counts running workers, and only the 0-to-1 and 1-to-0 transitions post setStatusWorking.
    * With both workers running, the calls are true at the first start, nothing at counts 2 and 1
    * in between, and false when the last worker ends.
    */
   private void changeActiveThreadCount(int incr) {
      synchronized (threadsCountLock) {
         threads += incr;
         if (threads == 0) {
            MiscAWT.invokeLater(new Runnable() {
               public void run() {
                  setStatusWorking(false);
               }
            });
         } else if (threads == 1) {
            MiscAWT.invokeLater(new Runnable() {
               public void run() {
                  setStatusWorking(true);
               }
            });
         }
      }
   }
   protected abstract void setStatusWorking(boolean working);

   /**
    * Queues the locale and starts the locale worker unless one is still alive; a running worker
    * picks up the new entry on its next pass.
    */
   public void updateEditorLocale(Locale l) {
      super.updateEditorLocale(l);
      synchronized (pendingStampLocales) {
         pendingStampLocales.add(l);
         if ((updateStampModeLocaleThread == null) || (!updateStampModeLocaleThread.isAlive())) {
            updateStampModeLocaleThread = new Thread(updateStampModeLocaleRunnable,
                                                     "StampPainterEditor.updateStampModeLocale");
            updateStampModeLocaleThread.start();
         }
      }
   }

   private Vector<LocalizedStampCollection> pendingCollections = new Vector();
   private Thread updateStampsThread;
   private Runnable updateStampsRunnable = new Runnable() {
      // Stamps loaded by the worker but not yet added to stamps; shared between the worker and
      // addPendingStampsRunnable under its own monitor.
      Vector<Stamp> pendingStamps = new Vector();
      Runnable emptyStampsRunnable = new Runnable() {
         public void run() {
            // Releases each old stamp's thumbnail before clearing, so switching collections frees
            // their images.
            for (int i = 0; i < stamps.size(); ++i) {
               ((Stamp)stamps.get(i)).cache();
            }
            stamps.clear();
         }
      };
      Runnable addPendingStampsRunnable = new Runnable() {
         public void run() {
            // When the roaming preference stamps.delay is true, waits two seconds on the thread
            // running this runnable before adding.
            if ((PreferenceManager.roaming != null) &&
                (PreferenceManager.roaming.getBoolean("stamps.delay", false)))
            {
               try {
                  Thread.sleep(2000);
               } catch (Exception e) {
               }
            }
            synchronized (pendingStamps) {
               // Several posted copies of this runnable may run; the first moves everything
               // buffered, and later ones find an empty buffer.
               stamps.addAll(pendingStamps);
               pendingStamps.removeAllElements();
            }
         }
      };
      public void run() {
         changeActiveThreadCount(1);
         try {
            while (true) {
               LocalizedStampCollection collection;
               synchronized (pendingCollections) {
                  // Checked and cleared under the lock loadStampCollection uses, as in the locale
                  // worker.
                  if (pendingCollections.size() == 0) {
                     updateStampsThread = null;
                     return;
                  }
                  // Only the newest requested collection is loaded; older queued ones are dropped.
                  collection = pendingCollections.get(pendingCollections.size() - 1);
                  pendingCollections.clear();
               }
               MiscAWT.invokeLater(emptyStampsRunnable);
               long time = System.currentTimeMillis();
               // This local array hides the stamps field; sorting uses Stamp.compareTo, so the
               // lowest weight comes first.
               Stamp[] stamps = collection.getStamps();
               Arrays.sort(stamps);
               int loaded = 0;
               for (Stamp stamp : stamps) {
                  // Stamps loaded in an earlier pass are not downloaded again but are still
                  // listed. loaded counts only fresh loads, so a collection of 10 with 4 done
                  // earlier logs 6/10.
                  if (stamp.getStatus() == LoadableResource.Status.NOT_LOADED) {
                     stamp.load(null /*taskDescription*/);
                     ++loaded;
                  }
                  // Checked after each stamp's load, so a newer request abandons the rest of this
                  // collection; the stamp just loaded is then not listed.
                  synchronized (pendingCollections) {
                     if (pendingCollections.size() > 0) {
                        break;
                     }
                  }
                  // Failed or cancelled stamps are left out of the list.
                  if (stamp.getStatus() == LoadableResource.Status.LOADED) {
                     synchronized (pendingStamps) {
                        pendingStamps.add(stamp);
                     }
                     MiscAWT.invokeLater(addPendingStampsRunnable);
                  }
               }
               time = System.currentTimeMillis() - time;
               System.out.println("loaded \"" + collection.getName() +
                                  "\" (" + loaded + "/" + stamps.length +
                                  ") in " + time + " ms");
            }
         } finally {
            changeActiveThreadCount(-1);
         }
      }
   };


   public Editor.UpdateModel createUpdateModel() {
      return(null);
   }

   /**
    * Queues the collection and starts the stamp worker if none is alive, so it follows the same
    * pattern as updateEditorLocale.
    */
   protected void loadStampCollection(LocalizedStampCollection c) {
      synchronized (pendingCollections) {
         pendingCollections.add(c);
         if ((updateStampsThread == null) || (!updateStampsThread.isAlive())) {
            updateStampsThread = new Thread(updateStampsRunnable,
                                            "StampPainterEditor.updateStampModeLocale");
            updateStampsThread.start();
         }
      }
   }

   /**
    * Returns null when the child is missing; otherwise returns the value of the first child tag
    * with that name.
    */
   static String getChildValue(XMLTag parent, String name) {
      XMLTag tag = getChild(parent, name);
      if (tag == null) {
         return(null);
      }
      return(tag.getValue());
   }

   /**
    * The attribute must exist on the tag, since getAttribute returns null when there is no match.
    */
   static String getAttributeValue(XMLTag tag, String name) {
      XMLAttribute attr = getAttribute(tag, name);
      return(attr.getAttribute());
   }

   static int getChildValueAsInt(XMLTag parent, String name) {
      // The child must exist and hold a parsable number, or this throws; the same holds for the
      // float variant below.
      XMLTag tag = getChild(parent, name);
      return(Integer.parseInt(tag.getValue()));
   }

   static float getChildValueAsFloat(XMLTag parent, String name) {
      XMLTag tag = getChild(parent, name);
      return(Float.parseFloat(tag.getValue()));
   }

   static boolean getChildValueAsBoolean(XMLTag parent, String name, boolean defaultValue) {
      XMLTag tag = getChild(parent, name);
      if (tag == null) {
         return(defaultValue);
      }
      // Only "true", ignoring case, yields true. Any other text yields false, and only a missing
      // tag gives the default.
      return(tag.getValue().toLowerCase().equals("true"));
   }

   /**
    * Returns the first direct child tag with the given name, skipping non-tag children. A null
    * parent yields null, so nested lookups such as media then category tolerate a missing level.
    */
   static XMLTag getChild(XMLTag parent, String name) {
      if (parent == null) {
         return(null);
      }
      for (int i = 0; i < parent.getChildCount(); ++i) {
         if (parent.getChild(i) instanceof XMLTag) {
            XMLTag child = (XMLTag)parent.getChild(i);
            if (child.getName().equals(name)) {
               return(child);
            }
         }
      }
      return(null);
   }

   /**
    * Returns the first attribute with the given name, or null for a null tag or no match.
    */
   static XMLAttribute getAttribute(XMLTag tag, String name) {
      if (tag == null) {
         return(null);
      }
      for (int i = 0; i < tag.getAttributeCount(); ++i) {
         XMLAttribute attr = tag.getAttribute(i);
         if (attr.getName().equals(name)) {
            return(attr);
         }
      }
      return(null);
   }
}
