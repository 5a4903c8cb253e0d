/*
 * Keeps a tree of DocumentNode objects under one root, together with an ID-to-node index that
 * nodes in this package update through acquireDocumentNode and releaseDocumentNode. It also holds
 * a reentrant lock handed out to callers, and document-level values that are stored on the root's
 * attributes. Each instance registers a weak reference in a static list, so a debug switch can
 * print the tree of every live document with the cache state and large images of its cacheable
 * nodes. After dispose the fields are null, so the document cannot be used again.
 */
package com.t4l.tree;

import com.t4l.awt.Cacheable;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.debug.Debugger;

import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DomDocument implements Document {
   /**
    * Weak references to every constructed document; they let the debug dump find live documents
    * without keeping them alive. Entries whose document was collected are pruned during the dump.
    */
   private static Vector<WeakReference<DomDocument>> references;

   public static void checkCachedStates() {
      // Two rounds of collection and finalization clear references to documents that are no longer
      // reachable, so the dump skips them and removes their entries.
      System.gc();
      System.runFinalization();
      System.gc();
      System.runFinalization();
      // The Vector's own iterator is not synchronized, so the whole walk holds the list's monitor;
      // the constructor adds under the same monitor.
      synchronized (references) {
         for (Iterator<WeakReference<DomDocument>> iterator = references.iterator(); iterator.hasNext();) {
            WeakReference<DomDocument> ref = iterator.next();
            DomDocument doc = ref.get();
            if (doc != null) {
               DocumentNode root = doc.getRoot();
               checkCachedStates(root, "");
            } else {
               iterator.remove();
            }
         }
      }
   }

   /**
    * Prints one line per node, depth-first, indenting each level three more spaces than its
    * parent.
    */
   private static void checkCachedStates(DocumentNode node, String indention) {
      StringBuffer sb = new StringBuffer();
      sb.append(indention);
      String className = node.getClass().getName();
      // Keeps only the simple class name: "com.t4l.tree.DocumentNode" becomes "DocumentNode", and
      // a name without a dot stays whole because lastIndexOf returns -1.
      int dotIndex = className.lastIndexOf('.');
      className = className.substring(dotIndex + 1);
      sb.append(className + " " + node.getID() + " \"" + node.getName() + "\"");
      if (node instanceof Cacheable) {
         Cacheable c = (Cacheable) node;
         sb.append(" cached state: " + c.getCacheState() + " ");
         String bigItems = describeBigItems(node.getValues());
         if (bigItems.length() > 0) sb.append("(values include: " + bigItems + ")");
         bigItems = describeBigItems(node.getTransientValues());
         if (bigItems.length() > 0) sb.append("(transient values include: " + bigItems + ")");
      }
      System.out.println(sb);
      for (int i = 0; i < node.getChildCount(); i++) {
         DocumentNode child = node.getChildAt(i);
         checkCachedStates(child, indention + "   ");
      }
   }

   /**
    * Lists large image data held in a value map, for example "640x480 image [thumb]". A
    * CachingTexturePaint is listed only while it is not cached; other values are ignored. The
    * trimmed result is empty when nothing qualifies.
    */
   private static String describeBigItems(Map map) {
      StringBuffer sb = new StringBuffer();
      for (Iterator keys = map.keySet().iterator(); keys.hasNext();) {
         Object key = keys.next();
         Object value = map.get(key);
         if (value instanceof BufferedImage) {
            BufferedImage bi = (BufferedImage) value;
            sb.append(bi.getWidth() + "x" + bi.getHeight() + " image [" + key + "]" + " ");
         } else if (value instanceof CachingTexturePaint) {
            CachingTexturePaint ctp = (CachingTexturePaint) value;
            if (!ctp.isCached()) {
               BufferedImage bi = ctp.getImage();
               sb.append(bi.getWidth() + "x" + bi.getHeight() + " image.paint [" + key + "]" + " ");
            }
         }
      }
      return sb.toString().trim();
   }

   /**
    * Index from node ID to node, seeded with the root in the constructor; a given ID maps to at
    * most one node.
    */
   Map<Long, DocumentNode> allElements = new HashMap<Long, DocumentNode>();
   private DocumentNode root = null;

   private ReentrantLock lock = new ReentrantLock();
   static {
      // Each time the debug mask is switched on, the listener switches it back off and runs one
      // dump, so every activation produces exactly one report.
      Debugger.Mask.LOG_DOCUMENT_CACHED_STATES.addStaticChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            if (Debugger.Mask.LOG_DOCUMENT_CACHED_STATES.isActive()) {
               Debugger.Mask.LOG_DOCUMENT_CACHED_STATES.setActive(false);
               DomDocument.checkCachedStates();
            }
         }
      });
      references = new Vector<WeakReference<DomDocument>>();
   }

   public DomDocument(DocumentNode rootNode) {
      this.root = rootNode;
      allElements.put(new Long(rootNode.getID()), rootNode);
      synchronized (references) {
         references.add(new WeakReference<DomDocument>(this));
      }
   }

   @Override
   public void dispose() {
      root.dispose();
      allElements.clear();
      allElements = null;
      root = null;
      // With the lock and map set to null, getDocumentLock returns null and the other methods
      // throw NullPointerException after disposal.
      lock = null;
   }

   @Override
   public Lock getDocumentLock() {
      return lock;
   }

   // Methods for DocumentNodes to access their own document
   boolean containsDocumentNode(DocumentNode node) {
      return containsDocumentNodeWithID(node.getID());
   }

   boolean containsDocumentNodeWithID(long id) {
      return allElements.containsKey(new Long(id));
   }

   boolean acquireDocumentNode(DocumentNode node) {
      // An ID that is already registered is not replaced; false tells the caller nothing changed.
      if (!allElements.containsKey(new Long(node.getID()))) {
         allElements.put(new Long(node.getID()), node);
         return true;
      }
      return false;
   }

   boolean releaseDocumentNode(DocumentNode node) {
      // Returns true only when the ID was present and is now removed.
      if (allElements.containsKey(new Long(node.getID()))) {
         allElements.remove(new Long(node.getID()));
         return true;
      }
      return false;
   }

   // Other methods
   @Override
   public DocumentNode getObjectByID(long id) {
      return allElements.get(new Long(id));
   }

   @Override
   public DocumentNode getObjectAtPosition(int[] positions) {
      DocumentNode t = getRoot();
      String history = "";
      for (int index = 0; index < positions.length; index++) {
         try {
            t = t.getChildAt(positions[index]);
            history += " child " + positions[index] + "->";
         } catch (RuntimeException e) {
            String s = "";
            for (int j = 0; j < positions.length; j++) {
               s += "[ " + positions[j] + " ]";
            }
            System.err.println("position: " + s);
            System.err.println("history: " + history);
            if (t == null) System.err.println("t = null");
            else System.err.println("t.getClass().getName() = " + t.getClass().getName());
            System.err.println("Document.getClass().getName() = " + getClass().getName());
         }
      }
      return t;
   }

   @Override
   public DocumentNode getRoot() {
      return root;
   }

   @Override
   public Object getTransientValue(String key) {
      return root.attributes.getTransientValue(key);
   }

   @Override
   public boolean setTransientValue(String key, Object value) {
      return root.attributes.setTransientValue(key, value);
   }

   @Override
   public Object getValue(String key) {
      return root.attributes.getValue(key);
   }

   @Override
   public boolean setValue(String key, Object value) {
      return root.attributes.setValue(key, value);
   }
}
