/*
 * Builds and runs the main editing window for a paged picture document. It places the toolbar,
 * inspector, status bar, storyboard, menus and keyboard bindings, and loads each document into an
 * editor that has its own selection model, action manager and collaboration group. Every toolbar
 * and menu command goes through one ActionListener that dispatches on the event source. Imported
 * and pasted members are normalized before they reach the superclass add, and a custom selection
 * model swaps background or name-box picks for the canvas's main image. Canvas-panel modes and
 * inspector modes push each other through property listeners, with the adjustingModes counter
 * stopping the loop, and updateControls recomputes which actions and menus are enabled and
 * visible.
 */
package com.t4l.ib.pixie;

import com.google.common.collect.Lists;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.Utilities;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.tts.TTS;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Cacheable;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.MouseTracker;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentFileExtension;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.collaboration.CollaborationClient;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.doc.swing.JoinCollaborationGroupJob;
import com.t4l.doc.swing.MagnificationPanel;
import com.t4l.doc.swing.OpenDocumentJob;
import com.t4l.doc.swing.OpenLocationJob;
import com.t4l.doc.swing.OpenNodeJob;
import com.t4l.editor.Editor;
import com.t4l.editor.ProjectEditor;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.export.ExportableFilter;
import com.t4l.export.SitePublisher;
import com.t4l.export.html.HTMLFlattenedSlideshowWriter;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.EffectsActions;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderDocumentParser;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.pixie.editors.PxColorObservableEditor;
import com.t4l.ib.pixie.editors.PxFlipEditor;
import com.t4l.ib.pixie.editors.PxFontEditor;
import com.t4l.ib.pixie.editors.PxGlueEditor;
import com.t4l.ib.pixie.editors.PxGrowEditor;
import com.t4l.ib.pixie.editors.PxSoundEditor;
import com.t4l.ib.pixie.editors.PxTextAlignmentEditor;
import com.t4l.ib.pixie.importPages.PixiePageImporter;
import com.t4l.ib.pixie.preferences.OpenDocumentPreference;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SimpleBatchConverter;
import com.t4l.importFiles.PageImporter;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.ReadOnlyFile;
import com.t4l.io.ResourceMenuItem;
import com.t4l.io.Sandbox;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.math.UnitConversion;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ApplicationLibraryPreference;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.CoolWordsPreference;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.prefs.general.PaintingPreference;
import com.t4l.prefs.general.PerformancePreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.ScalingPreference;
import com.t4l.prefs.general.SoundAndVideoPreference;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.prefs.general.StickerPreference;
import com.t4l.prefs.general.TalkingInterfacePreference;
import com.t4l.prefs.general.TextBoxPreference;
import com.t4l.prefs.general.TextSelectionPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.print.DocumentEditorPrintLayout;
import com.t4l.print.PrintLayout;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.slideshow.SlideShow;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.ClickAction;
import com.t4l.swing.ImageButton;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ReflectionAction;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.ShiftFocusAction;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.DVCameraLibraryObject;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.text.BasicElement;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.PixieMarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTextControls;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.window.WindowMenu;
import com.t4l.wixie.WixieDocumentParser;
import com.t4l.xml.XMLSaxDocumentWrapper;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.functors.NotPredicate;
import org.apache.commons.lang.ArrayUtils;

/**
 * The document viewer, editor and everything.
 */
public class PixieFrame extends ApplicationFrame<Pixie3Document> {

	private static final long serialVersionUID = 1L;

	protected static final String REPEAT_PAGE_OPTION = "PixieFrame.repeatPage";

	protected static final String PRINT_BORDER_OPTION = "PixieFrame.printBorder";
	
	protected static final String HIDE_NAMES_OPTION = "PixieFrame.hideStudentNames";
	
	/**
	 * Export type handed to SitePublisher when PixieFileDocumentEditor publishes to a
	 * K12ShareProjectLocation.
	 */
	public static final String PIXIE_EXPORT_TYPE = "pixie";

	/**
	 * Built on demand by showBatchConverter and reused after that; updateLocale sets it back to
	 * null so the next request builds it again with the new locale's strings.
	 */
	JDialog batchConverterDialog;
	
	public static final String KEY_PREVIEW = "PixiePreview";

	PixieStatusBar statusBar;

	MagnificationPanel magnificationPanel;

	PixieInspectorTabs inspectorTabs;

	/**
	 * Longest-side targets used by setImportScale. Preference "image.scaling.saved" chooses among
	 * them: 4 gives 512, 2 gives 128, 3 gives 64, 0 turns scaling off, and 1 or any other value
	 * falls back to 256.
	 */
	private static final int SUPER_STICKER_SIZE = 512;

	private static final int LARGE_STICKER_SIZE = 256;

	private static final int MEDIUM_STICKER_SIZE = 128;

	private static final int SMALL_STICKER_SIZE = 64;
	
	/**
	 * Placeholder text given to every text box created by addText.
	 */
	public static final String ORIGINAL_TEXT_BOX_TEXT = "Double-click to add text";

	/**
	 * Created in the constructor around actionListener; actionListener compares event sources
	 * against these fields by identity, so they must be built before the toolbar, inspector and
	 * menus that wrap them.
	 */
	public PixieActions actions;

	public EffectsActions effects;

	PixieToolbar toolbar;

	public PixieInspector inspector;

	public boolean canCopyCanvases() {
		return false;
	}

	@Override
	public Inspector getInspector() {
		return inspector;
	}

	public PixieLibraryPanel getLibraryPanel() {
		return libraryPanel;
	}

	public InspectorSheet getSlideshowInspectorSheet() {
		return slideshowInspectorSheet;
	}

	@Override
	public DefaultTreeModel getTreeModel() {
		return null;
	}

	/**
	 * Turns an image dropped on the empty workspace into a new one-page document whose canvas
	 * matches the image size; drops of any other type are ignored.
	 */
	@Override
	public void dropOverEmptyWorkspace(Object obj) {
		if (obj instanceof Image) {
			BufferedImage bi = ImageUtilities.createBufferedImage((Image) obj);
			// When the helper returns the dropped object itself rather than a new image, its
			// pixels are copied into a fresh ARGB image, so the document never edits the caller's
			// image.
			if (bi == obj) {
				// Make sure the BufferedImage we created is modifiable
				BufferedImage bi2 = ImageUtilities.createBufferedImage(bi
						.getWidth(), bi.getHeight(),
						BufferedImage.TYPE_INT_ARGB, true);
				Graphics2D g = bi2.createGraphics();
				g.drawImage(bi, 0, 0, null);
				g.dispose();
				// The original image's resources are released once its pixels have been drawn into
				// the copy.
				bi.flush();
				bi = bi2;
			}
			// The white canvas takes the image's exact pixel size, so a 640 by 480 drop yields a
			// 640 by 480 page.
			VisualCanvas vc = new VisualCanvas(Color.white, bi.getWidth(), bi
					.getHeight());
			vc.add(new VisualImage(bi));
			Pixie3Document doc = new Pixie3Document(vc);
			// getNewDocumentName advances the shared untitled counter, so successive drops are
			// named Untitled, Untitled 2, and so on.
			doc.setName(getNewDocumentName());
			loadDocument(doc, null);
		}
	}

	/**
	 * Stored as the root pane's "inspectorMode" client property; getInspectorMode returns null
	 * until setInspectorMode is first called.
	 */
	public enum InspectorMode {
		DEFAULT, LIBRARY, PAINT
	}

	/**
	 * Reentrancy counter shared by vcpPropertyListener and the root-pane "inspectorMode" listener.
	 * While it is above zero, neither listener pushes its mode change back to the other side,
	 * which would otherwise make panel mode and inspector mode ping-pong.
	 */
	protected int adjustingModes = 0;
	
	protected PixiePaintToolsSheet paintToolsSheet;

	protected InspectorSheet libraryInspectorSheet;

	protected SlideshowInspectorSheet slideshowInspectorSheet;

	protected PixieStoryboard storyboard;

	protected PxGlueEditor glueEditor;

	PixieLibraryPanel libraryPanel;

	int canvasPtr = 0;

	/**
	 * Document editor used for every document this frame loads; it is tied to the frame's document
	 * manager and to roaming preferences.
	 */
	class PixieFileDocumentEditor extends DocumentEditor {
		public PixieFileDocumentEditor(Document document,
				SelectionModel selectionModel, ActionManager actionManager,
				File saveFile, VisualCanvasPanel vcp) {
			super(document, PixieFrame.this.getDocumentManager(), selectionModel,
					actionManager, PreferenceManager.roaming, null, saveFile,
					vcp);
		}

		/**
		 * Outlying members are removed only after the superclass has formatted the node, so each
		 * save drops them from the written document.
		 */
		@Override
		protected void formatForSave(DocumentNode node, TaskDescription taskDescription) {
			super.formatForSave(node, taskDescription);
			PixieFrame.this.removeOutlyingMembers();
		}

		/**
		 * After the superclass reset, the editor's document is taken again from the canvas
		 * currently shown, so a canvas must be displayed when reset runs.
		 */
		@Override
		public void reset() {
			super.reset();
			// re-set the document
			setDocument(getCanvas().getDocument());
		}

		/**
		 * Publishes to a K12ShareProjectLocation with the frame's export options, uses the root
		 * node's name as the HTML title page text, and embeds previews for every canvas.
		 */
		@Override
		public void saveToK12Share(XMLSaxDocumentWrapper xmlSerializable,
				K12ShareProjectLocation htmlLocation, boolean showFeedback,
				TaskDescription taskDescription) {
			PixieExportOptions exportOptions = new PixieExportOptions(PixieFrame.this);
			VisualCanvasSlideShowSettings settings = exportOptions.getSlideShowSettings();
			settings.setHtmlTitlePageText(PixieFrame.this.getDocumentNodeRoot().getName());

			ExportableFilter filter = exportOptions.getExportableFilter();
			SitePublisher publisher = new SitePublisher(PixieFrame.this, PIXIE_EXPORT_TYPE);
			
			// Both HTML and XML are written in one call, using a flattened slideshow writer, the
			// export filter from the options, and the supplied task description for progress.
			publisher.publishHTMLAndXML(null, null, PixieFrame.this.getCanvases(), xmlSerializable,
					MetaInfo.EmbeddedPreviews.ALL_CANVASES, htmlLocation, settings,
					HTMLFlattenedSlideshowWriter.class, filter, showFeedback, true,
					taskDescription);
		}
	}
	
