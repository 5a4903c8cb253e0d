/*
 * Customizes the shared library browser for the Pixie editor: it accepts images plus txt, rtf and
 * svg files, turns off iTunes, the media-server root and folder dragging, and searches by exact
 * match only. A file picked from a background directory skips the normal selection path and goes
 * to the contextual menu's fill routine. That routine stretches the image to the page size and
 * applies it to each fillable canvas as one combined action. The constructor hooks the frame's
 * document manager in two ways: a showLibraryOnOpen change can switch the inspector to library
 * mode, and any document change forgets the pending fill action.
 */
package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.CombinedAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.pixie.editors.PxMakeBackgroundImage;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.library.FileLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryPanelContextualMenu;
import com.t4l.swing.library.LibraryQuery;
import com.t4l.swing.library.ResourceObject;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.SetValueAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.util.Vector;

import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PixieLibraryPanel extends LibraryPanel {
  /**
   * Built once per panel in the initializer below and returned by getSupportedFilenameFilter; its
   * label comes from the localized strings table.
   */
  CombinedFilenameFilter combinedFilter;
  {
    combinedFilter = new CombinedFilenameFilter(Strings.Get("LibraryPanel.SupportedTypesFilter"),
          Tech4Learning.getGraphicImageFileFilter(),
          new SuffixFileFilter(new String []{"txt", "rtf", "svg"}));
  }
  
  public PixieLibraryPanel(final ApplicationFrame frame) {
    super(frame, true, true);
    
    //switch the inspector to library view when "showLibraryOnOpen" is set to true
    frame.getDocumentManager().addActionListener(new ActionManagerListener() {
      public void actionPerformed(ActionManagerEvent event) {
        Action action = event.getSourceAction();
        if (action instanceof SetValueAction) {
          SetValueAction sva = (SetValueAction)action;
          // Only actions that set showLibraryOnOpen matter, and the new value is read back from
          // the document root rather than from the action; only TRUE switches modes, so false or
          // null leaves the inspector alone.
          if (sva.containsKey("showLibraryOnOpen")) {
            Boolean showLibrary = (Boolean)frame.getDocumentNodeRoot().getValue("showLibraryOnOpen");
            if (Boolean.TRUE.equals(showLibrary)) {
              // The mode switch is deferred through MiscAWT.invokeLater, and the cast requires the
              // frame to be a PixieFrame.
              MiscAWT.invokeLater(new Runnable() {
                public void run() {
                  ((PixieFrame)frame).setInspectorMode(PixieFrame.InspectorMode.LIBRARY);
                }
              });
            }
          }
        }
      }
    });
    
    frame.getDocumentManager().addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // Any document-manager change clears the remembered fill, so the next doSetFill is not
        // held back by an action from before that change.
        lastFillActionID = null;
      }
    });
  }
  
  protected Color getBorderColor() {
    return null;
  }
    
  protected Border createBorder() {
    return null;
  }
  
  public void setViewMode(LibraryViewPreference.Mode mode) {
    super.setViewMode(mode);
  }
  
  protected LibraryPanelContextualMenu createContextualMenu() {
    return new LibraryPanelContextualMenu(frame, this) {
      private static final long serialVersionUID = 1L;

      protected void updateMenuItems() {
        super.updateMenuItems();
        setDefaultCategoryMenu.setVisible(!Pixie.isHE());
      }
      
      protected void doSetFill(BufferedImage image, File imageFile, Dimension pageSize) {
        try {
          // While the previous fill action is not yet reported done by the action manager, new
          // fill requests are dropped silently rather than queued.
          if (lastFillActionID != null) {
            if (!appFrame.getActionManager().isActionDone(lastFillActionID))
              return;
          }
          // Stretches to the exact page size without keeping the aspect ratio: an 800x600 image on
          // a 1024x768 page is drawn into a 1024x768 ARGB copy, while an image already at page
          // size is used as is.
          if (image.getWidth() != pageSize.width || image.getHeight() != pageSize.height) {
            BufferedImage copy = ImageUtilities.createBufferedImage(pageSize.width, pageSize.height, BufferedImage.TYPE_INT_ARGB, false);
            Graphics2D g = copy.createGraphics();
            g.drawImage(image, 0, 0, pageSize.width, pageSize.height, 0, 0, image.getWidth(), image.getHeight(), null);
            g.dispose();
            image = copy;
          }
  
          DocumentNode [] fillables = getFillables();
          
          Vector<Action> actionsToPerform = new Vector<Action>();
          DocumentEditor docEditor = appFrame.getDocumentEditor();
          // Each fillable is cast to VisualCanvas, and its background actions are appended to the
          // one shared list.
          for (int i=0; i<fillables.length; i++) {
            VisualCanvas canvas = (VisualCanvas)fillables[i];
            PxMakeBackgroundImage.getSetBackgroundActions(docEditor, canvas, image, imageFile, actionsToPerform);
          }
          // All collected actions run as one CombinedAction, and the selection afterwards is the
          // main image of the first fillable, so an empty fillables array throws here and is only
          // printed by the outer catch.
          CombinedAction action = new CombinedAction(docEditor.getActionManager().newActionContext(), actionsToPerform);
          action.setSelectionAfterAction(new DocumentNode [] {Pixie.getMainImage((VisualCanvas)fillables[0])});
          // The ID is recorded before perform, so a request arriving before the action manager
          // reports this action done is dropped by the check above.
          lastFillActionID = action.getActionID();
          
          try {
            docEditor.getActionManager().perform(action);
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
          
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
  }
  
  /**
   * The menu is created lazily on first use and shared with setBackgroundFill.
   */
  protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc) {
    if (contextualMenu == null) {
      contextualMenu = createContextualMenu();
    }
    contextualMenu.show(currentDirectory, selectedLabel, loc);
  }
  
  LibraryPanelContextualMenu contextualMenu;
  private String lastFillActionID = null;
  
  /**
   * Only the m4p, m4b and m4v suffixes are rejected, in any letter case; every other suffix,
   * including an empty one, is accepted.
   */
  public boolean isFileSuffixSupported(String suffix) {
    if (suffix.equalsIgnoreCase("m4p") 
        || suffix.equalsIgnoreCase("m4b") 
        || suffix.equalsIgnoreCase("m4v"))
      return false;
    return true;
  }
  
  
  
  /**
   * A selection inside a background directory becomes a background fill and stops there; anything
   * else, including a File whose URL cannot be formed, falls through to the superclass handling.
   */
  public void fileSelected(String name, Object obj, Point2D location) {
    
    if (obj instanceof ExtendedURL) {
      ExtendedURL url = (ExtendedURL)obj;
      
      Object parent = url.get("parent");
      // For URLs, the parent comes from the URL's own "parent" entry, not from its path.
      if (parent != null && isBackgroundDirectory(parent)) {
        setBackgroundFill(url);
        return;
      }
    }
    else if (obj instanceof File) {
      File f = (File)obj;
      File parent = f.getParentFile();
      if (parent != null && isBackgroundDirectory(parent)) {
        try {
          setBackgroundFill(new ExtendedURL(f.toURL()));
          return;
        }
        catch (MalformedURLException e) {
          e.printStackTrace();
        }
      }
    }
    super.fileSelected(name, obj, location);
  }
  
  
  /**
   * Delegates to the URL-and-name overload of doSetFill on the lazily created contextual menu.
   */
  public void setBackgroundFill(ExtendedURL url) {
    if (contextualMenu == null) {
      contextualMenu = createContextualMenu();
    }
    contextualMenu.doSetFill(url.getURL(), url.getName());
  }
  
  protected Color getBackgroundColor() {
    return null;
  }
  
  protected boolean allowBrowsing() {
    return true;
  }
  
  protected boolean allowDraggingFolders() {
    return false;
  }
  
  protected FilenameFilter getSupportedFilenameFilter() {
    return combinedFilter;
  }
  
  protected boolean allowITunes() {
    return false;
  }
  
  public LibraryQuery makeLibraryQuery(String query, Object parent) {
    LibraryQuery lq = super.makeLibraryQuery(query, parent);
    // Searches built here match exact terms only.
    lq.setExactMatchesOnly(true);
    return lq;
  }
  
  /**
   * Six special library keys, returned in this fixed order.
   */
  protected String [] getSpecialKeys() {
    return new String [] {"library.mydocuments",
      "library.mypictures",
      "library.myvideos",
      "library.clipart",
      "library.photo",
      "library.backgrounds"
    };
  }
  
  protected boolean addMediaServerToRoot() {
    return false;
  }
  
  public ResourceObject createLibraryObject(String key, Object o) {
    // Only the clip-art key backed by a File gets a custom object, whose display name is the
    // localized clip-art string; other keys and non-File values use the superclass default.
    if ("library.clipart".equals(key) && o instanceof File) {
      return new FileLibraryObject(this, (File)o, key) {
        public String getName() {
          return Strings.Get("Pixie.Preference.Library.ClipArt");
        }
      };
    }
    return super.createLibraryObject(key, o);
  }
}
