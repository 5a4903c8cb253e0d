package com.t4l.ib;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

/**
 * A collection of AbstractAction instances, allowing for a consistent actions list between methods that create GUI in the
 * same window.
 * 
 * <p>
 * Methods are synchronized by the synchronizationLock object.
 * </p>
 */
public class ImageBlenderActions extends ActionList {


	/**
	 * Creates a new ImageBlenderActions from the specified ActionListener.
	 */
	public ImageBlenderActions(ActionListener actionListener) {
		// The listener given here receives the events from every action declared below.
		super(actionListener);
	}


	/**
	 * Returns a path to a resources file.
	 */
	public String getResourceFilePath() {
		// Base name of the resources that hold the text for each action key.
		return "com/t4l/ib/resources/actionlist";
	}


	/**
	 * New image.
	 */
	public final AbstractAction newImage = makeAction("ImageBlender.newImage", "ib/resources/new.png");


	/**
	 * Open existing document.
	 */
	public final AbstractAction openImage = makeAction("ImageBlender.openImage", "ib/resources/open.png");

	/**
	 * Create from a template.
	 */
	public final AbstractAction openTemplate = makeAction("ImageBlender.openTemplate",
			"ib/resources/toolbarTemplate.png");

	/**
	 * Import image from file (via file chooser dialog.)
	 */
	public final AbstractAction importImage = makeAction("ImageBlender.importImage",
			"ib/resources/toolImage.png");

	/**
	 * Import an image from pics4learning.com.
	 */
	public final AbstractAction openP4LImage = makeAction("ImageBlender.openP4LImage",
			"ib/resources/frame_pics4learning.png");

	/**
	 * Import image camera, and from other download-capable devices.
	 */
	public final AbstractAction importImageCamera = makeAction("ImageBlender.importImageCamera",
			"ib/resources/toolbarFrameCamera.png");

	/**
	 * Import image from iPhoto.
	 */
	public final AbstractAction importImageiPhoto = makeAction("ImageBlender.importImageiPhoto",
			"ib/resources/toolbariPhoto.png");

	/**
	 * Import image from scanner.
	 */
	public final AbstractAction importImageScanner = makeAction("ImageBlender.importImageScanner",
			"ib/resources/toolbarScanner.png");

	/**
	 * Crop the image.
	 */
	public final AbstractAction cropImage = makeAction("ImageBlender.cropImage", null);


	/**
	 * Save Image.
	 */
	public final AbstractAction saveImage = makeAction("ImageBlender.saveImage", "ib/resources/save.png");

	/**
	 * Save this document so it can be used later as a template.
	 */
	public final AbstractAction saveImageAsTemplate = makeAction("ImageBlender.saveImageAsTemplate",
			null);

	/**
	 * Export the image.
	 */
	public final AbstractAction exportImage = makeAction("ImageBlender.exportImage",
			"ib/resources/toolbarExportPicture.png");

	/**
	 * Print Dialog.
	 */
	public final AbstractAction print = makeAction("ImageBlender.print", "ib/resources/print.png");
	
	/**
	 * Print Dialog.  For menu.
	 */
	public final AbstractAction printMenu = makeAction("ImageBlender.print", "ib/resources/print.png");

	/**
	 * Print All.
	 */
	public final AbstractAction printAll = makeAction("ImageBlender.printAll", null);


	/**
	 * Page Setup.
	 */
	public final AbstractAction pageOptions = makeAction("ImageBlender.pageOptions", "ib/resources/print.png");

	/**
	 * Save as HTML.
	 */
	public final AbstractAction saveAsHTML = makeAction("ImageBlender.saveAsHTML", null);

	/**
	 * Show.
	 */
	public final AbstractAction show = makeAction("ImageBlender.show", "ib/resources/toolbarShow.png");

	/**
	 * Show (from default resources) full screen.
	 */
	public final AbstractAction showDefault = makeAction("ImageBlender.showDefault", "ib/resources/toolbarShow.png");

	/**
	 * Show from saved settings.
	 */
	public final AbstractAction showSettings = makeAction("ImageBlender.showSettings",
			"ib/resources/toolbarShowSettings.png");

