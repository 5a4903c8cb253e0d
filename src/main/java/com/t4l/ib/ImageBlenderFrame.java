/*
 * Hosts several image documents as tabs of one frame, each a canvas of layers with its own
 * document editor, selection model, action manager and preview panel, all built together in
 * addCanvas. A single action listener handles menu, toolbar and browser-button commands by
 * comparing the event source with known actions and items, then routes each to zoom, tool-mode,
 * file, print, palette or canvas-transform code. Changes of workspace mode and of selection drive
 * prepSelectedImages: in the default mode selected images are cropped to their content, and in
 * painting modes they are rasterised to cover the page. Undoable changes go through the selected
 * editor's action manager. Six color wells stay in step with the frame's shared current paint and
 * are stored in the roaming preferences under the same keys that palette files use.
 */
package com.t4l.ib;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Guides;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.Repaintable;
import com.t4l.awt.action.SetFillAction;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentFileExtension;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.doc.swing.OpenDocumentJob;
import com.t4l.editor.HandleEditor;
import com.t4l.exit.ExitManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.editors.IBCanvasDimensionEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SimpleBatchConverter;
import com.t4l.image.export.BasicExportDialog;
import com.t4l.importFiles.PageImporter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceMenuItem;
import com.t4l.io.SuffixFileFilter;
import com.t4l.job.JobManager;
import com.t4l.job.swing.JobManagerIdler;
import com.t4l.math.UnitConversion;
import com.t4l.plaf.OptionsTabbedPaneUI;
import com.t4l.prefs.FileStorageHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.PrintPageDialog;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.slideshow.SlideShow;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.swing.ImageButton;
import com.t4l.swing.P4LBrowser;
import com.t4l.swing.PaintWell;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.ToolbarWidget;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.PaintObservable;
import com.t4l.util.Strings;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.job.CropJob;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.window.WindowMenu;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * This application frame uses a lot of the selectable view services located in
 * com.t4l.doc.
 */
public class ImageBlenderFrame extends MDIApplicationFrame<VisualCanvas> {
	/**
	 * Built on the first Batch Converter command and only shown again on later ones, so its state
	 * lasts between uses.
	 */
	JDialog batchConverterDialog;

	/**
	 * This key is used to describe a property of the preview object of an editor
	 */
	public final static String KEY_PREVIEW = "ImageBlenderPreview";

	private final static String KEY_DOCUMENT_EDITOR = "DocumentEditor";
	private final static String KEY_REPAINTABLE = "Repaintable";
	private final static String HAS_BEEN_ADJUSTED_YET_KEY = "adjusted yet";

	/**
	 * Values accepted by transformCanvas; any other int makes it throw IllegalArgumentException.
	 */
	public static final int TRANSFORM_FLIP_HORIZONTAL = 0;
	public static final int TRANSFORM_FLIP_VERTICAL = 1;
	public static final int TRANSFORM_ROTATE_COUNTER_CLOCKWISE = 2;
	public static final int TRANSFORM_ROTATE_CLOCKWISE = 3;
	/**
	 * Starting text of each text box the text tool creates.
	 */
	public static final String ORIGINAL_TEXT_BOX_TEXT = "Double-click to add text";

	@Override
	protected Collection getDefinedPreferences() {
		throw new RuntimeException("IB.buildPreferencesDialog");
	}

	/**
	 * Accepts the native document type, the template type and every image type ImageUtilities can
	 * read, so plain images open as documents too.
	 */
	public DocumentFileExtension getDocumentFileExtension() {
		return new DocumentFileExtension(Tech4Learning.IMAGEBLENDER_FILE,
		    Tech4Learning.IMAGEBLENDER_TEMPLATE, ImageUtilities
		        .getReadableFileTypes());
	}

	@Override
	protected void handlePreferencesUpdate() {
		throw new RuntimeException("IB.handlePreferencesUpdate");
	}

	public String getObjectMenuName() {
		return "Options";
	}

	public Inspector getInspector() {
		return inspector;
	}

	public PageImporter getPageImporter() {
		return null;
	}

	public boolean canCopyCanvases() {
		return false;
	}

	/**
	 * An Image dropped with no document open becomes a new document of its own pixel size; null is
	 * ignored and other types are only logged.
	 */
	public void dropOverEmptyWorkspace(Object obj) {
		if (obj instanceof Image) {
			BufferedImage bi = ImageUtilities.createBufferedImage((Image) obj);
			// When the conversion hands back the dropped object itself, its pixels are drawn into
			// a new ARGB image and the dropped one is flushed, so the document owns a separate
			// buffer.
			if (bi == obj) {
				BufferedImage bi2 = ImageUtilities.createBufferedImage(bi.getWidth(), bi
				    .getHeight(), BufferedImage.TYPE_INT_ARGB, true);
				Graphics2D g = bi2.createGraphics();
				g.drawImage(bi, 0, 0, null);
				g.dispose();
				bi.flush();
				bi = bi2;
			}
			// The white canvas goes to addCanvas with a null creator, which asks rasterize to
			// flatten it; rasterize returns at once here, because the fill is a Color and the only
			// child is one image.
			VisualCanvas vc = new VisualCanvas(Color.white, bi.getWidth(), bi
			    .getHeight());
			vc.add(new VisualImage(bi));
			addCanvas(vc, null, null);
		}
		else if (obj == null) return;
		else {
			System.err
			    .println("Unrecognized object type dropped on this frame: " + obj.getClass().getName());
		}
	}

	private static String DEFAULT_EMPTY_DOC = "default empty doc";

	JTabbedPane optionsTabs;
	public ImageBlenderActions actions;
	public EffectsActions effects;
	HorizontalToolbar horizontalToolbar;
	VerticalToolbar verticalToolbar;
	public ImageBlenderInspector inspector;
	ImageBlenderEffectsPanel effectsPanel;
	ImageBlenderLayersPanel layersPanel;
	int canvasPtr = 0;
	/**
	 * Browser dialog built once by showP4LBrowser and reused; its image buttons report back to
	 * actionListener.
	 */
	JDialog pics4learningBrowser;
	/**
	 * Created by the first add-from-library command and refreshed by localshowPreferences after
	 * the preferences dialog closes.
	 */
	ImageBlenderLibraryDialog libraryDialog;
	/**
	 * Created by the first size command and reused for later ones.
	 */
	IBCanvasDimensionEditor ibCanvasDimensionEditor;

	/**
	 * Document editor tied to this frame's document manager and the roaming preferences. addCanvas
	 * builds it with a null panel, so its repaintable starts null and is set once the preview
	 * exists.
	 */
	class ImageBlenderFileDocumentEditor extends DocumentEditor {
		private ImageBlenderFileDocumentEditor(Document document,
		    SelectionModel selectionModel, ActionManager actionManager, File file,
		    VisualCanvasPanel vcp) {
			super(document, ImageBlenderFrame.this.getDocumentManager(), selectionModel, actionManager,
			    PreferenceManager.roaming, vcp == null ? null : vcp.getRepaintable(), file, vcp);
		}

		/**
		 * After the base reset, the document is taken again from getCanvas(), so the editor and
		 * the shown canvas keep the same document.
		 */
		@Override
		public void reset() {
			super.reset();
			setDocument(getCanvas().getDocument());
		}

		/**
		 * The shared Crop menu item lets go of this document's marquee listener first, so that
		 * it no longer crops for a closed document.
		 */
		@Override
		public void release() {
			VisualComponentControls.get(getVisualCanvasPanel(), MarqueeListener.class).setCropMenuItem(null);
			super.release();
		}

	}

