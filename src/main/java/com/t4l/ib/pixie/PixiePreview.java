/*
 * Specializes the image-blender preview panel for the painting editor. The constructor sets up
 * stamp painting, marquee behaviour, page-navigation keys and one listener that tracks whether any
 * painter is mid-stroke. While a painting mode is active, a mouse listener fades stickers under
 * the pointer through a 50 ms timer that runs until every opacity settles. Dropped items go to the
 * background library, are imported as pages, or pass to the superclass. Mode and canvas changes
 * share the `animations` list: every `VisualAnimation` in the canvas tree is collected, then
 * started in `PLAYBACK_MODE` and stopped otherwise. The main and background images are excluded
 * from selection, handles, outlines, nudging and translation.
 */
package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PreviewMouseWheelListener;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.EditMenuEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.error.ErrorManager;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Painter;
import com.t4l.ib.pixie.painttools.StampPainter;
import com.t4l.importFiles.DocumentPage;
import com.t4l.io.MiscIO;
import com.t4l.math.UnitConversion;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedPropertyChangeListener;
import com.t4l.util.Strings;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.EyedropperListener;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;

import org.apache.commons.lang.ArrayUtils;

/**
 * Adds painting-specific drop handling, sticker fading, a contextual menu and animation control to
 * the inherited preview, and holds the frame and document editor it was built for.
 */
public class PixiePreview extends ImageBlenderPreview
{

    private static final long serialVersionUID = 1L;

    public static final String HAS_BEEN_ADJUSTED_YET_KEY = "has been adjusted yet";

    /**
     * Holds the painting state from the latest event of any painter registered in the constructor;
     * all of them share this one flag, so the last event received wins.
     */
    private boolean isDrawing = false;

    /**
     * Always reports that the selected canvas is not outlined, whatever the superclass would
     * decide.
     */
    public boolean isSelectedCanvasOutlined()
    {
        return false;
    }

    /**
     * Works in two passes over the same array, which it changes in place: first normalizing URLs
     * and taking out background-library items, then passing whatever is left to the superclass in
     * one drop.
     */
    public void dropAtPoint(Object[] obj, Point p, int dropAction, TaskDescription td) throws Exception
    {
        boolean needToReturn = false;

        for (int i = 0; i < obj.length; i++)
        {
            // HTTP URLs become `ExtendedURL` so the background check below can see them; file URLs
            // become a plain `File` built from the URI path, and those never match that check.
            if (obj[i] instanceof AuthenticatingURL)
            {
                AuthenticatingURL aurl = (AuthenticatingURL) obj[i];
                if (aurl.isHTTP())
                {
                    obj[i] = new ExtendedURL(aurl.getURI().toURL());
                } else if (aurl.isFile())
                {
                    URI uri = aurl.getURI();
                    obj[i] = new File(uri.getPath());
                }
            }
            if (obj[i] instanceof ExtendedURL)
            {
                ExtendedURL eu = (ExtendedURL) obj[i];
                // A URL inside a background directory sets the library's background fill and is
                // nulled, so it is not dropped again as an ordinary file.
                if (frame.libraryPanel.isBackgroundDirectory(eu))
                {
                    frame.libraryPanel.setBackgroundFill(eu);
                    needToReturn = true;
                    obj[i] = null;
                }
            }
        }

        // If even one item was a background, the whole drop ends here, and any other items dropped
        // with it are ignored.
        if (needToReturn) return;

        for (int i = 0; i < obj.length; i++)
        {
            if (obj[i] != null)
            {
                // The first non-null entry triggers a single drop of the whole array, nulls
                // included.
                super.dropAtPoint(obj, p, dropAction, td);
                break;
            }
        }
    }