	/**
	 * Show from saved folder.
	 */
	public final AbstractAction showFromFolder = makeAction("ImageBlender.showFromFolder",
			"ib/resources/toolbarShow.png");

	/**
	 * Share.
	 */
	public final AbstractAction share = makeAction("ImageBlender.share", "resources/toolbarShareP2.png");

	/**
	 * Paint.
	 */
	public final AbstractAction paint = makeAction("ImageBlender.paint", "ib/resources/toolbarPaint.png");

	/**
	 * Share the currently opened images.
	 */
	public final AbstractAction shareCurrentlyOpened = makeAction("ImageBlender.shareCurrentlyOpened",
			"ib/resources/toolbarOpenPictures.png");

	/**
	 * Share From A Folder.
	 */
	public final AbstractAction shareFromFolder = makeAction("ImageBlender.shareFromFolder",
			"ib/resources/toolbarFromFolder.png");

	/**
	 * Copy.
	 */
	public final AbstractAction copy = makeAction("ImageBlender.copy", "ib/resources/copy.png");

	/**
	 * Cut.
	 */
	public final AbstractAction cut = makeAction("ImageBlender.cut", "ib/resources/cut.png");

	/**
	 * Paste.
	 */
	public final AbstractAction paste = makeAction("ImageBlender.paste", "ib/resources/paste.png");

	/**
	 * Undo a previous Action.
	 */
	public final AbstractAction undo = makeAction("ImageBlender.undo", "ib/resources/undo.png");

	/**
	 * Revert to last saved version
	 */
	public final AbstractAction revert = makeAction("ImageBlender.revert", "ib/resources/toolbarRevert.png");

	/**
	 * Image size action.
	 */
	public final AbstractAction size = makeAction("ImageBlender.size", "ib/resources/toolbarImageSize.png");

	/**
	 * Clear.
	 */
	public final AbstractAction clear = makeAction("ImageBlender.clear", "ib/resources/toolbarClear.png");

	/**
	 * Close Image.
	 */
	public final AbstractAction closeImage = makeAction("ImageBlender.closeImage", null);

	/**
	 * Close Multiple Images dialog.
	 */
	public final AbstractAction closeMultipleImages = makeAction("ImageBlender.closeMultipleImages", null);

	/**
	 * Delete.
	 */
	public final AbstractAction delete = makeAction("ImageBlender.delete", null);


	/**
	 * Exit Program.
	 */
	public final AbstractAction exit = makeAction("ImageBlender.exit", null);
	


	/**
	 * Duplicate.
	 */
	public final AbstractAction duplicateSelection = makeAction("ImageBlender.duplicate", null);

	/**
	 * Duplicate Canvas.
	 */
	public final AbstractAction duplicateCanvas = makeAction("ImageBlender.duplicateCanvas", null);

	/**
	 * Duplicate Multiple Canvases dialog.
	 */
	public final AbstractAction duplicateMultipleCanvases = makeAction("ImageBlender.duplicateMultipleCanvases", null);


	/**
	 * Preferences.
	 */
	public final AbstractAction preferences = makeAction("ImageBlender.preferences", null);


	/**
	 * Proxy Preferences.
	 */
	public final AbstractAction proxyPreferences = makeAction("ImageBlender.proxyPreferences", null);


	/**
	 * Redo a previous Action.
	 */
	public final AbstractAction redo = makeAction("ImageBlender.redo", "ib/resources/redo.png");

	/**
	 * Save As...
	 */
	public final AbstractAction saveImageAs = makeAction("ImageBlender.saveImageAs", null);

	/**
	 * Select All.
	 */
	public final AbstractAction selectAll = makeAction("ImageBlender.selectAll", null);

	/**
	 * Remove the selection.
	 */
	public final AbstractAction unselect = makeAction("ImageBlender.unselect", null);

	/**
	 * Toggle display of the layers window.
	 */
	public final AbstractAction showLayers = makeAction("ImageBlender.showLayers", null);


	/**
	 * Set background color.
	 */
	public final AbstractAction setBackground = makeAction("ImageBlender.setBackground", null);

	/**
	 * Edit the color swatches.
	 */
	public final AbstractAction changeColorSwatches = makeAction("ImageBlender.changeColorSwatches",
			"ib/resources/widget_button.png");