	/**
	 * Single listener for menu items, toolbar buttons and browser image buttons. Each branch
	 * matches the event source by identity, so an item or button only works if it carries one of
	 * the actions or fields tested here.
	 */
	ActionListener actionListener = new ActionListener() {
		// Time the text tool last added a box; a second request within 500 ms is dropped, so a
		// double event adds one box.
		long lastAddedText = 0;
		// A call is refused only when another is still in progress and the last accepted one
		// started under 1000 ms ago. Example: a nested event 300 ms after the outer one starts is
		// dropped, while one 1500 ms later goes ahead.
		Object actionsBeingPerformedLock = new Object();
		int actionsBeingPerformed = 0;
		long lastActionPerformedTime = 0;
		final long REQUIRED_DELAY_BETWEEN_REENTRANT_ACTIONS = 1000;

		public void actionPerformed(final ActionEvent e) {
			// this part makes sure that we do not re-enter this piece of
			// code rapidly
			//
			synchronized (actionsBeingPerformedLock) {
				if (actionsBeingPerformed > 0
				    && (System.currentTimeMillis() - lastActionPerformedTime < REQUIRED_DELAY_BETWEEN_REENTRANT_ACTIONS)) {
					System.out
					    .println("Trying to reenter ImageBlenderFrame.actionPerformed within required delay: " + e
					        .toString());
					return;
				}
				// The counter is raised under the lock and lowered in the finally block below, so
				// an exception in a branch cannot leave it above zero and block later calls.
				actionsBeingPerformed++;
				lastActionPerformedTime = System.currentTimeMillis();
			}

			try {
				Object source = e.getSource();
				// Image buttons are kept as the source because their "src" client property is read
				// below. Other buttons are replaced by their Action, so a menu item and a toolbar
				// button made from one action both match the same branch.
				if (source instanceof ImageButton) {}
				else if (source instanceof AbstractButton) {
					Action action = ((AbstractButton) source).getAction();
					if (action != null) {
						source = action;
					}
				}

				VisualCanvas canvas = getCanvas();
				ImageBlenderPreview preview = (ImageBlenderPreview) getVisualCanvasPanel();

				// Both stay null when no editor is selected (index -1); only branches that need a
				// document use them.
				ActionManager actionManager = null;
				SelectionModel selectionModel = null;
				DocumentManager documentManager = getDocumentManager();

				if (documentManager.getSelectedDocumentEditorIndex() != -1) {
					selectionModel = documentManager.getSelectedDocumentEditor()
					    .getSelectionModel();
					actionManager = documentManager.getSelectedDocumentEditor()
					    .getActionManager();
				}

				// The button's "src" address is downloaded to a temporary file and becomes an
				// image named after the button text without its suffix. addPicsImageAsPage decides
				// whether it opens as a new document or is added as a layer; any failure is
				// printed and dropped.
				if (source instanceof ImageButton) {
					try {
						String address = (String) ((ImageButton) e.getSource())
						    .getClientProperty("src");
						URL url = new URL(address);
						File temp = MiscIO.downloadURL(url, null, null);
						VisualImage vi = new VisualImage(temp, null);
						String name = ((ImageButton) e.getSource()).getText();
						name = MiscIO.getFileNameWithoutSuffix(name);
						vi.setName(name);
						if (addPicsImageAsPage) {
							// The load runs on the event thread and this thread waits for it. When
							// it reports success, the new document is forced dirty, so it counts
							// as unsaved although it was never edited.
							if (MiscAWT.invokeAndWait(createLoadDocumentInvocation(
							    vi, null, "Unknown", null))) {
								getDocumentManager().getSelectedDocumentEditor().getActionManager()
								    .setForcedDirty(true);
							}
						}
						else {
							add(new VisualMember[] { vi }, null,
							    AddAction.AddType.NORMAL, false, false, false);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				else if (source == zoomInItem) {
					if (Tech4Learning.isDebugging()) {
						System.out.println("ActionListener: received request to zoom in");
					}
					zoomIn();
				}
				else if (source == zoomOutItem) {
					if (Tech4Learning.isDebugging()) {
						System.out.println("ActionListener: received request to zoom out");
					}
					zoomOut();
				}
				else if (source == zoom100Item) {
					zoomTo100();
				}
				else if (source == batchConverterItem) {
					// The dialog is only shown again once it exists; the first request creates it.
					if (batchConverterDialog == null)
						batchConverterDialog = SimpleBatchConverter.makeDialog(ImageBlenderFrame.this, Strings
						    .Get("ImageBlenderFrame.BatchConverter"), new LocalizedString.Basic(
						    "ImageBlenderFrame.WelcomeBatchConverter"));
					else batchConverterDialog.setVisible(true);
				}
				else if (source == zoomToFitItem) {
					zoomToFit();
				}
				else if (source == actions.textTool) {
					// Requests within 500 ms of the last added box return early; the finally block
					// still lowers the counter.
					long currentTime = System.currentTimeMillis();
					if (currentTime - lastAddedText < 500) return;
					VisualTextBox t = new VisualTextBox(ORIGINAL_TEXT_BOX_TEXT, true);
					// A new box takes its text fill from the frame's shared current paint.
					t.setFill(PaintObservable.get(ImageBlenderFrame.this).getPaint());
					// A box larger than the canvas in either direction is shrunk by the smaller of
					// the two ratios. Example: a 400x50 box on a 200x300 canvas gives mw 200, mh
					// 50 and factor min(0.5, 1) = 0.5, so a 24-point font becomes 12 and the box
					// is mapped into (0, 0, 200, 50).
					if (t.getWidth() > canvas.getWidth()
					    ||

					    t.getHeight() > canvas.getHeight()) {
						double mw = Math.min(t.getWidth(), canvas.getWidth());
						double mh = Math.min(t.getHeight(), canvas.getHeight());

						Rectangle2D nr = new Rectangle2D.Double(0, 0, mw, mh);
						float size = t.getFont().getSize2D();
						double nsize = size * Math.min(mw / t.getWidth(), mh / t.getHeight());
						t.setFontSize((float) nsize);
						t.transform(AffineTransformUtils.createTransform(t.getBounds(), nr));
					}
					// The new box is added, selected and centred. The panel then returns to the
					// default mode so the box can be moved, and the 500 ms window starts from
					// here.
					add(t, AddAction.AddType.NORMAL, true, true);
					preview.setMode(ScrollablePreview.DEFAULT_MODE);
					lastAddedText = System.currentTimeMillis();
				}
				else if (source == actions.unselect) {
					// Controls are refreshed at once, so that unselect and crop reflect that no
					// marquee selection is left.
					unselect();
					updateControls();
				}
				// this part allows us to show the slideshow
				else if (source == actions.showDefault) {
					// Active tools are put away and the panel is returned to the default mode
					// before the slideshow takes all open canvases.
					if (preview != null) {
						preview.setMode(ScrollablePreview.DEFAULT_MODE);
						unselectControls();
					}
					SlideShow.startSlideShow(ImageBlenderFrame.this, getCanvases());
				}
				// this part allows us to open up the settings for the slide show
				else if (source == actions.showSettings) {
					if (preview != null) {
						preview.setMode(ScrollablePreview.DEFAULT_MODE);
						unselectControls();
					}
					SlideShow.showDialog(ImageBlenderFrame.this);
				}
				// share the currently opened images
				else if (source == actions.shareCurrentlyOpened) {
					unselectControls();
					ShareLauncher.launchShare(ImageBlenderFrame.this, true);
				}
				// share images from a folder
				else if (source == actions.shareFromFolder) {
					unselectControls();
					ShareLauncher.launchShare(ImageBlenderFrame.this, false);
				}
				else if (source == actions.undo) {
					// Undo and redo go to the selected editor's action manager, which is null when
					// no document is open.
					actionManager.undo();
				}
				else if (source == actions.redo) {
					actionManager.redo();
				}
				else if (source == actions.paste) {
					paste();
				}
				else if (source == actions.selectAll) {
					selectAll();
				}
				else if (source == actions.duplicateSelection) {
					duplicateSelection();
				}
				else if (source == actions.unselect) {
					unselect();
				}
				else if (source == actions.delete) {
					delete(false);
				}
				else if (source == actions.copy) {
					copy();
				}
				else if (source == actions.cut) {
					cut();
				}
				else if (source == guidesClearItem) {
					// Guides are cleared only when a panel exists and its guides are unlocked.
					VisualCanvasPanel vcp = getVisualCanvasPanel();
					if (vcp != null) {
						if (!vcp.getGuides().areLocked()) {
							vcp.clearGuides();
						}
					}
				}
				// the tool buttons switch the preview to their modes
				else if (source == actions.arrowTool) {
					preview.setMode(ScrollablePreview.DEFAULT_MODE);
				}
				else if (source == actions.handTool) {
					preview.setMode(ScrollablePreview.MOVE_MODE);

				}
				else if (source == actions.selectionTool) {
					preview.setMode(VisualCanvasPanel.MARQUEE_MODE);
				}
				else if (source == actions.magnifyTool) {
					preview.setMode(ScrollablePreview.ZOOM_IN_MODE);
				}
				else if (source == actions.lineTool) {
					preview.setMode(ImageBlenderPreview.LINE_MODE);
				}
				else if (source == actions.brushTool) {
					preview.setMode(ImageBlenderPreview.BRUSH_MODE);
				}
				else if (source == actions.airbrushTool) {
					preview.setMode(ImageBlenderPreview.AIRBRUSH_MODE);
				}
				else if (source == actions.floodTool) {
					preview.setMode(ImageBlenderPreview.FLOOD_MODE);
				}
				else if (source == actions.gradientTool) {
					preview.setMode(ImageBlenderPreview.GRADIENT_MODE);
				}
				else if (source == actions.cloneTool) {
					preview.setMode(ImageBlenderPreview.CLONE_MODE);
				}
				else if (source == actions.gooTool) {
					preview.setMode(ImageBlenderPreview.SMUDGE_MODE);
				}
				else if (source == actions.blenderTool) {
					preview.setMode(ImageBlenderPreview.BLENDER_MODE);
				}
				else if (source == actions.effectsTool) {
					preview.setMode(ImageBlenderPreview.EFFECTS_MODE);
				}
				else if (source == actions.eraserTool) {
					preview.setMode(ImageBlenderPreview.ERASER_MODE);
				}
				else if (source == actions.eyedropperTool) {
					preview.setMode(VisualCanvasPanel.EYEDROPPER_MODE);
				}
				else if (source == actions.shapesTool) {
					preview.setMode(ImageBlenderPreview.SHAPES_MODE);
				}
				else if (source == actions.saveImage) {
					getDocumentEditor().requestSave(false);
				}
				else if (source == actions.saveImageAs) {
					getDocumentEditor().requestSaveAs(false, DocumentEditor.SaveDestination.File);

					// Used so that the user can save as a template
				}
				else if (source == actions.saveImageAsTemplate) {
					getDocumentEditor().requestSaveAsTemplate(false);
				}
				else if (source == actions.openImage) {
					// File buttons are disabled while the open dialog is up. A cancel surfaces as
					// UserCancelledException and is swallowed, and the finally block re-enables
					// the buttons in every case.
					lockButtons();
					try {
						open();
					}
					// if a user selects cancel in the dialog we want
					// to catch the exception
					catch (Exception ex) {
					}
					finally {
						unlockButtons();
					}
				}
				else if (source == actions.openTemplate) {
				}
				else if (source == actions.closeImage) {
					doClose(true);
				}
				else if (source == actions.revert) {
					getDocumentEditor().requestRevert(false);
				}
				else if (source == actions.magnifyTool) {
					preview.setMode(ScrollablePreview.ZOOM_IN_MODE);
				}
				else if (source == actions.openP4LImage) {
					// The flag is read when a browser image button is clicked later: true opens
					// the picture as a new document, false adds it as a layer of the current one.
					addPicsImageAsPage = true;
					showP4LBrowser();
				}
				else if (source == actions.addP4LImage) {
					addPicsImageAsPage = false;
					showP4LBrowser();
					// This creates a new image
				}
				else if (source == actions.newImage) {
					// A null canvas makes addCanvas ask createDefaultCanvas, which shows the
					// new-document dialog; cancelling makes addCanvas throw
					// UserCancelledException.
					addCanvas(null, null, "Unknown");
				}
				// prints all open images
				else if (source == actions.printAll) {
					// Every open canvas is uncached while the print dialog has them. Those other
					// than the current one are collected so they can be cached again once the
					// dialog closes.
					unselectControls();

					lockButtons();
					block();
					Paintable[] r = getCanvases();
					// Sized for all canvases but the current one. Example: three canvases with the
					// second current yield the first and third.
					Paintable cacheTheseLater[] = new Paintable[r.length - 1];
					int c = 0;
					VisualCanvas currentCanvas = getCanvas();
					for (int i = 0; i < r.length; i++) {
						if (r[i] instanceof VisualCanvas) {
							VisualCanvas vc = (VisualCanvas) r[i];
							vc.uncache();

						}
						if (r[i] != currentCanvas) {
							cacheTheseLater[c++] = r[i];
						}
					}

					unBlock();
					try {
						PrintPageDialog ppd = new PrintPageDialog(ImageBlenderFrame.this, r,
						    PrintPageDialog.Mode.PAGES_PER_SHEET);
						ppd.setVisible(true);
						// Once the dialog closes, only the non-current canvases are cached again.
						for (int i = 0; i < cacheTheseLater.length; i++) {
							if (cacheTheseLater[i] instanceof VisualCanvas) {
								((VisualCanvas) cacheTheseLater[i]).cache();
							}
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					finally {
						unlockButtons();
					}
				}
				// prints the current image
				else if (source == actions.print) {
					unselectControls();
					lockButtons();
					try {
						// Only the current canvas is printed, in page-scale mode; exceptions from
						// the dialog are ignored and the buttons are unlocked.
						Paintable[] r = { canvas };
						PrintPageDialog ppd = new PrintPageDialog(ImageBlenderFrame.this, r,
						    PrintPageDialog.Mode.PAGE_SCALE);
						ppd.setVisible(true);
					}
					catch (Exception ex) {
					}
					finally {
						unlockButtons();
					}
				}
				else if (source == actions.selectAll) {
					selectAllObjects();
					// Will open up the settings dialog to allow users to go through and
					// fix preferences
				}
				else if (source == actions.preferences) {
					localshowPreferences();
				}
				else if (source == actions.exportImage) {
					// Active tools are put away before export; exportPage runs the export on its
					// own thread.
					unselectControls();
					exportPage();
				}
				else if (source == actions.changeColorSwatchesPrimary) {
					// Each swatch command passes its set index to updateColorWells, where 97 and
					// 98 take complementary colors and other values select a set from
					// ColorSwatches.
					updateColorWells(0);
				}
				else if (source == actions.changeColorSwatchesAutumn) {
					updateColorWells(1);
				}
				else if (source == actions.changeColorSwatchesPastels) {
					updateColorWells(2);
				}
				else if (source == actions.changeColorSwatchesGrass) {
					updateColorWells(3);
				}
				else if (source == actions.changeColorSwatchesDirt) {
					updateColorWells(4);
				}
				else if (source == actions.changeColorSwatchesWater) {
					updateColorWells(5);
				}
				else if (source == actions.changeColorSwatchesSky) {
					updateColorWells(6);
				}
				else if (source == actions.changeColorSwatchesFire) {
					updateColorWells(8);
				}
				else if (source == actions.changeColorSwatchesComplementaryCurrent) {
					updateColorWells(97);
				}
				else if (source == actions.changeColorSwatchesComplementaryImage) {
					updateColorWells(98);
				}
				else if (source == actions.changeColorLoadSwatches) {
					// Loading runs on a new thread, so the file dialog and file reading are kept
					// out of this listener. A cancelled dialog returns null and nothing changes.
					Thread t = new Thread() {
						public void run() {
							File f = MiscFileDialog.openFileDialog(null, ImageBlenderFrame.this,
							    new SuffixFileFilter("pal"), Strings
							        .Get("ImageBlenderFrame.OpenPalette"));
							if (f != null) {
								TaskDescription taskDescription = createTaskDescription(Strings
								    .Get("ImageBlenderFrame.LoadingPallete"), Strings
								    .Get("ImageBlenderFrame.LoadingPallete"));
								taskDescription.setIndeterminate(true);
								// read the palette from the file
								PreferenceManager pm = new PreferenceManager(new FileStorageHandler(f,
								    false));
								// Six paints are read under PREF_KEY.0 to PREF_KEY.5, with set 0
								// as defaults for missing keys. Each one goes into its well and
								// into the roaming preferences, and the first well becomes the
								// current paint and is selected.
								PaintWell[] colorWells = new PaintWell[] { colorWell1, colorWell2,
								    colorWell3, colorWell4, colorWell5, colorWell6 };
								Paint[] defaults = ColorSwatches.getColors(0);
								Paint[] c = new Paint[colorWells.length];
								for (int i = 0; i < colorWells.length; i++) {
									c[i] = pm.getPaint(ColorSwatches.PREF_KEY + "." + i, defaults[i]);
								}
								// set the colors
								for (int i = 0; i < colorWells.length; i++) {
									colorWells[i].setPaint(c[i]);
									PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY + "." + i,
									    c[i]);
								}
								Paint cw = colorWell1.getPaint();
								PaintObservable.get(ImageBlenderFrame.this).setPaint(cw);
								colorWell1.setSelected(true);
								taskDescription.finish();
							}
						}
					};
					t.start();

				}
				else if (source == actions.changeColorSaveSwatches) {
					// saves the current color wells to a palette file
					Thread t = new Thread() {
						public void run() {
							// The six well paints are written under the same PREF_KEY.0 to
							// PREF_KEY.5 keys the loader reads and then saved, so a saved palette
							// loads back into the same wells.
							File f = MiscFileDialog.saveFileDialog(null, ImageBlenderFrame.this,
							    Strings.Get("ImageBlenderFrame.SavePaletteAs"), Strings
							        .Get("ImageBlenderFrame.Palette"), "pal");
							if (f != null) {
								TaskDescription taskDescription = createTaskDescription(Strings
								    .Get("ImageBlenderFrame.WritingPalette"), Strings
								    .Get("ImageBlenderFrame.SavingPalette"));
								taskDescription.setIndeterminate(true);
								PreferenceManager pm = new PreferenceManager(new FileStorageHandler(f,
								    false));
								taskDescription.setNote(Strings.Get("ImageBlenderFrame.EncodingPalette"));
								pm.setPaint(ColorSwatches.PREF_KEY + ".0", colorWell1.getPaint());
								pm.setPaint(ColorSwatches.PREF_KEY + ".1", colorWell2.getPaint());
								pm.setPaint(ColorSwatches.PREF_KEY + ".2", colorWell3.getPaint());
								pm.setPaint(ColorSwatches.PREF_KEY + ".3", colorWell4.getPaint());
								pm.setPaint(ColorSwatches.PREF_KEY + ".4", colorWell5.getPaint());
								pm.setPaint(ColorSwatches.PREF_KEY + ".5", colorWell6.getPaint());
								taskDescription.setNote(Strings.Get("ImageBlenderFrame.WritingFile"));
								pm.save();
								taskDescription.finish();
							}
						}
					};
					t.start();
				}
				else if (source == actions.lpNew) {
					// The new layer goes right after the lead selection through addIndex. In the
					// default mode it is a 1x1 placeholder; in a painting mode it is a transparent
					// canvas-sized image that can be painted at once. Its name is the localized
					// layer word plus child count + 1, so a canvas with two layers names it with a
					// 3.
					unselectControls();
					addIndexSelected = true;
					VisualCanvasPanel vcp = getVisualCanvasPanel();
					BufferedImage b;
					if (vcp.getMode() == ScrollablePreview.DEFAULT_MODE) {
						b = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
					}
					else {
						b = ImageUtilities.checkoutImage(getCanvas().getWidth(), getCanvas()
						    .getHeight(), BufferedImage.TYPE_INT_ARGB, true);
					}
					VisualImage v = new VisualImage(b);
					v.setName(Strings.Get("ImageBlenderFrame.Layer")
					    + (getCanvas().getChildCount() + 1));
					add(v, null);
				}
				else if (source == actions.lpDuplicate) {
					// Each selected member is cloned, named with the localized copy suffix and
					// added after the lead selection; nothing happens when there is no lead.
					unselectControls();
					Object lead = getSelectionModel().getLeadingSelection();
					if (lead != null) {
						DocumentNode[] sel = getSelectionModel().getSelection();
						for (int i = 0; i < sel.length; i++) {
							addIndexSelected = true;
							VisualMember vc = (VisualMember) ((VisualMember) sel[i])
							    .cloneNode();
							vc.setName(((VisualMember) sel[i]).getName()
							    + Strings.Get("ImageBlenderFrame.Copy"));
							add(vc, null);
						}
					}

				}
				else if (source == actions.lpDelete) {
					unselectControls();
					// fromKey is false, so even a lone canvas selection goes on to
					// deleteSelection's removal.
					deleteSelection(false, null);
				}
				else if (source == actions.addImageFile) {
					// A null file opens a chooser; cancelling throws UserCancelledException out of
					// this listener.
					addClipart(null);
				}
				else if (source == actions.addImageLibrary) {
					if (libraryDialog == null) libraryDialog = new ImageBlenderLibraryDialog(
					    ImageBlenderFrame.this);
					libraryDialog.show();
				}
				else if (source == actions.size || source == imageSizeItem) {
					// The editor is created on first use, and the panel is put back in the default
					// mode before the dialog shows.
					if (ibCanvasDimensionEditor == null) ibCanvasDimensionEditor = new IBCanvasDimensionEditor(
					    ImageBlenderFrame.this);
					VisualCanvasPanel vcp = getVisualCanvasPanel();
					vcp.setMode(ScrollablePreview.DEFAULT_MODE);
					ibCanvasDimensionEditor.showDialog();
				}
				else if (source == imageColorOffItem) {
					// The Off and On radio items change the background fill through an undoable
					// action, and each keeps the other in the opposite state.
					setCanvasFillActive(!imageColorOffItem.isSelected());
					imageColorOnItem.setSelected(!imageColorOffItem.isSelected());
				}
				else if (source == imageColorOnItem) {
					setCanvasFillActive(imageColorOnItem.isSelected());
					imageColorOffItem.setSelected(!imageColorOnItem.isSelected());
				}
				else if (source == imageColorChooseItem) {
					setCanvasFill();
				}
				else if (source == horizontalItem) {
					// Each flip or rotation applies to every top-level layer of the current canvas
					// as one undoable action.
					transformCanvas(TRANSFORM_FLIP_HORIZONTAL);
				}
				else if (source == verticalItem) {
					transformCanvas(TRANSFORM_FLIP_VERTICAL);
				}
				else if (source == clockwiseItem) {
					transformCanvas(TRANSFORM_ROTATE_CLOCKWISE);
				}
				else if (source == counterClockwiseItem) {
					transformCanvas(TRANSFORM_ROTATE_COUNTER_CLOCKWISE);
				}
			}
			finally {
				// Lowered under the same lock, so the re-entry test sees a consistent count.
				synchronized (actionsBeingPerformedLock) {
					actionsBeingPerformed--;
				}
			}
		}
	};

	/**
	 * With askToSave the window manager handles closing, which may prompt to save. Without it the
	 * editor is removed from the manager directly. Nothing happens when no editor is open.
	 */
	public void doClose(boolean askToSave) {
		unselectControls();
		DocumentEditor e = getDocumentEditor();
		if (askToSave && e != null) {
			WindowManager.tryToClose(e, true);
		}
		else if (!askToSave && e != null) getDocumentManager().removeDocumentEditor(e);
	}

	public void lockButtons() {
		setButtonsEnabled(false);
	}

	/**
	 * File commands in the horizontal toolbar and the File menu are switched together.
	 */
	public void setButtonsEnabled(boolean b) {
		horizontalToolbar.setEnabled(actions.newImage, b);
		horizontalToolbar.setEnabled(actions.openImage, b);
		horizontalToolbar.setEnabled(actions.saveImage, b);
		horizontalToolbar.setEnabled(actions.print, b);
		horizontalToolbar.setEnabled(actions.printAll, b);
		MiscAWT.setEnabled(fileMenu, actions.newImage, b);
		MiscAWT.setEnabled(fileMenu, actions.openImage, b);
		MiscAWT.setEnabled(fileMenu, actions.saveImage, b);
		MiscAWT.setEnabled(fileMenu, actions.saveImageAs, b);
		MiscAWT.setEnabled(fileMenu, actions.saveImageAsTemplate, b);
		MiscAWT.setEnabled(fileMenu, actions.pageOptions, b);
		MiscAWT.setEnabled(fileMenu, actions.print, b);
		MiscAWT.setEnabled(fileMenu, actions.printAll, b);
		MiscAWT.setEnabled(fileMenu, actions.exportImage, b);
		// On unlock updateControls runs again, so rules based on state, such as Save only when
		// dirty, win over the blanket enable.
		if (b) updateControls();
	}

	public void unlockButtons() {
		setButtonsEnabled(true);
	}

	/**
	 * Key-value store behind get and set; a key is either absent or mapped to a non-null value.
	 */
	Hashtable currentSettings = new Hashtable();

	/**
	 * An absent key returns defaultValue.
	 */
	public Object get(Object key, Object defaultValue) {
		Object obj = currentSettings.get(key);
		if (obj == null) obj = defaultValue;
		return obj;
	}

	/**
	 * @param key
	 * @param newValue
	 * @return true if the value has changed.
	 */
	public boolean set(Object key, Object newValue) {
		// A null value removes the key and reports a change only if it was there. A new key always
		// counts as a change, and a replaced value counts only when it is neither the same object
		// nor equal. Example: set("a", 1) gives true, again gives false, set("a", null) gives
		// true, then false.
		if (newValue == null) {
			if (currentSettings.containsKey(key)) {
				currentSettings.remove(key);
				return true;
			}
			return false;
		}
		if (!currentSettings.containsKey(key)) {
			currentSettings.put(key, newValue);
			return true;
		}
		Object oldValue = currentSettings.put(key, newValue);
		if (oldValue == newValue) return false;
		if (oldValue.equals(newValue)) return false;
		return true;
	}

	/**
	 * Each selected visual member gets a one-element Negative filter and is marked dirty. The
	 * change is made on the members directly, not through the action manager.
	 */
	public void setFilter() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return;
		final Object selection[] = docEditor.getSelectionModel().getSelection();
		ImageFilter[] filter = { new Negative() };
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualMember) {
				VisualMember vm = (VisualMember) selection[i];
				vm.setImageFilter(filter);
				vm.setDirty(true);
			}
		}
	}

	/**
	 * With no file a chooser opens; cancelling throws UserCancelledException, so callers must
	 * expect it.
	 */
	public void addClipart(File file) {
		if (file == null) {
			file = MiscFileDialog.openFileDialog(null, this, Tech4Learning
			    .getGraphicImageFileFilter(), Strings
			    .Get("ImageBlenderFrame.SupportedImages"));
			if (file == null) throw new UserCancelledException();
		}
		addClipart(file, null);
	}

	/**
	 * The drop point is truncated to whole pixels. The file may yield several members; they are
	 * added as a dragged insertion and the panel returns to the default mode. An empty result adds
	 * nothing, and any exception is printed.
	 */
	public void addClipart(File file, Point2D loc) {
		Point p = null;
		if (loc != null) {
			p = new Point((int) loc.getX(), (int) loc.getY());
		}
		try {
			VisualMember[] m = VisualMember.createVisualMember(file, null);
			if (m.length > 0) {
				add(m, p, AddAction.AddType.DRAGGED, false, false, false);
				ImageBlenderPreview preview = (ImageBlenderPreview) getVisualCanvasPanel();
				preview.setMode(ScrollablePreview.DEFAULT_MODE);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dontReassign(VisualComponent m) {
		m.setTransientValue("should not reassign", "true");
		for (int i = 0; i < m.getChildCount(); i++) {
			dontReassign((VisualComponent) m.getChildAt(i));
		}
	}

	/**
	 * A new parser is returned on each call.
	 */
	@Override
	public ImageBlenderDocumentParser getDocumentParser() {
		return new ImageBlenderDocumentParser();
	}

	@Override
	protected void selectAllObjects() {}

	/**
	 * Resets handles on every transform control of the current editor. prepSelectedImages posts it
	 * to run later, after cropping has changed image bounds.
	 */
	Runnable vtcReset = new Runnable() {
		public void run() {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) {
				return;
			}
			VisualTransformControls vtc[] = VisualComponentControls.get(docEditor, VisualTransformControls.class);
			for (VisualTransformControls v : vtc) {
				v.resetHandles();
			}
		}
	};

	/**
	 * Marquee selections (ImageSelection) are left alone in both branches, because they are not
	 * layers of the page.
	 */
	protected void prepSelectedImages() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) {
			return;
		}
		Object[] obj = vcp.getSelectionModel().getSelection();
		// Leaving or being in the arrow mode crops the selected images to their content, after
		// baking in a turn or resize made in another mode. In any painting mode they are instead
		// rasterised to cover the page, so strokes can land anywhere on it.
		if (vcp.getMode() == ScrollablePreview.DEFAULT_MODE) {
			// Set for every image that went through a crop job, whether or not its bounds changed.
			boolean changed = false;
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualImage && !(obj[i] instanceof ImageSelection)) {
					if (((VisualImage) obj[i]).isLookTransformed()) {
						rasterizeAndExpand(vcp.getDocumentEditor(), (VisualImage) obj[i]);
					}
					CropJob job = new CropJob((VisualImage) obj[i]);
					job.run();
					changed = true;
				}
			}
			// Handles are reset later on the event thread, so they pick up the cropped bounds.
			if (changed) {
				MiscAWT.invokeLater(vtcReset);
			}
		}
		else {
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualImage && !(obj[i] instanceof ImageSelection)) {
					rasterizeAndExpand(vcp.getDocumentEditor(), (VisualImage) obj[i]);
				}
			}
		}
	}

	/**
	 * Images currently being baked. A nested call for one of them takes the plain merge path
	 * instead of recording another action.
	 */
	private final Stack rasterizingStack = new Stack();

	/**
	 * Invisible, fully transparent shape with no stroke and the canvas bounds. Merging it into an
	 * image grows the image to cover the page. It is rebuilt only when the canvas bounds change.
	 */
	private VisualShape dummyCanvasSizedObject;

	/**
	 * Applies the latent transform of the image by merging it into an image
	 * that covers the page bounds.
	 */
	public void rasterizeAndExpand(DocumentEditor d, VisualImage i) {
		// Locked images and images not on a canvas are left untouched.
		if (i == null || i.isLocked()) {
			return;
		}
		if (i.getCanvas() == null) {
			return;
		}
		try {
			// An image with an identity transform and no pending look change, or one already being
			// baked, only has its pixels merged up to the page bounds, with no undo step recorded.
			if ((i.getTransform().isIdentity() && !i.isLookTransformed()) || rasterizingStack.contains(i)) {
				// The merge runs on the event thread, as AddAction's insert does, so a paint that
				// loads and re-caches the image cannot land between its new bounds and its pixels.
				MiscAWT.runInEventDispatchThread(true, true, new Runnable() {
					public void run() {
						i.merge(new Rectangle2D[] { i.getCanvas().getBounds() });
					}
				});
			}
			else {
				// While redo history exists, the transform is not baked. Doing so would record a
				// new action, and the pending redo steps would be lost. Nor is it baked by the tool
				// switch of an Undo or Redo that this thread is processing, which could not wait
				// for an action of its own.
				if (d.getActionManager().getUndoneActionCount() > 0
				    || d.getActionManager().isActive(Thread.currentThread())) {
					return;
				}
				// Pushed before the merge and popped after the action finishes, so any nested call
				// for this image during that time sees it as being baked.
				rasterizingStack.add(i);
				// The change action is created before the merge and prepared after it, so it spans
				// the image's state on both sides. It is transparent to the action history.
				ChangeImageAction action = new ChangeImageAction(d.getActionManager().newActionContext(), i);
				action.setTransparent(true);
				if (dummyCanvasSizedObject == null
				    || !dummyCanvasSizedObject.getBounds().equals(i.getCanvas().getBounds())) {
					dummyCanvasSizedObject = new VisualShape(i.getCanvas().getBounds());
					dummyCanvasSizedObject.setVisible(false);
					dummyCanvasSizedObject.setFill(new Color(0, 0, 0, 0));
					dummyCanvasSizedObject.setStrokeActive(false);
				}
				// Merging with the page-sized shape bakes the transform and extends the image to
				// the whole page.
				i.merge(new VisualMember[] { dummyCanvasSizedObject }, true);
				action.prep(d.getActionManager().getActionContext());
				d.getActionManager().perform(action);
				// Waiting here means the image is fully baked before the caller goes on, for
				// example before a painting tool starts on it.
				d.getActionManager().waitForActionsToFinish();
				action.setTransparent(true);
				rasterizingStack.pop();
			}
			// Both paths need the image to stay on a canvas; otherwise the document tree is
			// printed and a NullPointerException is thrown.
			if (i.getCanvas() == null) {
				TreePosition.println(i.getDocument());
				throw new NullPointerException("Could not map the layer to the page.");
			}
		}
		catch (LockedException e) {}

	}

	/**
	 * Prepares members before the base add. Members that are neither images nor text boxes are
	 * painted into a bitmap image that keeps their name and is centred. Images lose their source
	 * file data and are marked not to be encoded as JPEG. In the default mode images are cropped
	 * to their content.
	 */
	public void add(VisualMember[] m, Point2D loc, AddAction.AddType type,
	    boolean center, boolean resize, boolean transparent,
	    TaskDescription taskDescription) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		for (int i = 0; i < m.length; i++) {
			boolean isTextBox = (m[i] instanceof VisualTextBox);
			boolean isVisualImage = (m[i] instanceof VisualImage && !(m[i] instanceof ImageSelection));
			// A scroll pane counts as a text box when its first child is one, so it is kept rather
			// than painted to a bitmap.
			if (m[i] instanceof VisualScrollPane) {
				isTextBox = ((VisualScrollPane) m[i]).getChildAt(0) instanceof VisualTextBox;
			}
			if (!isVisualImage && !isTextBox) {
				String name = m[i].getName();
				BufferedImage b = MiscAWT.paint(new Object[] { m[i] }, null, false, true, true);
				m[i] = new VisualImage(b);
				m[i].setName(name);
				VisualCanvas canvas = vcp.getCanvas();
				canvas.center(m[i]);
			}
			if (isVisualImage) {
				VisualImage vi = (VisualImage) m[i];
				vi.setTransientValue("encodeImageAsJPEG", Boolean.FALSE);
				vi.setOriginalFile(null);
				vi.setOriginalFileName((String) null);
			}
			if (m[i] instanceof VisualImage) {
				if (vcp.getMode() == ScrollablePreview.DEFAULT_MODE) {
					CropJob job = new CropJob((VisualImage) m[i]);
					job.run();
				}
			}
		}
		// The members as replaced above are what get inserted.
		super.add(m, loc, type, center, resize, transparent, taskDescription);
	}

	/**
	 * While true, addIndex places new layers right after the lead selection instead of where the
	 * base class would.
	 */
	boolean addIndexSelected = true;
	RecentDocumentMenu recentDocMenu;

	/**
	 * Example: a lead selection at top-level position 2 gives 3, so the new layer follows it. No
	 * selection gives 0. An empty tree position falls back to the base class.
	 */
	public int addIndex() {
		if (addIndexSelected) {
			VisualComponent sel = (VisualComponent) getSelectionModel()
			    .getLeadingSelection();
			if (sel == null) {
				return 0;
			}
			int[] pos = sel.getTreePosition();
			if (pos.length > 0) {
				return pos[0] + 1;
			}
		}
		return super.addIndex();
	}

	@Override
	public void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {}

	/**
	 * The document limit is checked before the chooser opens, and a cancelled chooser throws
	 * UserCancelledException.
	 */
	public void open() {
		int c = getDocumentManager().getDocumentEditorCount();
		if (c >= getDocumentManager().getDocumentLimit()) {
			getDocumentManager().documentLimitExceeded();
			return;
		}
		File file = MiscFileDialog.openFileDialog(null, this, Tech4Learning
		    .getGraphicImageFileFilter(), Strings
		    .Get("ImageBlenderFrame.ImageBlenderFiles"));
		if (file == null) throw new UserCancelledException();
		open(file);
	}

	/**
	 * Every opened file is added to the recent-documents list.
	 */
	@Override
	public boolean isFileAddedToRecentDocuments(Object obj, File file) {
		return true;
	}

	@Override
	public void load(OpenDocumentJob job) {
		// Reverting skips the limit check, so a document can still be reverted when the limit is
		// reached.
		if (!job.isReverting()) {
			int c = getDocumentManager().getDocumentEditorCount();
			if (c >= getDocumentManager().getDocumentLimit()) {
				getDocumentManager().documentLimitExceeded();
				return;
			}
		}
		super.load(job);

	}

	/**
	 * Null is ignored. Files the graphic-image filter rejects are passed over silently.
	 */
	@Override
	public void openDocument(File file) {
		if (file == null) return;
		if (Tech4Learning.getGraphicImageFileFilter().accept(file.getParentFile(),
		    file.getName())) {
			super.openDocument(file);
		}

	}

	/**
	 * convert a root node in another format to a root node in the format used by
	 * this application. If the node uses this format already, we return the node
	 * 
	 * @param node
	 *          the root node in the foreign format must not be null
	 * @param name
	 *          the name of the root node
	 * @return null if we could not parse the foreign node
	 */
	public VisualCanvas convertNodeToApplicationFormat(DocumentNode node,
	    String name, OpenDocumentJob openDocJob) {
		// Returns the node itself for a canvas, the first canvas of a group, or a new white canvas
		// holding an image or other member. Any other node type yields null.
		VisualCanvas newCanvas = null;
		if (node instanceof VisualCanvas) {
			newCanvas = (VisualCanvas) node;
		}
		else if (node instanceof VisualCanvasGroup) {
			newCanvas = ((VisualCanvasGroup) node).getCanvas(0);
		}
		else if (node instanceof VisualImage) {
			// The canvas takes the image bounds truncated to whole pixels. A transform maps the
			// bounds to the origin: an image at (30, 40, 200, 100) gives a 200x100 canvas with the
			// image at (0, 0).
			VisualImage m = (VisualImage) node;
			Rectangle2D b = m.getBounds();
			newCanvas = new VisualCanvas(Color.white, (int) b.getWidth(), (int) b
			    .getHeight());
			if (openDocJob != null) {
				if (openDocJob.getFile() != null) {
					String type = MiscIO.getFileType(openDocJob.getFile(), true);
					// GIF and PNG files open with the background fill off, so their transparency
					// shows instead of white.
					if (type.equals("gif") || type.equals("png")) {
						newCanvas.setFillActive(false);
					}
				}
			}
			Rectangle2D d = new Rectangle2D.Double(0, 0, b.getWidth(), b.getHeight());
			AffineTransform t = AffineTransformUtils.createTransform(b, d);
			m.setTransform(t);
			if (openDocJob != null) {
				newCanvas.setName(openDocJob.getName());
			}
			else {
				newCanvas.setName(m.getName());
			}
			newCanvas.add(m, true);
		}
		else if (node instanceof VisualMember) {
			// Other members are moved by setting their bounds directly to the origin, at the same
			// size.
			VisualMember m = (VisualMember) node;
			Rectangle2D b = m.getBounds();
			newCanvas = new VisualCanvas(Color.white, (int) b.getWidth(), (int) b
			    .getHeight());
			Rectangle2D d = new Rectangle2D.Double(0, 0, b.getWidth(), b.getHeight());
			m.setBounds(d);
			if (openDocJob != null) {
				newCanvas.setName(openDocJob.getName());
			}
			else {
				newCanvas.setName(m.getName());
			}
			newCanvas.add(m, true);
		}
		return newCanvas;
	}

	@Override
	public void updateControls() {
		updateControls(false);
	}

	/**
	 * Works out enable states from the selected editor, its selection and the panel mode, then
	 * applies them to menus and toolbars. Any exception in between is swallowed, so the view items
	 * are still updated at the end.
	 */
	public void updateControls(boolean updateAll) {
		boolean oneDocOpen = false;
		boolean enableRemoveMenu = false;
		boolean enableDuplicate = false;
		boolean objIsLocked = false;
		boolean objIsInvisible = false;
		try {
			DocumentManager documentManager = getDocumentManager();
			if (documentManager.getSelectedDocumentEditorIndex() != -1) {
				oneDocOpen = true;
				Object obj[] = documentManager.getSelectedDocumentEditor()
				    .getSelectionModel().getSelection();
				// In marquee mode the lock and visibility scan is skipped, because the selection
				// may be a marquee selection rather than a layer.
				if (getVisualCanvasPanel().getMode() != ImageBlenderPreview.MARQUEE_MODE) {
					for (int i = 0; i < obj.length; i++) {
						if (obj[i] instanceof VisualMember) {
							if (((VisualMember) obj[i]).isLocked()) objIsLocked = true;
							if (((VisualMember) obj[i]).isVisible()) objIsInvisible = true;
						}
					}
				}
				// Cut and delete need more than one layer and no locked selection, so the last
				// layer cannot be removed. Example: a canvas with one layer disables both.
				if (getCanvas().getChildCount() > 1 && !objIsLocked) {
					enableRemoveMenu = true;
				}
				enableDuplicate = !objIsLocked;
			}
			if (!oneDocOpen) {
				enableRemoveMenu = false;
			}
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			boolean layersExist = false;
			if (vcp != null) {
				if (vcp.getCanvas() != null) {
					layersExist = (vcp.getCanvas().getChildCount() > 0);
				}
			}
			boolean inMarqueeMode = false;
			if (vcp != null) {
				inMarqueeMode = (vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE);
			}

			boolean canCopy = oneDocOpen && layersExist;
			boolean canSelectAll = oneDocOpen && layersExist;
			boolean canUnselect = oneDocOpen && inMarqueeMode;
			boolean canCrop = false;

			enableDuplicate = enableDuplicate && layersExist;
			// Marquee mode overrides the layer rules. Cut, delete, duplicate, copy and select-all
			// are on, while unselect and crop need an actual marquee selection.
			if (vcp != null && inMarqueeMode) {
				MarqueeListener marqueeListener = VisualComponentControls.get(vcp, MarqueeListener.class);
				boolean hasSelection = marqueeListener.hasSelection();
				enableRemoveMenu = true;
				enableDuplicate = true;
				canCopy = true;
				canUnselect = hasSelection;
				canSelectAll = true;
				updateAll = true;
				canCrop = hasSelection;
			}

			if (horizontalToolbar != null) {
				horizontalToolbar.setEnabled(actions.cut, enableRemoveMenu);
			}

			MiscAWT.setEnabled(editMenu, actions.cut, enableRemoveMenu);
			MiscAWT.setEnabled(editMenu, actions.delete, enableRemoveMenu);
			MiscAWT.setEnabled(editMenu, actions.duplicateSelection, enableDuplicate);
			// Undo and redo follow the performed and undone action counts. Without an action
			// manager, or without a document, they follow only whether a document is open.
			if (getActionManager() != null && oneDocOpen) {
				horizontalToolbar.setEnabled(actions.undo, getActionManager()
				    .getPerformedActionCount() > 0);
				MiscAWT.setEnabled(editMenu, actions.undo, getActionManager()
				    .getPerformedActionCount() > 0);

				MiscAWT.setEnabled(editMenu, actions.redo, getActionManager()
				    .getUndoneActionCount() > 0);
			}
			else {
				horizontalToolbar.setEnabled(actions.undo, oneDocOpen);
				MiscAWT.setEnabled(editMenu, actions.undo, oneDocOpen);
				MiscAWT.setEnabled(editMenu, actions.redo, oneDocOpen);
			}
			// Revert depends on the editor's save model, for example whether a saved file exists
			// to go back to.
			boolean canRevert = false;
			if (oneDocOpen) {
				canRevert = getDocumentEditor().getSaveModel().canRevert();
			}
			horizontalToolbar.setEnabled(actions.revert, canRevert);
			MiscAWT.setEnabled(fileMenu, actions.revert, canRevert);

			boolean isDirty = false;
			if (oneDocOpen) {
				isDirty = getDocumentEditor().getActionManager().isDirty();
			}

			// The root pane's windowModified property is what the macOS look and feel reads to
			// mark a window as unsaved.
			getRootPane().putClientProperty("windowModified", new Boolean(isDirty));
			horizontalItem.setEnabled(layersExist);
			verticalItem.setEnabled(layersExist);
			clockwiseItem.setEnabled(layersExist);
			counterClockwiseItem.setEnabled(layersExist);
			updateAll = true;
			if (updateAll) {
				MiscAWT.setEnabled(fileMenu, actions.saveImage, oneDocOpen
				    && isDirty);
				horizontalToolbar.setEnabled(actions.saveImage, oneDocOpen && isDirty);
				MiscAWT.setEnabled(fileMenu, actions.saveImageAs, oneDocOpen);
				MiscAWT.setEnabled(fileMenu, actions.saveImageAsTemplate, oneDocOpen);
				MiscAWT.setEnabled(fileMenu, actions.exportImage, oneDocOpen);
				horizontalToolbar.setEnabled(actions.exportImage, oneDocOpen);
				MiscAWT.setEnabled(fileMenu, actions.print, oneDocOpen);
				horizontalToolbar.setEnabled(actions.print, oneDocOpen);
				MiscAWT.setEnabled(fileMenu, actions.printAll, oneDocOpen);
				MiscAWT.setEnabled(fileMenu, actions.closeImage, oneDocOpen);
				showMenu.setEnabled(oneDocOpen);
				horizontalToolbar.setEnabled(actions.show, true);
				MiscAWT.setEnabled(shareMenu, actions.shareCurrentlyOpened, oneDocOpen);
				horizontalToolbar.setEnabled(actions.shareCurrentlyOpened, oneDocOpen);
				MiscAWT.setEnabled(editMenu, actions.copy, canCopy);
				horizontalToolbar.setEnabled(actions.copy, canCopy);
				MiscAWT.setEnabled(editMenu, actions.paste, oneDocOpen);
				horizontalToolbar.setEnabled(actions.paste, oneDocOpen);
				MiscAWT.setEnabled(editMenu, actions.selectAll, canSelectAll);
				MiscAWT.setEnabled(editMenu, actions.unselect, canUnselect);
				MiscAWT.setEnabled(imageMenu, actions.cropImage, canCrop);
				rulersItem.setEnabled(oneDocOpen);
				horizontalToolbar.setEnabled(actions.clear, oneDocOpen);
				horizontalToolbar.setEnabled(actions.size, oneDocOpen);
				// The effects panel is enabled only when a document is open and the selection scan
				// above set objIsInvisible.
				if (objIsInvisible && oneDocOpen) {
					effectsPanel.setEnabled(oneDocOpen);
				}
				else {
					effectsPanel.setEnabled(false);
				}
				verticalToolbar.updateEnabledState();
				imageMenu.setEnabled(oneDocOpen);
			}
		}
		catch (Exception e) {}

		// the late updates
		updateViewItems(true);

	}

	/**
	 * The maximum number of open tabs comes from the roaming preference "tab.limit" and defaults
	 * to 25.
	 */
	@Override
	protected int getOpenDocumentLimit() {
		return PreferenceManager.roaming.getInt("tab.limit", 25);
	}

	/**
	 * Nonzero while updateViewItems sets the guide check items itself. itemListener then passes
	 * false back, so those changes do not start another round of state setting.
	 */
	int adjustingControls = 0;

	/**
	 * Enables and checks the View menu items for the current canvas's guides; with no canvas the
	 * whole menu is disabled.
	 */
	private void updateViewItems(boolean changeStatesToo) {
		if (viewMenu == null) {
			return;
		}
		VisualCanvas vc = getCanvas();
		if (vc == null) {
			viewMenu.setEnabled(false);
		}
		else {
			Guides guides = vc.getGuides();
			viewMenu.setEnabled(true);
			boolean guidesActive = guidesItem.isSelected();
			boolean guidesLocked = guidesLockItem.isSelected();
			boolean guidesExist = (guides.getGuidesCount() > 0);
			// Clear needs guides shown, unlocked and at least one present. Lock and snap need
			// guides shown and present, and Show needs at least one guide.
			guidesClearItem.setEnabled(guidesActive && !guidesLocked && guidesExist);
			guidesLockItem.setEnabled(guidesActive && guidesExist);
			guidesSnapItem.setEnabled(guidesActive && guidesExist);
			guidesItem.setEnabled(guidesExist);
			rulersItem.setSelected(areRulersVisible());
			// The counter is raised around the programmatic check changes, so itemListener can
			// tell them apart from user clicks.
			if (changeStatesToo) {
				adjustingControls++;
				guidesItem.setSelected(guides.areVisible());
				guidesLockItem.setSelected(guides.areLocked());
				guidesSnapItem.setSelected(guides.isGuideSnapOn());
				adjustingControls--;
			}
		}
	}

	@Override
	public boolean usesMagnificationSlider() {
		return true;
	}

	@Override
	public boolean includeZoomToEverything() {
		return false;
	}

	@Override
	public void unselectControls() {
		// Drops the panel's active selection tools. If the lead selection, or the first child of a
		// scroll pane, is a text box being edited, its editing is ended. The panel is then
		// repainted.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) {
			return;
		}
		vcp.unselect();
		Object obj = getSelectionModel().getLeadingSelection();
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane) obj).getChildAt(0);
		}
		if (obj instanceof VisualTextBox) {
			if (((VisualTextBox) obj).isEditing()) {
				VisualTextBox t = (VisualTextBox) obj;
				if (t.isEditing()) {
					setTextBoxEditing(t, false);
				}
			}
		}
		vcp.repaint();
	}

	@Override
	public void selectAll() {
		// The panel's own select-all is tried first. If it declines, the panel switches to marquee
		// mode unless a text box or scroll pane leads, tries again and takes focus.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			if (vcp.selectAll()) {
				return;
			}
			Object lead = getSelectionModel().getLeadingSelection();
			if (!(lead instanceof VisualTextBox || lead instanceof VisualScrollPane)) {
				vcp.setMode(VisualCanvasPanel.MARQUEE_MODE);
			}
			vcp.selectAll();
			vcp.requestFocus();
		}
	}

	/**
	 * One canvas per open editor, in the manager's order; each editor must have a panel.
	 */
	public VisualCanvas[] getCanvases() {
		DocumentManager docManager = getDocumentManager();
		VisualCanvas[] array = new VisualCanvas[docManager.getDocumentEditorCount()];
		for (int i = 0; i < array.length; i++) {
			DocumentEditor docEditor = docManager.getDocumentEditor(i);
			array[i] = docEditor.getVisualCanvasPanel().getCanvas();
		}
		return array;
	}

	/**
	 * The panel's own duplicate is tried first; otherwise the selection is duplicated through the
	 * editor at an offset of 20 by 20.
	 */
	public void duplicateSelection() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			if (vcp.duplicateSelection()) return;
		}
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null) {
			vcp.duplicateSelection(docEditor, 20.0, 20.0);
		}
	}

	/**
	 * Set while an export runs, so exportPage starts at most one at a time.
	 */
	boolean exportInProgress = false;
	/**
	 * Only its run method is used: exportPage wraps it in a new Thread on each request, so this
	 * object itself is never started.
	 */
	Thread exporter = new Thread() {
		public void run() {
			exportInProgress = true;
			lockButtons();
			VisualCanvas canvas = getCanvas();
			if (canvas == null) {
				throw new RuntimeException(Strings.Get("ImageBlenderFrame.NoImageToExport"));
			}
			try {
				BasicExportDialog.export(ImageBlenderFrame.this, canvas);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			finally {
				exportInProgress = false;
				unlockButtons();
			}
		}
	};

	public void exportPage() {
		// A request during a running export is only logged.
		if (!exportInProgress) {
			Thread t = new Thread(exporter);
			t.start();
		}
		else {
			System.err.println("Trying to start and export when one is already in process");
		}
	}

	boolean addPicsImageAsPage = false;

	/**
	 * Built once with actionListener, so its image buttons arrive there as ImageButton sources. It
	 * is centred on screen, then brought to the front each time.
	 */
	public void showP4LBrowser() {
		if (pics4learningBrowser == null) {
			pics4learningBrowser = P4LBrowser.prepare(this, actionListener,
			    new LocalizedString.Basic("ImageBlenderFrame.OpenImage"));
			pics4learningBrowser.pack();
			pics4learningBrowser.setLocationRelativeTo(null);
		}
		pics4learningBrowser.toFront();
		pics4learningBrowser.show();
	}

	/**
	 * Static, so it counts default documents across every frame. The first is named with the
	 * localized untitled word alone and later ones add the count, such as 2 for the second.
	 */
	static int emptyCanvasCounter = 0;
	JFrame frame;

	@Override
	public VisualCanvas createDefaultCanvas() {
		// Null when the new-document dialog is cancelled, and no counter change then.
		VisualCanvas canvas = ImageBlenderNewDocumentDialog.getCanvas(this, Strings.Get("ImageBlenderFrame.NewImage"));
		if (canvas == null) return null;
		emptyCanvasCounter++;
		if (emptyCanvasCounter < 2) {
			canvas.setName(Strings.Get("ImageBlenderFrame.Untitled"));
		}
		else {
			canvas.setName(Strings.Get("ImageBlenderFrame.UntitledSpace") + emptyCanvasCounter);
		}
		BufferedImage bi;
		// The default mode, or no panel yet, gets a 1x1 placeholder layer. A painting mode gets a
		// transparent canvas-sized image to paint on at once.
		if (getVisualCanvasPanel() == null
		    || getVisualCanvasPanel().getMode() == ScrollablePreview.DEFAULT_MODE) {
			bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		}
		else {
			bi = ImageUtilities.createBufferedImage(canvas.getWidth(), canvas.getHeight(),
			    BufferedImage.TYPE_INT_ARGB, true);
		}
		VisualImage vi = new VisualImage(bi);
		canvas.add(vi);
		return canvas;
	}

	/**
	 * Keeps at most one node selected, and the first layer selected when nothing is asked for and
	 * the canvas has layers.
	 */
	class ImageBlenderSelectionModel extends SimpleSelectionModel {
		VisualCanvas canvas;
		Object lastObj;
		IBSMListener vtcListener;

		public ImageBlenderSelectionModel(VisualCanvas canvas) {
			if (canvas == null) {
				throw new NullPointerException();
			}
			this.canvas = canvas;
		}

		public boolean setSelection(DocumentNode[] obj) {
			// An empty request on an empty canvas passes an empty array through but rejects null
			// (returning false). On a non-empty canvas it selects the first layer.
			if (obj == null || obj.length == 0) {
				if (canvas.getChildCount() <= 0) {
					if (obj != null) {
						return super.setSelection(obj);
					}
					else {
						return false;
					}
				}
				else {
					obj = new DocumentNode[] { canvas.getChildAt(0) };
				}
			}
			else {
				// Several nodes are cut down to the first one that is not a canvas. Example:
				// [canvas, A, B] checks the canvas, takes A, and the loop ends since the array now
				// has one element.
				if (obj.length > 1) {
					for (int i = 0; i < obj.length; i++) {
						if (!(obj[i] instanceof VisualCanvas)) {
							obj = new DocumentNode[] { obj[i] };
						}
					}
				}
			}
			// Images are prepared and handles adjusted only when the selection actually changed.
			boolean b = super.setSelection(obj);
			if (b) {
				prepSelectedImages();
				adjustHandles();
			}
			return b;
		}

		/**
		 * Set by addCanvas after the first selection, so until then adjustHandles does nothing.
		 */
		public void setIBSMListener(IBSMListener listener) {
			vtcListener = listener;
		}

		private void adjustHandles() {
			if (vtcListener != null) {
				vtcListener.updateTransformControls();
			}

		}
	}

	/**
	 * Transparent spacer at the top of the right panel; checkWindowHeight sets its height to push
	 * the options tabs down.
	 */
	JPanel stopper = new JPanel();

	public ImageBlenderFrame(VisualCanvas canvas) {
		this(canvas, null);
	}

	/**
	 * The order matters. Actions must exist before the menu bar and toolbars that build items from
	 * them. The horizontal toolbar must exist before setLargeButtons. Listeners are added only
	 * after the frame is shown.
	 */
	public ImageBlenderFrame(VisualCanvas canvas, OpenDocumentJob job) {
		super("ImageBlender");
		// These set process-wide static flags on those classes, not just on this frame.
		VisualScrollPane.SCROLL_LOCK = true;
		VisualMember.ALWAYS_ACCEPT_CHILDREN = true;

		stopper.setOpaque(false);

		if (!OSTricks.usingMac) {
			Image appIcon = Tech4Learning
					.getImage("ib/resources/ibFrame.jpg");
			Tech4Learning.frameIconImage = appIcon;
			setIconImage(Tech4Learning.frameIconImage);
		}

		// Both action sets report to actionListener, so their items are dispatched there.
		actions = new ImageBlenderActions(actionListener);
		effects = new EffectsActions(actionListener);
		initializeMenuBar();

		// The creator string contains "imageblender", so addCanvas does not flatten this canvas.
		if (canvas != null) {
			addCanvas(canvas, job, "ImageBlender");
		}

		frame = this;
		// The window is not closed by its close button alone; closing goes through the code's own
		// handling.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		inspector = new ImageBlenderInspector(this);
		effectsPanel = new ImageBlenderEffectsPanel(this, getDocumentManager(),
				getSelectionModelDelegate());
		layersPanel = new ImageBlenderLayersPanel(this);
		horizontalToolbar = new HorizontalToolbar();
		verticalToolbar = new VerticalToolbar();

		// Options tabs hold the inspector and the effects panel; they are 250x300 at least and at
		// most 900 high.
		optionsTabs = new JTabbedPane();
		OptionsTabbedPaneUI ui = new OptionsTabbedPaneUI(optionsTabs);
		ui.setSelectedColors(ImageBlender.MID_BLUE, ImageBlender.BLUE);
		ui.setUnSelectedColors(ImageBlender.LIGHT_ORANGE,
				ImageBlender.MID_ORANGE);
		ui.setBoldSelected(true);
		optionsTabs.setFont(optionsTabs.getFont().deriveFont(12f));
		optionsTabs.setUI(ui);
		optionsTabs.add(inspector, Strings.Get("ImageBlenderFrame.Options"));
		optionsTabs.add(effectsPanel,
				Strings.Get("ImageBlenderFrame.Effects"));
		Dimension d = new Dimension(250, 300);
		optionsTabs.setPreferredSize(d);
		optionsTabs.setMinimumSize(d);
		d.height = 900;
		optionsTabs.setMaximumSize(d);

		// Two equal rows with a 10-pixel gap: options tabs above, layers panel below.
		JPanel editorandlayers = new JPanel();
		editorandlayers.setLayout(new GridLayout(2, 1, 0, 10));
		editorandlayers.setBackground(ImageBlender.LIGHT_BLUE);
		editorandlayers.setBorder(new EmptyBorder(0, 10, 0, 10));

		editorandlayers.add(optionsTabs);
		editorandlayers.add(layersPanel);

		Container contents = getContentPane();
		contents.setLayout(new GridBagLayout());

		// Content grid: row 0 is the horizontal toolbar across all columns. Column 0 over rows 1
		// and 2 is the tool column. Columns 1 to 4 of row 1 hold the document tabs. Column 5 holds
		// the right panel at full height, and row 2 holds the magnification slider.
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 5;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		contents.add(horizontalToolbar, gbc);

		// The tool column grows vertically only, with the job idler pinned at its bottom-left
		// under the vertical toolbar.
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.gridheight = 2;
		gbc.gridwidth = 1;
		gbc.gridy = 1;
		gbc.weightx = 0;
		gbc.weighty = 1.0;

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.gridx = 0;
		gbc2.gridy = 0;
		gbc2.weightx = 1.0;
		gbc2.weighty = 1.0;
		gbc2.anchor = GridBagConstraints.NORTH;
		p.setBorder(new EmptyBorder(0, 5, 0, 5));

		p.add(verticalToolbar, gbc2);
		gbc2.anchor = GridBagConstraints.SOUTHWEST;
		gbc2.weighty = 0;
		JPanel p2 = new JPanel();
		p2.setPreferredSize(new Dimension(24, 24));
		p2.setBackground(Color.green);
		gbc2.insets.bottom = 5;
		p.add(new JobManagerIdler(JobManager.background), gbc2);
		p.setBackground(ImageBlender.LIGHT_BLUE);
		contents.add(p, gbc);

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridwidth = 4;
		contents.add(getTabbedDocumentPanel(), gbc);
		
		getTabbedDocumentPanel().setBackground(
				ImageBlender.LIGHT_BLUE);

		// The right panel spans from row 0 to the bottom in column 5 and takes no extra width.
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.gridy = 0;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.gridx = 5;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridwidth = 1;
		gbc.insets.bottom = 5;
		gbc.insets.right = 0;
		JPanel rightPanel = new JPanel(new GridBagLayout());
		contents.add(rightPanel, gbc);
		rightPanel.setOpaque(false);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.weightx = 0.0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.BOTH;
		// gridx goes from 1 to 2, so the slider spans columns 2 to 4 of row 2.
		gbc.gridx++;
		gbc.gridwidth = 3;
		gbc.weightx = 1.0;

		gbc.anchor = GridBagConstraints.CENTER;

		JPanel ms = getMagnificationSlider();
		MiscAWT.tintPanel(ms, ImageBlender.LIGHT_BLUE);
		contents.add(ms, gbc);

		contents.setBackground(ImageBlender.LIGHT_BLUE);

		// Applies the stored large-button choice, default true, which setLargeButtons writes back.
		setLargeButtons(PreferenceManager.roaming.getBoolean("ImageBlender.largeButtons",
		    true));

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		// The stopper sits first; the options and layers stack below it takes all remaining
		// height.
		rightPanel.add(stopper, gbc);
		gbc.gridy++;
		gbc.weighty = 1.0;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;

		rightPanel.add(editorandlayers, gbc);

		// On each resize or move of the options tabs the height and width checks run again. Layout
		// is revalidated only when one of them changed something.
		optionsTabs.addComponentListener(new ComponentAdapter() {

			public void componentResized(ComponentEvent e) {
				if (checkWindowHeight()) {
					((JPanel) stopper.getParent()).revalidate();
				}
				if (checkToolbarWidth()) {
					((JPanel) getContentPane()).revalidate();
				}
			}

			public void componentMoved(ComponentEvent e) {
				if (checkToolbarWidth()) {
					((JPanel) getContentPane()).revalidate();
				}
			}
		});

		// On macOS the preferences object is created up front; elsewhere it is created on first
		// use.
		if (OSTricks.usingMac) {
			myPrefs = new ImageBlenderPrefs(this);
		}

		pack();

		setVisible(true);

		if (getVisualShapeControls() != null) {
			getVisualShapeControls().setActive(false);
		}
		optionsTabs.repaint();
		updateControls();
		// The save hook copies the well colors into the roaming preferences whenever they are
		// saved.
		getDocumentManager().addChangeListener(docManagerChangeListener);
		PreferenceManager.roaming.addSaveHook(saveColorWellsRunnable);
		getDocumentManager().addChangeListener(docManagerChangeListener);
		getTabbedDocumentPanel().getMoreButton().setToolTipText(
		    Strings.Get("ImageBlender.moreButtonTip"));
		// A document opened by a job joins that job's collaboration group.
		if (job != null) {
			setCollaborationGroup(job.getCollaborationGroup());
		}
	}

	/**
	 * Hides or shows the editing buttons of the horizontal toolbar depending on
	 * whether they would overlap the options tabs.
	 * 
	 * @return true if the layout needs to be revalidated
	 */
	public boolean checkToolbarWidth() {
		// Both bounds are converted to frame coordinates. If the toolbar overlaps the options
		// tabs, the four editing buttons and their separator are hidden.
		Rectangle r1 = SwingUtilities.convertRectangle(horizontalToolbar,
		    horizontalToolbar.getBounds(), this);
		Rectangle r2 = SwingUtilities.convertRectangle(optionsTabs, optionsTabs
		    .getBounds(), this);
		boolean problem = r1.intersects(r2);
		if (problem) {
			if (cutButton.isVisible()) {
				cutButton.setVisible(false);
				pasteButton.setVisible(false);
				copyButton.setVisible(false);
				undoButton.setVisible(false);
				extraSeparator.setVisible(false);
				return true;
			}
		}
		else {
			// Before showing them again, the toolbar rectangle is widened by their preferred
			// widths. The buttons come back only if the wider toolbar would still clear the tabs,
			// which stops them flickering at the edge.
			r1.width += cutButton.getPreferredSize().width;
			r1.width += copyButton.getPreferredSize().width;
			r1.width += pasteButton.getPreferredSize().width;
			r1.width += undoButton.getPreferredSize().width;
			r1.width += extraSeparator.getPreferredSize().width;

			problem = r1.intersects(r2);
			if (!problem) {
				if (!cutButton.isVisible()) {
					cutButton.setVisible(true);
					pasteButton.setVisible(true);
					copyButton.setVisible(true);
					undoButton.setVisible(true);
					extraSeparator.setVisible(true);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * @return true if the layout needs to be revalidated
	 */
	public boolean checkWindowHeight() {
		// Returns true only when the stopper's preferred height changed.
		int i = optionsTabs.getHeight();
		int oldHeight = stopper.getPreferredSize().height;
		int toolbarHeight = horizontalToolbar.getPreferredSize().height;
		// Example with a toolbar 70 high: myShare is 30. On macOS, tabs 300 high give a 10-pixel
		// stopper, tabs 330 high leave it unchanged (330 - 30 = 300 is under 310), and tabs 400
		// high give a 70-pixel stopper.
		int myShare = (toolbarHeight - 10) / 2;
		int max = 310;
		if (OSTricks.usingMac && i < max) {
			Dimension d = new Dimension(50, 10);
			if (!stopper.getPreferredSize().equals(d)) {
				stopper.setPreferredSize(d);
				stopper.setMinimumSize(d);
			}
		}
		else if (OSTricks.usingMac && (i - myShare) < max) {
			/* do nothing */}
		else {
			Dimension d = new Dimension(50, toolbarHeight);
			if (!stopper.getPreferredSize().equals(d)) {
				stopper.setPreferredSize(d);
				stopper.setMinimumSize(d);
			}
		}
		if (stopper.getPreferredSize().height != oldHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Listens to its editor's selection model and panel mode, and keeps the transform handles and
	 * painting tools in line with what is selected.
	 */
	class IBSMListener implements ChangeListener, PropertyChangeListener {
		DocumentEditor docEditor;

		public IBSMListener(DocumentEditor d) {
			this.docEditor = d;
			updateTransformControls();
		}

		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("mode")) {
				updateTransformControls();
			}
		}

		public void stateChanged(ChangeEvent e) {
			updateTransformControls();
		}

		/**
		 * A marquee selection in marquee mode gets image-mode handles. In the default mode an
		 * image gets normal handles only if larger than 1x1, so placeholder layers show none.
		 * Every other mode hides the controls.
		 */
		private void updateTransformControls() {
			Object obj = docEditor.getSelectionModel().getLeadingSelection();
			VisualCanvasPanel vcp = docEditor.getVisualCanvasPanel();
			VisualTransformControls vtc[] = VisualComponentControls.get(docEditor,
			    VisualTransformControls.class);
			boolean updateEditor = false;
			for (VisualTransformControls v : vtc) {
				if (obj instanceof ImageSelection
				    && vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE) {
					updateEditor = v.setImageMode(true);
					v.setActive(true);
				}
				else if (vcp.getMode() == VisualCanvasPanel.DEFAULT_MODE) {
					boolean enable = true;
					if (obj instanceof VisualImage) {
						BufferedImage bi = ((VisualImage) obj).getBufferedImage();
						enable = bi.getWidth() > 1 || bi.getHeight() > 1;
					}
					updateEditor = v.setImageMode(false);
					if (enable) {
						v.resetHandles();
						v.setActive(true);
					}
					else {
						v.setActive(false);
					}
				}
				else {
					v.setActive(false);
				}
			}

			// Marquee mode with anything other than an image leading falls back to the default
			// mode.
			if (!(obj instanceof VisualImage)
			    && docEditor.getVisualCanvasPanel().getMode() == VisualCanvasPanel.MARQUEE_MODE) {
				docEditor.getVisualCanvasPanel().setMode(VisualCanvasPanel.DEFAULT_MODE);
			}

			verticalToolbar.updateEnabledState();
			// updateEditor holds the result from the last control in the loop. The handle editor
			// stored under "handle editor ptr" is refreshed only when that reports a change.
			if (updateEditor) {
				HandleEditor he = docEditor.get("handle editor ptr", null);
				if (he != null) {
					he.updateComponents();
				}
			}
		}
	}

	/**
	 * Flattens every layer of the canvas into one image. The canvas's repaintable is detached
	 * meanwhile, so removing and adding layers does not repaint each step.
	 */
	public void rasterize(VisualCanvas canvas) {
		Repaintable r = canvas.getRepaintable();
		canvas.setRepaintable(null);
		boolean emptyBackground = false;
		Object[] array = canvas.getChildArray();
		JobManager.background.block();
		BufferedImage bi;
		VisualImage vi;
		// A fill that is not a plain Color is painted with the layers into a full-size image. The
		// fill is then set to white and turned off, since the image now carries it.
		if (canvas.isFillActive() && !(canvas.getFill() instanceof Color)) {
			emptyBackground = true;
			bi = ImageUtilities.createBufferedImage(canvas.getWidth(), canvas
			    .getHeight(), BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g = bi.createGraphics();
			canvas.paint(g, true);
			g.dispose();
			vi = new VisualImage(bi);
		}
		else {
			// A canvas whose only layer is an image is already flat, so only the repaintable is
			// restored.
			if (array.length == 1 && array[0] instanceof VisualImage) {
				canvas.setRepaintable(r);
				return;
			}
			// Otherwise the layers are painted into an image the size of their combined bounds and
			// placed at those bounds.
			bi = MiscAWT.paint(array, null, false, false, false);
			vi = new VisualImage(bi);
			vi.setBounds(MiscAWT.getBounds(array));
		}
		// Removing index 0 once per original layer clears them all before the flat image is added.
		for (int i = 0; i < array.length; i++) {
			canvas.remove(0);
		}
		canvas.add(vi, false);
		if (emptyBackground) {
			canvas.setFill(Color.white);
			canvas.setFillActive(false);
		}
		canvas.setRepaintable(r);
	}

	/**
	 * Returns false at the document limit. A new canvas comes from the new-document dialog when
	 * none is given, and a cancel throws UserCancelledException. Canvases from any creator whose
	 * name lacks "imageblender" are flattened first. The method then builds the selection model,
	 * action manager, editor and preview, registers listeners and selects the new editor.
	 */
	public boolean addCanvas(VisualCanvas canvas, OpenDocumentJob job,
	    String creator) {
		SimpleDocumentManager docManager = getDocumentManager();
		if (docManager.getDocumentEditorCount() >= docManager
		    .getDocumentEditorLimit()) {
			docManager.documentLimitExceeded();
			return false;
		}

		String name = null;
		boolean createdCanvas = false;

		if (canvas != null) {
			if (job == null && canvas.getValue("name") != null) {
				name = (String) canvas.getValue("name");
			}
			// Example: a null creator, or one not containing "imageblender", flattens the canvas;
			// "ImageBlender" matches regardless of case.
			if (creator == null || creator.toLowerCase().indexOf("imageblender") == -1) {
				rasterize(canvas);
			}
		}
		else {
			canvas = createDefaultCanvas();
			if (canvas == null) {
				throw new UserCancelledException();
			}
			if (job == null) {
				name = canvas.getName();
			}
			createdCanvas = true;
		}
		// Each document gets its own selection model, local collaboration group and action
		// manager.
		ImageBlenderSelectionModel selectionModel = new ImageBlenderSelectionModel(canvas);
		CollaborationGroup group = new LocalCollaborationGroup();
		ActionManager actionManager = new ActionManager(group);

		File jobFile = job == null ? null : job.getFile();
		ImageBlenderFileDocumentEditor fileDocumentEditor = new ImageBlenderFileDocumentEditor(
		    canvas.getDocument(), selectionModel, actionManager, jobFile, null);
		if(name != null)
		{
		    fileDocumentEditor.setName(name);
		}
		actionManager.setDocumentEditor(fileDocumentEditor);

		// The preview is built with the editor, and only then is the editor's repaintable set from
		// it.
		ImageBlenderPreview preview = new ImageBlenderPreview(this,
		    fileDocumentEditor, true);
		preview.addPropertyChangeListener(vcpPropertyListener);
		preview.setCanvas(canvas);
		preview.setResolution(canvas.getResolution());
		preview.setRulerUnits(canvas.getUnits());

		fileDocumentEditor.setRepaintable(preview.getRepaintable());
		if (jobFile != null) {
			fileDocumentEditor.setSaveModel(new DocumentEditor.FileSaveModel(fileDocumentEditor,
			    jobFile));
		}
		fileDocumentEditor.setName(canvas.getName());

		// When a text box or scroll pane becomes the lead, a mode that cannot work on it is
		// swapped for the default mode. Default, move, zoom-in and eyedropper are kept.
		selectionModel.addChangeListener(new SelectionListener() {
			Object lastObj;

			public void selectionChanged(	SelectionModel selectionModel,
																		DocumentNode[] oldSelection,
																		DocumentNode[] newSelection) {
				lastObj = getSelectionModel().getLeadingSelection();
				if (lastObj instanceof VisualTextBox ||
				    lastObj instanceof VisualScrollPane) {

					ScrollablePreview.WorkspaceMode m = getVisualCanvasPanel().getMode();
					if (m != VisualCanvasPanel.DEFAULT_MODE && m != VisualCanvasPanel.MOVE_MODE &&
					    m != VisualCanvasPanel.ZOOM_IN_MODE &&
					    m != ImageBlenderPreview.EYEDROPPER_MODE) {
						getVisualCanvasPanel()
						    .setMode(VisualCanvasPanel.DEFAULT_MODE);
					}
				}
			}
		});
		// Null selects the first layer when the canvas has any. This runs before the transform
		// listener is attached, so the listener's constructor updates the handles itself.
		selectionModel.setSelection(null);
		SimpleDocumentManager m = getDocumentManager();
		m.addDocumentEditor(fileDocumentEditor);
		// Created after the editor joins the manager; its constructor reads the editor's panel
		// right away.
		IBSMListener vtcListener = new IBSMListener(fileDocumentEditor);
		selectionModel.setIBSMListener(vtcListener);
		preview.addPropertyChangeListener(vtcListener);
		actionManager.setDocumentEditor(fileDocumentEditor);
		// Locking a layer or resizing the canvas prepares the selected images again, so crop or
		// page coverage matches the new state.
		actionManager.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				com.t4l.action.Action src = e.getSourceAction();
				if (src == null) {
					return;
				}
				if (src instanceof SetLockAction) {
					prepSelectedImages();
				}
				else if (src instanceof ResizeCanvasAction) {
					prepSelectedImages();
				}
			}
		});

				// A canvas made by the dialog starts dirty, so closing it asks to save.
				if (createdCanvas) {
					actionManager.setForcedDirty(true);
				}

		// If the manager refuses to select the new editor, the previously selected one is selected
		// again.
		DocumentEditor cde = m.getSelectedDocumentEditor();
		if (!m.setSelectedDocumentEditor(fileDocumentEditor) && cde != null) {
			m.setSelectedDocumentEditor(cde);
		}
		m.getRootFrame().requestFocus();
		return true;
	}

	/**
	 * Removes the selection as one undoable action and picks what is selected afterwards.
	 */
	@Override
	protected void deleteSelection(boolean fromKey, DocumentNode[] selectionAfterAction) {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		Object s[] = docEditor.getSelectionModel().getSelection();
		// Nothing is removed when nothing is selected, or when a key press targets the canvas
		// alone.
		if (s.length == 0 || (s.length == 1 && s[0] == getCanvas() && fromKey)) {
			// if there is nothing to delete return quickly
			return;
		}

		try {
			// The layer just below the lead is selected afterwards. Example: a lead at position 3
			// leaves position 2 selected. At position 0, selectionAfterAction is used if given.
			DocumentNode selectionAfter = null;
			VisualMember sel = (VisualMember) getSelectionModel().getLeadingSelection();
			int pos[] = sel.getTreePosition();
			if (pos.length > 0) {
				int index = pos[0];
				if (index > 0) {
					index--;
					selectionAfter = getCanvas().getChildAt(index);
				}
			}
			RemoveAction r = new RemoveAction(docEditor.getActionManager()
			    .newActionContext(), docEditor.getSelectionModel().getSelection());
			if (selectionAfter != null) {
				r.setSelectionAfterAction(new DocumentNode[] { selectionAfter });
			}
			else if (selectionAfterAction != null) {
				r.setSelectionAfterAction(selectionAfterAction);
			}
			docEditor.getActionManager().perform(r);
		}
		catch (LockedException e) {}
	}

	/**
	 * Whether the last change had no panel; a full control update runs only when that flips.
	 */
	boolean menuLastState = false;
	/**
	 * Runs when documents are added, removed or switched. The panel gets the last mode, transform
	 * controls are shown, the background radio items follow the canvas fill, and the selected
	 * images are prepared.
	 */
	ChangeListener docManagerChangeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			if (vcp != null) {
				if (lastMode != null) {
					vcp.setMode(lastMode);
				}
				DocumentEditor docEditor = getDocumentEditor();
				VisualTransformControls vtc[] = VisualComponentControls.get(docEditor,
				    VisualTransformControls.class);
				for (VisualTransformControls v : vtc) {
					boolean visible = true;
					v.setVisible(visible);
				}
				VisualCanvas c = vcp.getCanvas();
				if (c != null) {
					imageColorOffItem.setSelected(!c.isFillActive());
					imageColorOnItem.setSelected(c.isFillActive());
				}
		        prepSelectedImages();
			}

			if (vcp == null != menuLastState) {
				menuLastState = (vcp == null);
				updateControls(true);
			}
		}
	};

	/**
	 * Last mode seen by the property listener, shared by all documents, so switching tabs keeps
	 * the active tool.
	 */
	ScrollablePreview.WorkspaceMode lastMode = ScrollablePreview.DEFAULT_MODE;
	/**
	 * Handles each panel's mode changes: it refreshes controls, gives back a marquee selection's
	 * parent image, prepares images and keeps the tool buttons in step.
	 */
	PropertyChangeListener vcpPropertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			if (vcp == null) {
				return;
			}
			String name = e.getPropertyName();
			if (name.equals("mode")) {
				updateControls();
				// Outside marquee mode, a leading marquee selection is replaced by the image it
				// belongs to.
				if (vcp.getMode() != VisualCanvasPanel.MARQUEE_MODE) {
					Object obj = vcp.getSelectionModel().getLeadingSelection();
					if (obj instanceof ImageSelection) {
						vcp.getSelectionModel().setSelection(
						    new DocumentNode[] { ((ImageSelection) obj).getParent() });
					}
				}

				ScrollablePreview.WorkspaceMode mode = getVisualCanvasPanel().getMode();

				if (mode == lastMode) {
					return;
				}
				// Images are prepared when entering or leaving the default mode, because that is
				// where crop switches to rasterise, and when the selected image was turned or
				// resized in another mode, so the next tool paints on its baked pixels.
				Object lead = vcp.getSelectionModel().getLeadingSelection();
				if (lastMode == ScrollablePreview.DEFAULT_MODE
				    || mode == ScrollablePreview.DEFAULT_MODE
				    || (lead instanceof VisualImage && ((VisualImage) lead).isLookTransformed())) {
					prepSelectedImages();
				}
				// Recorded before the toolbar sync, so the next change compares against this mode.
				lastMode = mode;
				if (verticalToolbar == null) return;
				// The matching tool button is selected, so the toolbar follows mode changes made
				// elsewhere, such as a tab switch.
				if (mode == ScrollablePreview.DEFAULT_MODE) {
					verticalToolbar.setSelected(actions.arrowTool, true);
				}
				else if (mode == ScrollablePreview.MOVE_MODE) {
					verticalToolbar.setSelected(actions.handTool, true);
				}
				else if (mode == ScrollablePreview.ZOOM_IN_MODE) {
					verticalToolbar.setSelected(actions.magnifyTool, true);
				}
				else if (mode == ImageBlenderPreview.LINE_MODE) {
					verticalToolbar.setSelected(actions.lineTool, true);
				}
				else if (mode == ImageBlenderPreview.BRUSH_MODE) {
					verticalToolbar.setSelected(actions.brushTool, true);
				}
				else if (mode == ImageBlenderPreview.AIRBRUSH_MODE) {
					verticalToolbar.setSelected(actions.airbrushTool, true);
				}
				else if (mode == ImageBlenderPreview.FLOOD_MODE) {
					verticalToolbar.setSelected(actions.floodTool, true);
				}
				else if (mode == ImageBlenderPreview.GRADIENT_MODE) {
					verticalToolbar.setSelected(actions.gradientTool, true);
				}
				else if (mode == ImageBlenderPreview.CLONE_MODE) {
					verticalToolbar.setSelected(actions.cloneTool, true);
				}
				else if (mode == ImageBlenderPreview.SMUDGE_MODE) {
					verticalToolbar.setSelected(actions.gooTool, true);
				}
				else if (mode == ImageBlenderPreview.BLENDER_MODE) {
					verticalToolbar.setSelected(actions.blenderTool, true);
				}
				else if (mode == ImageBlenderPreview.EFFECTS_MODE) {
					verticalToolbar.setSelected(actions.effectsTool, true);
				}
				else if (mode == ImageBlenderPreview.ERASER_MODE) {
					verticalToolbar.setSelected(actions.eraserTool, true);
				}
				else if (mode == VisualCanvasPanel.EYEDROPPER_MODE) {
					verticalToolbar.setSelected(actions.eyedropperTool, true);
				}
				else if (mode == ImageBlenderPreview.SHAPES_MODE) {
					verticalToolbar.setSelected(actions.shapesTool, true);
				}
				else if (mode == ImageBlenderPreview.EFFECTS_MODE) {
					verticalToolbar.setSelected(actions.effectsTool, true);
				}
				else if (mode == VisualCanvasPanel.MARQUEE_MODE) {
					verticalToolbar.setSelected(actions.selectionTool, true);
				}
			}
		}
	};

	public PreferenceManager getPreferenceManager() {
		return PreferenceManager.roaming;
	}

	// Menu Items
	JMenuBar menuBar = new JMenuBar();
	JMenu editMenu;
	JMenu imageMenu;
	JMenu viewMenu;
	JMenuItem zoomInItem, zoomOutItem, zoom100Item, zoomToFitItem;
	JCheckBoxMenuItem rulersItem;
	JCheckBoxMenuItem guidesItem, guidesLockItem, guidesSnapItem;
	JMenuItem imageSizeItem;
	JMenuItem imageColorChooseItem;
	JMenu imageColorMenu;
	JMenuItem horizontalItem, verticalItem, clockwiseItem,
	    counterClockwiseItem;
	JRadioButtonMenuItem imageColorOffItem, imageColorOnItem;
	/**
	 * Applies the View check items to the rulers and to the guides of the current canvas; does
	 * nothing without a canvas and panel.
	 */
	ItemListener itemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			VisualCanvas vc = getCanvas();
			if (vc == null || vcp == null) {
				return;
			}
			if (e.getSource() == rulersItem) {
				setRulersVisible(rulersItem.isSelected());
			}
			else if (e.getSource() == guidesItem) {
				vc.getGuides().setVisible(guidesItem.isSelected());
			}
			else if (e.getSource() == guidesLockItem) {
				vc.getGuides().setLocked(guidesLockItem.isSelected());
			}
			else if (e.getSource() == guidesSnapItem) {
				vc.getGuides().setGuideSnapOn(guidesSnapItem.isSelected());
			}
			// While adjustingControls is nonzero it passes false, so the check states are not set
			// again from inside their own change events.
			updateViewItems(adjustingControls == 0);
			vcp.repaint();
		}
	};
	JMenuItem guidesClearItem;
	JMenu pageMenu;
	JMenu fileMenu;
	JMenu showMenu;
	JMenu shareMenu;
	JMenuItem batchConverterItem = new JMenuItem(Strings.Get("ImageBlenderFrame.OpenBatchConverter"));
	JMenuItem cropItem;
	JMenu objectMenu;
	ImageBlenderPrefs myPrefs;
	ToolbarButton arrowButton, selectionButton, handButton, magnifyButton, lineButton;
	ToolbarButton brushButton, shapeButton, floodButton, cloneButton, gooButton,
	    blenderButton, effectsButton, eraserButton, eyeDropperButton,
	    importButton, textButton, shapesButton, gradientButton;
	ToolbarButton cutButton, copyButton, pasteButton, undoButton, addPageButton;
	SelectablePaintWell colorWell1, colorWell2, colorWell3, colorWell4,
	    colorWell5, colorWell6;

	/**
	 * Two groups for the ruler context menu: the ruler item alone, then the four guide items.
	 */
	public JMenuItem[][] getRulerContextualMenuItems() {
		JMenuItem[][] array = { { rulersItem }, { guidesItem, guidesSnapItem,
		    guidesLockItem, guidesClearItem } };
		return array;
	}

	protected void initializeMenuBar() {
		batchConverterItem.addActionListener(actionListener);

		// The recent-documents menu holds up to 10 entries.
		recentDocMenu = new RecentDocumentMenu(this, this, 10);
		pageMenu = new JMenu(Strings.Get("ImageBlenderFrame.Page"));

		fileMenu = new JMenu(Strings.Get("ImageBlenderFrame.File"));
		menuBar.add(fileMenu);
		JMenuItem closeItem = actions.makeMenuItem(actions.closeImage, false);
		fileMenu.add(actions.makeMenuItem(actions.newImage, false));
		fileMenu.add(actions.makeMenuItem(actions.openImage, true));
		fileMenu.add(actions.makeMenuItem(actions.openP4LImage, true));
		fileMenu.add(recentDocMenu);
		
		fileMenu.add(actions.makeMenuItem(actions.revert, false));
		// The recent menu and the batch converter item reuse the close item's icon.
		recentDocMenu.setIcon(closeItem.getIcon());
		fileMenu.add(closeItem);

		fileMenu.addSeparator();

		fileMenu.add(actions.makeMenuItem(actions.saveImage, false));
		fileMenu.add(actions.makeMenuItem(actions.saveImageAs, true));
		fileMenu.add(actions.makeMenuItem(actions.saveImageAsTemplate, true));
		fileMenu.add(actions.makeMenuItem(actions.exportImage, true));
		fileMenu.add(batchConverterItem);
		batchConverterItem.setIcon(closeItem.getIcon());
		showMenu = new JMenu(actions.show);
		showMenu.setText(Strings.Get("ImageBlender.show"));
		if (actions.show.getValue(Action.SMALL_ICON) != null) {
			showMenu.setIcon((ImageIcon) actions.show
			    .getValue(Action.SMALL_ICON));
		}
		showMenu.add(actions.makeMenuItem(actions.showDefault, false));
		showMenu.add(actions.makeMenuItem(actions.showSettings, true));
		shareMenu = new JMenu(actions.share);
		shareMenu.setText(Strings.Get("ImageBlender.share"));
		if (actions.share.getValue(Action.SMALL_ICON) != null) {
			shareMenu.setIcon((ImageIcon) actions.share.getValue(Action.SMALL_ICON));
		}
		shareMenu.add(actions.makeMenuItem(actions.shareCurrentlyOpened, false));
		shareMenu.add(actions.makeMenuItem(actions.shareFromFolder, true));

		fileMenu.add(showMenu);
		fileMenu.add(shareMenu);

		fileMenu.addSeparator();

		fileMenu.add(actions.makeMenuItem(actions.print, true));
		fileMenu.add(actions.makeMenuItem(actions.printAll, true));

		// An exit item and its separator are added only when the exit manager supplies an action.
		Action exitAction = ExitManager.addExitHandler();
		if (exitAction != null) {
			fileMenu.addSeparator();
			JMenuItem exit = new JMenuItem(exitAction);
			fileMenu.add(exit);
		}

		if (OSTricks.usingMac) {
			PreferenceManager.addPreferenceHandler();
		}

		editMenu = actions.makeEditMenu();

		viewMenu = new JMenu(Strings.Get("ImageBlenderFrame.View"));
		zoomInItem = new JMenuItem(Strings.Get("ImageBlenderFrame.ZoomIn"));
		zoomOutItem = new JMenuItem(Strings.Get("ImageBlenderFrame.ZoomOut"));
		zoom100Item = new JMenuItem(Strings.Get("ImageBlenderFrame.ZoomActual"));
		zoomToFitItem = new JMenuItem(Strings.Get("ImageBlenderFrame.ZoomToFit"));
		rulersItem = new BetterCheckBoxMenuItem(Strings.Get("ImageBlenderFrame.ShowRulers"));
		guidesItem = new BetterCheckBoxMenuItem(Strings.Get("ImageBlenderFrame.ShowGuides"));
		guidesLockItem = new BetterCheckBoxMenuItem(Strings.Get("ImageBlenderFrame.LockGuides"));
		guidesSnapItem = new BetterCheckBoxMenuItem(Strings.Get("ImageBlenderFrame.SnapToGuides"));
		guidesClearItem = new JMenuItem(
		    Strings.Get("ImageBlenderFrame.ClearGuides"));
		rulersItem.addItemListener(itemListener);
		guidesItem.addItemListener(itemListener);
		guidesSnapItem.addItemListener(itemListener);
		guidesLockItem.addItemListener(itemListener);
		viewMenu.add(zoomInItem);
		viewMenu.add(zoomOutItem);
		viewMenu.addSeparator();
		viewMenu.add(zoomToFitItem);
		viewMenu.add(zoom100Item);
		viewMenu.addSeparator();
		viewMenu.add(rulersItem);
		viewMenu.addSeparator();
		viewMenu.add(guidesItem);
		viewMenu.add(guidesSnapItem);
		viewMenu.add(guidesLockItem);
		viewMenu.add(guidesClearItem);

		// The action listener goes to every View item and is then removed from the four check
		// items, which are handled only by itemListener.
		MiscAWT.addActionListener(viewMenu, actionListener);
		rulersItem.removeActionListener(actionListener);
		guidesItem.removeActionListener(actionListener);
		guidesSnapItem.removeActionListener(actionListener);
		guidesLockItem.removeActionListener(actionListener);

		imageMenu = new JMenu(Strings.Get("ImageBlenderFrame.Image"));
		imageSizeItem = new JMenuItem(Strings.Get("ImageBlenderFrame.ImageSize"));
		imageColorMenu = new JMenu(Strings.Get("ImageBlenderFrame.Background"));
		imageColorOffItem = new JRadioButtonMenuItem(Strings
		    .Get("ImageBlenderFrame.Off"));
		imageColorOnItem = new JRadioButtonMenuItem(Strings
		    .Get("ImageBlenderFrame.On"));
		imageColorChooseItem = new JMenuItem(Strings.Get("ImageBlenderFrame.ChooseColor"));
		imageColorMenu.add(imageColorOnItem);
		imageColorMenu.add(imageColorOffItem);
		imageColorMenu.addSeparator();
		imageColorMenu.add(imageColorChooseItem);
		horizontalItem = new JMenuItem(Strings.Get("ImageBlenderFrame.FlipAllHorizontally"));
		verticalItem = new JMenuItem(Strings.Get("ImageBlenderFrame.FlipAllVertically"));
		clockwiseItem = new JMenuItem(Strings.Get("ImageBlenderFrame.RotateAllClockwise"));
		counterClockwiseItem = new JMenuItem(Strings
		    .Get("ImageBlenderFrame.RotateAllCounterClockwise"));

		// The crop item ends as a plain item carrying the crop action, with the action's small
		// icon cleared and a localized label set after the action.
		cropItem = actions.makeMenuItem(actions.cropImage, false);
		cropItem = new JMenuItem(cropItem.getText());
		actions.cropImage.putValue("SmallIcon", null);
		cropItem.setAction(actions.cropImage);
		cropItem.setText(Strings.Get("ImageBlender.cropImage"));
		cropItem.addActionListener(actionListener);

		imageMenu.add(imageSizeItem);
		imageMenu.add(imageColorMenu);
		imageMenu.addSeparator();
		imageMenu.add(horizontalItem);
		imageMenu.add(verticalItem);
		imageMenu.addSeparator();
		imageMenu.add(clockwiseItem);
		imageMenu.add(counterClockwiseItem);
		imageMenu.addSeparator();
		imageMenu.add(cropItem);
		MiscAWT.addActionListener(imageMenu, actionListener);

		// add menus
		menuBar.add(editMenu);
		menuBar.add(viewMenu);
		menuBar.add(imageMenu);

		objectMenu = getObjectMenu();
		menuBar.add(objectMenu);
		menuBar.add(WindowMenu.createJMenu(this));
		JMenu helpMenu = new JMenu(Strings.Get("ImageBlenderFrame.Help"));

		ResourceMenuItem r;

		r = new ResourceMenuItem(Strings.getDefaultStrings(),
		    "ImageBlenderFrame.ImageBlenderHelp", "ImageBlenderFrame.HelpPath",
		    false);
		helpMenu.add(r);
		r = new ResourceMenuItem(Strings.getDefaultStrings(),
		    "ImageBlenderFrame.IBUpdatesAndNews", "ImageBlenderFrame.IBUpdatesURL");
		helpMenu.add(r);

		helpMenu.addSeparator();

		// The about text joins the application version and the build number with a dot.
		LocalizedString aboutText = new LocalizedString.Complex().append(
		    "ImageBlenderFrame.Version").append(
		    ImageBlender.getApplicationVersion() + "." + BuildInfo.buildNumber).append(
		    "ImageBlenderFrame.Copyright");

		JMenuItem aboutItem = AboutDialogManager.createAboutMenuItem(this, Tech4Learning.class
		    .getResource("ib/resources/ibAbout.png"), ImageBlenderRegistrar.global,
		    "ImageBlenderFrame.AboutImageBlenderDots",
		    "ImageBlenderFrame.AboutImageBlender", aboutText);
		if (aboutItem != null) {
			helpMenu.add(aboutItem);
			helpMenu.addSeparator();
		}

		r = new ResourceMenuItem(Strings.getDefaultStrings(), "Recipes4Success",
		    "Recipes4SuccessURL");
		helpMenu.add(r);
		menuBar.add(helpMenu);
		menuBar.add(new DebugMenu());
		updateViewItems(true);
		this.setJMenuBar(menuBar);
	}

	/**
	 * Loads current values into the preferences dialog and shows it modally. Afterwards the
	 * library dialog, if any, is refreshed and the current panel's cursor is reset.
	 */
	public void localshowPreferences() {
		if (myPrefs == null) {
			myPrefs = new ImageBlenderPrefs(this);
		}
		myPrefs.load();
		myPrefs.showDialog(this, Strings.Get("ImageBlenderFrame.Preferences"), true,
		    false);
		SimpleDocumentManager documentManager = getDocumentManager();
		for (int i = 0; i < documentManager.getDocumentEditorCount(); i++) {
			DocumentEditor docEditor = documentManager.getDocumentEditor(i);
			ImageBlenderPreview preview = docEditor.get(KEY_PREVIEW, null);
		}
		if (libraryDialog != null) {
			libraryDialog.update();
		}
		if (getVisualCanvasPanel() != null) {
			getVisualCanvasPanel().refreshCursor();
		}
	}

	/**
	 * Menu icons, toolbar icon size and toolbar text change together, and the choice is written to
	 * the roaming preferences.
	 */
	public void setLargeButtons(boolean b) {
		if (!b) {
			actions.setUsingMenuIcons(false);
			horizontalToolbar.setLargeIcon(false);
			horizontalToolbar.setTextVisible(false);
		}
		else {
			actions.setUsingMenuIcons(true);
			horizontalToolbar.setLargeIcon(true);
			horizontalToolbar.setTextVisible(true);
		}

		PreferenceManager.roaming.setBoolean("ImageBlender.largeButtons", b);
	}

	/**
	 * Null when no editor is selected or none is stored under "visual shape controls".
	 */
	public VisualShapeControls getVisualShapeControls() {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		if (docEditor != null) {
			return docEditor.get(
			    "visual shape controls", null);
		}
		return null;
	}

	/**
	 * Writes the six wells under the same keys that updateColorWells(-1) and palette files use, so
	 * colors survive a restart.
	 */
	Runnable saveColorWellsRunnable = new Runnable() {
		public void run() {
			PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY + ".0", colorWell1
			    .getPaint());
			PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY + ".1", colorWell2
			    .getPaint());
			PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY + ".2", colorWell3
			    .getPaint());
			PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY + ".3", colorWell4
			    .getPaint());
			PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY + ".4", colorWell5
			    .getPaint());
			PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY + ".5", colorWell6
			    .getPaint());
		}
	};
	/**
	 * Only a well that is selected passes its paint to the shared current paint.
	 */
	ActionListener colorWellActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src instanceof SelectablePaintWell) {
				if (((SelectablePaintWell) src).isSelected()) {
					Paint c = ((SelectablePaintWell) src).getPaint();
					PaintObservable.get(ImageBlenderFrame.this).setPaint(c);
				}
			}
		}
	};
	/**
	 * Each change of the current paint goes into the first well, in order 1 to 6, whose
	 * canSetPaint is true; the other wells are left as they are.
	 */
	Observer colorWellObserver = new Observer() {
		public void update(Observable observable, Object arg) {
			Paint p = PaintObservable.get(ImageBlenderFrame.this).getPaint();
			if (colorWell1.canSetPaint()) {
				colorWell1.setPaint(p);
			}
			else if (colorWell2.canSetPaint()) {
				colorWell2.setPaint(p);
			}
			else if (colorWell3.canSetPaint()) {
				colorWell3.setPaint(p);
			}
			else if (colorWell4.canSetPaint()) {
				colorWell4.setPaint(p);
			}
			else if (colorWell5.canSetPaint()) {
				colorWell5.setPaint(p);
			}
			else if (colorWell6.canSetPaint()) {
				colorWell6.setPaint(p);
			}
		}
	};

	/**
	 * Separator after the editing buttons, captured in HorizontalToolbar.init; checkToolbarWidth
	 * hides and shows it with them.
	 */
	JComponent extraSeparator;

	class HorizontalToolbar extends Toolbar {
		public HorizontalToolbar() {
			super();
			setBackground(ImageBlender.LIGHT_BLUE);
			init();
		}

		/**
		 * The editing buttons are kept in fields so checkToolbarWidth can hide them. They are
		 * added after the show and share popups.
		 */
		public void init() {
			cutButton = actions.makeToolbarButton(actions.cut, false, false);
			copyButton = actions.makeToolbarButton(actions.copy, false, false);
			pasteButton = actions.makeToolbarButton(actions.paste, false, false);
			undoButton = actions.makeToolbarButton(actions.undo, false, false);

			add(actions.makeToolbarButton(actions.newImage, false, false));
			add(actions.makeToolbarButton(actions.openImage, false, false));
			add(actions.makeToolbarButton(actions.saveImage, false, false));
			add(actions.makeToolbarButton(actions.print, false, false));
			add(actions.makeToolbarButton(actions.exportImage, false, false));
			addSeparator();
			add(actions.makeToolbarPopup(actions.show, new AbstractAction[] {
			    actions.showDefault, actions.showSettings }, new boolean[] { true, true },
			    false));
			add(actions.makeToolbarPopup(actions.share, new AbstractAction[] {
			    actions.shareCurrentlyOpened, actions.shareFromFolder }, new boolean[] { true, true },
			    false));
			addSeparator();
			add(cutButton);
			add(copyButton);
			add(pasteButton);
			add(undoButton);

			addSeparator();
			// The separator just added is the last component, so this takes it.
			extraSeparator = (JComponent) getComponent(getComponentCount() - 1);

			add(actions.makeToolbarButton(actions.revert, false, false));

			add(actions.makeToolbarButton(actions.size, false, false));
			setFontSize(12f);
		}

		public void setEditingButtonsEnabled(boolean b) {
			cutButton.setEnabled(b);
			copyButton.setEnabled(b);
			pasteButton.setEnabled(b);
			undoButton.setEnabled(b);
			addPageButton.setEnabled(b);
		}
	}

	/**
	 * A double-click on the eraser clears the selected image, and on the selection tool selects
	 * all. A double-click on any tool brings the options tab forward.
	 */
	MouseListener toolbuttonMouseListener = new MouseListener() {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				Object source = e.getSource();
				if (source == eraserButton) {
					clearSelectedImage();
				}
				else if (source == selectionButton) {
					selectAll();
				}
				optionsTabs.setSelectedComponent(inspector);
			}
		}

		public void mousePressed(MouseEvent e) {}

		public void mouseReleased(MouseEvent e) {}

		public void mouseEntered(MouseEvent e) {}

		public void mouseExited(MouseEvent e) {}

	};
	SimpleColorChooserPanel canvasFillChooser;

	/**
	 * Two-column grid of tool buttons, then the six color wells, the eyedropper and the swatch
	 * popup. Only one tool can be selected at a time.
	 */
	class VerticalToolbar extends Toolbar {
		ButtonGroup group = new ButtonGroup();

		public VerticalToolbar() {
			super(SwingConstants.VERTICAL);
			setBackground(ImageBlender.LIGHT_BLUE);
			init();
		}

		public void init() {

			arrowButton = actions.makeToolbarButton(actions.arrowTool, true, true);
			selectionButton = actions.makeToolbarButton(actions.selectionTool, true, true);
			handButton = actions.makeToolbarButton(actions.handTool, true, true);
			magnifyButton = actions.makeToolbarButton(actions.magnifyTool, true, true);
			lineButton = actions.makeToolbarButton(actions.lineTool, true, true);
			brushButton = actions.makeToolbarButton(actions.brushTool, true, true);
			shapeButton = actions.makeToolbarButton(actions.shapesTool, true, true);
			gradientButton = actions.makeToolbarButton(actions.gradientTool, true, true);
			floodButton = actions.makeToolbarButton(actions.floodTool, true, true);
			cloneButton = actions.makeToolbarButton(actions.cloneTool, true, true);
			gooButton = actions.makeToolbarButton(actions.gooTool, true, true);
			blenderButton = actions.makeToolbarButton(actions.blenderTool, true, true);
			effectsButton = actions.makeToolbarButton(actions.effectsTool, true, true);
			eraserButton = actions.makeToolbarButton(actions.eraserTool, true, true);
			eyeDropperButton = actions.makeToolbarButton(actions.eyedropperTool, true, true);
			textButton = actions.makeToolbarButton(actions.textTool, true, false);
			importButton = actions.makeToolbarPopup(actions.addImage, new AbstractAction[] {
			    actions.addImageFile, actions.addImageLibrary, actions.addP4LImage},
			    new boolean[] { true, true, true }, true);

			// Tools are laid out two per row, and full-width separators span both columns.
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.BOTH;
			c.gridheight = 1;
			c.gridwidth = 1;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(0, 0, 0, 0);
			c.ipadx = 0;
			c.ipady = 0;
			c.weightx = 1;
			c.weighty = 1;

			// Set up all of the available tool buttons
			add(arrowButton, c);
			c.gridx++;
			add(selectionButton, c);
			c.gridy++;
			c.gridx = 0;
			add(handButton, c);
			c.gridx++;
			add(magnifyButton, c);
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 2;
			add(new JSeparator(JSeparator.HORIZONTAL), c);
			c.gridwidth = 1;
			c.gridy++;
			c.gridx = 0;
			add(eraserButton, c);
			c.gridx++;
			add(brushButton, c);
			c.gridy++;
			c.gridx = 0;
			add(lineButton, c);
			c.gridx++;
			add(shapeButton, c);
			c.gridy++;
			c.gridx = 0;
			add(gradientButton, c);
			c.gridx++;
			add(floodButton, c);
			c.gridy++;
			c.gridx = 0;
			add(cloneButton, c);
			c.gridx++;
			add(blenderButton, c);
			c.gridy++;
			c.gridx = 0;
			add(gooButton, c);
			c.gridx++;
			add(effectsButton, c);
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 2;
			add(new JSeparator(JSeparator.HORIZONTAL), c);
			c.gridwidth = 1;
			c.gridy++;
			c.gridx = 0;
			add(textButton, c);
			c.gridx++;
			add(importButton, c);

			// add the color wells

			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 2;
			add(new JSeparator(JSeparator.HORIZONTAL), c);
			c.gridy++;
			c.gridx = 0;
			PaintObservable.get(ImageBlenderFrame.this).addObserver(colorWellObserver);
			colorWell1 = new SelectablePaintWell(Color.black, true, 60, 15);
			colorWell2 = new SelectablePaintWell(Color.black, true, 60, 15);
			colorWell3 = new SelectablePaintWell(Color.black, true, 60, 15);
			colorWell4 = new SelectablePaintWell(Color.black, true, 60, 15);
			colorWell5 = new SelectablePaintWell(Color.black, true, 60, 15);
			colorWell6 = new SelectablePaintWell(Color.black, true, 60, 15);
			// The wells take their colors from the roaming preferences, with swatch set 0 for
			// missing keys.
			updateColorWells(-1);
			colorWell1.addActionListener(colorWellActionListener);
			colorWell2.addActionListener(colorWellActionListener);
			colorWell3.addActionListener(colorWellActionListener);
			colorWell4.addActionListener(colorWellActionListener);
			colorWell5.addActionListener(colorWellActionListener);
			colorWell6.addActionListener(colorWellActionListener);

			// The well buttons share one group, so at most one well is selected.
			ButtonGroup nb = new ButtonGroup();
			nb.add(colorWell1.getButton());
			nb.add(colorWell2.getButton());
			nb.add(colorWell3.getButton());
			nb.add(colorWell4.getButton());
			nb.add(colorWell5.getButton());
			nb.add(colorWell6.getButton());
			JPanel cpanel = new JPanel(new GridLayout(0, 1));
			cpanel.add(colorWell1);
			cpanel.add(colorWell2);
			cpanel.add(colorWell3);
			cpanel.add(colorWell4);
			cpanel.add(colorWell5);
			cpanel.add(colorWell6);
			MiscAWT.tintPanel(cpanel, ImageBlender.LIGHT_BLUE);
			c.fill = GridBagConstraints.NONE;
			add(cpanel, c);
			c.gridy++;
			ToolbarWidget colorChoices = actions.makeToolbarWidgetPopup(
			actions.changeColorSwatches, new AbstractAction[] {
			    actions.changeColorSwatchesPrimary, actions.changeColorSwatchesAutumn,
			    actions.changeColorSwatchesPastels, actions.changeColorSwatchesGrass,
			    actions.changeColorSwatchesDirt, actions.changeColorSwatchesWater,
			    actions.changeColorSwatchesFire, actions.changeColorSwatchesComplementaryCurrent,
			    actions.changeColorSwatchesComplementaryImage, actions.changeColorLoadSwatches,
			    actions.changeColorSaveSwatches}, new boolean[] { false, false, false, false,
			    false, false, false, false, false, false, false,});
			colorChoices.setText(null);
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			add(eyeDropperButton, c);
			c.gridx++;
			c.anchor = GridBagConstraints.NORTHEAST;
			add(colorChoices, c);

			// set up proper listeners
			arrowButton.setSelected(true);
			colorWell1.doClick();
			// Only mode tools join the group; the text and import buttons run commands and are
			// left out.
			group.add(arrowButton);
			group.add(selectionButton);
			group.add(handButton);
			group.add(magnifyButton);
			group.add(lineButton);
			group.add(brushButton);
			group.add(shapeButton);
			group.add(gradientButton);
			group.add(floodButton);
			group.add(cloneButton);
			group.add(gooButton);
			group.add(blenderButton);
			group.add(effectsButton);
			group.add(eraserButton);
			group.add(eyeDropperButton);

			arrowButton.addMouseListener(toolbuttonMouseListener);
			selectionButton.addMouseListener(toolbuttonMouseListener);
			handButton.addMouseListener(toolbuttonMouseListener);
			magnifyButton.addMouseListener(toolbuttonMouseListener);
			lineButton.addMouseListener(toolbuttonMouseListener);
			brushButton.addMouseListener(toolbuttonMouseListener);
			shapeButton.addMouseListener(toolbuttonMouseListener);
			gradientButton.addMouseListener(toolbuttonMouseListener);
			floodButton.addMouseListener(toolbuttonMouseListener);
			cloneButton.addMouseListener(toolbuttonMouseListener);
			gooButton.addMouseListener(toolbuttonMouseListener);
			blenderButton.addMouseListener(toolbuttonMouseListener);
			effectsButton.addMouseListener(toolbuttonMouseListener);
			eraserButton.addMouseListener(toolbuttonMouseListener);
			eyeDropperButton.addMouseListener(toolbuttonMouseListener);

			// Double-click events are let through on every tool button that
			// toolbuttonMouseListener watches.
			arrowButton.setSuppressDoubleClickEvents(false);
			selectionButton.setSuppressDoubleClickEvents(false);
			handButton.setSuppressDoubleClickEvents(false);
			magnifyButton.setSuppressDoubleClickEvents(false);
			eraserButton.setSuppressDoubleClickEvents(false);
			brushButton.setSuppressDoubleClickEvents(false);
			lineButton.setSuppressDoubleClickEvents(false);
			shapeButton.setSuppressDoubleClickEvents(false);
			gradientButton.setSuppressDoubleClickEvents(false);
			floodButton.setSuppressDoubleClickEvents(false);
			cloneButton.setSuppressDoubleClickEvents(false);
			blenderButton.setSuppressDoubleClickEvents(false);
			gooButton.setSuppressDoubleClickEvents(false);
			effectsButton.setSuppressDoubleClickEvents(false);

			eyeDropperButton.setSuppressDoubleClickEvents(false);
			setFontSize(12f);
		}

		/**
		 * The whole column is disabled with no editor. The painting tools are enabled only when
		 * the lead is a visible image on the current canvas.
		 */
		public void updateEnabledState() {
			if (getDocumentEditor() == null) {
				setEnabled(false);
			}
			else {
				setEnabled(true);
				Object obj = null;
				SelectionModel sm = getSelectionModel();
				if (sm != null) {
					obj = sm.getLeadingSelection();
				}
				boolean imageSelected;
				if (obj instanceof VisualImage && ((VisualMember) obj).isVisible()) {
					imageSelected = true;
				}
				else {
					imageSelected = false;
				}
				if (imageSelected) {
					imageSelected = (((VisualMember) obj).getCanvas() == getCanvas());
				}
				setEditingButtonsEnabled(imageSelected);
			}
		}

		/**
		 * On disabling, a painting mode in use gives way to the default mode. Default, move,
		 * zoom-in and eyedropper stay, since they need no image.
		 */
		public void setEditingButtonsEnabled(boolean b) {
			if (!b) {
				ScrollablePreview.WorkspaceMode m = getVisualCanvasPanel().getMode();
				if (m != VisualCanvasPanel.DEFAULT_MODE && m != VisualCanvasPanel.MOVE_MODE &&
				    m != VisualCanvasPanel.ZOOM_IN_MODE &&
				    m != ImageBlenderPreview.EYEDROPPER_MODE) {
					arrowButton.setSelected(true);
					getVisualCanvasPanel().setMode(VisualCanvasPanel.DEFAULT_MODE);
				}
			}
			selectionButton.setEnabled(b);
			lineButton.setEnabled(b);
			brushButton.setEnabled(b);
			shapeButton.setEnabled(b);
			floodButton.setEnabled(b);
			gooButton.setEnabled(b);
			blenderButton.setEnabled(b);
			eraserButton.setEnabled(b);
			effectsButton.setEnabled(b);
			cloneButton.setEnabled(b);
			gradientButton.setEnabled(b);
		}

		/**
		 * The wells and the eyedropper follow the toolbar, because the painting-tool method does
		 * not touch them.
		 */
		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			colorWell1.setEnabled(b);
			colorWell2.setEnabled(b);
			colorWell3.setEnabled(b);
			colorWell4.setEnabled(b);
			colorWell5.setEnabled(b);
			colorWell6.setEnabled(b);
			eyeDropperButton.setEnabled(b);
		}
	}

	/**
	 * Replaces the lead image's pixels with a transparent image of the same size as one undoable
	 * action. Non-images and no selection are ignored.
	 */
	private void clearSelectedImage() {
		Object obj = getSelectionModel().getLeadingSelection();
		if (obj == null) {
			return;
		}
		if(!(obj instanceof VisualImage))
		{
                    return;
		}
		VisualImage vi = (VisualImage) obj;
		DocumentEditor docEditor = getDocumentEditor();
		// The empty image is checked back in once the action is done, even if it fails;
		// NoChangeException, for an image already empty, is ignored.
		Dimension d = vi.getImageSize();
		BufferedImage emptyImage = ImageUtilities.checkoutImage(d.width,
						d.height, BufferedImage.TYPE_INT_ARGB, true);
		try {
			ReplaceImageAction action = new ReplaceImageAction(docEditor
									.getActionManager().newActionContext(), vi,
									emptyImage);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		} catch (NoChangeException e) {
		} finally {
			ImageUtilities.checkinImage(emptyImage);
			emptyImage = null;
		}
	}

	/**
	 * -1 restores from the roaming preferences, 97 takes colors complementary to the current
	 * paint, 98 takes colors complementary to a 100x100 thumbnail of the canvas, and any other
	 * value takes a swatch set. Null entries leave their well unchanged; the others are also
	 * stored in the preferences. The first well ends up selected.
	 */
	public void updateColorWells(int mode) {
		PaintWell[] colorWells = new PaintWell[] { colorWell1, colorWell2,
		    colorWell3, colorWell4, colorWell5, colorWell6 };
		Paint[] c = null;
		if (mode == -1) {
			Paint[] defaults = ColorSwatches.getColors(0);
			c = new Paint[colorWells.length];
			for (int i = 0; i < colorWells.length; i++) {
				c[i] = PreferenceManager.roaming.getPaint(ColorSwatches.PREF_KEY + "." + i,
				    defaults[i]);
			}
		}
		else if (mode == 97) {
			c = ComplementaryColors.get(PaintObservable.get(this).getPaint());
		}
		else if (mode == 98) {
			VisualCanvas canvas = getCanvas();
			BufferedImage t = canvas.getThumbnail(new Dimension(100, 100));
			c = ComplementaryColors.get(t);
			ImageUtilities.checkinImage(t);
		}
		else {
			c = ColorSwatches.getColors(mode);
		}
		for (int i = 0; i < colorWells.length; i++) {
			if (c[i] != null) {
				colorWells[i].setPaint(c[i]);
				PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY + "." + i, c[i]);
			}
		}
		colorWell1.setSelected(true);
	}

	/**
	 * Null before the wells exist, because the vertical toolbar is built after this frame starts.
	 */
	public Color[] getColors() {
		if (colorWell1 == null) {
			return null;
		}
		return new Color[] { colorWell1.getColor(), colorWell2.getColor(),
		    colorWell3.getColor(), colorWell4.getColor(), colorWell5.getColor(),
		    colorWell6.getColor() };
	}

	/**
	 * Opens a color chooser for the canvas background and applies the choice as an undoable
	 * action.
	 */
	public void setCanvasFill() {
		VisualCanvas canvas = getCanvas();
		ActionManager actionManager = null;
		SelectionModel selectionModel = null;
		DocumentEditor docEditor = null;
		DocumentManager documentManager = getDocumentManager();
		if (documentManager.getSelectedDocumentEditorIndex() != -1) {
			docEditor = documentManager.getSelectedDocumentEditor();
			selectionModel = docEditor.getSelectionModel();
			actionManager = docEditor.getActionManager();
			DocumentNode[] selection = new DocumentNode[] { canvas };
			Paint cp = canvas.getFill();
			// The chooser starts from the current fill when it is a Color, and from white
			// otherwise.
			Color c = Color.white;
			if (cp instanceof Color) {
				c = (Color) cp;
			}
			if (canvasFillChooser == null) {
				canvasFillChooser = new SimpleColorChooserPanel(c);
			}
			canvasFillChooser.setColor(c);
			try {
				canvasFillChooser.load();
			}
			catch (Exception e) {}
			// Only a result of 1 applies the color; any other result leaves the canvas unchanged.
			int i = canvasFillChooser.showDialog(this, Strings.Get("ImageBlenderFrame.CanvasBackgroundColor"), true, false);
			if (i != 1) {
				return;
			}
			Paint p = canvasFillChooser.getSavedColor();
			try {
				com.t4l.action.Action action = new SetFillAction(docEditor.getActionManager()
				    .newActionContext(), selection, p, null);
				// With the fill off, switching it on and setting the color are combined, so one
				// undo restores both.
				if (!canvas.isFillActive()) {
					SetFillAction action2 = new SetFillAction(docEditor.getActionManager()
					    .newActionContext(), selection, SetFillAction.ChangeType.SET_ACTIVE,
					    true);
					action = new CombinedAction(docEditor.getActionManager().newActionContext(),
					    action2, action);
				}
				action.setSelectionAfterAction(selectionModel.getSelection());
				actionManager.perform(action);
			}
			catch (Exception e) {}
		}

	}

	/**
	 * Turns the background fill on or off as an undoable action that keeps the current selection.
	 */
	public void setCanvasFillActive(boolean b) {
		VisualCanvas canvas = getCanvas();
		ActionManager actionManager = null;
		SelectionModel selectionModel = null;
		DocumentEditor docEditor = null;
		DocumentManager documentManager = getDocumentManager();
		if (documentManager.getSelectedDocumentEditorIndex() != -1) {
			docEditor = documentManager.getSelectedDocumentEditor();
			selectionModel = docEditor.getSelectionModel();
			actionManager = docEditor.getActionManager();
			DocumentNode[] selection = new DocumentNode[] { canvas };
			try {
				SetFillAction action = new SetFillAction(docEditor.getActionManager()
				    .newActionContext(), selection,
				    SetFillAction.ChangeType.SET_ACTIVE, b);
				action.setSelectionAfterAction(selectionModel.getSelection());
				actionManager.perform(action);
			}
			catch (LockedException e) {}
		}
	}

	/**
	 * Maps three corners of the canvas to new spots, applies that transform to every top-level
	 * layer, and for turns swaps the canvas size. All of this is one undoable action.
	 */
	private void transformCanvas(int type) {
		VisualCanvas canvas = getCanvas();
		ActionManager actionManager = null;
		SelectionModel selectionModel = null;
		DocumentEditor docEditor = null;
		DocumentManager documentManager = getDocumentManager();
		if (documentManager.getSelectedDocumentEditorIndex() != -1) {
			docEditor = documentManager.getSelectedDocumentEditor();
			selectionModel = docEditor.getSelectionModel();
			actionManager = docEditor.getActionManager();
			DocumentNode[] selection = selectionModel.getSelection();
			Rectangle2D r = canvas.getBounds();
			Point2D oldP1 = new Point2D.Double(r.getX(), r.getY());
			Point2D oldP2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
			Point2D oldP3 = new Point2D.Double(r.getX(), r.getY() + r.getHeight());
			Point2D newP1, newP2, newP3;
			// Example for a 400x300 canvas turned clockwise: (0,0) goes to (300,0), (400,0) to
			// (300,400) and (0,300) to (0,0), so the old top-left ends at the top-right of a
			// 300x400 page.
			if (type == TRANSFORM_ROTATE_CLOCKWISE) {
				newP1 = new Point2D.Double(r.getHeight(), 0);
				newP2 = new Point2D.Double(r.getHeight(), r.getWidth());
				newP3 = new Point2D.Double(0, 0);
			}
			else if (type == TRANSFORM_ROTATE_COUNTER_CLOCKWISE) {
				newP1 = new Point2D.Double(0, r.getWidth());
				newP2 = new Point2D.Double(0, 0);
				newP3 = new Point2D.Double(r.getHeight(), r.getWidth());
			}
			else if (type == TRANSFORM_FLIP_HORIZONTAL) {
				newP1 = new Point2D.Double(r.getWidth(), 0);
				newP2 = new Point2D.Double(0, 0);
				newP3 = new Point2D.Double(r.getWidth(), r.getHeight());
			}
			else if (type == TRANSFORM_FLIP_VERTICAL) {
				newP1 = new Point2D.Double(0, r.getHeight());
				newP2 = new Point2D.Double(r.getWidth(), r.getHeight());
				newP3 = new Point2D.Double(0, 0);
			}
			else {
				throw new IllegalArgumentException("Unrecognized transform type: " + type
				    + ".  Use one of the constants in PxMainImageEditor.");
			}
			AffineTransform t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3,
			    newP1, newP2, newP3);
			DocumentNode obj[] = canvas.getChildArray();
			try {
				Vector actions = new Vector();
				if (obj.length > 0) {
					actions.add(new SetTransformAction(docEditor, obj, t, false, null, null));
				}
				// A turn resizes the canvas to height by width, anchored, except on a square
				// canvas, where the size does not change.
				if (type == TRANSFORM_ROTATE_CLOCKWISE || type == TRANSFORM_ROTATE_COUNTER_CLOCKWISE) {
					MeasuredDimension2D d = new MeasuredDimension2D(r.getHeight(), r
					    .getWidth(), UnitConversion.Unit.PIXELS);
					if (d.getWidth() != d.getHeight()) {
						actions
						    .add(new ResizeCanvasAction(docEditor.getActionManager().newActionContext(),
						        canvas, d, ResizeCanvasAction.Type.ANCHOR, null));
					}
				}
				// The selection is stored both before and after, so undo and redo keep it.
				CombinedAction action = new CombinedAction(docEditor
				    .getActionManager().newActionContext(), actions);
				action.setSelectionAfterAction(selection);
				action.setSelectionBeforeAction(selection);
				actionManager.perform(action);
			}
			catch (LockedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public DefaultTreeModel getTreeModel() {
		return null;
	}

	@Override
	public boolean getMediaLibraryDefaultState(String key) {
		return true;
	}
	
	@Override
	public String[] getMediaLibraryKeys() {
		return null;
	}
	
	/**
	 * Closes the current document, asking to save first.
	 */
	@Override
	protected void closeProject() {
		doClose(true);
	}

   /**
    * The creator string makes addCanvas keep loaded canvases as they are instead of flattening
    * them.
    */
   @Override
	public boolean loadDocument(VisualCanvas documentNode, OpenDocumentJob openJob) {
		return addCanvas(documentNode, openJob, "ImageBlender");
	}

	/** Documents open as tabs of this one frame, so a further document is loaded here too. */
	@Override
	public ApplicationFrame<VisualCanvas> createNewInstance(VisualCanvas documentRoot, OpenDocumentJob openJob) {
		loadDocument(documentRoot, openJob);
		return this;
	}
}
