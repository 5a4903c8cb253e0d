/*
 * Declares the application's Swing actions as public final fields, each built by the inherited
 * makeAction from a localization key and either an icon path or null, and assembles the Edit menu
 * from some of them. Java runs the field initializers after the ActionList constructor has
 * received the shared ActionListener, in source order. getResourceFilePath supplies the path of
 * the action-list resource. makeEditMenu reads action fields declared both above and below it, so
 * it is meant to be called on a fully constructed instance.
 */
package com.t4l.ib.pixie;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

public class PixieActions
extends ActionList 
{

  /* Constructor */

  public PixieActions (ActionListener actionListener) {
    // The action fields below are initialised only after this call returns, one after another in
    // the order they appear.
    super(actionListener);
  }

  /* Resource path of the action list */
  public String getResourceFilePath () {
    // Given without a file extension and with slash separators.
    return "com/t4l/ib/pixie/resources/actionlist";
  }

  /* Pixie Project Actions */
  
  public final AbstractAction currentProject = makeAction("ImageBlender.currentProject", "resources/current.png");
  public final AbstractAction newDoc = makeAction("ImageBlender.newImage", "resources/new.png");
  public final AbstractAction openImage = makeAction("ImageBlender.openImage", "resources/open.png");
  public final AbstractAction openK12Share = makeAction("ImageBlender.openK12Share", "resources/openK12Share.png");
  public final AbstractAction openLocal = makeAction("ImageBlender.openLocal", "resources/openLocal.png");
  public final AbstractAction saveImage = makeAction("ImageBlender.saveImage", "resources/save.png");
  public final AbstractAction saveLocal = makeAction("ImageBlender.saveLocal", "resources/saveLocal.png");
  public final AbstractAction saveK12Share = makeAction("ImageBlender.saveK12Share", "resources/saveK12Share.png");
  /**
   * Passing null as the icon path is allowed here and in several later fields.
   */
  public final AbstractAction saveImageAsTemplate = makeAction("Pixie.saveAsTemplate", null);
  public final AbstractAction saveAsLocal = makeAction("ImageBlender.saveAsLocal", "resources/saveLocal.png");
  public final AbstractAction saveAsK12Share = makeAction("ImageBlender.saveAsK12Share", "resources/saveK12Share.png");
  public final AbstractAction createBug = makeAction("createNewBug", "debug/gui/resources/bug.png");
  public final AbstractAction exportImage = makeAction("PixieProjectMenu.imageMenuItem", "ib/pixie/resources/toolbarImages.png");
  public final AbstractAction exportDocument = makeAction("PixieProjectMenu.exportMenuItem", "ib/resources/toolbarExportPicture.png");
  public final AbstractAction print = makeAction("Pixie.print", "ib/resources/print.png");
  public final AbstractAction showFromFolder = makeAction("ImageBlender.showFromFolder", "ib/resources/toolbarShow.png");
  public final AbstractAction copy = makeAction("ImageBlender.copy", "ib/resources/copy.png");
  public final AbstractAction cut = makeAction("ImageBlender.cut", "ib/resources/cut.png");
  public final AbstractAction paste = makeAction("ImageBlender.paste", "ib/resources/paste.png");
  public final AbstractAction undo = makeAction("ImageBlender.undo", "ib/resources/undo.png");
  public final AbstractAction closeImage = makeAction("ImageBlender.closeImage", null);
  public final AbstractAction delete = makeAction("ImageBlender.delete", null);
  public final AbstractAction duplicateCanvas = makeAction("ImageBlender.duplicateCanvas", null);
  public final AbstractAction preferences = makeAction("ImageBlender.preferences", null);
  public final AbstractAction redo = makeAction("ImageBlender.redo", "ib/resources/redo.png");
  public final AbstractAction saveImageAs = makeAction("ImageBlender.saveImageAs", null);
  public final AbstractAction saveCopyAs = makeAction("Pixie.saveCopyAs", null);
  public final AbstractAction selectAll = makeAction("ImageBlender.selectAll", null);
  public final AbstractAction unselect = makeAction("ImageBlender.unselect", null);
  
  /**
   * Builds the full Edit menu by passing true for all seven flags.
   */
  public LocalizedMenu makeEditMenu(PixieFrame frame) {
    return makeEditMenu(frame, true, true, true, true, true, true, true);
  }
  
  /**
   * Builds the menu while holding the inherited synchronizationLock. It adds undo and redo, then a
   * separator and the clipboard, glue, delete, duplicate and selection items, and on systems other
   * than Mac a final separator and the preferences item.
   */
  public LocalizedMenu makeEditMenu(PixieFrame frame, boolean includeUndo, 
    boolean includeRedo, boolean includeClipboard, boolean includeDelete,
    boolean includeDuplicate, boolean includeSelect, boolean includeSettings) 
  {
		synchronized ( synchronizationLock ) {
		  // The frame builds the menu from the Edit localization key, so the menu's title comes
		  // from the localization resources.
		  LocalizedMenu editMenu = frame.makeMenu("ImageBlenderActions.Edit");
		  
      // REDO, UNDO ITEMS
      
      editMenu.add( makeMenuItem( undo, false ) );
      editMenu.add( makeMenuItem( redo, false ) );
      
      // CLIPBOARD ITEMS
      
		  editMenu.addSeparator();		 
      editMenu.add( makeMenuItem( cut, false ) );
      editMenu.add( makeMenuItem( copy, false ) );
      editMenu.add( makeMenuItem( paste, false ) );
      // glue and duplicateSelection are declared further down; they are already assigned because
      // the method only runs on an instance whose initializers have finished.
      editMenu.add( makeMenuItem( glue, false ) );
      editMenu.add( makeMenuItem( delete, false ) );
      editMenu.add( makeMenuItem( duplicateSelection, false ) );
      editMenu.add( makeMenuItem( selectAll, false ) );
      editMenu.add( makeMenuItem( unselect, false ) );
      
      // PREFERENCES
      
      if ( ! OSTricks.usingMac ) {
        editMenu.addSeparator();
        editMenu.add( makeMenuItem( preferences, true ) );
      }

  		return editMenu;   	
  	}
  }
  
  /* Pixie Images Actions */
  
  public final AbstractAction libraryInspectorView = makeAction("Pixie.libraryInspectorView", "ib/pixie/resources/toolbarStickers.png");
  public final AbstractAction defaultInspectorView = makeAction("Pixie.defaultInspectorView", "ib/pixie/resources/toolbarOptions.png");
  public final AbstractAction paintInspectorView = makeAction("Pixie.paintInspectorView", "ib/pixie/resources/toolbarPalette.png");
  public final AbstractAction arrowTool = makeAction("Pixie.arrowTool", "ib/pixie/resources/pixiePointer.png");
  public final AbstractAction selectionTool = makeAction("Pixie.selectionTool", "ib/pixie/resources/pixieSelection.png");
  public final AbstractAction brushTool = makeAction("Pixie.brushTool", "ib/pixie/resources/pixiePaintbrush.png");
  public final AbstractAction shapesTool = makeAction("Pixie.shapesTool", "ib/pixie/resources/pixieShape.png");
  public final AbstractAction floodTool = makeAction("Pixie.floodTool", "ib/pixie/resources/pixieFlood.png");
  public final AbstractAction sprayTool = makeAction("Pixie.sprayTool", "ib/pixie/resources/paintSpray.png");
  public final AbstractAction smudgeTool = makeAction("Pixie.smudgeTool", null);
  public final AbstractAction eraserTool = makeAction("Pixie.eraserTool", "ib/pixie/resources/pixieEraser.png");
  public final AbstractAction textTool = makeAction("Pixie.textTool", "ib/pixie/resources/pixieText.png");
  /**
   * Has no icon, like several menu-only actions above.
   */
  public final AbstractAction batchConverter = makeAction("Pixie.batchConverter", null);

  // Team actions
  
  public final AbstractAction startOver = makeAction("Pixie.startOver", "ib/resources/toolbarClear.png");
  public final AbstractAction showTeam = makeAction("Pixie.showTeam", "resources/projectsShowTeam.png");
  public final AbstractAction resyncCollaborationGroup = makeAction("Pixie.resyncCollaborationGroup", null);
  public final AbstractAction chooseCollaborationGroup = makeAction("Pixie.chooseCollaborationGroup", "resources/projectsJoinTeam.png");
  public final AbstractAction publishCollaborationGroup = makeAction("Pixie.publishCollaborationGroup", "resources/projectsShareTeam.png");
  public final AbstractAction importPages = makeAction("Pixie.importPages", "resources/toolbarImportPages.png");
  public final AbstractAction importLocal = makeAction("Pixie.importLocal", "resources/saveLocal.png");
  public final AbstractAction importK12Share = makeAction("Pixie.importK12Share", "resources/saveK12Share.png");
  public final AbstractAction importCollaboration = makeAction("Pixie.importCollaboration", "resources/projectsJoinTeam.png");
  public final AbstractAction importActivities = makeAction("Pixie.importActivities", "resources/projectsActivities.png");
  public final AbstractAction importPics4Learning = makeAction("Pixie.importPics4Learning", "resources/projectsPics4Learning.png");
  public final AbstractAction disconnectCollaborationGroup = makeAction("Pixie.disconnectCollaborationGroup", "resources/projectsLeaveTeam.png");
  public final AbstractAction unpublishCollaborationGroup = makeAction("Pixie.unpublishCollaborationGroup", "resources/projectsStopTeam.png");

  // Main view and Storyboard actions

  public final AbstractAction addPage = makeAction("Pixie.addPage", "resources/toolbarNewPage.png");
  public final AbstractAction addText = makeAction("Pixie.addText", "ib/pixie/resources/toolbarText.png");
  public final AbstractAction nextPage = makeAction("Pixie.nextPage", "resources/statusNext.png");
  public final AbstractAction prevPage = makeAction("Pixie.prevPage", "resources/statusPrevious.png");
  public final AbstractAction firstPage = makeAction("Pixie.firstPage", null);
  public final AbstractAction lastPage = makeAction("Pixie.lastPage", null);
  public final AbstractAction talk = makeAction("Pixie.talk", "ib/pixie/resources/statusTalk.png");
  /**
   * Declared here, but it is also among the clipboard items that makeEditMenu adds.
   */
  public final AbstractAction glue = makeAction("Pixie.glue", "ib/pixie/resources/toolbarGlue.png");
  public final AbstractAction viewPage = makeAction("Pixie.viewPage", "ib/pixie/resources/viewPage.png");
  public final AbstractAction viewStoryboard = makeAction("Pixie.viewStoryboard", "ib/pixie/resources/viewStoryboard.png");
  public final AbstractAction viewShow = makeAction("Pixie.viewShow", "ib/pixie/resources/viewShow.png");
  public final AbstractAction zoomIn = makeAction("Pixie.zoomIn", "ib/pixie/resources/statusZoomIn.png");
  public final AbstractAction zoomOut = makeAction("Pixie.zoomOut", "ib/pixie/resources/statusZoomOut.png");
  public final AbstractAction zoomToFit = makeAction("Pixie.zoomToFit", null);
  public final AbstractAction zoomToActual = makeAction("Pixie.zoomToActual", null);
  public final AbstractAction project = makeAction("Pixie.project", "resources/toolbarProjects.png");
  /**
   * Its key is Pixie.clone, not a name matching the field; makeEditMenu adds it after delete.
   */
  public final AbstractAction duplicateSelection = makeAction("Pixie.clone", "ib/pixie/resources/toolbarClone.png");
  /**
   * Reuses the same options icon as defaultInspectorView.
   */
  public final AbstractAction slideshowPrefs = makeAction("Pixie.fullscreen.preferences", "ib/pixie/resources/toolbarOptions.png");
  public final AbstractAction volume = makeAction("Pixie.fullscreen.volume", "ib/pixie/resources/fullscreenVolume.png");
  public final AbstractAction slideshowPlay = makeAction("Pixie.fullscreen.play", "ib/pixie/resources/fullscreenPlay.png");
  public final AbstractAction slideshowPause = makeAction("Pixie.fullscreen.pause", "ib/pixie/resources/fullscreenPause.png");
  public final AbstractAction myK12ShareItem = makeAction("Pixie.myK12ShareMenuItem", "resources/k12Share.png");

  // Error simulation
  
  public final AbstractAction loopingError = makeAction("ErrorManager.simulateErrors", null);
  
}