	/**
	 * Single dispatcher for toolbar, menu and inspector commands. It filters out repeats and
	 * presses made during a drag, resolves the Action behind a plain button, stops playing sounds,
	 * then runs the first branch whose action field is identical to the source.
	 */
	ActionListener actionListener = new ActionListener() {
		long lastActionCalled = 0;

		Object lastActionSource;
		Timer loopingErrorTimer;

		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			long currentTime = System.currentTimeMillis();
			// Debounce. For a given source, a second event within 500 ms of the last accepted one
			// is dropped. For example, clicks on the same button at 1000 and 1300 ms run once,
			// while a different button clicked at 1300 ms still runs.
			if (source == lastActionSource
					&& currentTime - lastActionCalled < 500) {
				return;
			}
			// Events that arrive while a mouse button is held are logged and ignored, and they do
			// not update the debounce state.
			if (MouseTracker.isButtonPressed()) {
				System.out.println("an event was triggered while the mouse was pressed: " + e);
				return;
			}
			// The debounce state changes only after both filters pass, so a rejected event never
			// delays the next real click.
			lastActionSource = source;
			lastActionCalled = currentTime;
			// Menu items and ordinary buttons are replaced by their Action, so a menu item and a
			// toolbar button built from the same actions field both match its branch; ImageButtons
			// keep their own identity because they carry their data in client properties.
			if (!(source instanceof ImageButton) && source instanceof AbstractButton) {
				// check to see if the AbstractButton has an Action, and use that instead
				Action action = ((AbstractButton) source).getAction();
				if (action != null) {
					source = action;
				}
			}
			VisualCanvas canvas = getCanvas();
			PixiePreview preview = (PixiePreview) getVisualCanvasPanel();
			// Stays null when the document manager reports no selected editor, that is, a selected
			// index of -1.
			ActionManager actionManager = null;
			DocumentManager documentManager = getDocumentManager();
			if (documentManager.getSelectedDocumentEditorIndex() != -1) {
				actionManager = documentManager.getSelectedDocumentEditor()
						.getActionManager();
			}
			// if anything is playing, stop it once a button is clicked
			stopSounds();
			// The image button's "src" client property holds a URL. It is downloaded to a
			// temporary file, wrapped as a VisualImage named after the button text without its
			// suffix, and loaded as a new document on the event thread.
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
					// invokeAndWait reports whether the load ran; only then is the new editor
					// forced dirty, so the downloaded picture counts as unsaved work.
					if (MiscAWT.invokeAndWait(createLoadDocumentInvocation(
							vi, null, "Unknown", null))) {
						getDocumentManager().getSelectedDocumentEditor()
								.getActionManager().setForcedDirty(true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (source == actions.createBug) {
				Debugger.createNewBug(PixieFrame.this);
			} else if (source == actions.loopingError) {
				// First press starts a 5 second repeating timer that builds and prints a simulated
				// exception each tick; the next press stops it and clears the field, so presses
				// alternate between starting and stopping.
				if (loopingErrorTimer == null) {
					loopingErrorTimer = new Timer(5000, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							String msg = Debugger.Mask.SHOW_DEBUG_MENU
									.isActive() ? "Simulated error. Note the debug menu is visible, so the "
									+ "\"Exit\" button should always be visible in the error dialog."
									: "Simulated error.";
							Exception exception = new Exception(msg);
							exception.printStackTrace();
						}
					});
					loopingErrorTimer.start();
				} else {
					loopingErrorTimer.stop();
					loopingErrorTimer = null;
				}
			} else if (source == actions.talk) {
				// Flips the roaming "application.talking" preference, which PixieSelectionModel
				// reads to decide whether to speak selected objects.
				boolean b = PreferenceManager.roaming.getBoolean(
						"application.talking", false);
				PreferenceManager.roaming.setBoolean("application.talking", !b);
			} else if (source == actions.zoomIn) {
				magnificationPanel.zoomIn();
			} else if (source == actions.zoomOut) {
				magnificationPanel.zoomOut();
			} else if (source == actions.zoomToFit) {
				// The zoom modes are passed to the preview as fixed command strings rather than
				// numbers.
				preview.setZoom("ZOOM TO FIT");
			} else if (source == actions.zoomToActual) {
				preview.setZoom("ZOOM TO 100");
			} else if (source == actions.myK12ShareItem) {
				showMyK12ShareDialog();
			} else if (source == actions.batchConverter) {
				showBatchConverter();
			} else if (source == actions.addText) {
				addText();
			} else if (source == actions.unselect) {
				unselect();
			} else if (source == actions.importPages) {
				// In sandbox mode the generic import is skipped, because initializeMenuBar builds
				// a per-source import submenu there instead.
				if (!Sandbox.isActive()) {
					importPages(ImportDocumentSource.UNKNOWN, null);
				}
			} else if (source == actions.importK12Share) {
				importPages(ImportDocumentSource.K12SHARE, null);
			} else if (source == actions.importCollaboration) {
				importPages(ImportDocumentSource.COLLABORATION, null);
			} else if (source == actions.importActivities) {
				importPages(ImportDocumentSource.ACTIVITIES, null);
			} else if (source == actions.importPics4Learning) {
				importPages(ImportDocumentSource.PICS4LEARNING, null);
			} else if (source == actions.importLocal) {
				importPages(ImportDocumentSource.FILE, null);
			} else if (source == actions.showFromFolder) {
				doSlideShowFromFolder(preview);
			} else if (source == actions.viewStoryboard) {
				// need to clean up any marquee selection first
				boolean fs = FullScreenWindow.isFullScreen();
				// Full screen is left before switching views; remembering that it was on lets the
				// branch refresh controls afterwards, since the view change happened while the
				// full-screen window was up.
				if (fs) {
					FullScreenWindow.dismissFullScreen();
				}
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				// A marquee selection in progress is committed before the storyboard replaces the
				// page view, so pending image edits are applied rather than dropped.
				if (vcp != null && vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE) {
					PixieMarqueeListener l = PixieMarqueeListener.get(vcp,
							PixieMarqueeListener.class);
					l.commitChanges(true);
				}
				// The storyboard always opens with the default inspector.
				setMode("APPLICATION_FRAME_SLIDE_MODE");
				setInspectorMode(InspectorMode.DEFAULT);
				if (fs) {
					updateControls();
				}
			} else if (source == actions.viewPage) {
				// Same full-screen handling as the storyboard branch, but the inspector mode is
				// left as it is.
				boolean fs = FullScreenWindow.isFullScreen();
				if (fs) {
					FullScreenWindow.dismissFullScreen();
				}
				setMode("DEFAULT_APPLICATION_FRAME_MODE");
				if (fs) {
					updateControls();
				}
			} else if (source == actions.viewShow) {
				enterFullscreen();
			} else if (source == actions.libraryInspectorView) {
				// Each of these goes through setInspectorMode, which does nothing if the requested
				// mode is already active.
				setInspectorMode(InspectorMode.LIBRARY);
			} else if (source == actions.defaultInspectorView) {
				setInspectorMode(InspectorMode.DEFAULT);
			} else if (source == actions.paintInspectorView) {
				setInspectorMode(InspectorMode.PAINT);
			}else if (source == actions.undo) {
				// Undo and redo act on the action manager of the selected editor found above.
				actionManager.undo();
			} else if (source == actions.redo) {
				actionManager.redo();
			} else if (source == actions.paste) {
				paste();
			} else if (source == actions.selectAll) {
				selectAll();
			} else if (source == actions.duplicateSelection) {
				doDuplicateSelection();
			} else if (source == actions.glue) {
				doGlue();
			} else if (source == actions.unselect) {
				unselect();
			} else if (source == actions.delete) {
				delete(false);
			} else if (source == actions.copy) {
				copy();
			} else if (source == actions.cut) {
				cut();
			} else if (source == guidesClearItem) {
				doClearGuides();
			} else if (source == actions.arrowTool) {
				// Each tool branch does nothing when the current canvas panel is not a preview.
				if (preview != null) {
					preview.setMode(ScrollablePreview.DEFAULT_MODE);
				}
			} else if (source == actions.selectionTool) {
				if (preview != null) {
					preview.setMode(VisualCanvasPanel.MARQUEE_MODE);
				}
			} else if (source == actions.brushTool) {
				if (preview != null) {
					// The paint tools clear the selection before entering their mode, so object
					// handles are not left over the canvas while painting.
					getSelectionModel().setSelection(null);
					preview.setMode(ImageBlenderPreview.BRUSH_MODE);
				}
			}

			else if (source == actions.floodTool) {
				if (preview != null) {
					getSelectionModel().setSelection(null);
					preview.setMode(ImageBlenderPreview.FLOOD_MODE);
				}
			}

			else if (source == actions.sprayTool) {
				// The spray tool goes through setSprayMode, which resets the preview to default
				// mode before entering stamp mode.
				setSprayMode();
			}

			else if (source == actions.eraserTool) {
				if (preview != null) {
					getSelectionModel().setSelection(null);
					preview.setMode(ImageBlenderPreview.ERASER_MODE);
				}
			} else if (source == actions.shapesTool) {
				if (preview != null) {
					getSelectionModel().setSelection(null);
					preview.setMode(ImageBlenderPreview.SHAPES_MODE);
				}
			} else if (source == actions.addPage) {
				// Adds a page and later restores the current tool mode through the listener set up
				// in doAddPage.
				doAddPage(CanvasAdditionMode.MODE_DEFAULT);
			} else if (source == actions.nextPage) {
				doNextPage();
			} else if (source == actions.prevPage) {
				doPrevPage();
			} else if (source == actions.saveImage) {
				// Outside full screen, when the toolbar offers a save popup, the popup lets the
				// user pick a destination; otherwise a plain save is requested.
				if (!FullScreenWindow.isFullScreen()
						&& toolbar.isSavePopupAvailable()) {
					toolbar.saveWithChoiceButton.showPopupMenu();
				} else {
					getDocumentEditor().requestSave(false);
				}
				return;
			} else if (source == actions.saveLocal) {
				getDocumentEditor().requestSave(false, DocumentEditor.SaveDestination.File);
			} else if (source == actions.saveK12Share) {
				getDocumentEditor().requestSave(false, DocumentEditor.SaveDestination.K12Share);
			} else if (source == actions.saveImageAs && !K12SharePreference.isEnabled() ) {
				// This branch runs only when K12SharePreference is disabled; when it is enabled
				// the source matches none of the later checks and the event does nothing here.
				getDocumentEditor().requestSaveAs(false, DocumentEditor.SaveDestination.File);
			} else if (source == actions.saveAsLocal) {
				// Both Save As destinations call the same five-argument requestSave with true as
				// the last argument; only the destination differs.
				getDocumentEditor().requestSave(false, null,
						DocumentEditor.SaveDestination.File, null, true);
			} else if (source == actions.saveAsK12Share) {
				getDocumentEditor().requestSave(false, null, DocumentEditor.SaveDestination.K12Share, null, true);
			} else if (source == actions.saveCopyAs) {
				// Save Copy As always targets a local file.
				getDocumentEditor().requestSaveAs(false, DocumentEditor.SaveDestination.File);
			} else if (source == actions.saveImageAsTemplate) {
				getDocumentEditor().requestSaveAsTemplate(false);
			} else if (source == actions.openLocal
					|| (source == actions.openImage && !K12SharePreference.isEnabled())) {
				// One handler serves both the explicit local-open action and the generic open
				// action; the generic one counts only when K12SharePreference is off.
				doOpenLocal();
			} else if (source == actions.openK12Share) {
				doOpenK12Share();
			} else if (source == actions.closeImage) {
				doClose(true);
			} else if (source == actions.newDoc) {
				doNewDocument();
			} else if (source == actions.print) {
				doPrint();
			} else if (source == actions.preferences) {
				doPreferences();
			} else if (source == actions.startOver) {
				// When the save model cannot revert, the user is asked to confirm starting over;
				// on confirmation the project is closed and a fresh default document is loaded in
				// its place.
				if (!getDocumentEditor().getSaveModel().canRevert()) {
					// the save model can't revert, so start over with a new default document
					boolean canRevert = DocumentEditor.askToRevert(PixieFrame.this);
					if (!canRevert) {
						return;
					}
					// closeProject removes every editor before loadDocument(null, null) builds the
					// default document from the page preferences.
					closeProject();
					loadDocument(null, null);
					return;
				}
				// Save models that can revert reload the saved state instead.
				getDocumentEditor().requestRevert(false);
			} else if (source == actions.duplicateCanvas) {
				// An index of -1 tells doDuplicateCanvas to use the selected editor's index.
				doDuplicateCanvas(canvas, -1);
			} else if (source == actions.publishCollaborationGroup) {
				doPublishToCollaborationGroup();
			} else if (source == actions.chooseCollaborationGroup) {
				doChooseCollaborationGroup();
			} else if (source == actions.unpublishCollaborationGroup) {
				doUnpublishCollaborationGroup();
			} else if (source == actions.disconnectCollaborationGroup) {
				// The project menu is hidden before disconnecting, so it does not stay open over a
				// group that is going away.
				projectMenu.setVisible(false);
				doDisconnectCollaborationGroup();
			} else if (source == actions.showTeam) {
				doCollaborationBlock();
			} else if (source == actions.resyncCollaborationGroup) {
				doResyncCollaborationGroup();
			}
		}
	};

	/**
	 * Set the inspector mode, switching to it if it's the currently-visible
	 * component. 
	 * @param inspectorMode
	 * 	<code>DEFAULT</code>, <code>LIBRARY</code> or <code>PAINT</code>
	 */
	public boolean setInspectorMode(InspectorMode inspectorMode) {
		// A null mode is rejected outright rather than stored as the client property.
		if (inspectorMode == null) {
			throw new NullPointerException();
		}
		// When the requested mode is already active, the method returns false and changes nothing.
		InspectorMode lastMode = getInspectorMode();
		if (lastMode != null && lastMode.equals(inspectorMode)) {
			return false;
		}
		// putClientProperty fires a property change, so the "inspectorMode" listener from
		// buildDefaultOptionsPanel runs here and, for DEFAULT or LIBRARY, returns the canvas panel
		// to its default mode.
		getRootPane().putClientProperty("inspectorMode",
				inspectorMode);
		// The inspector reselects its visible sheet from the new mode; the library sheet's
		// shouldShow, for instance, reads getInspectorMode.
		inspector.updateSheet();
		// The library and paint sheets need the page editor, so either of them forces the frame
		// out of storyboard mode.
		if ((inspectorMode.equals(InspectorMode.LIBRARY) 
				|| inspectorMode.equals(InspectorMode.PAINT))
				&& !"DEFAULT_APPLICATION_FRAME_MODE".equals(getMode())) {
			setMode("DEFAULT_APPLICATION_FRAME_MODE");
		}
		// For PAINT, a default paint tool is chosen on a later event-thread turn, after the mode
		// change has settled.
		if (InspectorMode.PAINT.equals(inspectorMode)) {
			MiscAWT.invokeLater(new Runnable() { 
				public void run() {
					// When no canvas is loaded yet, the tool is chosen on the first "VisualCanvas
					// Property" change, and that listener removes itself so it fires only once.
					if (getDocumentEditor().getVisualCanvasPanel().getCanvas() == null) {
						// wait for the canvas to load
						getDocumentEditor().getVisualCanvasPanel().addPropertyChangeListener(new PropertyChangeListener() {
							public void propertyChange(PropertyChangeEvent evt) {
								if (evt.getPropertyName().equals("VisualCanvas Property")) {
									paintToolsSheet.selectDefaultPaintTool();
									getDocumentEditor().getVisualCanvasPanel().removePropertyChangeListener(this);
								}
							}
						});
					} else {
						paintToolsSheet.selectDefaultPaintTool();	
					}
				}
			});
			
		}
		// True means the mode actually changed.
		return true;
	}

	/**
	 * Get the inspector mode, one of <code>DEFAULT</code>,
	 * <code>LIBRARY</code> or <code>PAINT</code>.
	 * 
	 * @return the inspector mode
	 */
	public InspectorMode getInspectorMode() {
		// Returns null before any mode has been set.
		return (InspectorMode) getRootPane().getClientProperty(
				"inspectorMode");
	}

	/**
	 * Returns the preview to its default mode and clears tool controls, then opens the folder
	 * slideshow dialog on the event thread.
	 */
	private void doSlideShowFromFolder(PixiePreview preview) {
		if (preview != null) {
			preview.setMode(ScrollablePreview.DEFAULT_MODE);
			unselectControls();
		}
		// The Thread object is only passed to invokeLater as a Runnable and is never started, so
		// the dialog runs on the event-dispatch thread.
		Thread t = new Thread() {
			@Override
			public void run() {
				SlideShow.showDialog(PixieFrame.this,
						Strings.Get("PixieFrame.PictureViewer"));
			}
		};
		MiscAWT.invokeLater(t);
	}

	private void doPreferences() {
		showPreferences();
	}

	/**
	 * Limit on open document editors, read from roaming preference "tab.limit", with a default of
	 * 50.
	 */
	@Override
	protected int getOpenDocumentLimit() {
		return PreferenceManager.roaming.getInt("tab.limit", 50);
	}

	private void setSprayMode() {
		PixiePreview preview = (PixiePreview) getVisualCanvasPanel();
		getSelectionModel().setSelection(null);
		preview.setMode(ScrollablePreview.DEFAULT_MODE, false);
		// ^^^ to reset it even if it's already in DEFAULT_MODE
		preview.setMode(PixiePreview.STAMP_MODE);
	}

	/**
	 * Set by lockButtons; while it is true, further lockButtons calls return without adding
	 * listeners again.
	 */
	private boolean lockedWindow = false;

	/**
	 * Consumes every mouse and mouse-motion event it receives; installed on the glass pane by
	 * lockButtons and removed by unlockButtons.
	 */
	private MouseInputAdapter mouseEventConsumer = new MouseInputAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			e.consume();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			e.consume();
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			e.consume();
		}

		@Override
		public void mouseExited(MouseEvent e) {
			e.consume();
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			e.consume();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			e.consume();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			e.consume();
		}
	};

	/**
	 * Installs the event consumer on the glass pane, so clicks are swallowed while dialogs such as
	 * open or print are in progress.
	 */
	public void lockButtons() {
		if (lockedWindow) {
			return;
		}
		lockedWindow = true;
		getGlassPane().addMouseListener(mouseEventConsumer);
		getGlassPane().addMouseMotionListener(mouseEventConsumer);
	}

	/**
	 * Removes the consumer that lockButtons added; the callers put this in a finally block, so it
	 * also runs when the locked task throws.
	 */
	public void unlockButtons() {
		getGlassPane().removeMouseListener(mouseEventConsumer);
		getGlassPane().removeMouseMotionListener(mouseEventConsumer);
	}

	/**
	 * Gives every VisualMember in the current selection a one-element Negative filter array and
	 * marks it dirty; other selected nodes are skipped, and nothing happens without an editor.
	 */
	public void setFilter() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) {
			return;
		}
		Object[] selection = docEditor.getSelectionModel()
				.getSelection();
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
	 * Time of the last accepted addText request, used for its half-second debounce.
	 */
	long lastAddedText = 0;

	/**
	 * Adds one placeholder text box at the canvas centre and returns to default mode; repeated
	 * requests within 500 ms are ignored.
	 */
	public void addText() {
		// ignore repeated requests within half a second of each other
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastAddedText < 500) {
			return;
		}
		lastAddedText = System.currentTimeMillis();
		// A null centre means either there is no canvas or an unused text box nearby was selected
		// instead, so no new box is made.
		Point2D desiredCenter = getCenterForNewTextBox();
		if (desiredCenter == null) {
			return;
		}
		VisualTextBox textBox = new VisualTextBox(
				ORIGINAL_TEXT_BOX_TEXT, 
				true);
		// Added as a normal object and centred on the point; the existing trailing comment notes
		// that this selects the new box.
		add(textBox, desiredCenter, AddAction.AddType.NORMAL, true); // selects the text box
		getVisualCanvasPanel().setMode(ScrollablePreview.DEFAULT_MODE);
	}

	/**
	 * Returns the canvas centre for a new box, or selects an unused text box found near that
	 * centre (distance 50 passed to getUnusedTextBoxNear) and returns null so addText stops.
	 */
	@Override
	protected Point2D getCenterForNewTextBox() {
		if (getCanvas() == null) {
			return null;
		}
		Point2D desiredCenter = getCanvas().getCenter();
		VisualTextBox tb = getUnusedTextBoxNear(desiredCenter, 50);
		if (tb == null) {
			return desiredCenter;
		}
		
		// since we found an unused text box, don't add a new one,
		// select the existing one instead
		getSelectionModel().setLeadingSelection(tb);
		return null;
	}

	/**
	 * A new parser is created on every call; none is cached.
	 */
	@Override
	public ImageBlenderDocumentParser getDocumentParser() {
		return new ImageBlenderDocumentParser();
	}


	/**
	 * Selects every direct child of the current canvas except the main image, the background image
	 * and the name text box, then focuses the canvas content so key commands act on the selection.
	 */
	@Override
	protected void selectAllObjects() {
		Vector<Object> v = new Vector<Object>();
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas canvas = getCanvas();
		for (int index = 0; index < canvas.getChildCount(); index++) {
			Object child = canvas.getChildAt(index);
			if (!Pixie.isMainImage(child)
					&& !Pixie.isBackgroundImage(child)
					&& !VisualTextBox.isNameTextBox(child)) {
				v.add(child);
			}
		}
		getSelectionModel().setSelection(
				v.toArray(new DocumentNode[v.size()]));
		vcp.getContentPanel().requestFocus();
	}

	/**
	 * Do not allow Netcasts and embedded tables into Pixie.
	 */
	public boolean isMemberSupported(VisualMember m) {
		// Netcasts and tables are rasterized by add; all other member types are kept as objects.
		if (m instanceof VisualNetcast || m instanceof VisualTable) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Remove unsupported interactive features from incoming objects.
	 * @param m the member to "fix".
	 */
	protected void filterUnsupportedFeatures(VisualMember m) {
		// Walks the member and all its descendants, hiding both scrollbars on every scroll pane;
		// the visitor returns true for each node.
		m.accept(new DocumentNodeInterface.Visitor() {
			public boolean visit(DocumentNode node) {
				if (node instanceof VisualScrollPane) {
					// disable the scrollbars
					((VisualScrollPane)node).setHorizontalScrollBarVisible(false);
					((VisualScrollPane)node).setVerticalScrollBarVisible(false);
				}
				return true;
			}
		});
	}

	/**
	 * Normalizes incoming members in place before the superclass adds them: sticker scaling
	 * (skipped for pastes), rasterizing unsupported types, stripping scrollbars, clearing lock,
	 * clone and protect flags, and clip-art marking. Then the panel returns to default mode so the
	 * new objects show their controls.
	 */
	@Override
	public void add(VisualMember[] m, Point2D loc, AddAction.AddType type, boolean center, boolean resize, boolean transparent, TaskDescription taskDescription) {
		VisualComponent c = Pixie.getMainImage(getCanvas());
		// Pasted members keep their size; pasteObjects has already scaled converted clipboard
		// content itself.
		if (type!=AddAction.AddType.PASTED){
			setImportScale(m);
		}
		for (int index = 0; index < m.length; index++) {
			if (!isMemberSupported(m[index])) {
				// The rasterized replacement is written back into the caller's array, so later
				// steps and the superclass see the image rather than the original member.
				m[index] = rasterizeVisualMember(m[index], null);
			}
			filterUnsupportedFeatures(m[index]);
			// Each incoming member arrives editable, not cloneable and not protected, whatever
			// flags it carried in its source.
			m[index].setLocked(false);
			m[index].setCloneable(false);
			m[index].setProtected(false);
			// Marks groups as clip art, recursively, except when pasted.
			fix(m[index], type);
			// When the canvas already has a main image, the "main image" tag is cleared on
			// incoming members, so an imported page's main image cannot compete with the existing
			// one.
			if (c != null) {
				// make sure they're not tagged main image
				m[index].setValue("main image", null);
			}
			
		}
		getVisualCanvasPanel().setMode(ScrollablePreview.DEFAULT_MODE);
		super.add(m, loc, type, center, resize, transparent, taskDescription);
	}

	/**
	 * Recursively marks every VisualGroup in the subtree as clip art, except for pasted content,
	 * which keeps its grouping flags.
	 */
	protected void fix(VisualMember m, AddAction.AddType addType) {
		if (m instanceof VisualGroup && addType != AddAction.AddType.PASTED) {
			((VisualGroup) m).setClipArt(true);
		}
		// Children are visited whatever the parent's type, so groups nested inside non-groups are
		// also marked.
		for (int index = 0; index < m.getChildCount(); index++) {
			fix((VisualMember) m.getChildAt(index), addType);
		}
	}

	/**
	 * Scales imported members to the sticker size chosen in the preferences.
	 * 
	 * @param members The members to modify.
	 */
	public void setImportScale(Object[] members) {
		// Preference "image.scaling.saved", default 2. Zero disables scaling; see the sticker-size
		// constants for how the other values map.
		int skey = PreferenceManager.roaming.getInt(
				"image.scaling.saved", 2);

		if (skey == 0) {
			return;
		}
		// constrain images to the largest size specified by the
		// constant value
		int max = LARGE_STICKER_SIZE;
		// Default 2 gives 128. For example, a 512 by 256 image has ratio 128 / 512 = 0.25 and
		// becomes 128 by 64, and a 64 by 32 image is scaled up by 2 to the same size.
		if (skey == 2) {
			max = MEDIUM_STICKER_SIZE;
		} else if (skey == 3) {
			max = SMALL_STICKER_SIZE;
		} else if (skey == 4) {
			max = SUPER_STICKER_SIZE;
		}
		for (int i = 0; i < members.length; i++) {
			if (members[i] instanceof VisualMember) {
				VisualMember m = (VisualMember) members[i];
				// Scroll panes and text boxes keep their size; other non-member entries in the
				// array are skipped.
				if (m instanceof VisualScrollPane
						|| m instanceof VisualTextBox) {
					continue;
				}
				double ratio = 1;
				// Locked members keep their bounds.
				boolean locked = m.isLocked();
				if (!locked) {
					Rectangle2D mbounds = m.getBounds();
					// The ratio fits the longer side to max exactly, keeping the aspect ratio.
					ratio = max
							/ Math.max(mbounds.getWidth(), mbounds.getHeight());
					// The origin stays put; only width and height change, so the member grows or
					// shrinks from its top-left corner.
					mbounds.setFrame(mbounds.getX(), mbounds.getY(), mbounds
							.getWidth()
							* ratio, mbounds.getHeight() * ratio);
					m.setBounds(mbounds);
				}
			}
		}
	}

	/**
	 * Returns null while the canvas panel has not been created yet.
	 */
	@Override
	public Repaintable getRepaintable() {
		if (getVisualCanvasPanel() == null) {
			// can happen during startup
			return null;
		}
		return getVisualCanvasPanel().getRepaintable();
	}

	/**
	 * Scales each pasted member to fit the current canvas and then centres it there.
	 */
	@Override
	public void layoutPastedObjects(VisualMember[] m) {
		// fit each pasted object on the canvas and center it
		VisualCanvas c = getCanvas();
		for (int index = 0; index < m.length; index++) {
			fitMemberOnCanvas(c, m[index]);
			c.center(m[index]);
		}
	}

	/**
	 * Any existing full-screen window is dismissed first, then the canvas currently shown opens
	 * full screen in default mode.
	 */
	public void enterFullscreen() {

		FullScreenWindow.dismissFullScreen();
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas startCanvas = vcp.getCanvas();
		vcp.showFullScreen(startCanvas, VisualCanvasPanel.DEFAULT_MODE);
	}

	/**
	 * Classifies clipboard entries, converting unknown objects into members in place. Pages and
	 * objects cannot be pasted together; members are pasted as one batch and pages through
	 * addCanvas.
	 */
	@Override
	public void pasteObjects(Object[] obj) {
		int canvasCtr = 0;
		int memberCtr = 0;

		for (int index = 0; index < obj.length; index++) {
			if (obj[index] != null) {
				// Any canvas group on the clipboard aborts the whole paste with an error dialog,
				// before anything is added.
				if (obj[index] instanceof VisualCanvasGroup) {
					MessageDialog
							.showErrorDialog(
									this,
									Strings
											.getDefaultStrings()
											.getString(
													"PixieFrame.CannotPaste"));
					return;
				}
				// Pages and members are only counted in this pass; arrays of members count each
				// element.
				if (obj[index] instanceof VisualCanvas) {
					canvasCtr++;
				} else if (obj[index] instanceof VisualMember) {
					memberCtr++;
				} else if (obj[index] instanceof VisualMember[]) {
					memberCtr += ((VisualMember[]) obj[index]).length;
				} else {
					// Other objects are converted with createVisualMember, and the resulting array
					// replaces the entry so the second pass can collect it.
					Object oldObject = obj[index];
						obj[index] = null;
						try {
							VisualMember[] m = VisualMember
								.createVisualMember(oldObject, null);
							obj[index] = m; // store all the visual members in the clipboard
							// Converted content is scaled and centred here, since the later add
							// uses the PASTED type and skips both.
							setImportScale(m);
							layoutPastedObjects(m);
							// increment memberCtr by the number of new visual members created
							memberCtr += m.length;
						} catch (Exception e) {
							ErrorManager.println(e);
						}
						// A failed or missing conversion leaves the entry null, which stops the
						// paste with a clipboard error.
						if (obj[index] == null) {
							System.err.println("Unsupported object class: "
									+ oldObject.getClass().getName());
							MessageDialog
									.showErrorDialog(
											this,
											Strings
													.getDefaultStrings()
													.getString(
															"PixieFrame.CannotReadClipboard"));
							return;
						}
				}
			}
		}
		// nothing to paste
		if (memberCtr == 0 && canvasCtr == 0) {
			return;
		}
		// A mix of pages and objects is rejected, because there is no single place to put both.
		if (memberCtr != 0 && canvasCtr != 0) {
			System.err
					.println("Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)\n"
							+ "memberCtr = "
							+ memberCtr
							+ " canvasCtr = "
							+ canvasCtr);
			MessageDialog
					.showErrorDialog(
							this,
							Strings
									.getDefaultStrings()
									.getString(
											"PixieFrame.CannotPasteClipboard"));
			return;
		}
		if (memberCtr > 0) {
			// The counter is reset and reused as the write index. For example, entries [member,
			// array of 2] fill a 3-element array in clipboard order.
			VisualMember[] m = new VisualMember[memberCtr];
			memberCtr = 0;
			for (int index = 0; index < obj.length; index++) {
				if (obj[index] instanceof VisualMember) {
					m[memberCtr++] = (VisualMember) obj[index];
				} else if (obj[index] instanceof VisualMember[]) {
					VisualMember[] array = (VisualMember[]) obj[index];
					for (int j = 0; j < array.length; j++) {
						m[memberCtr++] = array[j];
					}
				}
			}
			// Added as PASTED without centring, resizing or transparency, so add keeps the sizes
			// set earlier.
			add(m, null, AddAction.AddType.PASTED, false, false, false);
		}
		if (canvasCtr > 0) {
			VisualCanvas[] c = new VisualCanvas[canvasCtr];
			canvasCtr = 0;
			for (int index = 0; index < obj.length; index++) {
				if (obj[index] instanceof VisualCanvas) {
					c[canvasCtr++] = (VisualCanvas) obj[index];
				}
			}
			// Pages go through the default canvas-addition mode.
			addCanvas(c, ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT, true);
		}
	}

	/**
	 * New pages go into the root document's page group, or nowhere when no document is loaded.
	 */
	@Override
	protected VisualCanvasGroup getNewCanvasDestination() {
		Pixie3Document doc = getDocumentNodeRoot();
		if (doc == null) {
			return null;
		}
		return doc.getPixiePageGroup();
	}

	/**
	 * Shows a local open dialog filtered to images and the supported document formats, then opens
	 * the chosen file in the background.
	 */
	public void openLocal() {
		// only open if there are fewer editors than the document limit
		int editorCount = getDocumentManager().getDocumentEditorCount();
		// When the editor count has reached the document manager's limit, the manager reports it
		// and no dialog is shown.
		if (editorCount >= getDocumentManager().getDocumentLimit()) {
			getDocumentManager().documentLimitExceeded();
			return;
		}
		CombinedFilenameFilter filter = new CombinedFilenameFilter(
				Tech4Learning.getSupportedFilesText(),
				Tech4Learning.getGraphicImageFileFilter(), 
				Tech4Learning.getPixie3FileFilter(),
				Tech4Learning.getPixie4FileFilter(),
				Tech4Learning.getPixieMobileFileFilter(),
				Tech4Learning.getWixieFileFilter());
		File file = MiscFileDialog.openFileDialog(null, this, filter, Strings
				.Get("PixieFrame.OpenImage"), Strings
				.Get("PixieFrame.PixieFiles"));
		// If the dialog yields null, the one-element array is not empty, and open's loop skips the
		// null entry, so nothing is loaded.
		open(new Object[] { file });
	}
	
	/**
	 * Adds two hooks to the standard load: one plays the page sound once the first canvas appears,
	 * and one opens the library when the document asks for it.
	 */
	@Override
	public ApplicationFrame<Pixie3Document>.LoadDocumentInvocation createLoadDocumentInvocation(
			DocumentNode documentNode, OpenDocumentJob openDocJob,
			String creatorName, TaskDescription taskDescription) {
		ApplicationFrame<Pixie3Document>.LoadDocumentInvocation i = super
				.createLoadDocumentInvocation(documentNode, openDocJob,
						creatorName, taskDescription);
		i.addHook(new LoadDocumentHook() {
			@Override
			public void run(ApplicationFrame<Pixie3Document> appFrame,
					Pixie3Document newDocument, OpenDocumentJob openDocJob) {
				// Sound plays only when preference "image.soundplay" (default true) is on, the
				// document does not open full screen, the load is not a revert, and the last open
				// call passed exactly one file.
				boolean shouldPlay = PreferenceManager.roaming
						.getBoolean("image.soundplay", true);
				boolean openFullScreen = ProjectEditor
						.isOpenFullscreen(newDocument);
				if (openFullScreen) {
					shouldPlay = false;
				}
				if (!openDocJob.isReverting() && shouldPlay
						&& openingFilesCount == 1) {
					final PixieFrame finalFrame = (PixieFrame) appFrame;
					final PixiePreview preview = (PixiePreview) finalFrame
							.getVisualCanvasPanel();
					// Waits for the preview's first "VisualCanvas Property" change, because the
					// sound editor has nothing to play before a canvas is shown.
					preview.addPropertyChangeListener(new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							if ("VisualCanvas Property".equals(evt
									.getPropertyName())) {
								Runnable r = new Runnable() {
									@Override
									public void run() {
										// only play sound if the mode is
										// set to DEFAULT_MODE
										if (preview.getMode() == ScrollablePreview.DEFAULT_MODE) {
											PxSoundEditor px = finalFrame.inspector
													.getSoundEditor();
											if (px != null) {
												px.playSound();
											}
										}
									}
								};
								MiscAWT.invokeLater(r);
								// The listener removes itself after the first canvas change, so
								// later page changes do not replay the sound through this hook.
								preview
										.removePropertyChangeListener(this);
							}
						}
					});
				}
			}});
		// A document whose "showLibraryOnOpen" value is Boolean.TRUE opens with the library
		// inspector; null or false leaves the mode alone.
		i.addHook(new LoadDocumentHook() {
			@Override
			public void run(ApplicationFrame<Pixie3Document> appFrame,
					Pixie3Document newDocument, OpenDocumentJob openDocJob) {
				Boolean showLibrary = (Boolean) newDocument.getValue("showLibraryOnOpen");
				if (Boolean.TRUE.equals(showLibrary)) {
					// Deferred to a later event-thread turn so the mode is applied after loading
					// has finished.
					MiscAWT.invokeLater(new Runnable() {

						@Override
						public void run() {
							((PixieFrame)appFrame).setInspectorMode(InspectorMode.LIBRARY);
						}});
				}
			}
		});
		return i;
	}

	/**
	 * Opens dropped or chosen items on a background thread named "loading objects"; a null or
	 * empty array is treated as a user cancel.
	 */
	public void open(Object[] nfcArray) {
		if (ArrayUtils.isEmpty(nfcArray)) {
			throw new UserCancelledException();
		}
			// Collects files from files, folders and downloaded URLs, then hands the whole list to
			// open(File[]) in one call.
			Runnable loadObjects = new Runnable() {
				public void run() {
					Vector<File> openList = new Vector<File>();
					TaskDescription td = null;
					for (int index = 0; index < nfcArray.length; index++) {
						Object nfcObject = nfcArray[index];
						// The task description exists only after the first URL download, so
						// progress is reported only from then on.
						if (td != null) {
							td.setMaximum(nfcArray.length);
							td.setProgress(index);
						}
						// A dragged member is loaded synchronously on the event thread and the
						// runnable returns at once, so only the first member of a drop opens and
						// the remaining entries are ignored.
						if (nfcObject instanceof VisualMember) {
							// Load document in AWT thread because Frame
							// creation may occur
							MiscAWT
									.invokeAndWait(createLoadDocumentInvocation(
											(DocumentNode) nfcObject, null, "", td));
							// Only open one canvas when opening canvas from
							// drag and drop
							return;
						} else if (nfcObject instanceof File) {
							File f = (File) nfcObject;
							// A folder contributes its image files, not the folder itself.
							if (MiscIO.isDirectory(f, false)) {

								File[] list = f
										.listFiles((FilenameFilter) Tech4Learning
												.getGraphicImageFileFilter());
								// Natural ordering puts names like img2 before img10, so pages
								// follow numeric order.
								Arrays.sort(list, new NaturalFileComparator(true));
								for (int i = 0; i < list.length; i++) {
									// we want to ignore directories and
									// hidden files
									boolean isFile = list[i].isFile();
									boolean isHidden = list[i].isHidden();
									boolean canRead = list[i].canRead();
									// Subfolders, hidden files and unreadable files are left out.
									if (isFile && !isHidden && canRead) {
										openList.add(list[i]);
									}
								}
							} else {
								openList.add(f);
							}
						} else if (nfcObject instanceof ExtendedURL) {
							URL url = ((ExtendedURL) nfcObject).getURL();

							String name = ((ExtendedURL) nfcObject).getName();
							if (name == null) {
								name = MiscIO.getFileName(url);
							}
							// One progress task is created lazily and shared by all URL downloads
							// in this call.
							if (td == null) {
								td = createTaskDescription(
										"",
										Strings
												.Get("ApplicationFrame.OpeningDocumentTitle"));
							}
							td.setNote(Strings.Get(
									"IO.DownloadingFileMessageColon", name));

							td.setProgress(0);
							File f = null;
							try {
								// A failed download is logged unless the user cancelled, and it
								// leaves f null so the URL is skipped.
								f = MiscIO.downloadURL(url, null, td);
							} catch (Exception e) {
								if (!td.isCancelled()) {
									e.printStackTrace();
								}
							} finally {
								// The cancellation check runs in finally, so it happens after a
								// failed download as well as a successful one.
								td.checkCancellation();
								td.setProgress(0);
							}
							if (f != null) {
								// Downloads are wrapped read-only and take the URL's display name,
								// or the name derived from the URL, instead of the temporary file
								// name.
								ReadOnlyFile loadedFile = new ReadOnlyFile(f);
								loadedFile.setName(name);
								openList.add(loadedFile);
							}
						 }						
					}
					// The task is finished only when a URL created it.
					if (td != null) {
						td.setProgress(0);
						td.finish();
					}
					// All collected files are opened in a single call, so openingFilesCount
					// reflects the whole batch.
					if (openList.size() > 0) {
						PixieFrame.this.open(openList
								.toArray(new File[openList.size()]));
					}
				}
			};
			// Runs off the event thread so downloads and folder listings do not block the UI.
			Thread t = new Thread(loadObjects, "loading objects");
			t.start();
	}

	/**
	 * The number of files passed to the most recent call to open.
	 */
	int openingFilesCount = 0;
	
	
	RecentDocumentMenu recentDocMenu;
	
	/**
	 * A null array counts as zero files.
	 */
	@Override
	public void open(File[] files) {
		openingFilesCount = 0; 
		if (files != null) {
			openingFilesCount = files.length;
		}
		super.open(files);
	}

	/**
	 * Files whose suffix none of the listed filters accepts, and a null file, are silently not
	 * opened.
	 */
	@Override
	public void openDocument(File file) {
		String suffix = file == null ? null : MiscIO.getSuffix(file);
		if (file != null 
				&& (Tech4Learning.getGraphicImageFileFilter().acceptsExtension(suffix) 
						|| Tech4Learning.getPixie3FileFilter().acceptsExtension(suffix) 
						|| Tech4Learning.getPixie4FileFilter().acceptsExtension(suffix) 
						|| Tech4Learning.getPixieMobileFileFilter().acceptsExtension(suffix)
						|| Tech4Learning.getWixieFileFilter().acceptsExtension(suffix))) {
			super.openDocument(file);
		}
	}
	
	/**
	 * A file is recorded in the recent-documents list when its suffix matches one of three
	 * document types (case-insensitive) or the image filter accepts it.
	 */
	@Override
	public boolean isFileAddedToRecentDocuments(Object obj, File file) {
		String suffix = MiscIO.getSuffix(file);
		if (suffix.equalsIgnoreCase(Tech4Learning.PIXIE_2_FILE) ||
			suffix.equalsIgnoreCase(Tech4Learning.PIXIE_3_FILE) ||
			suffix.equalsIgnoreCase(Tech4Learning.PIXIE_4_FILE) ||
			 Tech4Learning.getGraphicImageFileFilter().accept(file.getParentFile(), file.getName())) {
				return(true);
		 }
		return(false);
	}
	
	/**
	 * Wraps whatever node was loaded into a Pixie3Document. Documents pass through, single
	 * canvases and canvas groups are wrapped, an image becomes the main image of a page its size,
	 * and any other member is first rendered to an image. Other node types print a message and
	 * return null.
	 */
	@Override
	public Pixie3Document convertNodeToApplicationFormat(
			DocumentNode node, String name, OpenDocumentJob openDocJob) {
		Pixie3Document newDocument = null;
		if (node instanceof Pixie3Document) {
			newDocument = (Pixie3Document) node;
		} else if (node instanceof VisualCanvas) {
			// A lone canvas becomes a one-page document named after the canvas.
			VisualCanvas canvas = (VisualCanvas) node;
			newDocument = new Pixie3Document(canvas);
			newDocument.setName(canvas.getName());
		} else if (node instanceof VisualCanvasGroup) {
			// Every canvas of the group becomes a page, and the group's name becomes the document
			// name.
			VisualCanvasGroup group = (VisualCanvasGroup) node;
			newDocument = new Pixie3Document(group.getAllCanvases());
			newDocument.setName(group.getName());
		} else if (node instanceof VisualImage) {
			// The page is sized to the image bounds, and the image is moved from its bounds to a
			// same-size rectangle at the origin. Bounds at (30, 40) sized 200 by 100 give a 200 by
			// 100 page and a destination of (0, 0, 200, 100).
			VisualImage m = (VisualImage) node;
			Rectangle2D bounds = m.getBounds();
			// Bounds are truncated to whole pixels, so a width of 200.7 gives a 200-pixel page.
			VisualCanvas newCanvas = new VisualCanvas(Color.white, (int) bounds
					.getWidth(), (int) bounds.getHeight());
			Rectangle2D destBounds = new Rectangle2D.Double(0, 0, bounds
					.getWidth(), bounds.getHeight());
			AffineTransform transform = AffineTransformUtils.createTransform(
					bounds, destBounds);

			m.setTransform(transform);

			// An explicit name wins for the page; otherwise the image's own name is used.
			if (name != null) {
				newCanvas.setName(name);
			} else {
				newCanvas.setName(m.getName());
			}
			// Tagging the image as main image is what the selection model, select-all and delete
			// logic rely on to treat it specially.
			m.setValue("main image", Boolean.TRUE);
			newCanvas.add(m, true);
			newDocument = new Pixie3Document(newCanvas);
			newDocument.setName(m.getName());
		} else if (node instanceof VisualMember) {
			// Any other member is rendered into a bitmap first and then handled like the image
			// case.
			BufferedImage bi = MiscAWT.paint(new Object[] { node }, null, false,
					false, true);
			VisualImage m = new VisualImage(bi);
			Rectangle2D bounds = m.getBounds();
			VisualCanvas newCanvas = new VisualCanvas(Color.white, (int) bounds
					.getWidth(), (int) bounds.getHeight());
			Rectangle2D destBounds = new Rectangle2D.Double(0, 0, bounds
					.getWidth(), bounds.getHeight());
			AffineTransform transform = AffineTransformUtils.createTransform(
					bounds, destBounds);
			m.setTransform(transform);

			if (name != null) {
				newCanvas.setName(name);
			} else {
				// Unnamed pages share the static untitled counter. With the counter at 0, the page
				// becomes Untitled (counter 1) and getNewDocumentName then names the document
				// Untitled 2 (counter 2).
				emptyCanvasCounter++;
				if (emptyCanvasCounter < 2) {
					newCanvas.setName(Strings.Get("PixieFrame.Untitled"));
				} else {
					newCanvas.setName(Strings.Get("PixieFrame.Untitled") + " "
							+ emptyCanvasCounter);
				}
			}
			m.setValue("main image", Boolean.TRUE);
			newCanvas.add(m, true);
			newDocument = new Pixie3Document(newCanvas);
			newDocument.setName(getNewDocumentName());
		} else {
			// Unrecognized node types are reported on stderr and the method returns null.
			System.err.println("Trying to load object of type "
					+ node.getClass());
		}
		return newDocument;
	}

	/**
	 * Pushes the new locale into every page as well as the project menu; a null canvas array is
	 * allowed.
	 */
	@Override
	public void updateLocale(Locale newLocale) {
		super.updateLocale(newLocale);
		VisualCanvas[] canvases = getCanvases();
		for (int i = 0; canvases != null && i < canvases.length; i++) {
			canvases[i].updateLocale(newLocale);
		}
		// Dropping the dialog makes showBatchConverter build it again with the new strings.
		batchConverterDialog = null;
		projectMenu.updateLocale(newLocale);
		System.out.println("updating Pixie locale to " + newLocale);
	}

	/**
	 * Counts nested updateControls calls; the finally block there keeps it balanced even when an
	 * update throws.
	 */
	int adjustingControls = 0;

	/**
	 * Recomputes enablement and visibility for actions, menus and child panels from the current
	 * editor, selection, collaboration group and view mode, then refreshes the title. It tolerates
	 * having no editor, in which case almost everything is disabled.
	 */
	@Override
	public void updateControls() {
		adjustingControls++;
		try {
		DocumentEditor docEditor = getDocumentEditor();
		SelectionModel selectionModel = docEditor == null ? null : docEditor.getSelectionModel();
		ActionManager actionManager = docEditor == null ? null : docEditor.getActionManager();
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		// With no editor, an empty selection stands in, so the loops below run zero times.
		DocumentNode[] selection = selectionModel == null ? new DocumentNode[0] : selectionModel.getSelection();
		CollaborationGroup collabGroup = getCollaborationGroup();
		Pixie3Document doc = getDocumentNodeRoot();
		// Three collaboration states. A LocalCollaborationGroup means local; a networked group
		// whose owner equals self means networked and mine; any other networked group means
		// networked and shared. With no editor all three are false.
		boolean isLocal = docEditor != null && collabGroup instanceof LocalCollaborationGroup;
		boolean isNetworkedAndMine = docEditor != null && collabGroup != null && !isLocal && getCollaborationGroup().getOwner().equals(getCollaborationGroup().getSelf());
		boolean isNetworkedAndShared = docEditor != null && collabGroup != null && !isLocal && !isNetworkedAndMine;
		boolean isDirty = actionManager == null ? false : actionManager.isDirty();
		boolean canUndo = actionManager == null ? false : actionManager.canUndo();
		boolean canRedo = actionManager == null ? false : actionManager.canRedo();
		boolean slideShow = isInSlideShow();
		boolean docOpen = docEditor != null;
		// Save needs unsaved changes; Save As, Save Copy As, template save and print only need an
		// open document.
		actions.saveImage.setEnabled(isDirty && docOpen);
		actions.saveImageAs.setEnabled(docOpen);
		actions.saveCopyAs.setEnabled(docOpen);
		actions.saveImageAsTemplate.setEnabled(docOpen);
		actions.print.setEnabled(docOpen);
		
		// The destination-specific save actions follow the enablement of their generic
		// counterparts.
		actions.saveAsK12Share.setEnabled(actions.saveCopyAs.isEnabled());
		actions.saveAsLocal.setEnabled(actions.saveCopyAs.isEnabled());
		actions.saveK12Share.setEnabled(actions.saveImage.isEnabled());
		actions.saveLocal.setEnabled(actions.saveImage.isEnabled());

		// Menu visibility is set only after initializeMenuBar has built fileMenu.
		if (fileMenu != null) {
			boolean allowsCollab = CollaborationPreference.isEnabled();
			actions.publishCollaborationGroup.setEnabled(allowsCollab && isLocal);
			actions.unpublishCollaborationGroup.setEnabled(allowsCollab && isNetworkedAndMine);
			actions.disconnectCollaborationGroup.setEnabled(allowsCollab && isNetworkedAndShared);
			actions.resyncCollaborationGroup.setEnabled(allowsCollab && isNetworkedAndShared);
			// Collaboration items appear only when CollaborationPreference is enabled, and then
			// only for the matching state; for example, publish shows only for a local document.
			MiscAWT.setVisible(fileMenu, actions.publishCollaborationGroup, allowsCollab && isLocal);
			MiscAWT.setVisible(fileMenu, actions.unpublishCollaborationGroup, allowsCollab && isNetworkedAndMine);
			MiscAWT.setVisible(fileMenu, actions.disconnectCollaborationGroup, allowsCollab && isNetworkedAndShared);
			MiscAWT.setVisible(fileMenu, actions.chooseCollaborationGroup, allowsCollab);
			MiscAWT.setVisible(fileMenu, actions.showTeam, allowsCollab && isNetworkedAndMine);
			MiscAWT.setVisible(fileMenu, actions.resyncCollaborationGroup, allowsCollab && isNetworkedAndShared);
			// When collaboration is allowed and the document is networked, Save Copy As replaces
			// Save As, so a shared document is not re-homed by mistake.
			boolean showSaveCopyAs = allowsCollab && !isLocal;
			MiscAWT.setVisible(fileMenu, actions.saveImageAs, !showSaveCopyAs);
			MiscAWT.setVisible(fileMenu, actions.saveCopyAs, showSaveCopyAs);
			// The toolbar's popup availability decides between the single save item and the
			// save-destination submenu.
			MiscAWT.setVisible(saveMenuItem, !toolbar.isSavePopupAvailable());
			MiscAWT.setVisible(saveChoiceMenu, toolbar.isSavePopupAvailable());
			MiscAWT.setVisible(openSubmenu, K12SharePreference.isEnabled());
			MiscAWT.setVisible(openMenuItem, !K12SharePreference.isEnabled());
			// The import items exist only when initializeMenuBar ran in sandbox mode, hence the
			// null checks.
			if(importCollaborationMenuItem != null){
				MiscAWT.setVisible(importCollaborationMenuItem, allowsCollab);
			}
			MiscAWT.setVisible(saveAsMenuItem, !K12SharePreference.isEnabled() && !showSaveCopyAs);
			MiscAWT.setVisible(saveCopyMenuItem, !K12SharePreference.isEnabled() && showSaveCopyAs);
			MiscAWT.setVisible(saveAsSubmenu, K12SharePreference.isEnabled() && !showSaveCopyAs);
			MiscAWT.setVisible(saveCopySubmenu, K12SharePreference.isEnabled() && showSaveCopyAs);
			if(importK12ShareMenuItem != null) {
				MiscAWT.setVisible(importK12ShareMenuItem, K12SharePreference.isEnabled());
			}
			if (importPics4LearningMenuItem != null) {
				MiscAWT.setVisible(importPics4LearningMenuItem, Application.isPics4LearningAllowed);
			}
		}

		// The team action is enabled only for a networked group the user owns.
		actions.showTeam.setEnabled(isNetworkedAndMine);
		
		boolean allowCloseAndDuplicate = docEditor != null;
		actions.closeImage.setEnabled(allowCloseAndDuplicate);
		actions.duplicateCanvas.setEnabled(allowCloseAndDuplicate);
		actions.currentProject.setEnabled(docEditor != null);
		// True when the only selected node is a canvas and the document has exactly one page; that
		// last page cannot be deleted.
		boolean isOnlyPageSelected = selection.length == 1 && selection[0] instanceof VisualCanvas && doc != null && doc.getPixiePageGroup().getCanvasCount() == 1;
		boolean isLocked = false;
		boolean canDelete = docEditor != null && !isOnlyPageSelected;
		boolean canCopy = docEditor != null;
		boolean canSelectAll = docEditor != null;
		boolean canDuplicate = false;
		boolean canUnselect = false;
		boolean canStartOver = false;
		boolean canPaste = false;
		boolean canUseLibrary = docEditor != null;
		boolean canGlue = false;

		// Start Over needs unsaved changes and a local document.
		canStartOver = isDirty && ( isLocal );
		canPaste = docEditor != null;
		// Glue follows the glue editor's own visibility test, or is off before that editor exists.
		canGlue = glueEditor == null ? false : glueEditor.shouldShow();
		// Outside marquee mode, enablement comes from the selected objects themselves.
		if (vcp != null && vcp.getMode() != PixiePreview.MARQUEE_MODE) {

			for (int i = 0; i < selection.length; i++) {
				// Ordinary objects enable duplicate and unselect; any main image, background image
				// or name text box in the selection disables delete and cut for the whole
				// selection.
				if (!Pixie.isMainImage(selection[i]) 
						&& !Pixie.isBackgroundImage(selection[i])
						&& !VisualTextBox.isNameTextBox(selection[i])
						) {
					// these are the members the user can
					// delete/cut/copy/duplicate
					canDuplicate = true;
					canUnselect = true;
				} else {
					// disable menuItems that do not
					// operate on background image main image
					canDelete = false;
				}
				// Once a locked member has been seen, lock and protect checks stop. A protected
				// member seen before it also disables delete, so any locked or protected member in
				// the selection leaves delete off.
				if (!isLocked) {
					// at this point, didn't encounter a locked object,
					// so continue checking
					if (selection[i] instanceof VisualMember) {
						if (((VisualMember) selection[i]).isLocked()) {
							isLocked = true;
							canDelete = false;
						}
						if (((VisualMember) selection[i]).isProtected()) {
							canDelete = false;
						}
					}
				}
			}
		} else if (vcp != null && vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE) {
			// In marquee mode, the pixel selection decides editing commands, and Select All stays
			// available even with nothing selected.
			MarqueeListener ml = VisualComponentControls.get(vcp, MarqueeListener.class);
			boolean hasSelection = ml.hasSelection();
			canDelete = hasSelection;
			canDuplicate = hasSelection;
			canCopy = hasSelection;
			canUnselect = hasSelection;
			canSelectAll = true;
		}

		// On macOS these root-pane client properties drive the window's modified marker and the
		// document file shown in the title bar.
		getRootPane().putClientProperty("Window.documentModified",
				new Boolean(isDirty));
		DocumentEditor.AbstractSaveModel saveModel = docEditor == null ? null : docEditor.getSaveModel();
		File savedFile = saveModel instanceof DocumentEditor.FileSaveModel ? ((DocumentEditor.FileSaveModel) saveModel)
				.getFile()
				: null;
		getRootPane().putClientProperty("Window.documentFile", savedFile);

		actions.copy.setEnabled(canCopy);
		actions.cut.setEnabled(canDelete);
		actions.delete.setEnabled(canDelete);
		actions.duplicateSelection.setEnabled(canDuplicate);
		actions.glue.setEnabled(canGlue);
		actions.selectAll.setEnabled(canSelectAll);
		actions.unselect.setEnabled(canUnselect);
		actions.undo.setEnabled(canUndo);
		actions.redo.setEnabled(canRedo);
		actions.paste.setEnabled(canPaste);
		actions.startOver.setEnabled(canStartOver);
		if (libraryPanel != null) {
			libraryPanel.setEnabled(canUseLibrary);
		}

		VisualCanvas vc = getCanvas();
		boolean showDocumentViewItems = true;
		// Without a canvas, or during a slideshow, rulers, units and guides items are disabled.
		if (slideShow || vc == null) {
			// disable page view items and the "Ruler Units" submenu
			showDocumentViewItems = false;
		}
		// The view items form a button group; only the active one is checked.
		boolean vp = "DEFAULT_APPLICATION_FRAME_MODE".equals(getMode());
		boolean vs = "APPLICATION_FRAME_SLIDE_MODE".equals(getMode());
		viewPageItem.setSelected(vp);
		// The shortcut moves to whichever of page and storyboard view is not active, so the same
		// key toggles between them.
		if (vp) {
			viewPageItem.setAccelerator(null);
		} else {
			viewPageItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J,
					ActionList.shortcutKeyMask));
		}
		viewStoryboardItem.setSelected(vs);
		if (vs) {
			viewStoryboardItem.setAccelerator(null);
		} else {
			viewStoryboardItem.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_J, ActionList.shortcutKeyMask));
		}
		// Full-screen view needs a document, and its check mark mirrors the real full-screen
		// state.
		viewFullscreenItem.setEnabled(doc != null);
		viewFullscreenItem.setSelected(FullScreenWindow.isFullScreen());

		rulersItem.setEnabled(showDocumentViewItems && docEditor != null);
		rulersItem.setSelected(areRulersVisible());
		// Without a canvas, units show as pixels.
		UnitConversion.Unit units = vc == null ? UnitConversion.Unit.PIXELS : vc.getUnits();

		pixelsMenuItem.setSelected(units == UnitConversion.Unit.PIXELS);
		percentsMenuItem.setSelected(units == UnitConversion.Unit.PERCENTAGE);
		inchesMenuItem.setSelected(units == UnitConversion.Unit.INCHES);
		centimetersMenuItem.setSelected(units == UnitConversion.Unit.CENTIMETERS);

		Guides guides = vc == null ? null : vc.getGuides(); 

		// The guides items are enabled from their own current selection states before those states
		// are synced from the canvas guides below.
		boolean guidesActive = guidesItem.isSelected();
		boolean guidesLocked = guidesLockItem.isSelected();
		boolean guidesExist = guides != null && guides.getGuidesCount() > 0;
		// Clear needs guides visible, unlocked and existing; Lock and Snap need them visible and
		// existing; Show needs them to exist.
		guidesClearItem.setEnabled(showDocumentViewItems && guidesActive && !guidesLocked && guidesExist);
		guidesLockItem.setEnabled(showDocumentViewItems && guidesActive && guidesExist);
		guidesSnapItem.setEnabled(showDocumentViewItems && guidesActive && guidesExist);
		guidesItem.setEnabled(showDocumentViewItems && guidesExist);
		unitsMenu.setEnabled(showDocumentViewItems && areRulersVisible());
		// The check marks follow the canvas guides' own state, so each page shows its own
		// settings.
		if (guides != null) {
			guidesItem.setSelected(guides.areVisible()); 
			guidesLockItem.setSelected(guides.areLocked()); 
			guidesSnapItem.setSelected(guides.isGuideSnapOn()); 
		}
		boolean isEditView = "DEFAULT_APPLICATION_FRAME_MODE".equals(getMode());
		actions.importPages.setEnabled(docEditor != null);

		actions.addPage.setEnabled(docEditor != null);
		// Text can be added only in page view, not in the storyboard.
		actions.addText.setEnabled(docEditor != null && isEditView);
		actions.importLocal.setEnabled(docEditor != null);
		actions.importCollaboration.setEnabled(docEditor != null);
		actions.importActivities.setEnabled(docEditor != null);
		actions.importPics4Learning.setEnabled(docEditor != null);
		actions.importK12Share.setEnabled(docEditor != null);
		
		// Child panels refresh after the frame's own actions, so they see the new enablement.
		if (paintToolsSheet != null) {
			paintToolsSheet.updateControls();
		}
		if (statusBar != null) {
			statusBar.updateControls();
		}
		if (magnificationPanel != null) {
			magnificationPanel.updateControls();
		}
		if (inspectorTabs != null) {
			inspectorTabs.updateControls();
		}
		if (projectMenu != null) {
			projectMenu.updateControls();
		}
		if (toolbar != null) {
			toolbar.updateControls();
		}
		// Title refresh runs last, after the dirty state has been published to the root pane.
		updateFrameTitle();
		} finally {
			adjustingControls--;
		}
	}

	/**
	 * The magnification panel built in the constructor replaces the shared slider.
	 */
	@Override
	public boolean usesMagnificationSlider() {
		return false;
	}

	/**
	 * Stops every sound playing through the inspector's sound editor, if there is one.
	 */
	public void stopSounds() {
		PxSoundEditor px = inspector.getSoundEditor();
		if (px != null) {
			px.stopAll();
		}
	}

	/**
	 * Media is stopped before the superclass resets the tool controls.
	 */
	@Override
	public void unselectControls() {
		// immediately cancel any media when the unselect button is pressed
		stopSounds();
		super.unselectControls();
	}

	/**
	 * In a slideshow, selects every page. In page view, any non-default tool switches to marquee
	 * and the panel is asked first. If it declines, every ordinary child of the canvas is selected
	 * and the panel returns to default mode.
	 */
	@Override
	public void selectAll() {
		// This branch needs a loaded document.
		if (isInSlideShow()) {
			Pixie3Document doc = getDocumentNodeRoot();
			VisualCanvas[] canvases = doc.getPixiePageGroup()
					.getAllCanvases();
			getSelectionModel().setSelection(canvases);
			return;
		}

		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			// A paint tool becomes a pixel (marquee) selection rather than an object selection.
			if (vcp.getMode() != ScrollablePreview.DEFAULT_MODE) {
				vcp.setMode(VisualCanvasPanel.MARQUEE_MODE);
			}
			// A true result means the panel's own select-all handled it.
			if (vcp.selectAll()) {
				// leave method if the preview
				// can successfully select all objects
				return;
			}
		}
		// otherwise select all the page objects here

		VisualCanvas vc = getCanvas();
		if (vc != null) {
			Vector<Object> v = new Vector<Object>();
			for (int index = 0; index < vc.getChildCount(); index++) {
				Object child = vc.getChildAt(index);
				// Same exclusion rule as selectAllObjects: main image, background image and name
				// text box are never selected this way.
				if (!Pixie.isMainImage(child)
						&& !Pixie.isBackgroundImage(child)
						&& !VisualTextBox.isNameTextBox(child)) {
					v.add(child);
				}
			}
			DocumentEditor docEditor = getDocumentEditor();
			docEditor.getSelectionModel().setSelection(
					v.toArray(new DocumentNode[v.size()]));
			vcp.getContentPanel().requestFocus();
			// Leaves the panel in object mode, so the selection shows its handles.
			vcp.setMode(ScrollablePreview.DEFAULT_MODE);
		}
	}

	/**
	 * Returns null when no document is loaded.
	 */
	@Override
	public VisualCanvas[] getCanvases() {
		Pixie3Document doc = getDocumentNodeRoot();
		if (doc == null) {
			return null;
		}
		return doc.getAllCanvases();
	}

	/**
	 * Duplicates the selection in three ways. The panel may handle it directly; in storyboard mode
	 * the selected pages are cloned on a background thread; otherwise objects are copied with a
	 * 20-unit offset.
	 */
	public void duplicateSelection() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		// A true result means the panel handled the duplicate, for example for its own kind of
		// selection.
		if (vcp != null && vcp.duplicateSelection()) {
			return;
		}
		// in the storyboard this duplicates pages
		if("APPLICATION_FRAME_SLIDE_MODE".equals(getMode())){
			// duplicate canvases
			DocumentEditor docEditor = getDocumentEditor();
			SelectionModel m = docEditor.getSelectionModel();
			Object currentLead = m.getLeadingSelection();
			// Nested nodes are dropped in favour of their roots, and only canvases are kept.
			DocumentNode[] toDuplicate = DocumentNodeUtils.filterRootObjects(m.getSelection());
			VisualCanvas[] canvases = DocumentNodeUtils.filterObjects(VisualCanvas.class, toDuplicate);
			// Sorting puts the canvases in document order, so the last element is the page
			// furthest down.
			canvases = DocumentNodeUtils.filterObjects(VisualCanvas.class, DocumentNodeUtils.sort(canvases));
			
			if(canvases.length == 0){
				return;
			}
			
			// The copies are inserted as siblings of the last selected page, so they appear right
			// after the selection.
			final TreePosition position = TreePosition.forSibling(canvases[canvases.length - 1]);
			final VisualCanvas[] canvasesToDuplicate = canvases;
			final TaskDescription taskDescription = createTaskDescription(
					Strings.Get("PixieFrame.duplicatePages.taskMessage"),
					Strings.Get("PixieFrame.duplicatePages.taskTitle"));
			// The progress task cannot be cancelled and shows no percentage; it is finished in the
			// finally block even if cloning throws.
			taskDescription.setCancellable(false);
			taskDescription.setIndeterminate(true);
			Runnable duplicateRunnable = new Runnable(){
				public void run(){
					try{
					// run this in a new thread to avoid getting in the way of the GUI
					VisualCanvas[] newCanvases = new VisualCanvas[canvasesToDuplicate.length];
					VisualCanvas newLeadingSelection = null;
					for(int index = 0 ; index < canvasesToDuplicate.length ; index++){
						// Each page is deep-cloned with cloneNode before being added.
						newCanvases[index] = (VisualCanvas) canvasesToDuplicate[index].cloneNode();
						if(toDuplicate[index] == currentLead){
							newLeadingSelection = newCanvases[index];
						}
					}
					if(newLeadingSelection == null){
						newLeadingSelection = newCanvases[0];
					}
					try {
						DocumentEditor docEditor = getDocumentEditor();
						// One AddAction of type CLONED adds all copies, so undo removes them
						// together.
						AddAction addAction = new AddAction(
								docEditor.getActionManager().newActionContext(),
								position,
								newCanvases,
								false,
								AddAction.AddType.CLONED);
						docEditor.getActionManager().perform(addAction);
					} catch (LockedException e) {
						// A locked document leaves the pages undeleted and unadded; the error is
						// only printed.
						e.printStackTrace();
					}
					}finally{
						taskDescription.finish();
					}
				}
			};
			// Cloning large pages runs off the event thread; the method returns at once.
			Thread duplicateThread = new Thread(duplicateRunnable);
			duplicateThread.start();
			return;
		}
		
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null) {
			// Copies are offset by 20 in x and y from their originals.
			vcp.duplicateSelection(docEditor, 20.0, 20.0);
		}
	}

	/**
	 * Unselect any selection in the canvas panel that's currently on.
	 */
	public void unselectMarqueeSelection() {
		// Clears a marquee pixel selection, if the panel has a marquee listener; without an editor
		// nothing happens.
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return;
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		MarqueeListener ml = VisualComponentControls.get(vcp,
				MarqueeListener.class);
		if (ml != null) {
			ml.unselect();
		}
	}

	/**
	 * Static, so every frame shares one untitled sequence: Untitled, Untitled 2, Untitled 3 and so
	 * on.
	 */
	static int emptyCanvasCounter = 0;
	/**
	 * The document given to the constructor, which may be null; loadDocument and other methods use
	 * their own parameters of the same name, not this field.
	 */
	private Pixie3Document doc;
	/**
	 * Creates a default VisualCanvas sized like the current canvas, or
	 * from the default width and height preferences if there is none.
	 * 
	 * @return the default canvas
	 */
	@Override
	public VisualCanvas createDefaultCanvas() {
		// Without a current page, size comes from preferences "pixie.defaultWidth" and
		// "pixie.defaultHeight" (1024 by 768) and the page is number 1.
		VisualCanvas currentCanvas = getCanvas();
		int width;
		int height;
		int index;
		if (currentCanvas == null) {
			width = PreferenceManager.roaming.getInt(
					"pixie.defaultWidth", 1024);
			height = PreferenceManager.roaming.getInt(
					"pixie.defaultHeight", 768);
			index = 1;
		} else {
			width = currentCanvas.getWidth();
			height = currentCanvas.getHeight();
			// With a page open, the new page copies its size and is numbered one past the page
			// group's child count; three existing children give page 4.
			index = getDocumentNodeRoot().getPixiePageGroup()
					.getChildCount() + 1;
		}
		return createDefaultCanvas(width, height, index);
	}
	/**
	 * Creates a default <code>VisualCanvas</code> given a width and height.
	 * 
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param pageIndex
	 *            the page number
	 * @return a default canvas
	 */
	public VisualCanvas createDefaultCanvas(int width, int height, int pageIndex) {
		// The new page has a white background at the given pixel size, and its name is the
		// localized default page name followed by the index.
		VisualCanvas canvas = new VisualCanvas(Color.white, width,
				height);

		Pixie.getMainImage(canvas);
		canvas.setName(getPageName(pageIndex));
		return canvas;
	}

	/**
	 * Pages within one document may differ in size.
	 */
	@Override
	protected boolean isMultiplePageSizeSupported() {
		return true;
	}
	
	/**
	 * Creates a page name for a Pixie document.
	 * 
	 * @param pageIndex
	 *            the page number index 
	 * @return the page name
	 */
	private String getPageName(int pageIndex) {
		// The localized default page name, a space and the number, for example index 3 gives the
		// name plus " 3".
		return Strings.Get("defaultPageName") + " " + pageIndex;
	}
	/**
	 * Returns the default document name. This is done with a counter so that
	 * "Untitled" and "Untitled 2" are different documents.
	 * 
	 * @return the new document name
	 */
	private String getNewDocumentName() {
		// The first call returns the plain untitled name, later calls append the counter. At
		// counter 2 the name is Untitled 2.
		emptyCanvasCounter++;
		if (emptyCanvasCounter < 2) {
			return Strings.Get("PixieFrame.Untitled");
		}
		return Strings.Get("PixieFrame.Untitled") + " " + emptyCanvasCounter;
	}

	/**
	 * Subclassed to give a hook to speak the name of selected objects.
	 */
	class PixieSelectionModel extends SimpleSelectionModel {
		/**
		 * Selection model that maps empty, background and name-box selections to the main image,
		 * speaks a newly selected object when talking is on, and leaves paint mode when text is
		 * selected.
		 */
		public PixieSelectionModel() {
		}

		/**
		 * ID of the last spoken member, or -1 when nothing is pending, so reselecting the same
		 * object is not spoken twice.
		 */
		long lastSpokenID = -1;

		/**
		 * Adjusts the requested selection before delegating to the superclass, and may speak text
		 * or change the inspector mode as side effects.
		 */
		@Override
		public boolean setSelection(DocumentNode[] obj) {

			VisualCanvas canvas = PixieFrame.this.getCanvas();
			if (canvas != null) {
				// With a page shown, clearing the selection selects the main image instead, so
				// something is always selected on a page.
				if (obj == null || obj.length == 0 || obj[0] == null) {
					obj = new DocumentNode[] { Pixie.getMainImage(canvas) };
				}
				for (int index = 0; index < obj.length; index++) {
					// When the background image is "selected", we select
					// the main image instead.
					if (Pixie.isBackgroundImage(obj[index])
							&& !Pixie.isMainImage(obj[index])) {
						obj[index] = Pixie.getMainImage(canvas);
					}
				}
			}
			// Speech depends on the roaming "application.talking" preference, which the talk
			// action toggles.
			if (PreferenceManager.roaming.getBoolean(
					"application.talking", false)) {
                // Speech only happens in the panel's default mode and outside the storyboard.
                boolean good_mode = PixieFrame.this.getVisualCanvasPanel()!=null &&
                	PixieFrame.this.getVisualCanvasPanel().getMode()
                	       == ScrollablePreview.DEFAULT_MODE 
                	&& PixieFrame.this.getMode()!="APPLICATION_FRAME_SLIDE_MODE";
                
				// Exactly one selected member that is not the main image is spoken. Any other case
				// resets lastSpokenID, so the next single selection is spoken even if it is the
				// same object.
				if (good_mode
						&& obj.length == 1
						&& !Pixie.isMainImage(obj[0])
						&& obj[0] instanceof VisualMember) {
					VisualMember m = (VisualMember) obj[0];
					// Reselecting the member that was spoken last says nothing.
					if (lastSpokenID != m.getID()) {
						String text = m.getName();
						if (m instanceof VisualTextBox) {
							// for text boxes speak the text rather than the name
							text = ((VisualTextBox) m).getText();
						}
						// Text objects and bubbles speak the text of their inner text box rather
						// than their name.
						if (VisualMemberUtils.isTextOrTextBubble(m)) {
							VisualTextBox vtb = VisualMemberUtils.getTextBox(m);
							if (vtb != null) {
								text = vtb.getText();
							}
						}
						// speak the name of a single selected object when:
						// 1) "say names of objects" is checked AND
						// 2) object is NOT the main image AND
						// 3) it differs from the object spoken last
						lastSpokenID = m.getID();
						// Any speech in progress is cut off before the new text starts.
						TTS.stop();
						TTS.setText(text);
						TTS.start();
					}
				}else{
					// no text to speak
					lastSpokenID = -1;
				}
			}
			// Selecting text while the paint inspector is open switches to the default inspector,
			// where the text editors live.
			if (obj.length==1 && obj[0] instanceof VisualMember){
				VisualMember m = (VisualMember)obj[0];
				if ((m instanceof VisualTextBox||
						VisualMemberUtils.isTextOrTextBubble(m))
					&& InspectorMode.PAINT.equals(PixieFrame.this.getInspectorMode())){
					PixieFrame.this.setInspectorMode(InspectorMode.DEFAULT);
				}
			}
			// The adjusted array is what the superclass stores and broadcasts.
			return super.setSelection(obj);
		}
	}

	/**
	 * Constructs the frame for the given document.
	 */
	public PixieFrame(Pixie3Document doc) {
		// Opens the document with no open job, so no file, location or collaboration group comes
		// with it.
		this(doc, null);
	}
	
	/**
	 * Constructs the frame for the given document, opened by the given job.
	 */
	public PixieFrame(Pixie3Document doc, OpenDocumentJob job) {
		// Builds the whole window. Static rendering flags and the library are set first, then
		// actions, inspector, library panel, toolbar and menus, then layout. The window is shown
		// before the document loads, and mode, project menu, shortcuts and the collaboration group
		// are wired last.
		super("Pixie");
		// Kept as given; getDocument returns it.
		this.doc = doc;
		// The debug flag is read once and reused, so the timing prints add no per-step lookups.
		boolean isDebugging = Debugger.isDebugging(); // performance optimization
		long start = System.currentTimeMillis();
		// These flags are static, so building any frame sets them for every canvas in the process.
		VisualScrollPane.SCROLL_LOCK = true;
		VisualMember.ALWAYS_ACCEPT_CHILDREN = true;
		BasicElement.TRANSFORM_FILLS = true;
		VisualTextBox.ALLOWS_ALL_TRANSFORMS = false;
		
		// The library is initialized with the registrar's code before the library panel is built
		// below.
		LibraryUtils.CREATE_MY_ACTIVITIES_FOLDER = true;
		LibraryUtils.initialize(this, PixieRegistrar.global.getCode());
		
		// Outside macOS, the frame icon is loaded and also stored globally for other windows.
		if (!OSTricks.usingMac) {
			Image appIcon = Utilities.loadImage(Pixie.getAppFrameIconURL());
			Tech4Learning.frameIconImage = appIcon;
			setIconImage(Tech4Learning.frameIconImage);
		}
		// Both action sets send their events to actionListener; they must exist before the
		// inspector, toolbar and menu bar, which build controls from them.
		actions = new PixieActions(actionListener);
		effects = new EffectsActions(actionListener);
		// The window ignores the system close button here; closing is left to the application's
		// own handlers.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		if (isDebugging) {
			start = System.currentTimeMillis();
		}
		if (isDebugging) {
			System.out.println("PixieFrame PixieActions: "
					+ (System.currentTimeMillis() - start));
		}
		if (isDebugging) {
			start = System.currentTimeMillis();
		}
		// The inspector is built early because buildDefaultOptionsPanel and the layout add sheets
		// to it.
		inspector = new PixieInspector(this);
		if (isDebugging) {
			System.out.println("PixieFrame Inspector: "
					+ (System.currentTimeMillis() - start));
			start = System.currentTimeMillis();
		}
		// Splash text updates tell the user which stage of startup is running.
		SplashScreen
				.setDisplayText(
						Strings
								.getDefaultStrings()
								.getString(
										"PixieFrame.BuildingEffects"));
		if (isDebugging) {
			System.out.println("PixieFrame Effects Panel: "
					+ (System.currentTimeMillis() - start));
			start = System.currentTimeMillis();
		}

		SplashScreen
				.setDisplayText(
						Strings
								.getDefaultStrings()
								.getString(
										"PixieFrame.BuildingLibrary"));
		// Must exist before buildDefaultOptionsPanel, whose library sheet returns this panel as
		// its contents.
		libraryPanel = new PixieLibraryPanel(this);
		if (isDebugging) {
			System.out.println("PixieFrame Library Panel: "
					+ (System.currentTimeMillis() - start));
			start = System.currentTimeMillis();
		}

		SplashScreen
				.setDisplayText(
						Strings
								.getDefaultStrings()
								.getString(
										"PixieFrame.BuildingToolbars"));
		
		// The toolbar must exist before updateControls runs from initializeMenuBar, which reads
		// its save-popup state.
		toolbar = new PixieToolbar(this);
		if (isDebugging) {
			System.out.println("PixieFrame Toolbar: "
					+ (System.currentTimeMillis() - start));
			start = System.currentTimeMillis();
		}

		// Builds the menus and ends with an updateControls pass and installation of the menu bar.
		initializeMenuBar();
		if (Debugger.isDebugging()) {
			System.out.println("Main Frame initializeMenuBar:"
					+ (System.currentTimeMillis() - start));
			start = System.currentTimeMillis();
		}

		// Registers the inspector-mode listener and the library sheet.
		buildDefaultOptionsPanel(isDebugging);

		Container contents = getContentPane();
		contents.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// The tabs and status bar are built here because the layout below places them.
		inspectorTabs = new PixieInspectorTabs(this);
		statusBar = new PixieStatusBar(this, null);

		// Zoom buttons come from the shared actions, so they share enablement with the menu items.
		magnificationPanel = new MagnificationPanel(this, actions
				.makeToolbarButton(actions.zoomIn, false, false), 
				actions.makeToolbarButton(actions.zoomOut, false, false),
				new Action[] { actions.zoomToActual, actions.zoomToFit }, 
				false);
		// The glue editor must exist before updateControls reads its shouldShow.
		glueEditor = new PxGlueEditor(this);
		if (isDebugging) {
			start = System.currentTimeMillis();
		}


		if (isDebugging) {
			System.out.println("PixieFrame addCanvas: "
					+ (System.currentTimeMillis() - start));
			start = System.currentTimeMillis();
		}
		// Column 0 stacks toolbar, main panel and status bar; column 1 stacks tabs, inspector and
		// magnification panel. Only the main panel and the inspector grow vertically.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.weighty = 0;
		gbc.weightx = 0;
		contents.add(toolbar, gbc);
		// The weightx of 1 set here stays on the main panel and status bar; column 1 is set back
		// to 0, so extra width goes only to the left column.
		gbc.weightx = 1;
		gbc.gridy++;
		gbc.weighty = 1;
		contents.add(getMainPanel(), gbc);
		gbc.gridy++;
		gbc.weighty = 0;
		contents.add(statusBar, gbc);
		// The second column starts again at the top row.
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 0;
		contents.add(inspectorTabs, gbc);
		gbc.gridy++;
		gbc.weighty = 1;
		contents.add(inspector, gbc);
		gbc.gridy++;
		gbc.weighty = 0;
		contents.add(magnificationPanel, gbc);

		// The workspace is the main panel's card for page mode; the storyboard below is the card
		// for slide mode.
		addMainPanelComponent(workspaceContainer, "DEFAULT_APPLICATION_FRAME_MODE");

		storyboard = new PixieStoryboard(this);
		addMainPanelComponent(storyboard, "APPLICATION_FRAME_SLIDE_MODE");

		// The paint-tool and slideshow sheets are added to the inspector after the library sheet.
		paintToolsSheet = new PixiePaintToolsSheet(this);
		inspector.addSheet(paintToolsSheet);
		// add slide show delay and volume panel to inspector 
		slideshowInspectorSheet = new SlideshowInspectorSheet(this);
		inspector.addSheet(slideshowInspectorSheet);

		if (isDebugging) {
			System.out.println("PixieFrame Layout: "
					+ (System.currentTimeMillis() - start));
			start = System.currentTimeMillis();
		}

		checkLibraryPanel();

		if (isDebugging) {
			System.out.println("PixieFrame CheckLibrary: "
					+ (System.currentTimeMillis() - start));
			start = System.currentTimeMillis();
		}
		// pack and setVisible run before the document loads; setVisible only acts on the
		// event-dispatch thread.
		pack();
		setVisible(true);

		if (isDebugging) {
			System.out.println("PixieFrame Pack: "
					+ (System.currentTimeMillis() - start));
			start = System.currentTimeMillis();
		}

		// A null document makes loadDocument build a default one from the page preferences.
		loadDocument(doc, job);

		// Shape controls start inactive, and the first full control refresh follows.
		getVisualShapeControls().setActive(false);
		updateControls();
		getContentPane().setBackground(ImageBlender.LIGHT_BLUE);
		// The document-manager listener restores the panel mode and refreshes controls when a
		// panel appears or disappears.
		getDocumentManager().addChangeListener(docManagerChangeListener);
		// Every selection change is re-validated, for example a page in page view is swapped for
		// its main image.
		getSelectionModelDelegate().addChangeListener(new SelectionListener() {
			int adjusting = 0;

			@Override
			public void selectionChanged(SelectionModel selectionModel,
					DocumentNode[] oldSelection,
					DocumentNode[] newSelection) {
				// validateSelection may itself set the selection; the counter stops that nested
				// change from validating again.
				if (adjusting > 0) {
					return;
				}
				adjusting++;
				try {
					validateSelection();
				} finally {
					adjusting--;
				}
			}
		});
		// Page mode is set before the project menu is built.
		PixieFrame.this.setMode("DEFAULT_APPLICATION_FRAME_MODE");
		// The project menu is anchored to the toolbar's project button and placed on the popup
		// layer, so it floats over the content.
		projectMenu = new PixieProjectMenu(PixieFrame.this, toolbar.projectButton);


		getLayeredPane().add(projectMenu.getComponent(), JLayeredPane.POPUP_LAYER);
		if (isDebugging) {
			System.out.println("PixieFrame Complete: "
					+ (System.currentTimeMillis() - start));
		}
		// Shortcuts are registered last because they reference the toolbar, panels, inspector
		// editors and paint-tool buttons built above.
		registerAccessibleKeystrokes();
		
		// A job that carries a collaboration group attaches it to the frame.
		if (job != null) {
			setCollaborationGroup(job.getCollaborationGroup());
		}
	}
	
	public PixieProjectMenu getProjectMenu() {
		return projectMenu;
		
	}
	/**
	 * Returns the constructor's document, which may be null and may differ from the one now being
	 * edited.
	 */
	public Pixie3Document getDocument() {
		return doc;
	}

	/**
	 * Each new instance is a full frame built through the two-argument constructor.
	 */
	@Override
	public ApplicationFrame<Pixie3Document> createNewInstance(Pixie3Document documentRoot, OpenDocumentJob openJob) {
		return new PixieFrame(documentRoot, openJob);
	}

	/**
	 * Binds window-wide keyboard shortcuts on the content pane. Each KeyStroke is used as its own
	 * action key, and numeric-keypad variants map to the same key. A NoSuchMethodException from
	 * any ReflectionAction stops registration at that point, so later bindings are skipped.
	 */
	private void registerAccessibleKeystrokes() {
		try {
			JComponent contentComponent = (JComponent) this.getContentPane();
			// The focused-window map lets the shortcuts fire whichever child has focus.
			InputMap inputMap = contentComponent.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			ActionMap actionMap = contentComponent.getActionMap();
			
			// Modifier sets used below: Ctrl+Shift for focus, Ctrl+Alt+Shift for size and colour,
			// Ctrl+Alt for flips and alignment.
			int ctrlShift = KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK;
			int ctrlAltShift = KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK;
			int ctrlAlt = KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK;

			KeyStroke ks;
			// focus shortcuts, each with a numeric keypad alternative
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_1, ctrlShift);
			// The stroke maps to itself, and the action map binds that same object, so one
			// KeyStroke serves as both key and action id.
			inputMap.put(ks, ks);
			// Ctrl+Shift+1 through 6 move focus to toolbar, tabs, workspace, inspector, status bar
			// and magnification panel.
			actionMap.put(ks, new ShiftFocusAction(toolbar));
			// The keypad entry points at the main stroke ks, so both keys run the same action.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, ctrlShift), ks);
			
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_2, ctrlShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new ShiftFocusAction(inspectorTabs));
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, ctrlShift), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_3, ctrlShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new ShiftFocusAction(workspaceContainer));
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, ctrlShift), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_4, ctrlShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new ShiftFocusAction(inspector));
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, ctrlShift), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_5, ctrlShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new ShiftFocusAction(statusBar));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, ctrlShift), ks);
			
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_6, ctrlShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new ShiftFocusAction(magnificationPanel));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, ctrlShift), ks);
			
			// adds a new page
			String string = Strings.Get("Pixie.addPageNewShortcut");
    		// The shortcut letter comes from the first character of a localized string, with N as
    		// the fallback when the string is null.
    		char letter = (string == null) ? 'N' : string.charAt(0);
			// getMenuShortcutKeyMask gives Command on macOS and Ctrl elsewhere.
			ks = KeyStroke.getKeyStroke(letter, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new AbstractAction(){
				public void actionPerformed(ActionEvent e) {
					// The shortcut obeys the action's enablement, matching the menu item.
					if(actions.addPage.isEnabled()){
						doAddPage(ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT);
					}
				}
			});
			// adds a new text box
			string = Strings.Get("PixieFrame.addTextShortcut");
    		letter = (string == null) ? 'T' : string.charAt(0);
			ks = KeyStroke.getKeyStroke(letter, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new AbstractAction(){
				public void actionPerformed(ActionEvent e) {
					if(actions.addText.isEnabled()){
						addText();
					}
					
				}
			});
			// Font Size increment/decrement
			Editor fontEditor = inspector.getEditorInspectorSheet().getEditors(PxFontEditor.class)[0];
			// The font, grow, flip and alignment editors are looked up once, so the bindings keep
			// the first editor of each class in the inspector's editor sheet.
			Editor growEditor = inspector.getEditorInspectorSheet().getEditors(PxGrowEditor.class)[0];
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, ctrlAltShift);
			inputMap.put(ks, ks);
			// Ctrl+Alt+Shift+period is built from the font editor's increaseFontSize and the grow
			// editor's increaseSelectionSize; comma uses the matching decrease methods.
			actionMap.put(ks, new ReflectionAction(fontEditor, "increaseFontSize", growEditor, "increaseSelectionSize"));	
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, ctrlAltShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new ReflectionAction(fontEditor, "decreaseFontSize", growEditor, "decreaseSelectionSize"));
			Editor flipEditor = inspector.getEditorInspectorSheet().getEditors(PxFlipEditor.class)[0];
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, ctrlAlt);
			inputMap.put(ks, ks);
			// Ctrl+Alt+comma and Ctrl+Alt+period are bound to flipHorizontal and flipVertical on
			// the flip editor.
			actionMap.put(ks, new ReflectionAction(flipEditor, "flipHorizontal"));
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, ctrlAlt);
			inputMap.put(ks, ks);
			actionMap.put(ks, new ReflectionAction(flipEditor, "flipVertical"));
			// color changes
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_1, ctrlAltShift);
			inputMap.put(ks, ks);
			// Ctrl+Alt+Shift with digits 1 through 9 and 0 each set the colour editor's paint to a
			// fixed RGB value; the keypad digits do the same.
			actionMap.put(ks, new SetColorAction(new Color(255, 0, 0)));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, ctrlAltShift), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_2, ctrlAltShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new SetColorAction(new Color(255, 122, 0)));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, ctrlAltShift), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_3, ctrlAltShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new SetColorAction(new Color(255, 245, 0)));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, ctrlAltShift), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_4, ctrlAltShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new SetColorAction(new Color(0, 255, 0)));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, ctrlAltShift), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_5, ctrlAltShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new SetColorAction(new Color(0, 255, 255)));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, ctrlAltShift), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_6, ctrlAltShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new SetColorAction(new Color(0, 1, 255)));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, ctrlAltShift), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_7, ctrlAltShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new SetColorAction(new Color(250, 0, 255)));
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, ctrlAltShift), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_8, ctrlAltShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new SetColorAction(new Color(219, 175, 89)));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, ctrlAltShift), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_9, ctrlAltShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new SetColorAction(new Color(255, 255, 255)));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, ctrlAltShift), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_0, ctrlAltShift);
			inputMap.put(ks, ks);
			actionMap.put(ks, new SetColorAction(new Color(0,0,0)));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, ctrlAltShift), ks);
			
			// easy access to paint tools
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			// Menu-shortcut plus a digit clicks one paint-tool button (1 arrow, 2 selection, 3
			// eraser, through 0 flood), so the shortcut goes through the same path as a real
			// click.
			inputMap.put(ks, ks);
			actionMap.put(ks, new ClickAction(paintToolsSheet.arrowButton, false));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new ClickAction(paintToolsSheet.selectionButton, false));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new ClickAction(paintToolsSheet.eraserButton, false));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new ClickAction(paintToolsSheet.shapesButton, false));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new ClickAction(paintToolsSheet.sprayButton, false));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_6, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new ClickAction(paintToolsSheet.pencilButton, false));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_7, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new ClickAction(paintToolsSheet.penButton, false));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new ClickAction(paintToolsSheet.crayonButton, false));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new ClickAction(paintToolsSheet.threeDButton, false));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), ks);
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new ClickAction(paintToolsSheet.floodButton, false));	
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), ks);

			// text editing hot keys
			string = Strings.Get("PixieFrame.toggleBoldShortcut");
    		letter = (string == null) ? 'B' : string.charAt(0);
			ks = KeyStroke.getKeyStroke(letter, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new ReflectionAction(fontEditor, "toggleBold"));	

			string = Strings.Get("PixieFrame.toggleItalicShortcut");
    		letter = (string == null) ? 'I' : string.charAt(0);
			ks = KeyStroke.getKeyStroke(letter, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new ReflectionAction(fontEditor, "toggleItalic"));	

			string = Strings.Get("PixieFrame.toggleUnderlineShortcut");
    		letter = (string == null) ? 'U' : string.charAt(0);
			ks = KeyStroke.getKeyStroke(letter, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			inputMap.put(ks, ks);
			actionMap.put(ks, new ReflectionAction(fontEditor, "toggleUnderline"));	

			// hot keys for alignment
			Editor textEditor = inspector.getEditorInspectorSheet().getEditors(PxTextAlignmentEditor.class)[0];
			// CTRL-ALT-[	sets text alignment to "left"
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, ctrlAlt);
			inputMap.put(ks, ks);
			// The bracket and backslash keys with Ctrl+Alt set left, right and centre alignment.
			actionMap.put(ks, new ReflectionAction(textEditor, "setLeftAlignment"));
			// CTRL-ALT-]	sets text alignment to "right"
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, ctrlAlt);
			inputMap.put(ks, ks);
			actionMap.put(ks, new ReflectionAction(textEditor, "setRightAlignment"));
			// CTRL-ALT-\	sets text alignment to "center"
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, ctrlAlt);
			inputMap.put(ks, ks);
			actionMap.put(ks, new ReflectionAction(textEditor, "setCenterAlignment"));
		} catch (NoSuchMethodException e) {
			// Bindings registered before the failure stay in place.
			e.printStackTrace();
		}
	}
	
	// forwards the wrapped action to the frame's action listener
	class WrapperAction extends AbstractAction{
		/**
		 * Action that this wrapper passes on as the event source.
		 */
		AbstractAction action;
		public WrapperAction(AbstractAction a){
			this.action = a;
		}		
		public void actionPerformed(ActionEvent e) {
			// Sends a new event whose source is the wrapped action, so actionListener's identity
			// comparisons match the branch of the original action.
			PixieFrame.this.actionListener.actionPerformed(new ActionEvent(this.action, 0, action.toString()));
		}
	}
	
	// sets the paint of the color editor to a fixed color
	class SetColorAction extends AbstractAction{
		private static final long serialVersionUID = 1L;
		/**
		 * Fixed colour applied on every activation.
		 */
		Color color;
		public SetColorAction(Color c){
			this.color = c;
		}
		public void actionPerformed(ActionEvent e) {
			// The colour editor is looked up again on each press, and the first
			// PxColorObservableEditor receives the colour with a null second argument.
			PxColorObservableEditor editor = PixieFrame.this.inspector.getEditorInspectorSheet().getEditors(PxColorObservableEditor.class)[0];
        	editor.setPaint(this.color,null);
		}
    }
	
	/**
	 * Only page mode and storyboard mode exist for this frame.
	 */
	@Override
	public boolean supportsMode(String mode) {
		return "APPLICATION_FRAME_SLIDE_MODE".equals(mode) || "DEFAULT_APPLICATION_FRAME_MODE".equals(mode);
	}

	/**
	 * Keeps selection and focus consistent with the new mode; storyboard mode stops in-place
	 * editing, and other modes give focus back to the canvas.
	 */
	@Override
	protected void updateMode(String oldMode, String newMode) {
		// In the storyboard the panel returns to default mode and the selection is validated at
		// once, so object selections become page selections.
		if ("APPLICATION_FRAME_SLIDE_MODE".equals(newMode)) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			if (vcp != null) {
				// stop them from editing in the context of
				// the preview
				vcp.setMode(ScrollablePreview
						.DEFAULT_MODE);
			}
			validateSelection();
		} else {
			// Focus goes to the canvas content, or to the frame when there is no panel, and
			// selection is validated again once that has run.
			MiscAWT.runInEventDispatchThread(false, new Runnable() {
				@Override
				public void run() {
					if (getVisualCanvasPanel() != null) {
						getVisualCanvasPanel()
							.getContentPanel()
							.requestFocusInWindow();
					} else {
						requestFocusInWindow();
					}
					validateSelection();
				}
			});
		}
		// Validation and a control refresh follow in every mode.
		validateSelection();
		updateControls();
	}

	/**
	 * Passed to loadCanvasFully, so validation runs again once a cached page has finished loading.
	 */
	private transient Runnable validateSelectionHook
		= new Runnable() {
				public void run() {
					validateSelection();
				}};
				
	/**
	 * Keeps the selection legal for the view. In page view a page becomes its main image (a cached
	 * page is loaded first); in the storyboard each member becomes its page; name text boxes
	 * always become their page's main image. Duplicates are then removed.
	 */
	protected void validateSelection() {
		SelectionModel model = getSelectionModel();
		if (model == null) {
			return;
		}
		DocumentNode[] selection = model.getSelection();
		boolean fix = false;
		boolean slideshow;
		// Full screen counts as page view here, whatever the frame's mode.
		if (FullScreenWindow.isFullScreen()) { 
			slideshow = false;
		} else {
			slideshow = "APPLICATION_FRAME_SLIDE_MODE".equals(getMode());
		}
		for (int index = 0; index < selection.length; index++) {
			// Pages are not selectable in page view.
			if (!slideshow && selection[index] instanceof VisualCanvas) {
				VisualCanvas canvas = (VisualCanvas) selection[index];
				// A page whose children are only cached is loaded fully, and the hook validates
				// again once loading ends; other pages are replaced by their main image.
				if (canvas.getChildrenCacheState() == Cacheable.CacheState.CACHED) {
					loadCanvasFully(canvas, false, validateSelectionHook);
				} else {
					selection[index] = Pixie.getMainImage(canvas);
					fix = true;
				}
			} else if(slideshow && selection[index] instanceof VisualMember){
				// In the storyboard, selecting an object on a page means selecting that page.
				VisualMember member = (VisualMember) selection[index];
				selection[index] = member.getCanvas();
				fix = true;
			}
			// Name text boxes cannot be selected; their page's main image stands in.
			if (VisualTextBox.isNameTextBox(selection[index])){
				VisualTextBox vtb = (VisualTextBox) selection[index];
				VisualCanvas canvas = vtb.getCanvas();
				selection[index] = Pixie.getMainImage(canvas);
				fix = true;
			}
		}
		// Replacements can produce duplicates. In the storyboard, two members of page A both
		// become page A, so the selection becomes just [A], keeping first-seen order.
		if (fix) {
			// now remove any duplicates from the selection, while maintaining
			// the original order of the selection
			Vector<DocumentNode> list = new Vector<DocumentNode>();
			for (int index = 0; index < selection.length; index++) {
				if (!list.contains(selection[index])) {
					list.add(selection[index]);
				}
			}
			selection = list.toArray(new DocumentNode[list.size()]);
			model.setSelection(selection);
		}
	}

	/**
	 * Ties inspector mode to panel mode, then adds the library sheet to the inspector; the
	 * isDebugging flag only controls timing output.
	 */
	private void buildDefaultOptionsPanel(boolean isDebugging) {
		long start = System.currentTimeMillis();
		// DEFAULT or LIBRARY returns the panel to default mode, unless the change came from
		// vcpPropertyListener, which raises adjustingModes; PAINT leaves the panel mode alone so a
		// paint tool can be chosen.
		getRootPane().addPropertyChangeListener("inspectorMode", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (vcp == null) {
					return;
				}
				InspectorMode mode = getInspectorMode();
				// The counter is raised around setMode, so the resulting "mode" event does not set
				// the inspector mode again.
				if ((mode.equals(InspectorMode.DEFAULT) || mode.equals(InspectorMode.LIBRARY) ) && adjustingModes == 0) {
					// return the canvas panel to its default mode
					adjustingModes++;
					try {
						vcp.setMode(ScrollablePreview.DEFAULT_MODE);
					} finally {
						adjustingModes--;
					}
				}
			}
		});

		// Sheet that shows the library panel; the inspector shows it only while the mode is
		// LIBRARY.
		libraryInspectorSheet = new InspectorSheet() {

			@Override
			public JPanel getContents() {
				return PixieFrame.this.libraryPanel;
			}

			@Override
			public String getName() {
				return "library";
			}

			@Override
			public void populateMenu(JMenu menu) {
				// The library sheet contributes the editor sheet's menu entries rather than its
				// own.
				PixieFrame.this.getInspector().getEditorInspectorSheet().populateMenu(menu);
			}

			@Override
			public boolean shouldShow() {
				return InspectorMode.LIBRARY.equals(
						PixieFrame.this.getInspectorMode());
			}

			@Override
			public void updateLocale(Locale l) {
				PixieFrame.this.libraryPanel.updateLocale(l);
			}
		};
		inspector.addSheet(libraryInspectorSheet);


		if (isDebugging) {
			System.out.println("PixieFrame Options: "
					+ (System.currentTimeMillis() - start));
		}
		if (isDebugging) {
			start = System.currentTimeMillis();
		}
	}
	
	/**
	 * Calls off the event-dispatch thread are ignored entirely, for showing and hiding alike.
	 */
	@Override
	public void setVisible(boolean b) {
		// Before showing, the library panel check runs.
		if (SwingUtilities.isEventDispatchThread()) {
			if (b) {
				checkLibraryPanel();
			}
			super.setVisible(b);
		}
	}
	
	/**
	 * Wixie files are parsed by WixieDocumentParser; all other files go to the superclass parser.
	 */
	@Override
	public DocumentNode parseNewDocument(File file, TaskDescription taskDescription,boolean revert, boolean shouldFinishMonitor) throws Exception {

		// A parsed canvas group is repacked into a document holding all its canvases; any other
		// parsed root is returned as it is.
		if(WixieDocumentParser.accepts(file)){
			WixieDocumentParser  wdp = new WixieDocumentParser();
			DocumentNode documentRoot =  wdp.parse(this, file, taskDescription, revert, shouldFinishMonitor);
			// If the document root parsed from a Wixie document is a VisualCanvasGroup then copy all the canvases contained in it into a new Pixie3 document.
			if(documentRoot instanceof VisualCanvasGroup){
				// Three values are carried over when present: slideshow settings go onto the new
				// document, while the default library category and show-library flag go onto the
				// new document's root.
				Pixie3Document pd =  new Pixie3Document(((VisualCanvasGroup)documentRoot).getAllCanvases());
				VisualCanvasSlideShowSettings s = (VisualCanvasSlideShowSettings) documentRoot.getValue("slideshowSettings");
				if (s != null) {
					pd.getDocument().setValue("slideshowSettings", s);
				}
				String defaultCategory = (String) documentRoot.getValue("defaultLibraryCategory");
				if (defaultCategory != null) {
					pd.getDocument().getRoot().setValue("defaultLibraryCategory", defaultCategory);
				}
				Boolean showLibrary = (Boolean) documentRoot.getValue("showLibraryOnOpen");
				if (showLibrary != null) {
					pd.getDocument().getRoot().setValue("showLibraryOnOpen", showLibrary);
				}
				
				return pd;
			}else {
				return documentRoot;
			}
		}else {
			return super.parseNewDocument(file, taskDescription, revert,
					shouldFinishMonitor);
		}
	}

	/**
	 * Builds an untitled document with pageCount blank pages of one size, numbered 1 to pageCount.
	 * For example, 3 gives pages 1, 2 and 3; pages after the first are cached right after being
	 * added.
	 */
	protected Pixie3Document createDefaultDocument(int width, int height, int pageCount) {
		VisualCanvas canvas = createDefaultCanvas(width, height, 1);
		Pixie3Document doc = new Pixie3Document(canvas);
		// The loop starts at 1 because the constructor already holds page 1.
		for (int index = 1; index < pageCount; index++) {
			VisualCanvas newCanvas = createDefaultCanvas(width, height, index + 1);
			doc.getPixiePageGroup().add(newCanvas);
			newCanvas.cache();
		}
		doc.setName(getNewDocumentName());
		// The transient DEFAULT_EMPTY_DOC flag marks the document as a generated blank one; it is
		// not saved with the document.
		doc.setTransientValue(DEFAULT_EMPTY_DOC, Boolean.TRUE);
		return doc;
	}
	
	/**
	 * Creates and registers an editor for the document, using a default document when none is
	 * given. It sets up selection model, action manager, collaboration, save model and preview,
	 * selects the first page, applies the open-document inspector preference, and resumes
	 * collaboration. Returns false when the document manager refuses another editor.
	 */
	@Override
	public boolean loadDocument(Pixie3Document doc, OpenDocumentJob job) {
		// Nothing is built when the manager is full.
		if (!getDocumentManager().canAddDocumentEditor()) {
			return false;
		}
		String name = null;

		// Preference values are clamped to at least 1, so a stored width of 0 gives a 1-pixel-wide
		// page.
		if (doc == null) {
			int width = Math.max(PreferenceManager.roaming.getInt(
					"pixie.defaultWidth", 1024), 1);
			int height = Math.max(PreferenceManager.roaming.getInt(
					"pixie.defaultHeight", 768), 1);
			int pageCount = Math.max(PreferenceManager.roaming.getInt(
					"pixie.defaultPageCount", 1), 1);
			doc = createDefaultDocument(width, height, pageCount);
		}

		// The editor's name comes from the document's name.
		if (name == null && doc != null) {
			name = doc.getName();
		}

		PixieFileDocumentEditor documentEditor = null;
		// Each document gets its own selection model, with the main-image and speech rules of
		// PixieSelectionModel.
		SelectionModel selectionModel = new PixieSelectionModel();
		CollaborationGroup collaborationGroup = null;
		if (job != null) {
			collaborationGroup = job.getCollaborationGroup();
		}
		// Without a group from the job, the document is local.
		if (collaborationGroup == null) {
			collaborationGroup = new LocalCollaborationGroup();
		}
		// Undo history is tied to the collaboration group, so shared documents route their actions
		// through it.
		ActionManager actionManager = new ActionManager(collaborationGroup);

		File file = (job == null ? null : job.getFile()); 
		// The frame's collaboration client is replaced for each loaded document.
		collaborationService = new CollaborationClient(this, collaborationGroup);
		documentEditor = new PixieFileDocumentEditor(doc.getDocument(), selectionModel, actionManager, file, null);
		// A job with a file saves back to that file. A K12ShareProjectLocation saves back to that
		// location. A collaboration join mirrors the group. Anything else keeps the editor's
		// default save model.
		if (file != null) {
			documentEditor.setSaveModel(new DocumentEditor.FileSaveModel(documentEditor, file));
			documentEditor.setName(doc.getName());
		} else if (job instanceof OpenLocationJob) {
			OpenLocationJob openLocJob = (OpenLocationJob) job;
			if (openLocJob.getLocation() instanceof K12ShareProjectLocation) {
				K12ShareProjectLocation loc = (K12ShareProjectLocation) openLocJob.getLocation();
				documentEditor.setSaveModel(new DocumentEditor.K12ShareSaveModel(documentEditor, loc, false));
			} else if (!openLocJob.getLocation().getURL().toString().endsWith(Tech4Learning.PIXIE_4_TEMPLATE)
					&& openLocJob.getLocation().getURL().toString().endsWith(Tech4Learning.PIXIE_4_TEMPLATE)) {
			}
		} else if (job instanceof JoinCollaborationGroupJob) {
			documentEditor.setSaveModel(new DocumentEditor.CollaborationMirrorSaveModel(documentEditor, name));
		}
		if (name != null) {
			documentEditor.setName(name);
		}
		// Camera captures start dirty, so closing prompts to save them.
		if (file != null && DVCameraLibraryObject.isCameraCapture(file)) {
			documentEditor.getActionManager().setForcedDirty(true);
		}
		actionManager.setDocumentEditor(documentEditor);
		// After each action, the panel may return to default mode and any selection nodes from
		// another document are dropped.
		actionManager.addActionListener(new ActionManagerListener() {
			@Override
			public void actionPerformed(ActionManagerEvent e) {
				resetModeForAddAction(e);
				validateSelectionAfterAction();
			}

			/**
			 * Reset the PixiePreview mode to default mode if the last action
			 * was an AddAction of ours that completed successfully, so that the
			 * selected objects will show their controls.
			 * 
			 * @param e the event propagated by the ActionManager
			 */
			public void resetModeForAddAction(ActionManagerEvent e) {
				// Combined actions are checked part by part, so an add inside a compound step also
				// resets the mode.
				com.t4l.action.Action src = e.getSourceAction();
				if(src instanceof CombinedAction){
					com.t4l.action.Action[] t = ((CombinedAction)src).getActions();
					for(int a=0 ; a<t.length ; a++){
						process(t[a], e.isSelfAction());
					}
				}else{
					process(src, e.isSelfAction());
				}
			}

			// Only finished AddActions started by this client count; actions from other
			// collaborators leave the local tool mode alone.
			private void process(com.t4l.action.Action a, boolean isSelfAction){
				if (isSelfAction && a instanceof AddAction
						&& ((AddAction) a).getState() == com.t4l.action.Action.ActionState.STATE_FINISHED) {
					boolean marquee = false;
					// Adds whose result is a pixel selection keep the current mode, so marquee
					// work continues.
					Object[] t = ((AddAction) a).getSelectionAfterAction(
							getActionManager().getActionContext());
					for (int i = 0; i < t.length; i++) {
						if (t[i] instanceof ImageSelection) {
							marquee = true;
						}
					}
					if (!marquee) {
						// keep the current mode if the result is an image selection
						getVisualCanvasPanel().setMode(
								ScrollablePreview.DEFAULT_MODE);
					}
				}
			}

			// When the shown page belongs to another document, the first page of the current
			// document is selected; otherwise nodes from other documents are removed. For example,
			// [a, x] with x foreign becomes [a].
			private void validateSelectionAfterAction() {
				// Make sure that the selection is still valid. Selection could be invalidated if
				// one of the canvases is removed.
				Pixie3Document docRoot = getDocumentNodeRoot();
				if (docRoot == null) {  // the document is not fully initialized yet
					return;
				}
				Document currentDocument = docRoot.getDocument();
				VisualCanvas displayedCanvas = getCanvas();
				Document displayedDoc = displayedCanvas == null ? null : displayedCanvas.getDocument();
				// A displayed canvas that is null also fails this test.
				if (displayedDoc != currentDocument) {
					getSelectionModel().setSelection(new DocumentNode[] { docRoot.getCanvas(0) });
					return;
				}
				DocumentNode[] oldSelection = getSelectionModel().getSelection();
				List<DocumentNode> newSelection = Lists.newArrayList();
				boolean needToReset = false;
				for (DocumentNode node : oldSelection) {
					if (node.getDocument() != currentDocument) {
						needToReset = true;
					} else {
						newSelection.add(node);
					}
				}
				if (needToReset) {
					getSelectionModel().setSelection(newSelection.toArray(new DocumentNode[0]));
				}
			}
		});
		// The preview is created before registration, and a refused registration returns false.
		PixiePreview preview = new PixiePreview(this, documentEditor, true);
		if (!getDocumentManager().addDocumentEditor(documentEditor)) {
			return false;
		}
		// Selecting the editor makes it the one getDocumentEditor and getCanvas refer to.
		getDocumentManager().setSelectedDocumentEditor(documentEditor);
		// The frame takes focus unless the document opens full screen.
		if (doc == null || !ProjectEditor.isOpenFullscreen(doc)) {
			getDocumentManager().getRootFrame().requestFocus();
		}

		// The preview's mode changes now drive the inspector through vcpPropertyListener.
		preview.addPropertyChangeListener(vcpPropertyListener);

		VisualCanvas firstPage = doc.getPixiePageGroup().getCanvas(0);
		documentEditor.setRepaintable(preview.getRepaintable());
		// The document opens with its first page selected.
		selectionModel.setSelection(new DocumentNode[] { firstPage });

		actionManager.setDocumentEditor(documentEditor);
		
		// The "Preference.OpenDocument.options" value stickers, painting or pageEditing chooses
		// the starting inspector mode; any other value leaves the mode as it is.
		String pref = PreferenceManager.roaming.getString("Preference.OpenDocument.options",
				OpenDocumentPreference.getDefaultOption());
		
		if ("stickers".equals(pref)) {
			setInspectorMode(InspectorMode.LIBRARY);
		} else if ("painting".equals(pref)) {
			setInspectorMode(InspectorMode.PAINT);
		} else if ("pageEditing".equals(pref)) {
			setInspectorMode(InspectorMode.DEFAULT);
		}
		// Collaboration resumes only after the editor, preview and listeners are in place.
		collaborationGroup.resume();
		// Hidden on a later turn, so the menu starts closed; when the constructor runs this, the
		// project menu is created before the deferred call.
		MiscAWT.invokeLater(new Runnable() { 
			public void run() {
				if (projectMenu == null) {
					System.err.println("PixieFrame: warning: projectMenu was null");
					return;
				}
				projectMenu.setVisible(false);	
			}
		});

		return true;
	}

	/**
	 * Whether the last document-manager change found no canvas panel.
	 */
	boolean menuLastState = false;

	ChangeListener docManagerChangeListener = new ChangeListener() {
		/**
		 * When the document manager changes, restore the last mode of the
		 * VisualCanvasPanel and refresh the controls if a canvas panel
		 * appeared or disappeared.
		 */
		public void stateChanged(ChangeEvent e) {
			// When both a panel and a remembered mode exist, the panel is put back in that mode.
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			if (vcp != null && lastMode != null) {
				vcp.setMode(lastMode);
			}
			// Controls are refreshed only when a panel appears or disappears, not on every change.
			if ((vcp == null) != menuLastState) {
				menuLastState = vcp == null;
				updateControls();
			}
		}

	};

	/**
	 * Mode applied to the panel by docManagerChangeListener whenever it is non-null.
	 */
	ScrollablePreview.WorkspaceMode lastMode = null;

	/**
	 * Reacts to the preview's "mode" changes: entering default mode selects the default inspector,
	 * and most changes refresh controls and editors.
	 */
	PropertyChangeListener vcpPropertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			if (vcp == null) {
				return;
			}
			String name = e.getPropertyName();
			if (name.equals("mode")) {
				// The counter is raised around setInspectorMode, so the root-pane listener does
				// not reset the panel mode in turn.
				if (e.getNewValue().equals(VisualCanvasPanel.DEFAULT_MODE) && adjustingModes == 0) {
					adjustingModes++;
					try {
						setInspectorMode(InspectorMode.DEFAULT);
					} finally {
						adjustingModes--;
					}
				}
				// Coming back from the eyedropper to default mode skips the refresh, so the colour
				// just picked stays in the palette.
				final boolean enteringDefaultModeFromEyedropper = VisualCanvasPanel.EYEDROPPER_MODE.equals(e.getOldValue())
						&& VisualCanvasPanel.DEFAULT_MODE.equals(e.getNewValue());
				if (!enteringDefaultModeFromEyedropper) {
					// update the palette whenever the mode changes, except
					// when returning from the eyedropper
					MiscAWT.runInEventDispatchThread(false, new Runnable() {
					public void run() {
						updateControls();
						paintToolsSheet.updateControls();
						inspector.getEditorInspectorSheet().updateEditors(true);
					}});
				}
			}
		}
	};

	/**
	 * A new importer is created on every call.
	 */
	@Override
	public PageImporter getPageImporter() {
		return new PixiePageImporter(this);
	}
	
	public PreferenceManager getPreferenceManager() {
		return PreferenceManager.roaming;
	}

	JMenuBar menuBar = new JMenuBar();
	LocalizedMenu editMenu;
	LocalizedMenu viewMenu;
	LocalizedCheckBoxMenuItem viewPageItem;
	LocalizedCheckBoxMenuItem viewStoryboardItem;
	LocalizedCheckBoxMenuItem viewFullscreenItem;
	LocalizedCheckBoxMenuItem rulersItem;
	LocalizedCheckBoxMenuItem guidesItem;
	LocalizedCheckBoxMenuItem guidesLockItem;
	LocalizedCheckBoxMenuItem guidesSnapItem;
	LocalizedMenuItem nextPageItem;
	LocalizedMenuItem previousPageItem;

	PixieProjectMenu projectMenu;

	/**
	 * Applies the checkbox items for rulers, guides and units to the current page and panel, then
	 * refreshes controls and repaints; without a page or panel it does nothing.
	 */
	ItemListener viewMenuItemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			VisualCanvas vc = getCanvas();
			if (vc == null || vcp == null) {
				return;
			}
			if (e.getSource() == rulersItem) {
				setRulersVisible(rulersItem.isSelected());
			} else if (e.getSource() == guidesItem) {
				vc.getGuides().setVisible(guidesItem.isSelected());
			} else if (e.getSource() == guidesLockItem) {
				vc.getGuides().setLocked(guidesLockItem.isSelected());
			} else if (e.getSource() == guidesSnapItem) {
				vc.getGuides().setGuideSnapOn(guidesSnapItem.isSelected());
			} else if (e.getSource() == pixelsMenuItem) {
				// Unit items act only when they become checked, not when they are unchecked.
				if (pixelsMenuItem.getState()) {
					vc.setUnits(UnitConversion.Unit.PIXELS);
					vcp.setRulerUnits(UnitConversion.Unit.PIXELS);
				}
			} else if (e.getSource() == inchesMenuItem) {
				if (inchesMenuItem.getState()) {
					// The resolution is chosen so the page fits an 11 by 8.5 sheet on both sides.
					// A 1024 by 768 page gives max(1024 / 11, 768 / 8.5) = max(93.09, 90.35), or
					// about 93.09 pixels per inch.
					vc.setResolution(Math.max(Math.max(vc
							.getWidth(), vc
							.getHeight())
							/ (float) 11,
							Math.min(vc.getWidth(),
	vc.getHeight())
									/ (float) 8.5));
					vc.setUnits(UnitConversion.Unit.INCHES);
					vcp.setRulerUnits(UnitConversion.Unit.INCHES);
		}	
			} else if (e.getSource() == percentsMenuItem) {
				if (percentsMenuItem.getState()) {
					vc.setUnits(UnitConversion.Unit.PERCENTAGE);
					vcp.setRulerUnits(UnitConversion.Unit.PERCENTAGE);
				}
			} else if (e.getSource() == centimetersMenuItem) {
				if (centimetersMenuItem.getState()) {
					vc.setResolution(Math.max(Math.max(vc
							.getWidth(), vc
							.getHeight())
							/ (float) 11,
							Math.min(vc.getWidth(),
	vc.getHeight())
									/ (float) 8.5));
					vc.setUnits(UnitConversion.Unit.CENTIMETERS);
					vcp.setRulerUnits(UnitConversion.Unit.CENTIMETERS);
		}
			}
			// Refreshing syncs the related enable states, for example Clear Guides after the
			// guides are unlocked.
			updateControls();
			vcp.repaint();

		}
	};
	LocalizedMenuItem guidesClearItem;

	LocalizedMenu zoomMenu;
	LocalizedMenuItem zoomInMenuItem;
	LocalizedMenuItem zoomOutMenuItem;
	LocalizedMenu unitsMenu;
	LocalizedCheckBoxMenuItem percentsMenuItem;
	LocalizedCheckBoxMenuItem inchesMenuItem;
	LocalizedCheckBoxMenuItem pixelsMenuItem;
	LocalizedCheckBoxMenuItem centimetersMenuItem;
	LocalizedMenu pageMenu;
	LocalizedMenu fileMenu;
	LocalizedMenuItem closeItem;
	JMenu saveChoiceMenu;
	JMenuItem saveMenuItem;
	LocalizedMenu openSubmenu;
	LocalizedMenuItem openMenuItem;
	LocalizedMenuItem importK12ShareMenuItem;
	LocalizedMenuItem saveAsMenuItem;
	LocalizedMenuItem saveCopyMenuItem;
	LocalizedMenu saveAsSubmenu;
	LocalizedMenu saveCopySubmenu;
	LocalizedMenuItem importCollaborationMenuItem;
	LocalizedMenuItem importPics4LearningMenuItem;
	
	/**
	 * Two groups for the ruler's context menu: the rulers toggle, then the guide items.
	 */
	@Override
	public JMenuItem[][] getRulerContextualMenuItems() {
		JMenuItem[][] array = { { rulersItem }, { guidesItem,
				guidesSnapItem, guidesLockItem, guidesClearItem } };
		return array;
	}

    /**
     * The frame supplies its own Object menu rather than the shared default.
     */
    @Override
    public boolean useDefaultObjectMenu() {
        return false;
    }

    /**
     * Created once and reused.
     */
    @Override
    public LocalizedMenu getObjectMenu() {
        if (objectMenu == null) {
            objectMenu = makeMenu("PixieFrame.ObjectMenu");
        }
        return objectMenu;
    }
    
	/**
	 * Called early in the construction process to build the actual menu bar.
	 */
	protected void initializeMenuBar() {
		// The page menu is built here but not added to the menu bar in this method.
		pageMenu = makeMenu("PixieFrame.PageMenu");
		fileMenu = makeMenu("PixieFrame.FileMenu");
		menuBar.add(fileMenu);

		fileMenu.add(actions.makeMenuItem(actions.newDoc, false));

		// Both an open submenu and a single open item are added; updateControls shows only one,
		// depending on K12SharePreference.
		openSubmenu = new LocalizedMenu(actions.openImage, (String)actions.openImage.getValue("localizationKey"));
		openSubmenu.add(actions.makeMenuItem(actions.openLocal, true));
		openSubmenu.add(actions.makeMenuItem(actions.openK12Share, true));
		fileMenu.add(openSubmenu);

		openMenuItem = actions.makeMenuItem(actions.openImage, true); 
		fileMenu.add(openMenuItem);
		
		fileMenu.add(actions.makeMenuItem(actions.startOver, false));

		closeItem = actions.makeMenuItem(actions.closeImage, false);
		fileMenu.add(closeItem);
		// The separator appears only when collaboration is supported; the collaboration items are
		// added either way and hidden by updateControls.
		if (CollaborationPreference.isSupported()) {
			fileMenu.addSeparator();
		}
		fileMenu.add(actions.makeMenuItem(actions.publishCollaborationGroup, true));
		fileMenu.add(actions.makeMenuItem(actions.unpublishCollaborationGroup, true));
		fileMenu.add(actions.makeMenuItem(actions.chooseCollaborationGroup, true));
		fileMenu.add(actions.makeMenuItem(actions.disconnectCollaborationGroup, true));
		fileMenu.add(actions.makeMenuItem(actions.resyncCollaborationGroup, false));

		
		
		// In sandbox mode, import gets a submenu per source and the item fields used by
		// updateControls are kept; otherwise a single Import item is added and those fields stay
		// null.
		if (Sandbox.isActive()) {
			JMenu menu1 = new LocalizedMenu(actions.importPages, (String)actions.importPages.getValue("localizationKey"));
			menu1.add(actions.makeMenuItem(actions.importLocal, true));
			importCollaborationMenuItem = actions.makeMenuItem(actions.importCollaboration, true);
			menu1.add(importCollaborationMenuItem);
			menu1.add(actions.makeMenuItem(actions.importActivities, true));
			importPics4LearningMenuItem = actions.makeMenuItem(actions.importPics4Learning, true); 
			menu1.add(importPics4LearningMenuItem);
			importK12ShareMenuItem = actions.makeMenuItem(actions.importK12Share, true);
			menu1.add(importK12ShareMenuItem);
			
			fileMenu.add(menu1);
		} else {
			fileMenu.add(actions.makeMenuItem(actions.importPages, true));
		}
		fileMenu.add(actions.makeMenuItem(actions.showTeam, true));
		fileMenu.addSeparator();
	
		// Save, Save As and Save Copy As each come as a plain item and a submenu; updateControls
		// decides which is visible.
		saveChoiceMenu = new LocalizedMenu(actions.saveImage, (String)actions.saveImage.getValue("localizationKey"));
		saveChoiceMenu.add(actions.makeMenuItem(actions.saveLocal, false));
		saveChoiceMenu.add(actions.makeMenuItem(actions.saveK12Share, false));
		fileMenu.add(saveChoiceMenu);
		saveMenuItem = actions.makeMenuItem(actions.saveImage, false);
		fileMenu.add(saveMenuItem);

		saveAsSubmenu = new LocalizedMenu(actions.saveImageAs, (String)actions.saveImageAs.getValue("localizationKey"));
		saveAsSubmenu.add(actions.makeMenuItem(actions.saveAsLocal, true));
		saveAsSubmenu.add(actions.makeMenuItem(actions.saveAsK12Share, true));
		fileMenu.add(saveAsSubmenu);
		
		saveCopySubmenu = new LocalizedMenu(actions.saveCopyAs, (String)actions.saveCopyAs.getValue("localizationKey"));
		saveCopySubmenu.add(actions.makeMenuItem(actions.saveAsLocal, true));
		saveCopySubmenu.add(actions.makeMenuItem(actions.saveAsK12Share, true));
		fileMenu.add(saveCopySubmenu);
		
		saveAsMenuItem = actions.makeMenuItem(actions.saveImageAs, true); 
		saveCopyMenuItem = actions.makeMenuItem(actions.saveCopyAs, true); 
		fileMenu.add(saveAsMenuItem);
		fileMenu.add(saveCopyMenuItem);

		fileMenu.add(actions.makeMenuItem(actions.saveImageAsTemplate, true));

		fileMenu.addSeparator();
		fileMenu.add(actions.makeMenuItem(actions.print, true));
		if (!Pixie.isHE()) {
			// Outside the HE edition, the batch converter appears only when preference
			// "includeBatchConverter" is set, and the folder slideshow item is always added.
			if(PreferenceManager.roaming.getBoolean("includeBatchConverter", false)) { 
				fileMenu.add(actions.makeMenuItem(actions.batchConverter, true));	
			}			
			fileMenu.add(actions.makeMenuItem(actions.showFromFolder, true));
		}
		// An Exit item with a separator before it is added only when the exit manager returns an
		// action.
		Action exitAction = ExitManager.addExitHandler();
		if (exitAction != null) {
			LocalizedMenuItem exitMenuItem = new LocalizedMenuItem(exitAction, "exit");
			fileMenu.addSeparator();
			fileMenu.add(exitMenuItem);
		}
		
		// On macOS, preferences are hooked into the system menu.
		if (OSTricks.usingMac) {
			PreferenceManager.addPreferenceHandler();
		}
		
		editMenu = actions.makeEditMenu(this);
		viewMenu = makeMenu("PixieFrame.ViewMenu");

		// Checkbox items report through viewMenuItemListener rather than the action listener.
		rulersItem = new LocalizedCheckBoxMenuItem("PixieFrame.ShowRulers");
		guidesItem = new LocalizedCheckBoxMenuItem("PixieFrame.ShowGuides");
		guidesLockItem = new LocalizedCheckBoxMenuItem("PixieFrame.LockGuides");
		guidesSnapItem = new LocalizedCheckBoxMenuItem("PixieFrame.SnapToGuides");

		guidesClearItem = new LocalizedMenuItem("PixieFrame.ClearGuides");
		
		nextPageItem = actions.makeMenuItem(actions.nextPage, false);
		previousPageItem = actions.makeMenuItem(actions.prevPage, false);

		unitsMenu = new LocalizedMenu("PixieFrame.RulerUnitsMenu");
		percentsMenuItem = new LocalizedCheckBoxMenuItem("percentMenuItem");
		pixelsMenuItem = new LocalizedCheckBoxMenuItem("pixelsMenuItem");
		inchesMenuItem = new LocalizedCheckBoxMenuItem("inchesMenuItem");
		centimetersMenuItem = new LocalizedCheckBoxMenuItem("centimetersMenuItem");

		unitsMenu.add(percentsMenuItem);
		unitsMenu.add(pixelsMenuItem);
		unitsMenu.add(inchesMenuItem);
		unitsMenu.add(centimetersMenuItem);

		// Guides and rulers use the item listener, so their toggles update the canvas straight
		// away.
		rulersItem.addItemListener(viewMenuItemListener);
		guidesItem.addItemListener(viewMenuItemListener);
		guidesSnapItem.addItemListener(viewMenuItemListener);
		guidesLockItem.addItemListener(viewMenuItemListener);

		centimetersMenuItem.addItemListener(viewMenuItemListener);
		pixelsMenuItem.addItemListener(viewMenuItemListener);
		inchesMenuItem.addItemListener(viewMenuItemListener);
		percentsMenuItem.addItemListener(viewMenuItemListener);

		// Zoom items reuse the shared zoom actions.
		zoomMenu = new LocalizedMenu("Pixie.zoomMenu");
		zoomInMenuItem = actions.makeMenuItem(actions.zoomIn, false);
		zoomOutMenuItem = actions.makeMenuItem(actions.zoomOut, false);

		zoomMenu.add(zoomInMenuItem);
		zoomMenu.add(zoomOutMenuItem);
		zoomMenu.addSeparator();
		zoomMenu.add(actions.makeMenuItem(actions.zoomToActual, false));
		zoomMenu.add(actions.makeMenuItem(actions.zoomToFit, false));
		viewMenu.add(zoomMenu);

		viewMenu.addSeparator();
		viewMenu.add(rulersItem);
		viewMenu.add(unitsMenu);
		viewMenu.addSeparator();
		viewMenu.add(guidesItem);
		viewMenu.add(guidesSnapItem);
		viewMenu.add(guidesLockItem);
		viewMenu.add(guidesClearItem);
		viewMenu.addSeparator();
		viewMenu.add(nextPageItem);
		viewMenu.add(previousPageItem);
		viewMenu.addSeparator();
		// The UI mode defaults to touch screen before the menu is built.
		UIPreference.setDefaultMode(UIPreference.Mode.touchScreen);
		JMenu popupUIMenu = UIPreference.createMenu();
		// Adding an item to viewMenu removes it from its old parent, so the loop drains
		// popupUIMenu one item at a time and ends when it is empty.
		while (popupUIMenu.getItemCount() > 0) {
			viewMenu.add(popupUIMenu.getItem(0));
		}
		// use the action listener for menu items in this menu; checkable items use the item listener
		MiscAWT.addActionListener(viewMenu, actionListener); 
		
		viewMenu.addSeparator();

		
		// The three view items are checkbox items driven by actions.
		viewPageItem = actions.makeMenuItem(actions.viewPage, false, -1, LocalizedCheckBoxMenuItem.class);
		viewStoryboardItem = actions.makeMenuItem(actions.viewStoryboard, false, -1, LocalizedCheckBoxMenuItem.class);
		viewFullscreenItem = actions.makeMenuItem(actions.viewShow, false, -1, LocalizedCheckBoxMenuItem.class);

		viewMenu.add(viewPageItem);
		viewMenu.add(viewStoryboardItem);
		viewMenu.add(viewFullscreenItem);
		
		// The button group keeps at most one of page, storyboard and full-screen checked.
		ButtonGroup viewGroup = new ButtonGroup();
		viewGroup.add(viewPageItem);
		viewGroup.add(viewStoryboardItem);
		viewGroup.add(viewFullscreenItem);

		// Checkbox items that got actionListener from addActionListener above lose it again, so
		// their toggles go only through the item listener.
		rulersItem.removeActionListener(actionListener);
		guidesItem.removeActionListener(actionListener);
		guidesSnapItem.removeActionListener(actionListener);
		guidesLockItem.removeActionListener(actionListener);
        
        menuBar.add(editMenu);
		menuBar.add(viewMenu);
	    // Object, Window and Help menus follow Edit and View.
	    objectMenu = getObjectMenu();
        menuBar.add(objectMenu);
		menuBar.add(WindowMenu.createJMenu(this));
		LocalizedMenu helpMenu = makeMenu("PixieFrame.Help");
	
		ResourceMenuItem r = null;
		// The help path differs on Windows.
		if (OSTricks.usingWindows) {
			r = new ResourceMenuItem(Strings.getDefaultStrings(),
					"PixieFrame.PixieHelp", "PixieFrame.HelpPathWindows");
		} else {
			r = new ResourceMenuItem(Strings.getDefaultStrings(),
					"PixieFrame.PixieHelp", "PixieFrame.HelpPath");
		}
		helpMenu.add(r);
		r = new ResourceMenuItem(Strings.getDefaultStrings(),
				"PixieFrame.menuHomePage", "PixieFrame.menuHomePageURL");
		helpMenu.add(r);
		// The update checker is left out of the Mac App Store build.
		if (Application.isMacAppStoreVersion == false) {
			r = createCheckForUpdatesMenuItem(
					Pixie.getApplicationInitials(),
					(int) Application.getApplicationMajorVersion(),
					Application.getApplicationVersion());
			helpMenu.add(r);
		}
		helpMenu.addSeparator();
		// The version text combines the application version and the build number.
		LocalizedString aboutText
				= new LocalizedString.Basic(
						"PixieFrame.Version", 
						new String[] {
								   Float.toString(Application.getApplicationVersion()),
								 BuildInfo.buildNumber});
		String aboutMenuItemKey = Pixie.isHE() ?
				"PixieFrame.AboutPixieHEEllipsis" : "PixieFrame.AboutPixieEllipsis";
		String aboutDialogTitleKey = Pixie.isHE() ?
				"PixieFrame.AboutPixieHE" : "PixieFrame.AboutPixie";
		// The About dialog's texts depend on whether the HE edition is running.
		LocalizedMenuItem aboutItem = AboutDialogManager
				.createAboutMenuItem(
						this, 
						Pixie.getAboutBoxImageURL(), 
						PixieRegistrar.global,
						aboutMenuItemKey, 
						aboutDialogTitleKey, 
						aboutText,
						Application.SPLASH_SCREEN_TEXT_COLOR,
						Color.BLUE);
		// The About item and its separator are added only when the manager returns one.
		if (aboutItem != null) {
			helpMenu.add(aboutItem);
			helpMenu.addSeparator();
		}
		if (!Pixie.isHE()) {
			r = new ResourceMenuItem(Strings.getDefaultStrings(),
					"Recipes4Success", "Recipes4SuccessURL");
			helpMenu.add(r);
		} else {			
			r = new ResourceMenuItem(Strings.getDefaultStrings(),
					"ParentGuides", "ParentGuidesURL");
			helpMenu.add(r);
			r = new ResourceMenuItem(Strings.getDefaultStrings(),
					"TradingPost", "TradingPostURL");
			helpMenu.add(r);
		}
		menuBar.add(helpMenu);
		// The debug menu appears only when its debug mask is active.
		if (Debugger.Mask.SHOW_DEBUG_MENU.isActive()) { 
			menuBar.add(new DebugMenu());
		}
		// Controls are set before the menu bar is installed, so the first visible state is already
		// correct.
		updateControls();
		setJMenuBar(menuBar);
	}

	/**
	 * Templates default to the activities folder and documents to the documents folder, but only
	 * when the current file is new or a template; otherwise the superclass decides.
	 */
	@Override
	public File getDefaultSaveDirectory(File currentFile,
			String fileExtension) {
		String currentExtension = null;
		if (currentFile != null) {
			currentExtension = MiscIO.getSuffix(currentFile);
		}
		// A current file without a suffix counts as new.
		if (currentExtension == null || 
				Tech4Learning.PIXIE_4_TEMPLATE.equals(currentExtension) ||
				Tech4Learning.PIXIE_3_TEMPLATE.equals(currentExtension) ||
				Tech4Learning.PIXIE_2_TEMPLATE.equals(currentExtension)
				) {
			if (Tech4Learning.PIXIE_4_TEMPLATE.equals(fileExtension)) {
				return new File(
						SystemConfiguration.myactivities);
			}
			if (Tech4Learning.PIXIE_4_FILE.equals(fileExtension)) {
				return new File(
						SystemConfiguration.mydocuments);
			}
		} 
		// The superclass also handles extensions other than these two.
		return super.getDefaultSaveDirectory(currentFile, fileExtension);
	}
		
	/**
	 * After preferences change, the inspector, library, project menu and library panel check are
	 * refreshed, and every text control re-reads its focused text box.
	 */
	@Override
	protected void handlePreferencesUpdate() {
		// refresh the inspector
		inspector.updateSheet();
		libraryPanel.update();
		if (projectMenu != null) {
			projectMenu.updateControls();
		}
		checkLibraryPanel();
		DocumentEditor docEditor = getDocumentEditor();
		// Text controls are looked up for the current editor.
		VisualTextControls[] textControls = VisualTextControls.get(docEditor);
		for (VisualTextControls v : textControls) {
			v.updateFocusedTextBox();
		}
	}
	
	/**
	 * Starts from the general preferences, removes print handling and undo limit, adjusts spell
	 * check, text box and library settings, and appends the frame's own preferences.
	 */
	@Override
	protected Collection<Preference> getDefinedPreferences() {
		Vector<Preference> prefs = ApplicationFrame.makeGeneralPrefs(this);
		// Print-handling preferences are filtered out in place.
		CollectionUtils.filter(
				prefs, 
				new NotPredicate(new InstanceofPredicate(PrintHandlingPreference.class)));
		try {
			// the undo limit preference is removed
			Vector<Preference> toRemove = new Vector<Preference>();
			// Matches are collected first and removed afterwards, since removing from the Vector
			// during forAllDo's iteration would throw a ConcurrentModificationException.
			CollectionUtils.forAllDo(prefs, new Closure() {
				public void execute(Object o) {
					if (o instanceof UndoLimitPreference) {
						toRemove.add((Preference) o);
					}
					if (o instanceof SpellCheckPreference) {
						((SpellCheckPreference) o).setInlineEnabledByDefault(false);
					}
					// The text-box font slider spans 14 to 300.
					if (o instanceof TextBoxPreference) {
						((TextBoxPreference) o).setFontSliderRange(14.0F, 300.0F);
					}
					
					
					if(o instanceof ApplicationLibraryPreference){
						ApplicationLibraryPreference pref = (ApplicationLibraryPreference)o;
						// set Pixie-specific labels
						pref.setCheckBoxText(
								"library.clipart",
								Strings.Get("Pixie.Preference.Library.ClipArt"));
						
					}
				}
			});
			// Extra preferences appear after the general ones, in this order.
			prefs.removeAll(toRemove);
			prefs.add(new OpenDocumentPreference());
			
			prefs.add(new TalkingInterfacePreference());
			prefs.add(new PaintingPreference());
			prefs.add(new StickerPreference());
			prefs.add(new ScalingPreference());
			prefs.add(new CoolWordsPreference());
			prefs.add(new PerformancePreference());
			prefs.add(new SoundAndVideoPreference(true, true));
			prefs.add(new TextSelectionPreference());
		} catch (Exception e) {
			// An exception is logged, and the list returned is whatever was built up to that
			// point.
			ErrorManager.println(e);
		}
		
		return prefs;
	}
	
	private void checkLibraryPanel() {
		Runnable r = new Runnable() {
			public void run() {}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			MiscAWT.invokeLater(r);	
		}
	}
	
	/**
	 * Looked up by key on the selected editor; null when no editor is selected.
	 */
	public VisualShapeControls getVisualShapeControls() {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		if (docEditor != null) {
			return docEditor.get("visual shape controls",null);
		}
		return null;
	}

	/**
	 * Read once when the class loads, from preference "pixie.document.limit" with a default of 5;
	 * doNewDocument compares count() against it.
	 */
	private static final int OPEN_FRAME_LIMIT = PreferenceManager.roaming
			.getInt("pixie.document.limit", 5);

	/**
	 * Builds an action that replaces the page's main image with a blank ARGB image of the same
	 * size, and performs it only when asked. Returns null when the document is locked or nothing
	 * would change.
	 */
	protected ReplaceImageAction clearMainImage(boolean performAction) {
		VisualCanvas canvas = getCanvas();
		VisualImage vi = Pixie.getMainImage(canvas);
		DocumentEditor docEditor = getDocumentEditor();

		Dimension d = vi.getImageSize();
		// The blank image is checked out from a shared pool and checked back in within finally, on
		// every path.
		BufferedImage emptyImage = ImageUtilities.checkoutImage(
				d.width, d.height, 
				BufferedImage.TYPE_INT_ARGB, true
				);
		try {
			try {
				ReplaceImageAction action
					= new ReplaceImageAction(
						docEditor.getActionManager().newActionContext(), 
						vi, emptyImage, 
						new Rectangle(d.width, d.height));
				// With false, the caller gets the action unperformed, for example to combine it
				// with others.
				if (performAction) {
					docEditor.getActionManager().perform(action);
				}
				return action;
			} catch (LockedException e) {
				e.printStackTrace();
			} catch (NoChangeException e) {
				// ignore
			}
			// Reached after a LockedException or NoChangeException.
			return null;
		} finally {
			ImageUtilities.checkinImage(emptyImage);
			emptyImage = null;
		}
	}

	/**
	 * Deletes the selection, choosing which page to select when only pages are deleted. When the
	 * count of deleted pages equals the editor's page count, a blank page 1 is added.
	 */
	@Override
	protected String deleteSelection(boolean fromKey, boolean canDeleteCanvas, DocumentNode[] selectionAfterAction) {
		// Deletion is refused while the delete action is disabled, for example for the last page
		// or a locked object.
		if(!actions.delete.isEnabled()){
			return null;
		}
		int canvasCount = 0;
		DocumentNode[] selection = getDocumentEditor().getSelectionModel().getSelection();
		for(DocumentNode node : selection){
			if(node instanceof VisualCanvas){
				canvasCount++;
			}
		}
		// The page to select is chosen only when every selected node is a page, the caller gave
		// none, and not every page is being deleted.
		if(canvasCount > 0 
				&& canvasCount == selection.length
				&& selectionAfterAction == null
				&& canvasCount != getCanvases().length){

			// choose the page to select after the deletion
			List<VisualCanvas> allCanvii = Arrays.asList(getCanvases());
			int indexOfCanvasToSelect = -1;
			// With the first page included, the page after a run of consecutive selected pages is
			// chosen. Pages 0 to 4 with 0 and 1 selected give index 2.
			if(allCanvii.indexOf(selection[0]) == 0){
				// select the first page after the contiguous selection
				indexOfCanvasToSelect = 1;
				for(int i=1 ; i<selection.length ; i++){
					if(allCanvii.indexOf(selection[i]) == indexOfCanvasToSelect){
						indexOfCanvasToSelect++;
					}
				}
			}else{
				// Otherwise the page before the first selected one is chosen, so selecting pages 3
				// and 4 of 0 to 4 gives page 2.
				indexOfCanvasToSelect = allCanvii.indexOf(selection[0]) - 1;
			}
			
			selectionAfterAction = new DocumentNode[]{allCanvii.get(indexOfCanvasToSelect)};
		}
		String actionID = super.deleteSelection(fromKey, canDeleteCanvas, selectionAfterAction);
		// Compares the number of deleted pages with the editor's page count after the superclass
		// call; when equal, a blank page named as page 1 is added transparently to the page group.
		if(canvasCount == getDocumentEditor().getAllCanvases().length){
			try{
				// create a new canvas
				VisualCanvas canvas = createDefaultCanvas();
				canvas.setName(getPageName(1));
				AddAction addAction = new AddAction(
						getDocumentEditor().getActionManager().newActionContext(),
						getNewCanvasDestination(),
						new DocumentNode[]{canvas},
						0,
						false,
						AddAction.AddType.NORMAL,
						null);
				addAction.setTransparent(true);
				getActionManager().perform(addAction);
			}catch(LockedException e){
			}
		}
		return actionID;
	}

	/**
	 * Removes main images, background images and name text boxes from the selection before
	 * deleting. When every page is selected, the pages are removed and a blank page 1 is added;
	 * otherwise the superclass deletes.
	 */
	@Override
	public void deleteSelection(boolean fromKey, DocumentNode[] selectionAfterAction) {
		// make sure the main image, the name text box and the background
		// image are never deleted
		DocumentNode[] obj = getDocumentEditor().getSelectionModel().getSelection();
		int canvasCount = 0;
		int nodeCount = 0;
		for (int i = 0; i < obj.length; i++) {
			// Protected nodes are blanked out in place, so counts and copies below skip them.
			if (Pixie.isMainImage(obj[i]) || Pixie.isBackgroundImage(obj[i])|| VisualTextBox.isNameTextBox(obj[i])) {
				obj[i] = null;
			}
			if (obj[i] != null) {
				nodeCount++;
			}
			if(obj[i] instanceof VisualCanvas){
				canvasCount++;
			}
		}
		// Nothing deletable remains, so nothing happens.
		if (nodeCount == 0) {
			return;
		}
		DocumentNode[] newList = new DocumentNode[nodeCount];
		nodeCount = 0;
		for (int index = 0; index < obj.length; index++) {
			if (obj[index] != null) {
				newList[nodeCount++] = obj[index];
			}
		}
		// The selection shrinks to the deletable nodes, so the later deletion and the UI agree.
		getSelectionModel().setSelection(newList);
		// if all the pages are selected for deletion, a new blank
		// page is added after the removal
		boolean deletingAllPages = canvasCount == getDocumentNodeRoot().getPixiePageGroup().getCanvasCount();
		if(deletingAllPages){
			try{
				// The removal gets the array with protected entries set to null.
				RemoveAction r = new RemoveAction(
						getDocumentEditor().getActionManager().newActionContext(),
						obj);
				if (selectionAfterAction != null) {
					r.setSelectionAfterAction(selectionAfterAction); 
				}
				getDocumentEditor().getActionManager().perform(r);
				// The method waits up to 60 seconds for the removal, so the blank page is added
				// after it.
				getDocumentEditor().getActionManager().waitForAction(r.getActionID(), 60000L);
				VisualCanvas newBlankPage = createDefaultCanvas();
				newBlankPage.setName(getPageName(1));
				// The blank page is added transparently and selected.
				addCanvas(newBlankPage, ApplicationFrame.CanvasAdditionMode.MODE_TRANSPARENT, true);
			}catch(ActionHandler.ActionErrorException e){
				e.printStackTrace();
			}catch(LockedException e){
			}
		}else{
			super.deleteSelection(fromKey, selectionAfterAction);
		}
	}
	
	/**
	 * Returns true when key is the same String as one of seven literal library keys (compared with
	 * ==).
	 */
	@Override
	public boolean getMediaLibraryDefaultState(String key) {
		return key == "library.clipart" || key == "library.mediaserver" 
			|| key == "library.itunes" || key == "library.dvcamera" || 
			key == "library.pics4learning" || key == "library.backgrounds" 
			|| key == "library.camera";
	}
	
	/**
	 * Library keys in menu order; the pictures folder appears only outside macOS and the photo
	 * library only on macOS.
	 */
	@Override
	public String[] getMediaLibraryKeys() {
		Vector<String> v = new Vector<String>();
		v.add("library.mydocuments");
		if (!OSTricks.usingMac) {
			v.add("library.mypictures");
		}
		v.add("library.clipart");
		v.add("library.photo");
		v.add("library.pics4learning");
		v.add("library.backgrounds");
		if (OSTricks.usingMac) {
			v.add("library.iphoto");
		}
		v.add("library.itunes");
		v.add("library.mediaserver");
		v.add("library.dvcamera");
		v.add("library.camera");
		return v.toArray(new String[v.size()]);
	}

	/**
	 * The regular document extension, template extension and all suffixes the document filter
	 * accepts.
	 */
	@Override
	public DocumentFileExtension getDocumentFileExtension() {
		return new DocumentFileExtension(
					Tech4Learning.PIXIE_4_FILE,
					Tech4Learning.PIXIE_4_TEMPLATE, 
					Tech4Learning.getPixie4FileFilter().getSuffixes());
	}

	/**
	 * Adds a page and restores the current workspace mode once the page has been added.
	 */
	protected void doAddPage(CanvasAdditionMode mode) {
		// Remembers the current tool mode, so adding a page does not leave the user in another
		// mode.
		final VisualCanvasPanel vcp = getVisualCanvasPanel();
		final ScrollablePreview.WorkspaceMode lastModeBeforeAddingPage = vcp.getMode();
		// One-shot listener: the first AddAction event, for this page or any other, restores the
		// mode and removes the listener.
		final ActionManagerListener resetPaintToolActionListener = new ActionManagerListener() {

			@Override
			public void actionPerformed(ActionManagerEvent event) {
				if (event.getSourceAction() instanceof AddAction) {
					getVisualCanvasPanel().setMode(lastModeBeforeAddingPage);
					getActionManager().removeActionListener(this);
				}
			}
		};
		// Registered before the page is added, so the add's own event is caught.
		getActionManager().addActionListener(resetPaintToolActionListener);
		
		addCanvas(mode, true);
	}

	/**
	 * Loads the next page fully and selects it only after loading has finished.
	 */
	private void doNextPage() {
		VisualCanvas current = getCanvas();
		if (current == null) {
			return;
		}
		VisualCanvasGroup group = current.getCanvasGroup();
		// Without a current page nothing happens; the second argument is passed as true.
		VisualCanvas next = group.getNextCanvas(current, true);
		loadCanvasFully(next, false,
				new Runnable() {
					public void run() {
						getSelectionModel().setSelection(
							new DocumentNode[] {
								next});
					}});
	}

	/**
	 * Same as doNextPage, moving to the previous page.
	 */
	private void doPrevPage() {
		VisualCanvas current = getCanvas();
		if (current == null) {
			return;
		}
		VisualCanvasGroup group = current.getCanvasGroup();
		VisualCanvas prev = group.getPreviousCanvas(current, true);
			loadCanvasFully(prev, false,
					new Runnable() {
						public void run() {
						getSelectionModel().setSelection(
								new DocumentNode[] {
									prev});
				}});
	}

	/**
	 * Clicks are blocked and tool controls cleared while the open dialog runs; errors are
	 * reported, and the finally block unlocks and refreshes.
	 */
	private void doOpenLocal() {
		lockButtons();
		unselectControls();
		try {
			openLocal();
		} catch (Exception ex) {
			ErrorManager.println(ex);
		} finally {
			unlockButtons();
			updateControls();
		}
	}
	
	/**
	 * Same pattern as doOpenLocal for the K12Share dialog, limited to the document file suffixes.
	 */
	private void doOpenK12Share() {
		lockButtons();
		unselectControls();
		try {
			openK12Share(Tech4Learning.getPixie4FileFilter().getSuffixes(),
			"ImageBlender.OpenFromK12Share.FailureMessage");
		} catch (Exception ex) {
			ErrorManager.println(ex);
		} finally {
			unlockButtons();
			updateControls();
		}
	}

	private void doDuplicateSelection() {
		duplicateSelection();
	}

	/**
	 * A locked document leaves the objects unglued; the error is only printed.
	 */
	private void doGlue() {
		try {
			glueEditor.glue();
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the panel to default mode and then passes index + 1 to addDuplicateCanvas; an index
	 * of -1 means the selected editor's index.
	 */
	private void doDuplicateCanvas(VisualCanvas canvas, int index) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			vcp.setMode(VisualCanvasPanel.DEFAULT_MODE);
		}
		if (index == -1) {
			index = getDocumentManager().getSelectedDocumentEditorIndex();
		}
		addDuplicateCanvas(canvas, index + 1);
	}

	/**
	 * Duplicates a canvas, naming the copy after the original followed by the
	 * localized duplicate suffix and, if needed, a counter.
	 * 
	 * @param canvas
	 *            the canvas to duplicate
	 * @param index
	 *            desired index for placement of the duplicate
	 */
	public void addDuplicateCanvas(VisualCanvas canvas, int index) {
		// Clones the page and names the copy after the original plus the localized duplicate word.
		// The loop adds a counter until no open editor has that name.
		VisualCanvas duplicate 
			= (VisualCanvas) canvas.cloneNode();
		int ctr = 0;
		int editorCount = getDocumentManager().getDocumentEditorCount();
		String cname = canvas.getName();
		
		// A duplicate remembers its source name in a transient value, so copying a copy reuses the
		// original base name instead of stacking suffixes.
		if (canvas.getTransientValue("duplicate.canvas.original.name") != null) {
			cname = (String) canvas.getTransientValue("duplicate.canvas.original.name");
		} else {
			duplicate.setTransientValue("duplicate.canvas.original.name",
					cname);
		}
		String dupName = cname + " "
				+ Strings.Get("PixieFrame.DuplicateImage");

		boolean nameset = false;
		// The first pass tries the plain name; after that ctr becomes 2, 3 and so on. If the plain
		// name is taken, the next try is name plus " 2".
		while (!nameset) {
			String testName = dupName;
			if (ctr++ >= 1) {
				testName = testName + " " + ctr;
			}
			boolean hit = false;
			// Names are checked against the document editors' names, not against page names.
			for (int i = 0; i < editorCount; i++) {
				if (getDocumentManager().getDocumentEditor(i).getName()
						.equals(testName)) {
					hit = true;
					break;
				}
			}
			if (!hit) {
				dupName = testName;
				nameset = true;
				break;
			}
		}

		duplicate.setName(dupName);		
		addCanvas(duplicate, ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT, true);
	}

	/**
	 * Uses the default page preferences, each clamped to at least 1.
	 */
	private void doNewDocument() {
			int width = Math.max(PreferenceManager.roaming.getInt(
					"pixie.defaultWidth", 1024), 1);
			int height = Math.max(PreferenceManager.roaming.getInt(
					"pixie.defaultHeight", 768), 1);
			int pageCount = Math.max(PreferenceManager.roaming.getInt(
					"pixie.defaultPageCount", 1), 1);
			doNewDocument(width, height, pageCount);
	}

	/**
	 * Refuses when the frame count has reached OPEN_FRAME_LIMIT; otherwise it builds a default
	 * document and loads it through an OpenNodeJob.
	 */
	void doNewDocument(int width, int height, int pageCount) {
		WindowManager.preparingDialog();
		if (count() >= OPEN_FRAME_LIMIT) {
			MessageDialog.showErrorDialog(this, 
				Strings.Get("Pixie.overflow"));
			return;
		}
		Pixie3Document doc = createDefaultDocument(width, height, pageCount);
		load(new OpenNodeJob(doc));
	}

	/**
	 * Builds a print layout for the editor, formats it and shows the print dialog, with clicks
	 * blocked until it returns.
	 */
	private void doPrint() {
		lockButtons();
		try {
			PrintLayout printLayout = new DocumentEditorPrintLayout(getDocumentEditor());
			PixiePrintDialog.formatLayout(printLayout);
			PixiePrintDialog options = new PixiePrintDialog(this,
					getDocumentEditor(), printLayout, true);
			options.pack();
			options.setLocationRelativeTo(null);
			options.setVisible(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			unlockButtons();
			updateControls();
		}
	}

	/**
	 * Guides are cleared only when they are not locked.
	 */
	private void doClearGuides() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null && !vcp.getGuides().areLocked()) {
			vcp.clearGuides();
		}
	}

	/**
	 * Return <code>false</code> because Pixie does not use tabbed documents.
	 */
	@Override
	public boolean supportsTabbedDocuments() {
		return false;
	}

	/**
	 * Leaves full screen, detaches the page from the panel, clears tool controls and removes every
	 * editor.
	 */
	@Override
	protected void closeProject() {
		// leave full screen before closing the project
		if (FullScreenWindow.isFullScreen()) {
			FullScreenWindow.dismissFullScreen();
		}
		
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			// The page is detached before the editors are removed.
			vcp.setCanvas(null);
		}
		unselectControls();
		documentManager.removeAllDocumentEditors();
		repaint();
	}

	/**
	 * Builds the dialog once with makeDialog; later calls show the kept dialog. updateLocale
	 * clears it, so it is rebuilt after a language change.
	 */
	private void showBatchConverter(){
		if (batchConverterDialog == null) {
			batchConverterDialog = SimpleBatchConverter.makeDialog(this, Strings
				.getDefaultStrings().getString("PixieFrame.BatchConverter"), new LocalizedString.Basic("PixieFrame.WelcomeToBatchConverter"));
		} else {
			batchConverterDialog.setVisible(true);
		}
	}
	
	/**
	 * Tasks show their progress in the status bar.
	 */
	@Override
	public boolean supportsStatusBarTasks() {
		return true;
	}
}