	/**
	 * Default palette.
	 */
	public final AbstractAction changeColorSwatchesPrimary = makeAction("ImageBlender.changeColorSwatchesPrimary",
			"ib/resources/color_swatch_primary.png");

	/**
	 * Autumn palette.
	 */
	public final AbstractAction changeColorSwatchesAutumn = makeAction("ImageBlender.changeColorSwatchesAutumn",
			"ib/resources/color_swatch_autumn.png");

	/**
	 * Pastels palette.
	 */
	public final AbstractAction changeColorSwatchesPastels = makeAction("ImageBlender.changeColorSwatchesPastels",
			"ib/resources/color_swatch_pastels.png");

	/**
	 * Grass palette.
	 */
	public final AbstractAction changeColorSwatchesGrass = makeAction("ImageBlender.changeColorSwatchesGrass",
			"ib/resources/color_swatch_grass.png");

	/**
	 * Dirt palette.
	 */
	public final AbstractAction changeColorSwatchesDirt = makeAction("ImageBlender.changeColorSwatchesDirt",
			"ib/resources/color_swatch_dirt.png");

	/**
	 * Water palette.
	 */
	public final AbstractAction changeColorSwatchesWater = makeAction("ImageBlender.changeColorSwatchesWater",
			"ib/resources/color_swatch_sky.png");

	/**
	 * Sky palette.
	 */
	public final AbstractAction changeColorSwatchesSky = makeAction("ImageBlender.changeColorSwatchesSky",
			"ib/resources/color_swatch_sky.png");

	/**
	 * Fire palette.
	 */
	public final AbstractAction changeColorSwatchesFire = makeAction("ImageBlender.changeColorSwatchesFire",
			"ib/resources/color_swatch_fire.png");


	/**
	 * Complementary from current selection.
	 */
	public final AbstractAction changeColorSwatchesComplementaryCurrent = makeAction(
			"ImageBlender.changeColorSwatchesComplementaryCurrent", "ib/resources/color_swatch_primary.png");

	/**
	 * Complementary from image foreground.
	 */
	public final AbstractAction changeColorSwatchesComplementaryImage = makeAction(
			"ImageBlender.changeColorSwatchesComplementaryImage", "ib/resources/color_swatch_primary.png");


	/**
	 * Load palette.
	 */
	public final AbstractAction changeColorLoadSwatches = makeAction("ImageBlender.changeColorLoadSwatches",
			"ib/resources/color_swatch_primary.png");

	/**
	 * Save palette.
	 */
	public final AbstractAction changeColorSaveSwatches = makeAction("ImageBlender.changeColorSaveSwatches",
			"ib/resources/color_swatch_primary.png");

	/**
	 * Zoom settings.
	 */
	public final AbstractAction zoomSettings = makeAction("ImageBlender.zoomSettings",
			"ib/resources/widget_button.png");

	/**
	 * Zoom In.
	 */
	public final AbstractAction zoomInButton = makeAction("ImageBlender.zoomInButton", "ib/resources/magnify.png");

	/**
	 * Zoom Out.
	 */
	public final AbstractAction zoomOutButton = makeAction("ImageBlender.zoomOutButton", "ib/resources/magnify.png");

	/**
	 * Zoom To Fit.
	 */
	public final AbstractAction zoomToFit = makeAction("ImageBlender.zoomToFit", null);

	/**
	 * Zoom to Everything.
	 */
	public final AbstractAction zoomToEverything = makeAction("ImageBlender.zoomToEverything", null);


	/**
	 * Zoom to Actual Size (100%).
	 */
	public final AbstractAction zoomToActualSize = makeAction("ImageBlender.zoomToActualSize", null);


	/**
	 * Arrow Tool.
	 */
	public final AbstractAction arrowTool = makeAction("ImageBlender.arrowTool", "ib/resources/icons32x32/arrow.png");

	/**
	 * Selection Tool.
	 */
	public final AbstractAction selectionTool = makeAction("ImageBlender.selectionTool",
			"ib/resources/icons32x32/toolPaintSelection.png");

