/*
 * Represents a node in an iPhoto library tree of three kinds. The root has no parent or photo ID,
 * and its name defaults to "iPhoto". An album has a name and a parent. A photo is built from a
 * photo ID whose info map from IPhotoUtilities supplies its caption and paths. Only nodes without
 * a photo ID are containers. Album names are listed under the node named "iPhoto" and file IDs
 * under an album, and searchChildren matches album names and every photo field against a
 * LibraryQuery. getObject turns nodes into Files, and the inner label class builds each node's
 * icon, text and tooltip.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.StringSearch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class IPhotoLibraryObject implements ResourceObject {

  LibraryPanel library;

  String name;

  String photoID;

  Map photoInfo;

  IPhotoLibraryObject parent;

  public IPhotoLibraryObject(LibraryPanel library, String name) {
    this.library = library;
    this.name = name;
  }

  public IPhotoLibraryObject(LibraryPanel library, String name, IPhotoLibraryObject parent) {
    this.library = library;
    this.name = name;
    this.parent = parent;
  }

  /**
   * The name argument is ignored: the name is the photo's "Caption", and an unknown ID throws
   * NullPointerException.
   */
  public IPhotoLibraryObject(LibraryPanel library, String name, String photoID,
      IPhotoLibraryObject parent) {
    this.library = library;
    this.parent = parent;
    this.photoID = photoID;
    photoInfo = IPhotoUtilities.getPhoto(photoID);
    if (photoInfo == null) throw new NullPointerException("\"" + photoID + "\" was missing");
    this.name = (String) photoInfo.get("Caption");
  }

  public String getLibraryKey() {
    // Only containers have a library key.
    if (photoID == null) return "library.iphoto";
    return null;
  }

  public String getName() {
    // A null name is replaced lazily, so a node built without a name, or a photo with no caption,
    // reports "iPhoto".
    if (name == null) name = "iPhoto";
    return name;
  }

  public boolean isResourceContainer() {
    return photoID == null;
  }

  public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
    if (!isResourceContainer()) return null;
    // The root is recognised by its name here, while getChildCount checks for a null parent
    // instead.
    if (getName().equals("iPhoto")) {
      String[] albums = IPhotoUtilities.listAlbums();
      IPhotoLibraryObject r[] = new IPhotoLibraryObject[albums.length];
      for (int i = 0; i < albums.length; i++)
        r[i] = new IPhotoLibraryObject(library, albums[i], this);
      return r;
    } else {
      String[] files = IPhotoUtilities.listFiles(getName());
      // With a model, each photo goes to library.addToList as soon as it is built, and null is
      // returned. In both branches, cancellation is checked before each photo and yields null.
      if (lm != null) {
        for (int i = 0; i < files.length; i++) {
          if (cancellable != null && cancellable.isCancelled()) return null;
          // The file ID is passed as both name and photo ID, and the constructor replaces the name
          // with the caption.
          IPhotoLibraryObject o = new IPhotoLibraryObject(library, files[i], files[i], this);
          library.addToList(lm, o, null, cancellable);
        }
        return null;
      }
      IPhotoLibraryObject r[] = new IPhotoLibraryObject[files.length];
      for (int i = 0; i < files.length; i++) {
        if (cancellable != null && cancellable.isCancelled()) return null;
        IPhotoLibraryObject o = new IPhotoLibraryObject(library, files[i], files[i], this);
        r[i] = o;
      }
      return r;
    }
  }

  private String[] getChildList() {
    if (parent == null) return null;
    return IPhotoUtilities.listFiles(getName());
  }

  public int getChildCount() {
    // Returns -1 for photos and for any exception raised by IPhotoUtilities.
    if (!isResourceContainer()) return -1;
    try {
      if (parent == null) {
        String[] albums = IPhotoUtilities.listAlbums();
        return albums.length;
      } else {
        String[] files = IPhotoUtilities.listFiles(getName());
        return files.length;
      }
    } catch (Exception e) {
      return -1;
    }
  }

  public Object getObject() {
    if (isResourceContainer()) {
      // A new IPhotoAlbumFile is built on each call.
      return new IPhotoAlbumFile(this);
    }
    String path = (String) photoInfo.get("ImagePath");
    return new File(path);
  }

  public ResourceObject getParentObject() {
    return parent;
  }

  public ResourceLabel getResourceLabel() {
    return new IPhotoLibraryFileLabel(this);
  }

  class IPhotoLibraryFileLabel extends LibraryFileLabel {
    IPhotoLibraryObject lo;

    private BufferedImage preview;

    public IPhotoLibraryFileLabel(IPhotoLibraryObject libraryObject) {
      super(libraryObject, IPhotoLibraryObject.this.library);
      this.lo = libraryObject;

      if (libraryObject.isResourceContainer()) {
        // For containers, the label is initialised without a file. The root uses the iPhoto
        // application bundle's image if it exists at that path, or a bundled icon otherwise. An
        // album uses its album icon, or the default directory image.
        initialize(null, null);
        this.text = libraryObject.getName();
        tip = text;

        if (libraryObject.parent == null) {
          File ipf = new File("/Applications/iPhoto.app");
          if (ipf.exists() && ipf.isDirectory()) {
            preview = getPreviewImage(getDirectoryImage(ipf));
          } else {
            preview = getPreviewImage(ImageUtilities.createBufferedImage(IPhotoUtilities.class
                .getResource("resources/iphotoicons/iPhotoIcon.png")));
          }
        } else {
          BufferedImage b = IPhotoUtilities.getAlbumIcon(text);
          if (b != null) {
            preview = getPreviewImage(b);
          } else {
            preview = getPreviewImage(getDirectoryImage(null));
          }
        }
        setText(text);
        setToolTipText(tip);
        setUpdated(true);
      } else {
        // For photos, the label is initialised from the image file. The displayed text and tooltip
        // are the caption, while the text and tip fields hold getName, which differs only when the
        // caption is null.
        showText = true;

        String caption = (String) libraryObject.getPhotoInfo().get("Caption");
        String path = (String) libraryObject.getPhotoInfo().get("ImagePath");
        initialize(new File(path), null);
        this.text = libraryObject.getName();
        tip = text;
        setText(caption);
        setToolTipText(caption);
      }

    }

    @Override
    protected String formatText(String name, String def) {
      return name;
    }

    @Override
    public boolean isDraggable() {
      // subdirectories can be dragged, but not root element
      return !lo.isResourceContainer() || lo.getParentObject() != null;
    }

    @Override
    public boolean isContainer() {
      return lo.isResourceContainer();
    }

    @Override
    public BetterFile getThumbnailFile() {
      if (!lo.isResourceContainer()) {
        // Uses the outer object's photo info, which is lo when the label comes from
        // getResourceLabel. The thumbnail path is used only if it is readable; otherwise the
        // superclass provides one.
        String path = (String) IPhotoLibraryObject.this.photoInfo.get("ThumbPath");
        BetterFile thumb = new BetterFile(path);
        if (thumb.exists() && thumb.canRead()) {
          return thumb;
        }
      }
      return super.getThumbnailFile();
    }

  }

  public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel lm,
      boolean recursive, Cancellable cancellable) {

    Vector<ResourceObject> children = new Vector<ResourceObject>();

    // Album names are searched only from the root.
    if (parent == null) {
      String[] albums = IPhotoUtilities.listAlbums();
      for (int i = 0; i < albums.length; i++) {
        query.index(albums[i]);
        int weight = StringSearch.weightedSearchPlusSubWords(query.getIndividualQueryTerms(),
            albums[i], true);
        // Acceptance rule: in exact mode the weight must be 0, otherwise it must be at least 0.
        // Example: weight 3 passes only outside exact mode, and -1 fails in both.
        if ((query.getExactMatchesOnly() && weight == 0)
            || (!query.getExactMatchesOnly() && weight >= 0)) {
          ResourceObject lo = new IPhotoLibraryObject(library, albums[i], this);
          // Results go to the model only when both the model and the library are present;
          // otherwise they are collected for the returned array.
          if ((lm != null) && (library != null)) {
            library.addToList(lm, lo, null, cancellable);
          } else {
            children.add(lo);
          }
        }
      }

      // After the album pass, cancellation returns only the albums gathered so far.
      if (cancellable != null && cancellable.isCancelled()) return children
          .toArray(new ResourceObject[children.size()]);
    }

      // The photo search runs for every node, not just the root, and covers all photos from
      // listAllFiles, not only this album's.
      Vector addedImages = new Vector();
      Map images = IPhotoUtilities.listAllFiles();
      Set imageKeys = images.keySet();
      Iterator i = imageKeys.iterator();
      while (i.hasNext()) {

        String imageKey = (String) i.next();

        Map image = (Map) images.get(imageKey);
        if (image != null) {
          Set keys = image.keySet();
          Iterator iter = keys.iterator();
          while (iter.hasNext()) {
            String k = (String) iter.next();
            String searchable = null;
            // The image path is searched by file name without its suffix, ThumbPath is skipped,
            // and every other field's value is searched as a String.
            if (k.equalsIgnoreCase("ImagePath")) {
              searchable = MiscIO.getFileNameWithoutSuffix((String) image.get(k));
            } else if (!k.equalsIgnoreCase("ThumbPath")) {
              searchable = (String) image.get(k);
            }
            if (searchable != null) {
              int weight = StringSearch.weightedSearchPlusSubWords(query.getIndividualQueryTerms(),
                  searchable, true);
              if ((query.getExactMatchesOnly() && weight == 0)
                  || (!query.getExactMatchesOnly() && weight >= 0)) {
                String name = (String) image.get("Caption");
                // A node is built for every matching field, but addedImages lets each image key be
                // added only once, even when several fields match.
                ResourceObject lo = new IPhotoLibraryObject(library, name, imageKey, this);
                if (!addedImages.contains(imageKey)) {
                  addedImages.add(imageKey);
                  if ((lm != null) && (library != null)) {
                    library.addToList(lm, lo, null, cancellable);
                  } else {
                    children.add(lo);
                  }
                }
              }
            }
          }
        }
        // Cancellation is checked after each image, returning what has been collected so far.
        if (cancellable != null && cancellable.isCancelled()) return children
            .toArray(new ResourceObject[children.size()]);
      }

    return children.toArray(new ResourceObject[children.size()]);
  }

  public Map getPhotoInfo() {
    return photoInfo;
  }

  public Comparator getSortOrderForChildren() {
    // No child ordering is supplied.
    return null;
  }

  public boolean isMissing() {
    return false;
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

}
