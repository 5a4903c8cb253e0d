/*
 * Provides the painting canvas for images. It extends the droppable visual canvas panel, registers
 * one tool object per painting mode as that mode's mouse, motion and key listener, and maps modes
 * to cursors. The constructor wires every tool and its on-canvas controls. Only for this exact
 * class, it also tunes the shared transform, selection and marquee listeners for image editing.
 * Afterwards the class answers the base panel's queries about cursors, outlines, popup menus,
 * drops, painting and content size, and it flags dropped groups as clip art before the base class
 * adds them.
 */
package com.t4l.ib;

import com.google.common.collect.Sets;
import com.t4l.Tech4Learning;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PreviewMouseWheelListener;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.painttools.Blender;
import com.t4l.ib.painttools.BrushPainter;
import com.t4l.ib.painttools.Clone;
import com.t4l.ib.painttools.Effects;
import com.t4l.ib.painttools.FloodFill;
import com.t4l.ib.painttools.GradientFill;
import com.t4l.ib.painttools.Lines;
import com.t4l.ib.painttools.Liquify;
import com.t4l.ib.painttools.Shapes;
import com.t4l.ib.painttools.controls.BrushShapePaintControl;
import com.t4l.ib.painttools.controls.ClonePaintControl;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.math.UnitConversion;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.NormalVCPListener;
import com.t4l.visual.controls.PixieMarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class ImageBlenderPreview extends DroppableVisualCanvasPanel {
    
    /**
     * Painting modes added on top of the inherited ones (DEFAULT_MODE, MARQUEE_MODE, ZOOM_IN_MODE,
     * MOVE_MODE, EYEDROPPER_MODE) that this class also refers to.
     */
    public static enum IBWorkspaceMode implements ScrollablePreview.WorkspaceMode {
        LINE_MODE,
        BRUSH_MODE,
        AIRBRUSH_MODE,
        FLOOD_MODE,
        GRADIENT_MODE,
        CLONE_MODE,
        GOO_MODE,
        BLENDER_MODE,
        EFFECTS_MODE,
        ERASER_MODE,
        SHAPES_MODE,
    }
    /**
     * Public aliases typed as the general workspace mode interface, and every registration below
     * uses these names; note that SMUDGE_MODE refers to the GOO_MODE constant.
     */
    public static final ScrollablePreview.WorkspaceMode LINE_MODE = IBWorkspaceMode.LINE_MODE;
    public static final ScrollablePreview.WorkspaceMode BRUSH_MODE = IBWorkspaceMode.BRUSH_MODE;
    public static final ScrollablePreview.WorkspaceMode AIRBRUSH_MODE = IBWorkspaceMode.AIRBRUSH_MODE;
    public static final ScrollablePreview.WorkspaceMode FLOOD_MODE = IBWorkspaceMode.FLOOD_MODE;
    public static final ScrollablePreview.WorkspaceMode GRADIENT_MODE = IBWorkspaceMode.GRADIENT_MODE;
    public static final ScrollablePreview.WorkspaceMode CLONE_MODE = IBWorkspaceMode.CLONE_MODE;
    public static final ScrollablePreview.WorkspaceMode SMUDGE_MODE = IBWorkspaceMode.GOO_MODE;
    public static final ScrollablePreview.WorkspaceMode BLENDER_MODE = IBWorkspaceMode.BLENDER_MODE;
    public static final ScrollablePreview.WorkspaceMode EFFECTS_MODE = IBWorkspaceMode.EFFECTS_MODE;
    public static final ScrollablePreview.WorkspaceMode ERASER_MODE = IBWorkspaceMode.ERASER_MODE;
    public static final ScrollablePreview.WorkspaceMode SHAPES_MODE = IBWorkspaceMode.SHAPES_MODE;
    
    public static final String HAS_BEEN_ADJUSTED_YET_KEY = "has been adjusted yet";
    
    /**
     * A single popup reused for every contextual menu; showContextualMenu empties and refills it,
     * and isPopupVisible reports its visibility.
     */
    JPopupMenu contextualMenu = new JPopupMenu();
    JPanel contents;
    ApplicationFrame frame;
    
    /**
     * Filled once in the constructor: the first set lists modes that get a crosshair when the
     * cursor preference is 1, the second lists modes that get transparentCursor when it is 2.
     */
    Set<ScrollablePreview.WorkspaceMode> supportsPreciseCursor = Sets.newHashSet();
    Set<ScrollablePreview.WorkspaceMode> supportsBrushCursor = Sets.newHashSet();
    
    /**
     * One tool object per mode, created in the constructor; brush and eraser are both BrushPainter
     * and differ only in the second constructor argument, 0 for brush and 1 for eraser.
     */
    protected BrushPainter brush_modeListener, eraser_modeListener;
    protected Liquify goo_modeListener;
    protected Effects effects_modeListener;
    protected FloodFill ff_modeListener;
    protected GradientFill gf_modeListener;
    protected Lines line_modeListener;
    protected Shapes shapes_modeListener;
    protected Blender blender_modeListener;
    protected Clone clone_modeListener;
    
    /**
     * Cursors built from bundled images; each Point is the hot spot in image pixels, the pixel
     * that marks the event location.
     */
    static final Cursor brushCursor = Tech4Learning.createCursor(
            "ib/resources/cursors/cursorPaintBrush.gif",
            new Point(1, 15),
            "Brush");
    static final Cursor eraserCursor = Tech4Learning.createCursor(
            "ib/resources/cursors/cursorEraser.gif",
            new Point(0, 13),
            "Eraser");
    static final Cursor floodFillCursor = Tech4Learning.createCursor(
            "ib/resources/cursors/cursorPaintBucket.gif",
            new Point(2, 15),
            "Flood Fill");
    static final Cursor gooCursor = Tech4Learning.createCursor(
            "ib/resources/cursors/cursorGoo.gif",
            new Point(1, 15),
            "Goo");
    /**
     * Cursor made from a 1x1 ARGB image; getCursorForMode returns it for brush-set modes when the
     * cursor preference is 2.
     */
    static final Cursor transparentCursor = Toolkit.getDefaultToolkit().createCustomCursor(
            ImageUtilities.checkoutImage(1, 1, BufferedImage.TYPE_INT_ARGB),
            new Point(0, 0),
            "invisiblecursor");
        
    /**
     * Passing primary as true makes this panel the editor's canvas panel; createFullScreenPanel
     * passes false.
     */
    public ImageBlenderPreview(ApplicationFrame frame, DocumentEditor documentEditor,
            boolean primary) {
        super(documentEditor);
        this.setContentInsets(new Insets(15, 15, 15, 15));
        // Only the primary panel registers itself, so a full-screen copy built on the same editor
        // leaves the editor pointing at the main panel.
        if (primary) {
            documentEditor.setVisualCanvasPanel(this);
        }
        this.contents = getContentPanel();
        this.frame = frame;
        this.setDragAlpha(1f);
        this.setRulerUnits(UnitConversion.Unit.PIXELS);
        this.setScrollbarVisible(true);
        this.setBorder(BorderFactory.createLoweredBevelBorder());
        // A static call, so it turns off adding points for shape controls in general, not just for
        // this panel.
        VisualShapeControls.setAddingPointsEnabled(false);
                
        // Each tool follows the same steps: create it, register it under its mode as mouse, motion
        // and key listener, map a cursor for the mode, and add its on-canvas controls where it has
        // any.
        brush_modeListener = new BrushPainter(frame, 0);
        this.addMouseListener(brush_modeListener, BRUSH_MODE);
        this.addMouseMotionListener(brush_modeListener, BRUSH_MODE);
        this.addKeyListener(brush_modeListener, BRUSH_MODE);
        // The brush uses the cursor held by BrushPainter, while the eraser below uses this class's
        // eraserCursor.
        this.cursorTable.put(BRUSH_MODE, BrushPainter.brushCursor);
        this.controls.add(brush_modeListener.getVisualComponentControls());
                
        eraser_modeListener = new BrushPainter(frame, 1);
        this.addMouseListener(eraser_modeListener, ERASER_MODE);
        this.addMouseMotionListener(eraser_modeListener, ERASER_MODE);
        this.addKeyListener(eraser_modeListener, ERASER_MODE);
        this.cursorTable.put(ERASER_MODE, eraserCursor);
        this.controls.add(eraser_modeListener.getVisualComponentControls());
        
        goo_modeListener = new Liquify(frame);
        this.addMouseListener(goo_modeListener, SMUDGE_MODE);
        this.addMouseMotionListener(goo_modeListener, SMUDGE_MODE);
        this.addKeyListener(goo_modeListener, SMUDGE_MODE);
        this.cursorTable.put(SMUDGE_MODE, gooCursor);
        this.controls.add(goo_modeListener.getVisualComponentControls());
        
        effects_modeListener = new Effects(frame);
        this.addMouseListener(effects_modeListener, EFFECTS_MODE);
        this.addMouseMotionListener(effects_modeListener, EFFECTS_MODE);
        this.addKeyListener(effects_modeListener, EFFECTS_MODE);
        // Effects, flood fill, gradient, lines, shapes and clone add no controls from their own
        // listener here.
        this.cursorTable.put(EFFECTS_MODE, brushCursor);
        
        ff_modeListener = new FloodFill(frame);
        this.addMouseListener(ff_modeListener, FLOOD_MODE);
        this.addMouseMotionListener(ff_modeListener, FLOOD_MODE);
        this.addKeyListener(ff_modeListener, FLOOD_MODE);
        this.cursorTable.put(FLOOD_MODE, floodFillCursor);
        
        gf_modeListener = new GradientFill(frame);
        this.addMouseListener(gf_modeListener, GRADIENT_MODE);
        this.addMouseMotionListener(gf_modeListener, GRADIENT_MODE);
        this.addKeyListener(gf_modeListener, GRADIENT_MODE);
        this.cursorTable.put(GRADIENT_MODE, floodFillCursor);
        
        line_modeListener = new Lines(frame);
        this.addMouseListener(line_modeListener, LINE_MODE);
        this.addMouseMotionListener(line_modeListener, LINE_MODE);
        this.addKeyListener(line_modeListener, LINE_MODE);
        this.cursorTable.put(LINE_MODE, Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        
        shapes_modeListener = new Shapes(frame);
        this.addMouseListener(shapes_modeListener, SHAPES_MODE);
        this.addMouseMotionListener(shapes_modeListener, SHAPES_MODE);
        this.addKeyListener(shapes_modeListener, SHAPES_MODE);
        this.cursorTable.put(SHAPES_MODE, Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        
        // Blender gets no cursorTable entry; its controls are added at the end of the constructor.
        blender_modeListener = new Blender(frame);
        this.addMouseListener(blender_modeListener, BLENDER_MODE);
        this.addMouseMotionListener(blender_modeListener, BLENDER_MODE);
        this.addKeyListener(blender_modeListener, BLENDER_MODE);
        
        clone_modeListener = new Clone(frame);
        this.addMouseListener(clone_modeListener, CLONE_MODE);
        this.addMouseMotionListener(clone_modeListener, CLONE_MODE);
        this.addKeyListener(clone_modeListener, CLONE_MODE);
        this.cursorTable.put(CLONE_MODE, brushCursor);
        
        supportsPreciseCursor.add(BRUSH_MODE);
        supportsPreciseCursor.add(ERASER_MODE);
        supportsPreciseCursor.add(SMUDGE_MODE);
        supportsPreciseCursor.add(EFFECTS_MODE);
        supportsPreciseCursor.add(FLOOD_MODE);
        supportsPreciseCursor.add(GRADIENT_MODE);
        supportsPreciseCursor.add(BLENDER_MODE);
        // EYEDROPPER_MODE is inherited and has no tool registered here, but it still gets the
        // crosshair under preference 1.
        supportsPreciseCursor.add(EYEDROPPER_MODE);
        supportsPreciseCursor.add(CLONE_MODE);
        
        // The brush set is a subset of the precise set, so flood, gradient, blender and eyedropper
        // get a crosshair under preference 1 but fall through to the base cursor under preference
        // 2.
        supportsBrushCursor.add(BRUSH_MODE);
        supportsBrushCursor.add(ERASER_MODE);
        supportsBrushCursor.add(SMUDGE_MODE);
        supportsBrushCursor.add(EFFECTS_MODE);
        supportsBrushCursor.add(CLONE_MODE);
        
        //only the image blender preview itself, not its subclasses, configures these controls
        if (this.getClass().equals(ImageBlenderPreview.class)) {
            // Puts the transform controls into image mode; below, plain clicks no longer select
            // components and alt-click no longer clones.
            VisualTransformControls vtc = VisualComponentControls.get(this,
                    VisualTransformControls.class);
            vtc.setImageMode(true);
            // Precondition: the editor must already hold a listener under this key, because the
            // result is used right away with no null check.
            NormalVCPListener normalVCPListener = documentEditor.get(
                    "normal vcp listener key", null);
            normalVCPListener.setComponentsSelectable(false);
            normalVCPListener.setAltClickClones(false);

            PixieMarqueeListener ml = VisualComponentControls.get(this,
                    PixieMarqueeListener.class);
            ml.setPasteInMarqueeMode(false);

            // Only an ImageBlenderFrame exposes the image menu and crop action, so the marquee
            // gets a crop menu item only in that case.
            if (frame instanceof ImageBlenderFrame) {
                ImageBlenderFrame ibFrame = (ImageBlenderFrame)frame;
                ml.setCropMenuItem(MiscAWT.find(ibFrame.imageMenu, ibFrame.actions.cropImage));
            }
            normalVCPListener.setUsingThinLines(true);
            normalVCPListener.setIndicating(false);
        }
        // Images are drawn without antialiasing and drawing is clipped to the canvas bounds.
        this.setAntialiasingImages(false);
        this.setClippingCanvas(true);
        
        this.controls.add(new ClonePaintControl(this, getDocumentEditor()));
        // Held in a field as well as added to the controls list.
        brushShapePaintControl = new BrushShapePaintControl(this, getDocumentEditor());
        this.controls.add(brushShapePaintControl);
        this.controls.add(blender_modeListener.getVisualComponentControls());
    }
    
    /**
     * Full-screen view gets a new non-primary preview on the same frame's editor, so it does not
     * re-register itself with that editor.
     */
    @Override
    protected VisualCanvasPanel createFullScreenPanel(FullScreenWindow window) {
        ApplicationFrame appFrame = getApplicationFrame();
        return new ImageBlenderPreview(
                appFrame, appFrame.getDocumentEditor(), false);
    }
    
    /**
     * On a popup trigger, turns off the normal listener's mouse activity for this event and then
     * offers the leading selection's menu; the event is consumed only when a menu was actually
     * shown.
     */
    @Override
    protected void maybeShowPopup(MouseEvent e) {
        if (this.isPopupTrigger(e)) {
            this.normalVCPListener.setMouseActive(false, e);
            this.transformToAbstract(e.getPoint());
            VisualComponent c = (VisualComponent)this.getSelectionModel().getLeadingSelection();
            if (showContextualMenu(getMode(), c, e)) {
                e.consume();
            }
        }
    }
    
    /**
     * Zoom limits run from 0.1 (10%) to 20.0 (2000%); the array itself is returned, so callers
     * share it.
     */
    double[] range = {0.1, 20.0};
    public double[] getMagnificationRange() {
        return this.range;
    }
    
    /**
     * Fetched from the frame's inspector on the first menu request and reused from then on, never
     * refreshed.
     */
    Editor[] editors;
    
    /**
     * The target falls back from the given component to the leading selection and then to the
     * frame's canvas. If a menu is already open, it returns true without rebuilding. Each editor
     * whose shouldShow is true adds items for the click point in canvas coordinates. The menu is
     * shown at the mouse position over the content panel only when some editor added an item, and
     * the return value tells the caller whether to consume the event.
     */
    @Override
    public boolean showContextualMenu(ScrollablePreview.WorkspaceMode mode, VisualComponent c, MouseEvent e) {
        if (c == null) {
            c = (VisualComponent)this.getSelectionModel().getLeadingSelection();
            if (c == null) {
                c = frame.getCanvas();
            }
        }
        
        if (this.isPopupVisible()) {
            return true;
        }
        if (this.editors == null) {
            this.editors = frame.getInspector().getEditorInspectorSheet().getEditors();
        }
        //the popup menu is reused, so clear it before refilling
        this.contextualMenu.removeAll();
        for (int i=0; i<this.editors.length; i++) {
            if (this.editors[i].shouldShow()) {
                this.editors[i].updateContextualMenu(this.contextualMenu, c,
                        this.transformToAbstract(e.getPoint()));
            }
        }
        if (this.contextualMenu.getComponentCount() > 0) {
            this.contextualMenu.setSize(this.contextualMenu.getPreferredSize());
            this.contextualMenu.show(this.contents, e.getX(), e.getY());
            return true;
        }
        return false;
    }
    /**
     * Canvas height, or 100 while no canvas exists so layout still gets a nonzero size.
     */
    @Override
    public int getContentsHeight() {
        VisualCanvas canvas = this.getCanvas();
        if (canvas == null) {
            return 100;
        }
        return canvas.getHeight();
    }
    
    /**
     * A local file that passes the graphic image filter, checked with its parent folder and name,
     * is added to the document. So is any URL whose suffix the audio utilities can read; that test
     * needs no local file. Everything else is left to the base class.
     */
    @Override
    protected DroppableVisualCanvasPanel.DropResponse getDropResponse(ExtendedURL url,
            VisualComponent droppedObject) {
        File file = url.createFile();
        String suffix = MiscIO.getSuffix(url.toString());
        if (file != null) {
            File parent = file.getParentFile();
            if (Tech4Learning.getGraphicImageFileFilter().accept(parent, file.getName())) {
                return DroppableVisualCanvasPanel.DropResponse.ADD_TO_DOCUMENT;
            }
        }
        if (AudioUtilities.supportsReadingFileType(suffix)) {
            return DroppableVisualCanvasPanel.DropResponse.ADD_TO_DOCUMENT;
        }
        return super.getDropResponse(url, droppedObject);
    }
    
    /**
     * Every dropped member tree is marked before the base class adds it.
     */
    @Override
    protected void addVisualMembers(ExtendedURL[] srcFiles, VisualMember[] members, Point p,
            int dropAction, TaskDescription td) throws Exception {
        for (VisualMember m : members) {
            fix(m);
        }
        super.addVisualMembers(srcFiles, members, p, dropAction, td);
    }
    
    //marks every dropped group, recursively, as clip art
    protected void fix(VisualMember m) {
        // Recursion visits every child regardless of type, so groups nested inside non-group
        // members are marked too.
        if (m instanceof VisualGroup) {
            ((VisualGroup)m).setClipArt(true);
        }
        for (int i=0; i<m.getChildCount(); i++) {
            fix((VisualMember)m.getChildAt(i));
        }
    }
    
    @Override
    public int getContentsWidth() {
        VisualCanvas canvas = this.getCanvas();
        if (canvas == null) {
            return 100;
        }
        return canvas.getWidth();
    }
    
    @Override
    public boolean isPopupVisible() {
        return this.contextualMenu.isVisible();
    }
    
    /**
     * Images with width or height of 1 or less never get an outline, and selections get none in
     * marquee mode. Any mode other than default, zoom-in and move also returns false; only those
     * three modes reach the base class.
     */
    @Override
    public boolean isDrawingOutline(VisualComponent c) {
        if ( (c instanceof VisualImage) &&
                ( (c.getWidth() <= 1) || (c.getHeight() <= 1) )) {
            return false;
        }
        ScrollablePreview.WorkspaceMode mode = this.getMode();
        if (mode == MARQUEE_MODE && (c instanceof ImageSelection)) {
            return false;
        } else if (mode != DEFAULT_MODE && mode != ZOOM_IN_MODE && mode != MOVE_MODE) {
            return false;
        }
        return super.isDrawingOutline(c);
    }
    
    /**
     * Uses the frame's selection model and returns its leading selection when that is a
     * VisualMember, else null, including when nothing is selected.
     */
    public VisualMember getPainterMember() {
        SelectionModel selection = frame.getSelectionModel();
        Object m = selection.getLeadingSelection();
        if (m instanceof VisualMember) {
            return (VisualMember)m;
        }
        return null;
    }
    
    /**
     * During a screenshot render (screenshot hint equal to true) only components in the document
     * editor's selection are painted; in normal rendering every component is. The -1f is passed to
     * the base method as is.
     */
    public void paintVisualComponent(VisualComponent c, Graphics2D g,
            final AffineTransform screenTransform,
            final AffineTransform abstractTransform,
            final Rectangle2D bounds) throws NoninvertibleTransformException {
        boolean paint = false;
        if (g.getRenderingHint(ScrollablePreview.KEY_SCREENSHOT) != null &&
            g.getRenderingHint(ScrollablePreview.KEY_SCREENSHOT).equals(VALUE_SCREENSHOT_TRUE)) {
            if (getDocumentEditor().getSelectionModel().contains(new DocumentNode[] {c})) {
                paint = true;
            }
        } else {
            paint = true;
        }
        if (paint) {
            super.paintVisualComponent(c, -1f, g, screenTransform, abstractTransform, bounds);
        }
    }
    @Override
    public boolean isDrawingBorderOnTop() {
        return true;
    }
    /**
     * The style comes from the roaming preference cursors.key, default 2. With 1, precise-set
     * modes get a crosshair; with 2, brush-set modes get transparentCursor. Any other value, or a
     * mode outside the chosen set, goes to the base class. Example: style 2 in FLOOD_MODE is not
     * in the brush set, so the base class answers.
     */
    @Override
    public Cursor getCursorForMode(ScrollablePreview.WorkspaceMode mode) {
        BrushShapePaintControl ctrl = null;
        try {
        ctrl = (BrushShapePaintControl)this.getClientProperty(
            "brushShapePaintControl");
        } catch (Exception ex) {}
        int cursorStyle = PreferenceManager.roaming.getInt("cursors.key", 2);
        if (cursorStyle  == 1) {
            if (this.supportsPreciseCursor.contains(mode)) {
                return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
            }
        } else if (cursorStyle == 2) {
            if (this.supportsBrushCursor.contains(mode)) {
                return this.transparentCursor;
            }
        }
        return super.getCursorForMode(mode);
    }
    
    /**
     * Dropped content never fills an existing component.
     */
    @Override
    public boolean isDropFillable(VisualComponent c, Transferable tf,
            DataFlavor[] df, int dropAction) {
        return false;
    }
    
    /**
     * Drops are refused while the layers panel reports a drag in progress; with no layers panel
     * set, the base class decides.
     */
    @Override
    public boolean isDropEnabled() {
        if (ibLayersPanel != null) {
            return !ibLayersPanel.isDragging();
        } else {
            return super.isDropEnabled();
        }
    }
    
    /**
     * Null until setImageBlenderLayersPanel is called.
     */
    ImageBlenderLayersPanel ibLayersPanel;
    public void setImageBlenderLayersPanel(ImageBlenderLayersPanel panel) {
        this.ibLayersPanel = panel;
    }
    
    /**
     * The mouse wheel scrolls the view by default.
     */
    @Override
    public PreviewMouseWheelListener.Behavior getDefaultMouseWheelBehavior() {
        return PreviewMouseWheelListener.Behavior.SCROLL;
    }
    
    BrushShapePaintControl brushShapePaintControl;
}