	/**
	 * Magnify Tool (button).
	 */
	public final AbstractAction magnifyTool = makeAction("ImageBlender.magnifyTool",
			"ib/resources/icons32x32/toolMagnify.png");

	/**
	 * Hand Tool.
	 */
	public final AbstractAction handTool = makeAction("ImageBlender.handTool", "ib/resources/icons32x32/hand.png");


	/**
	 * Line Tool.
	 */
	public final AbstractAction lineTool = makeAction("ImageBlender.lineTool", "ib/resources/icons32x32/paintLine.png");


	/**
	 * Brush Tool.
	 */
	public final AbstractAction brushTool = makeAction("ImageBlender.brushTool",
			"ib/resources/icons32x32/paintBrush.png");


	/**
	 * Shapes Tool.
	 */
	public final AbstractAction shapesTool = makeAction("ImageBlender.shapesTool",
			"ib/resources/icons32x32/paintObjects.png");


	/**
	 * Gradient Tool.
	 */
	public final AbstractAction gradientTool = makeAction("ImageBlender.gradientTool", "ib/resources/paintGradient.png");


	/**
	 * Airbrush Tool.
	 */
	public final AbstractAction airbrushTool = makeAction("ImageBlender.airbrushTool",
			"ib/resources/icons32x32/paintAirbrush.png");


	/**
	 * Bucket (flood) Tool.
	 */
	public final AbstractAction floodTool = makeAction("ImageBlender.floodTool",
			"ib/resources/icons32x32/paintFlood.png");


	/**
	 * Clone Tool.
	 */
	public final AbstractAction cloneTool = makeAction("ImageBlender.cloneTool",
			"ib/resources/icons32x32/paintClone.png");

	/**
	 * Goo Tool.
	 */
	public final AbstractAction gooTool = makeAction("ImageBlender.gooTool", "ib/resources/icons32x32/paintGoo.png");


	/**
	 * Blender Tool.
	 */
	public final AbstractAction blenderTool = makeAction("ImageBlender.blenderTool",
			"ib/resources/icons32x32/paintBlender.png");

	/**
	 * Effects Tool.
	 */
	public final AbstractAction effectsTool = makeAction("ImageBlender.effectsTool",
			"ib/resources/icons32x32/paintEffects.png");


	/**
	 * Eraser Tool.
	 */
	public final AbstractAction eraserTool = makeAction("ImageBlender.eraserTool",
			"ib/resources/icons32x32/paintEraser.png");


	/**
	 * Eyedropper Tool.
	 */
	public final AbstractAction eyedropperTool = makeAction("ImageBlender.eyedropperTool",
			"ib/resources/widgetEyedropper.png");


	/**
	 * Text Tool.
	 */
	public final AbstractAction textTool = makeAction("ImageBlender.textTool", "ib/resources/icons32x32/toolText.png");

	/**
	 * Import Tool is selected.
	 */
	public final AbstractAction importTool = makeAction("ImageBlender.importTool",
			"ib/resources/icons32x32/toolImage.png");

	/**
	 * Add an image.
	 */
	public final AbstractAction addImage = makeAction("ImageBlender.addImage", "ib/resources/image_popout.png");

	/**
	 * Add an image from a file.
	 */
	public final AbstractAction addImageFile = makeAction("ImageBlender.addImageFile", "ib/resources/frame_file.png");

	/**
	 * Add Image From Library.
	 */
	public final AbstractAction addImageLibrary = makeAction("ImageBlender.addImageLibrary",
			"ib/resources/toolbarLibrary.png");

	/**
	 * Add Image From pics4learning.com.
	 */
	public final AbstractAction addP4LImage = makeAction("ImageBlender.addP4LImage",
			"ib/resources/frame_pics4learning.png");

	/**
	 * A selection rectangle is to be drawn.
	 */
	public final AbstractAction selectionRect = makeAction("ImageBlender.selectionRect",
			"ib/resources/selectionRect.png");


	/**
	 * A selection oval is to be drawn.
	 */
	public final AbstractAction selectionOval = makeAction("ImageBlender.selectionOval",
			"ib/resources/selectionOval.png");


	/**
	 * A freehand selection shape is to be drawn.
	 */
	public final AbstractAction selectionLasso = makeAction("ImageBlender.selectionLasso",
			"ib/resources/selectionLasso.png");