    public void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform,
            Rectangle2D bounds)
    {
        {
            // The superclass paints on a copy of the graphics, so transform, colour or stroke
            // changes it makes do not carry over to the focus line drawn below.
            super.paintContents((Graphics2D) g.create(), screenTransform, abstractTransform, bounds);
        }

        // draw a thin line while the contents panel is out of focus
        if (!getContentPanel().hasFocus())
        {
            // Resetting to the screen transform puts the line in panel pixels along the top edge,
            // spanning the content panel's full width whatever the zoom. It is drawn twice at
            // alpha 10 of 255, first 3 px and then 1.5 px wide, so the centre of the line is
            // slightly darker than its edges.
            g.setTransform(screenTransform);
            int w = getContentPanel().getWidth();
            g.setColor(new Color(0, 0, 0, 10));
            g.setStroke(new BasicStroke(3));
            g.drawLine(0, 0, w, 0);
            g.setStroke(new BasicStroke(1.5f));
            g.drawLine(0, 0, w, 0);
        }
    }

    /**
     * Order matters: the superclass must exist before controls can be removed or looked up.
     * `frame` and `documentEditor` are assigned here, and the listener setup below reads
     * `frame.actions` and `frame.libraryPanel`-related state through them.
     */
    public PixiePreview(PixieFrame frame, DocumentEditor d, boolean primary)
    {
        super(frame, d, primary);
        setContentInsets(new Insets(15, 15, 15, 15));
        if (primary)
        {
            // Only the primary preview registers itself as the editor's canvas panel. The
            // full-screen preview created in `createFullScreenPanel` passes false, so it never
            // replaces the main panel.
            d.setVisualCanvasPanel(this);
        }
        documentEditor = d;
        this.frame = frame;

        // Cached because the contextual-menu runnable uses this panel as the popup's invoker and
        // checks it is still showing.
        contents = getContentPanel();
        removeVisualComponentControls(VisualPaintControls.class);
        removeVisualComponentControls(VisualShapeControls.class);
        setDragAlpha(1);
        setRulerUnits(UnitConversion.Unit.PERCENTAGE);
        setZoom("ZOOM TO FIT");
        setBorder(BorderFactory.createLoweredBevelBorder());
        VisualShapeControls.setAddingPointsEnabled(false);

        // The stamp painter gets mouse, motion and key events only while the mode is `STAMP_MODE`;
        // its own controls are added to `controls` further down.
        StampPainter stampPainter = new StampPainter(frame, this);
        addMouseListener(stampPainter, STAMP_MODE);
        addMouseMotionListener(stampPainter, STAMP_MODE);
        addKeyListener(stampPainter, STAMP_MODE);

        // The marquee is set not to crop and to paste into the marquee area.
        MarqueeListener ml = VisualComponentControls.get(this, MarqueeListener.class);
        ml.setCropping(false);
        ml.setPasteInMarqueeMode(true);

        // The fading listener is registered only for the fading modes, so stickers react to the
        // pointer only in those modes; `updateEverything` checks the mode again on every pass.
        for (int i = 0; i < fadingModes.length; i++)
        {
            addMouseListener(transparencyMouseListener, fadingModes[i]);
            addMouseMotionListener(transparencyMouseListener, fadingModes[i]);
        }
        // A double click on the content area takes the inspector from library mode back to
        // default; a double click in any other inspector mode does nothing here.
        contents.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    PixieFrame pf = PixiePreview.this.frame;
                    if (PixieFrame.InspectorMode.LIBRARY.equals(pf.getInspectorMode()))
                    {
                        pf.setInspectorMode(PixieFrame.InspectorMode.DEFAULT);
                    }
                }
            }
        });

        setBorder(null);
        setIncludeLineBorders(false);

        controls.add(stampPainter.getVisualComponentControls());

        // arrow keys on the preview navigate between pages
        defineAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), frame.actions.nextPage, true);
        defineAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), frame.actions.prevPage, true);
        defineAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), frame.actions.firstPage, true);
        defineAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), frame.actions.lastPage, true);

        VisualTransformControls vtc = VisualComponentControls.get(this, VisualTransformControls.class);
        vtc.setDoubleClickCyclingHandles(false);

        // Applies the preference now and again on every roaming preference change. The listener is
        // given the method name as a string, so renaming `updateScalingHandles` must be mirrored
        // in the string. The listener holds this preview weakly.
        updateScalingHandles();
        PreferenceManager.roaming.addPropertyChangeListener(new BasicWeaklyReferencedPropertyChangeListener<>(this,
                "updateScalingHandles"));

        setAntialiasingImages(true);

        // A single listener instance is shared by every painter below, including the stamp
        // painter, and each event overwrites `isDrawing`.
        Painter.PaintingListener paintListener = new Painter.PaintingListener() {
            @Override
            public void stateChanged(Painter.PaintingEvent e)
            {
                isDrawing = e.isPainting();
            }
        };

        brush_modeListener.addPaintingListener(paintListener);
        eraser_modeListener.addPaintingListener(paintListener);
        goo_modeListener.addPaintingListener(paintListener);
        effects_modeListener.addPaintingListener(paintListener);
        ff_modeListener.addPaintingListener(paintListener);
        gf_modeListener.addPaintingListener(paintListener);
        line_modeListener.addPaintingListener(paintListener);
        shapes_modeListener.addPaintingListener(paintListener);
        blender_modeListener.addPaintingListener(paintListener);
        clone_modeListener.addPaintingListener(paintListener);
        stampPainter.addPaintingListener(paintListener);
    }

    /**
     * Shows or hides the transform controls of every panel attached to the document editor, not
     * only this one. The preference defaults to true when it is unset.
     */
    private void updateScalingHandles()
    {
        boolean showControls = PreferenceManager.roaming.getBoolean("show.transform.controls", true);
        DocumentEditor de = getDocumentEditor();
        VisualTransformControls[] vtc = VisualComponentControls.get(de, VisualTransformControls.class);
        for (VisualTransformControls v : vtc)
        {
            v.setVisible(showControls);
        }
    }

    /**
     * Filled by `setRepaintables` from the current canvas tree and emptied by `clearRepaintables`
     * whenever the canvas changes.
     */
    Vector<VisualAnimation> animations = new Vector<VisualAnimation>();

    /**
     * Adds a single stamp mode to the inherited workspace modes.
     */
    public static enum PixieWorkspaceMode implements WorkspaceMode
    {
        STAMP_MODE
    }

    /**
     * Exposed as a `WorkspaceMode` constant so it can be compared with `==` like the inherited
     * modes. It must stay declared above `fadingModes`, because static fields initialize in
     * textual order, and moving it below would put null into that array.
     */
    public static final WorkspaceMode STAMP_MODE = PixieWorkspaceMode.STAMP_MODE;

    PixieFrame frame;

    DocumentEditor documentEditor;

    AudioEntry audioEntryX = null;

    /**
     * Builds a second, non-primary preview on the same document editor and floats a control bar
     * over its content panel. The bar's anchor comes from a roaming preference and defaults to
     * "bottom".
     */
    @Override
    protected VisualCanvasPanel createFullScreenPanel(FullScreenWindow window)
    {
        PixieFrame appFrame = (PixieFrame) getApplicationFrame();
        PixiePreview preview = new PixiePreview(appFrame, appFrame.getDocumentEditor(), false);
        PixieFullScreenControlBar controlBar = new PixieFullScreenControlBar(appFrame, window, preview);
        String anchor = PreferenceManager.roaming.getString("pixie.fullscreen.controlbar.anchor", "bottom");
        controlBar.installFloating(preview.getContentPanel(), anchor);
        return preview;
    }

    JSlider magnificationSlider;

    /**
     * These 13 modes are the ones in which stickers fade under the pointer, and they are also what
     * `isPaintMode` tests against; marquee and stamp modes count as painting modes here.
     */
    protected static final WorkspaceMode[] fadingModes = new WorkspaceMode[] { MARQUEE_MODE, BRUSH_MODE,
            ERASER_MODE, LINE_MODE, FLOOD_MODE, AIRBRUSH_MODE, GRADIENT_MODE, CLONE_MODE, SMUDGE_MODE,
            BLENDER_MODE, EFFECTS_MODE, SHAPES_MODE, STAMP_MODE };

    /**
     * `ArrayUtils.indexOf` returns -1 when the mode is absent, so null or any mode outside the
     * list gives false.
     */
    public static boolean isPaintMode(WorkspaceMode vcpMode)
    {
        return ArrayUtils.indexOf(fadingModes, vcpMode) != -1;
    }

    /**
     * Each mouse event moves member opacities by one step. While any opacity changed,
     * `fadeRunnable` is rescheduled every 50 ms, so the fade keeps going after the pointer stops
     * until every value reaches its limit.
     */
    MouseInputAdapter transparencyMouseListener = new MouseInputAdapter() {
        // The opacity assumed for a member that has no "temp.opacity" transient value yet.
        Number ONE = new Float(1);
        // The last pointer location in canvas coordinates; it stays null until the first event
        // arrives.
        Point2D mouseLoc;

        Runnable fadeRunnable = new Runnable() {
            public void run()
            {
                updateEverything(false);
            }
        };

        // `updateEverything` runs before `mouseLoc` is updated, so each pass uses the previous
        // location. The very first event only records a location, because `mouseLoc` is still
        // null.
        private void mouseEvent(MouseEvent e, boolean clearAllFadedness)
        {
            updateEverything(clearAllFadedness);
            Point2D p = transformToAbstract(e.getPoint());
            mouseLoc = p;
        }

        public void mouseMoved(MouseEvent e)
        {
            mouseEvent(e, false);
        }

        // Leaving the panel passes true, which sends every member back toward full opacity no
        // matter where the pointer was.
        public void mouseExited(MouseEvent e)
        {
            mouseEvent(e, true);
        }

        public void mouseEntered(MouseEvent e)
        {
            mouseEvent(e, false);
        }

        // Image selections, the main image and the background image never fade; every other child
        // of the canvas can.
        private boolean isFadeable(VisualMember m)
        {
            if (m instanceof ImageSelection) { return false; }
            if (Pixie.isMainImage(m) || Pixie.isBackgroundImage(m)) { return false; }
            return true;
        }

        // Steps each top-level child of the canvas up or down by 0.05 opacity, repaints only the
        // members that changed, and decides in the finally block whether the timer keeps running.
        private void updateEverything(boolean clearAllFadedness)
        {
            VisualCanvas vc = getCanvas();
            boolean anyChanges = false;
            try
            {
                // These early returns still run the finally block; `anyChanges` is false there, so
                // the fade timer is stopped.
                if (vc == null) return;
                if (mouseLoc == null) return;

                if (!PreferenceManager.roaming.getBoolean("fadeStickersOut", true)) return;
                {
                    // in a painting mode, stickers under the mouse fade out
                    boolean inFadingMode = false;
                    WorkspaceMode mode = getMode();
                    for (int i = 0; i < fadingModes.length; i++)
                        if (mode == fadingModes[i])
                        {
                            inFadingMode = true;
                        }
                    // The eyedropper flag stored on the canvas overrides the mode, so while
                    // sampling colours every member steps back toward full opacity.
                    Boolean inEyeDropper = (Boolean) getCanvas().getValue("key.eyedropper.mode");
                    if (inEyeDropper != null && inEyeDropper)
                    {
                        inFadingMode = false;
                    }

                    for (int i = 0; i < vc.getChildCount(); i++)
                    {
                        boolean changed = false;
                        VisualMember m = (VisualMember) vc.getChildAt(i);
                        // Fading stops once opacity is no longer above 0.5. From 1, about ten
                        // steps of 0.05 at 50 ms each take a sticker to half opacity in roughly
                        // half a second, and the same number of steps brings it back.
                        if (inFadingMode && !clearAllFadedness && isFadeable(m) && m.contains(mouseLoc))
                        {
                            Number n = (Number) m.getTransientValue("temp.opacity");
                            if (n == null) n = ONE;
                            if (n.floatValue() > 0.5f)
                            {
                                n = new Float(n.floatValue() - 0.05f);
                                m.setTransientValue("temp.opacity", n);
                                changed = true;
                            }
                        } else
                        {
                            Number n = (Number) m.getTransientValue("temp.opacity");
                            if (n == null) n = ONE;
                            if (n.floatValue() < 1)
                            {
                                n = new Float(n.floatValue() + 0.05f);
                                m.setTransientValue("temp.opacity", n);
                                changed = true;
                            }
                        }
                        if (changed)
                        {
                            // Only the changed member is repainted, not the whole canvas.
                            getRepaintable().repaint(new Object[] { m });
                            anyChanges = true;
                        }
                    }
                }
            } finally
            {
                // Rescheduling lives in the finally block so every exit path either continues or
                // stops the timer.
                if (anyChanges)
                {
                    BackgroundRunnableScheduler.scheduleTimedRunnable(fadeRunnable, 50);
                } else
                {
                    BackgroundRunnableScheduler.stopRunnable(fadeRunnable);
                }
            }
        }

        // Drags are treated as moves, so stickers keep fading under the brush during a stroke.
        public void mouseDragged(MouseEvent e)
        {
            mouseMoved(e);
        }
    };

    /**
     * One menu is reused: it is emptied and rebuilt each time it is requested.
     */
    JPopupMenu contextualMenu = new JPopupMenu();
    JPanel contents;
    /**
     * Read from the inspector's editor sheet on the first menu request, then reused.
     */
    Editor[] editors;
    /**
     * The value -1 means the look-and-feel font has not been read yet; the first menu request
     * replaces it.
     */
    float menuItemFontSize = -1;

    /**
     * Returns true when the click was consumed, whether a menu was scheduled, one was already
     * open, or collaboration locks blocked it. It returns false only when no editor added any
     * item. The incoming component is replaced by a hit test at the event point.
     */
    public boolean showContextualMenu(WorkspaceMode mode, VisualComponent c, MouseEvent e)
    {
        if (menuItemFontSize == -1)
        {

            // The fallback is 14 points when the look and feel defines no menu-item font. Items
            // are later drawn 2 points larger, so a 13-point font gives 15-point items.
            menuItemFontSize = 14;
            Font f = UIManager.getFont("MenuItem.font");
            if (f != null)
            {
                menuItemFontSize = f.getSize2D();
            }
        }

        c = getComponentAtPoint(transformToAbstract(e.getPoint()), true, 0, false, false, true, false);
        if (c == null)
        {
            c = frame.getCanvas();
        }

        boolean mainImage = false;

        if (c instanceof VisualImage && c.getValue("main image") != null
                && c.getValue("main image").equals(Boolean.TRUE))
        {
            mainImage = true;
        }

        // A click on empty canvas is redirected to the main image and treated like a main-image
        // click.
        if (c instanceof VisualCanvas)
        {
            mainImage = true;
            c = Pixie.getMainImage((VisualCanvas) c);
        }

        // Only default mode keeps the clicked sticker as the target. In marquee mode anything that
        // is not an image selection becomes the main image, and in every other mode the target is
        // always the main image.
        if (mode == MARQUEE_MODE && c instanceof VisualMember && !(c instanceof ImageSelection))
        {
            c = Pixie.getMainImage(getCanvas());
        } else if (mode != DEFAULT_MODE && mode != MARQUEE_MODE)
        {
            c = Pixie.getMainImage(getCanvas());
        }

        if (isPopupVisible()) return true; // shortcut

        if (editors == null)
        {
            editors = frame.inspector.getEditorInspectorSheet().getEditors();
        }
        contextualMenu.removeAll();
        // Spelling suggestions are added before the emptiness check below, so when a suggestion is
        // added the editor items are skipped and only suggestions appear.
        for (int i = 0; i < editors.length; i++)
        {
            if (editors[i] instanceof SpellCheckEditor && !c.isLocked())
            {
                // spelling suggestions go at the top of the contextual menu
                ((SpellCheckEditor) editors[i]).updateContextualMenuSuggestions(contextualMenu, c,
                        transformToAbstract(e.getPoint()), e);
            }
        }
        SelectionModel s = getSelectionModel();
        // For example, right-clicking the main image in brush mode while it is already selected
        // keeps brush mode. Right-clicking an unselected sticker in brush mode switches to default
        // mode and selects that sticker alone.
        if (!s.contains(c) && !(mainImage && Pixie.containsMainImage(s.getSelection()))
                && getMode() != DEFAULT_MODE && getMode() != MARQUEE_MODE)
        {
            // outside default and marquee mode, switch to default mode
            // and select the clicked item
            setMode(DEFAULT_MODE);
            s.setSingleSelection(c);
        }

        // In a shared collaboration session, the property locks for the target are checked under a
        // fresh transaction id. If they are taken, the click is consumed and no menu appears.
        if (frame.getDocumentEditor() != null && !frame.getDocumentEditor().getActionManager().getCollaborationGroup().isLocal())
        {
            long newTransactionID = Action.ActionIDGenerator.nextLong();
            Collection<? extends Lock> newTransactionLocks = DocumentNodeLock.lockProperties(c);
            if (!frame.getDocumentEditor().getActionManager().areLocksAvailable(newTransactionID, newTransactionLocks))
                return true;
        }

        if (contextualMenu.getComponentCount() == 0)
        {

            // The main image gets only the paste item, after the edit editor's remembered objects
            // are cleared.
            if (mainImage)
            {
                for (int i = 0; i < editors.length; i++)
                {
                    if (editors[i] instanceof EditMenuEditor)
                    {
                        ((EditMenuEditor) editors[i]).clearSelectedObjects();
                        contextualMenu.add(((EditMenuEditor) editors[i]).pasteItem);
                    }
                }
            } else
            {
                // Compound editors contribute the items of their visible child editors, and other
                // editors add items only when `shouldShow` is true.
                for (int i = 0; i < editors.length; i++)
                {
                    if (editors[i] instanceof CompoundObjectEditor)
                    {
                        Editor[] t = ((CompoundObjectEditor) editors[i]).getEditors();
                        for (int j = 0; j < t.length; j++)
                        {
                            if (t[j].shouldShow())
                            {
                                t[j].updateContextualMenu(contextualMenu, c,
                                        transformToAbstract(e.getPoint()));
                            }
                        }
                    } else if (editors[i].shouldShow())
                    {
                        editors[i].updateContextualMenu(contextualMenu, c,
                                transformToAbstract(e.getPoint()));
                    }
                }
            }
        }

        if (contextualMenu.getComponentCount() > 0)
        {

            // enlarge the menu item fonts
            for (int i = 0; i < contextualMenu.getComponentCount(); i++)
            {
                if (contextualMenu.getComponent(i) instanceof JMenuItem)
                {
                    JMenuItem item = (JMenuItem) contextualMenu.getComponent(i);
                    // Enlarged from the cached base size each time, not from the item's current
                    // font, so repeated menus do not keep growing.
                    item.setFont(item.getFont().deriveFont(menuItemFontSize + 2));
                }
            }

            // The size is fixed to the preferred size before showing, and the menu is shown later
            // via `invokeLater` so the current mouse event finishes first.
            contextualMenu.setSize(contextualMenu.getPreferredSize());

            Runnable runnable = new ShowContextualMenuRunnable(e.getPoint());

            MiscAWT.invokeLater(runnable);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Shows the shared menu at the stored point relative to `contents`, and only if that panel is
     * still on screen when the runnable runs.
     */
    class ShowContextualMenuRunnable implements Runnable {
        Point mouseLoc;

        public ShowContextualMenuRunnable(Point p)
        {
            mouseLoc = p;
        }

        public void run()
        {
            if (contents.isShowing())
            {
                contextualMenu.show(contents, mouseLoc.x, mouseLoc.y);
            }
        }
    }

    /**
     * Reports a 100-pixel placeholder height while no canvas is loaded; `getContentsWidth` below
     * does the same for width.
     */
    public int getContentsHeight()
    {
        VisualCanvas canvas = getCanvas();
        if (canvas == null) { return 100; }
        return canvas.getHeight();
    }

    public int getContentsWidth()
    {
        VisualCanvas canvas = getCanvas();
        if (canvas == null) { return 100; }
        return canvas.getWidth();
    }

    /**
     * Does nothing, not even the superclass call, when the mode is unchanged or no canvas is
     * loaded.
     */
    public void setMode(WorkspaceMode mode)
    {
        if (getMode() != mode && getCanvas() != null)
        {
            WorkspaceMode effectiveMode = mode;
            // Entering the eyedropper is judged by the mode it will revert to, so sampling from
            // default mode does not switch the inspector to paint.
            if (effectiveMode == EYEDROPPER_MODE)
            {
                effectiveMode = EyedropperListener.getModeToRevertTo(this);
            }
            if (effectiveMode != DEFAULT_MODE)
            {
                frame.setInspectorMode(PixieFrame.InspectorMode.PAINT);
                boolean resetSelection = true;
                // Entering marquee mode keeps the selection only when it is non-empty and every
                // selected node is an image selection; an empty or mixed selection is cleared. Any
                // other non-default mode always clears it.
                if (mode == MARQUEE_MODE)
                {
                    DocumentNode[] n = getSelectionModel().getSelection();
                    resetSelection = n.length <= 0;
                    for (int i = 0; i < n.length; i++)
                    {
                        if (!(n[i] instanceof ImageSelection))
                        {
                            resetSelection = true;
                        }
                    }
                }
                if (resetSelection)
                {
                    try
                    {
                        getSelectionModel().setSelection(null);
                    } catch (Exception e)
                    {
                        ErrorManager.println(e);
                    }

                }
            }
            super.setMode(mode);
            // Animations run only in playback mode; every other mode stops them.
            if (mode == PLAYBACK_MODE)
            {
                startAnimations();
            } else
            {
                stopAnimations();
            }
        }
    }

    /**
     * Units and maximum size are applied before the superclass installs the canvas. After that,
     * the frame is told which canvas is selected and the animation list is rebuilt for the new
     * canvas.
     */
    public void doSetCanvas(VisualCanvas canvas, boolean appendToHistory, boolean force)
    {
        boolean wasNull = getCanvas() == null;
        if (getCanvas() == canvas) { return; // this canvas is already showing
        }
        WorkspaceMode currentMode = getMode();
        if (getCanvas() == null)
        {
            currentMode = DEFAULT_MODE;
        }
        if (canvas != null)
        {
            canvas.setUnits(getRulerUnits());
            Dimension d = new Dimension(canvas.getWidth(), canvas.getHeight());
            setMaximumSize(d);
        }
        super.doSetCanvas(canvas, appendToHistory, force);
        if (canvas != null)
        {
            frame.setSelectedCanvas(canvas);
        }
        // Stops and forgets the old canvas's animations before collecting the new one's.
        clearRepaintables();
        if (canvas != null)
        {
            setRepaintables(canvas, getRepaintable());
        }
        if (getMode() == PLAYBACK_MODE)
        {
            startAnimations();
        } else
        {
            stopAnimations();
        }
        // Only for the first canvas shown: the view is centred and zoomed to fit. Integer division
        // centres a canvas 801 wide at x 400.
        if (wasNull)
        {

            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();
            setCenter(new Point2D.Double(canvasWidth / 2, canvasHeight / 2));
            setZoom(getZoom("ZOOM TO FIT"));
        }
    }

    public void clearRepaintables()
    {
        stopAnimations();
        animations.clear();
    }

    /**
     * Walks the tree depth first, including the children of animations. It points each
     * `VisualAnimation` at the repaintable and appends it to `animations`.
     */
    public void setRepaintables(DocumentNode canvas, Repaintable repaintable)
    {

        int c = canvas.getChildCount();
        for (int i = 0; i < c; i++)
        {
            DocumentNode child = canvas.getChildAt(i);
            if (child instanceof VisualAnimation)
            {
                VisualAnimation va = (VisualAnimation) child;
                va.setRepaintable(repaintable);
                animations.add(va);
            }
            if (child.getChildCount() > 0)
            {
                setRepaintables(child, repaintable);
            }
        }
    }

    /**
     * Re-collects from the current canvas before starting, so animations added since the canvas
     * was set also start.
     */
    public void startAnimations()
    {
        setRepaintables(getCanvas(), getRepaintable());
        for (int i = 0; i < animations.size(); i++)
        {
            animations.get(i).start();
        }
    }

    public void stopAnimations()
    {
        for (int i = 0; i < animations.size(); i++)
        {
            animations.get(i).stop();
        }
    }

    /**
     * Pauses each collected animation; the list itself is left unchanged.
     */
    public void pauseAnimations()
    {
        for (int i = 0; i < animations.size(); i++)
        {
            animations.get(i).pause();
        }
    }

    /**
     * Image selections get handles, and that test comes first. The main image, the background
     * image and the canvas never get handles, and everything else follows the superclass.
     */
    public boolean isDrawingHandles(VisualComponent c)
    {
        if (c instanceof ImageSelection) return true;
        if (Pixie.isMainImage(c)) return false;
        if (Pixie.isBackgroundImage(c)) return false;
        if (c instanceof ImageSelection) return false;
        if (c instanceof VisualCanvas) return false;
        return super.isDrawingHandles(c);
    }

    /**
     * Unlike handles, image selections get no outline, and neither do the main image, the
     * background image or the canvas.
     */
    public boolean isDrawingOutline(VisualComponent c)
    {
        if (Pixie.isMainImage(c)) return false;
        if (Pixie.isBackgroundImage(c)) return false;
        if (c instanceof ImageSelection) return false;
        if (c instanceof VisualCanvas) return false;
        return super.isDrawingOutline(c);
    }

    /**
     * Painters always work on the main image of the frame's current canvas.
     */
    public VisualMember getPainterMember()
    {
        return Pixie.getMainImage(frame.getCanvas());
    }

    /**
     * Reads the `mode` field directly. In marquee mode only image selections can be selected, and
     * in any other non-default mode nothing can. In default mode everything except the main image,
     * the background image, the canvas and name text boxes can be selected.
     */
    public boolean isVisualComponentSelectable(VisualComponent c)
    {
        if (mode == MARQUEE_MODE) { return c instanceof ImageSelection; }
        if (mode != DEFAULT_MODE) { return false; }
        boolean b = Pixie.isMainImage(c) || Pixie.isBackgroundImage(c) || c instanceof VisualCanvas
                || VisualTextBox.isNameTextBox(c);
        if (b) return false;
        return true;
    }

    protected DroppableVisualCanvasPanel.DropResponse getDropResponse(ExtendedURL url, VisualComponent dropObject)
    {

        // A dropped directory is always added to the document.
        File file = url.createFile();
        if (file != null && file.isDirectory()) { return DroppableVisualCanvasPanel.DropResponse.ADD_TO_DOCUMENT; }

        if (file != null)
        {
            File parent = file.getParentFile();

            // A native document of any of the four versions triggers a modal dialog. Button 0
            // opens the file as a new document, button 1 adds it, and any other result, such as
            // closing the dialog, throws `UserCancelledException` and abandons the drop.
            if (Tech4Learning.getPixie4FileFilter().accept(parent, file.getName())
                    || Tech4Learning.getPixie3FileFilter().accept(parent, file.getName())
                    || Tech4Learning.getPixie2FileFilter().accept(parent, file.getName())
                    || Tech4Learning.getPixieMobileFileFilter().accept(parent, file.getName()))
            {
                String dialogTitle = Strings.Get("Pixie.dropPixieDocDialog.title");
                String message = Strings.Get("Pixie.dropPixieDocDialog.message", file.getName());
                String[] buttons = { Strings.Get("Pixie.dropPixieDocDialog.open"),
                        Strings.Get("Pixie.dropPixieDocDialog.add"), };
                int i = MessageDialog.showDialog(WindowManager.getForemostWindow(), dialogTitle,
                        MessageDialog.QUESTION_ICON, message, null, buttons, null, null, null, true, false);
                if (i == 0)
                {
                    return DroppableVisualCanvasPanel.DropResponse.OPEN_AS_NEW_DOCUMENT;
                } else if (i == 1)
                {
                    return DroppableVisualCanvasPanel.DropResponse.ADD_TO_DOCUMENT;
                } else
                {
                    throw new UserCancelledException();
                }
            } else if (Tech4Learning.getGraphicImageFileFilter().accept(parent, file.getName()))
            {
                return DroppableVisualCanvasPanel.DropResponse.ADD_TO_DOCUMENT;
            }
        }

        // URLs without a local file, such as web links, are judged by suffix: audio the audio
        // utilities can read is added, and everything else goes to the superclass.
        String suffix = MiscIO.getSuffix(url.toString());
        if (AudioUtilities.supportsReadingFileType(suffix)) { return DroppableVisualCanvasPanel.DropResponse.ADD_TO_DOCUMENT; }
        return super.getDropResponse(url, dropObject);
    }

    /**
     * Progress is indeterminate while the file's pages are read and their canvases chosen. The
     * canvases are then added to the frame. `toArray` into a `VisualCanvas[]` requires every
     * chosen node to be a `VisualCanvas`.
     */
    protected void importPages(File pixieFile, final TaskDescription td)
    {
        td.setIndeterminate(true);
        td.setNote(Strings.Get("Pixie.dropImportDialog.message", pixieFile.getName()));

        Vector<DocumentPage> pages = new Vector<DocumentPage>();
        List<DocumentNode> canvases = new Vector<DocumentNode>();
        new DocumentPage.FileLocationSource(pixieFile, null).getPages(pages, td);
        DocumentPage.getCanvasesToImport(pages, canvases, td);

        frame.addCanvas(canvases.toArray(new VisualCanvas[canvases.size()]),
                ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT, true);
    }

    /**
     * Native documents are imported as pages and nulled out, and the remaining URLs are compacted
     * in their original order. For example, three URLs with a native document in the middle leave
     * a two-element array. The superclass still runs even when the array ends up empty.
     */
    protected void addFiles(ExtendedURL[] urls, final Point p, int dropAction, final TaskDescription td,
            VisualComponent dropObject) throws Exception
    {
        // if one of these files is a pixie document,
        // import it as a set of slides

        int ctr = 0;
        for (int i = 0; i < urls.length; i++)
        {
            File file = urls[i].createFile();
            if (file != null)
            {
                File parent = file.getParentFile();

                if (Tech4Learning.getPixie4FileFilter().accept(parent, file.getName())
                        || Tech4Learning.getPixie3FileFilter().accept(parent, file.getName())
                        || Tech4Learning.getPixieMobileFileFilter().accept(parent, file.getName())
                        || Tech4Learning.getPixie2FileFilter().accept(parent, file.getName()))
                {
                    importPages(file, td);
                    urls[i] = null;
                }
            }

            if (urls[i] != null)
            {
                ctr++;
            }
        }

        if (ctr != urls.length)
        {
            ExtendedURL[] newArray = new ExtendedURL[ctr];
            ctr = 0;
            for (int i = 0; i < urls.length; i++)
            {
                if (urls[i] != null)
                {
                    newArray[ctr++] = urls[i];
                }
            }
            urls = newArray;
        }

        super.addFiles(urls, p, dropAction, td, dropObject);
    }

    /**
     * A selection that includes the main or background image is not nudged at all, even if it
     * holds other members.
     */
    public void nudge(int dir, Long eventKey)
    {
        Object[] obj = documentEditor.getSelectionModel().getSelection();
        for (int i = 0; i < obj.length; i++)
        {
            if (Pixie.isMainImage(obj[i]) || Pixie.isBackgroundImage(obj[i])) return;
        }
        super.nudge(dir, eventKey);
    }

    /**
     * Adds the main image, the background image and name text boxes to the members the superclass
     * already refuses to move.
     */
    public boolean isTranslatable(VisualMember visualMember)
    {
        return super.isTranslatable(visualMember) && !(Pixie.isMainImage(visualMember))
                && !(Pixie.isBackgroundImage(visualMember)) && !(VisualTextBox.isNameTextBox(visualMember));
    }

    /**
     * Makes the mouse wheel scroll the view by default.
     */
    @Override
    public PreviewMouseWheelListener.Behavior getDefaultMouseWheelBehavior()
    {
        return PreviewMouseWheelListener.Behavior.SCROLL;
    }
}