	/**
	 * A selection should be created from alike pixels.
	 */
	public final AbstractAction selectionWand = makeAction("ImageBlender.selectionWand",
			"ib/resources/selectionWand.png");


	/** Shape action. */
	public final AbstractAction shapeFlipHorizontal = makeAction("ImageBlender.shapeFlipHorizontal",
			"ib/resources/shape_flip_horizontal.png");


	/** Shape action. */
	public final AbstractAction shapeFlipVertical = makeAction("ImageBlender.shapeFlipVertical",
			"ib/resources/shape_flip_vertical.png");


	/** Shape action. */
	public final AbstractAction shapeRotateCW = makeAction("ImageBlender.shapeRotateCW",
			"ib/resources/shape_rotate_cw.png");


	/** Shape action. */
	public final AbstractAction shapeRotateCCW = makeAction("ImageBlender.shapeRotateCCW",
			"ib/resources/shape_rotate_ccw.png");


	/** Shape action. */
	public final AbstractAction shapeScale = makeAction("ImageBlender.shapeScale",
			"ib/resources/shape_scale.png");


	/** Shape action. */
	public final AbstractAction shapeRotate = makeAction("ImageBlender.shapeRotate",
			"ib/resources/shape_rotate.png");


	/** Shape action. */
	public final AbstractAction shapeSkew = makeAction("ImageBlender.shapeSkew",
			"ib/resources/shape_skew.png");


	/** Shape action. */
	public final AbstractAction shapeDistort = makeAction("ImageBlender.shapeDistort",
			"ib/resources/shape_distort.png");


	/** Shape action. */
	public final AbstractAction shapePerpsective = makeAction("ImageBlender.shapePerpsective",
			"ib/resources/shape_perspective.png");

	/**
	 * Delete Layer
	 */
	public final AbstractAction lpDelete = makeAction("ImageBlender.lpDelete",
			"ib/resources/layers/lpDelete.png");
	

	/**
	 * Duplicate Layer
	 */
	public final AbstractAction lpDuplicate = makeAction("ImageBlender.lpDuplicate",
			"ib/resources/layers/lpDuplicate.png");
	

	/**
	 * New Layer
	 */
	public final AbstractAction lpNew = makeAction("ImageBlender.lpNew",
			"ib/resources/layers/lpNew.png");

	/**
	 * Flatten Layers
	 */
	public final AbstractAction lpGlue = makeAction("ImageBlender.lpGlue",
			"ib/resources/flip_vert.png");


	/**
	 * Creates and returns the basic Edit menu.
	 */
	public LocalizedMenu makeEditMenu() {
		// Every flag is passed as true. The overload below ignores all its flags anyway, so the
		// result is the same either way.
		return this.makeEditMenu(true, true, true, true, true, true, true);
	}


	/**
	 * Creates and returns the basic Edit menu.
	 */
	public LocalizedMenu makeEditMenu(boolean includeUndo, boolean includeRedo,
			boolean includeClipboard, boolean includeDelete, boolean includeDuplicate,
			boolean includeSelect, boolean includeSettings) {
		// Held while building the menu so that menu items are created from this action list one
		// thread at a time.
		synchronized (synchronizationLock) {
			LocalizedMenu editMenu = new LocalizedMenu("ImageBlenderActions.Edit");
			editMenu.add(this.makeMenuItem(this.undo, false));
			editMenu.add(this.makeMenuItem(this.redo, false));
			editMenu.addSeparator();
			editMenu.add(this.makeMenuItem(this.cut, false));
			editMenu.add(this.makeMenuItem(this.copy, false));
			editMenu.add(this.makeMenuItem(this.paste, false));
			editMenu.add(this.makeMenuItem(this.delete, false));
			editMenu.add(this.makeMenuItem(this.duplicateSelection, false));
			editMenu.add(this.makeMenuItem(this.selectAll, false));
			editMenu.add(this.makeMenuItem(this.unselect, false));
			if (!OSTricks.usingMac) {
				editMenu.addSeparator();
				editMenu.add(this.makeMenuItem(this.preferences, true));
			}
			return editMenu;
		}
	}


} // class ImageBlenderActions
