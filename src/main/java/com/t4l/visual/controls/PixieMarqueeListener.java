/*
 * Implements the marquee (region selection) tool for a canvas panel: mouse gestures build
 * rectangle, oval, lasso or flood-fill shapes on one target image, parentImage, and keep the
 * pending shape as a transient value on that image. Committing turns the pending or existing
 * selection into an undoable action, which runs through the document's action manager while a
 * property lock on the image is held. Listeners on the selection model, the panel's mode and
 * properties, and the action manager keep parentImage and the cached outline shapes current.
 * Entering MARQUEE_MODE sets inSelectionMode, which most operations require; leaving it commits
 * whatever is pending. The outline is painted as an animated textured border through a shared
 * offscreen image.
 */
package com.t4l.visual.controls;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.awt.ShrinkingLasso;
import com.t4l.awt.action.SetFillAction;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.looks.LookRenderingInfo;
import com.t4l.raster.looks.LookTransform;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.raster.paint.Selection;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.PaintableVector;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.AbstractMarqueeSelectionAction;
import com.t4l.visual.action.ChangeGridAction;
import com.t4l.visual.action.MarqueeCombinedAction;
import com.t4l.visual.action.MarqueeCommitSelectionAction;
import com.t4l.visual.action.MarqueeCreateSelectionAction;
import com.t4l.visual.action.MarqueeCropCanvasAction;
import com.t4l.visual.action.MarqueeDeleteSelectionAction;
import com.t4l.visual.action.MarqueeDuplicateSelectionAction;
import com.t4l.visual.action.MarqueeEraseOutsideSelectionAction;
import com.t4l.visual.action.MarqueeInvertSelectionAction;
import com.t4l.visual.action.MarqueePasteSelectionAction;
import com.t4l.visual.action.ReplaceTextAction;
import com.t4l.visual.action.SetAlignmentAction;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.action.SetTransparencyAction;
import com.t4l.visual.job.CropJob;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Events it does not take itself, such as presses on transform handles or on an existing selection
 * and all key events, go to normalVCPListener, with recursionCtr guarding against re-entry.
 */
public class PixieMarqueeListener extends VisualComponentControls implements com.t4l.visual.controls.MarqueeListener {
    /**
     * One-pixel pen used to stroke the selection outline into marqueeImage before the texture is
     * applied over those pixels.
     */
    static final Stroke tempStroke = new BasicStroke(1f);

    // marqueeAnts is used for the animated rect
    static TexturePaint[] marqueeAnts;
    /**
     * Time of the last texture frame step, shared by all instances because it is static; paint
     * advances the frame only when more than 250 ms have passed since this value.
     */
    static long marqueeAntTimer = 0;
    /**
     * Index of the current frame in marqueeAnts, cycling 0, 1, 2, 3 and back to 0.
     */
    static int marqueeAntCtr = 0;
    /**
     * Screen rectangle last filled in marqueeImage; a reset clears just this area before the new
     * outline is stroked.
     */
    static Rectangle marqueeLast;
    /**
     * Offscreen image the size of the content panel, checked out from the ImageUtilities pool and
     * checked back in whenever the panel size no longer matches.
     */
    static BufferedImage marqueeImage;
    /**
     * Instance that last drew into the static marqueeImage; when another instance paints, the
     * image is reset so outlines from two panels do not mix.
     */
    static MarqueeListener marqueeLastInstance;

    /**
     * Half a second, the minimum gap repainter0 keeps between queued repaints.
     */
    private static final long REPAINT_WAIT = (long)(1000 * 0.5);

    JMenuItem cropMenuItem;
    /**
     * Crops only when this panel is the frame's current canvas panel, or when the panel is not
     * inside an ApplicationFrame at all, so a shared menu item acts on the active panel only.
     */
    private final ActionListener cropMenuItemListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Window window =
                SwingUtilities.getWindowAncestor(vcp);

            if (window instanceof ApplicationFrame) {
                ApplicationFrame frame =
                    (ApplicationFrame)window;

                if (frame.getVisualCanvasPanel() ==
                    vcp) {
                    cropImage();
                }
            } else {
                cropImage();
            }
        }
    };
    /**
     * Moves the crop listener from the old item to the new one; passing the same item returns
     * early so the listener is never added twice. The item is enabled from hasSelection only while
     * the panel is visible; otherwise the componentShown listener does it later.
     */
    public void setCropMenuItem(JMenuItem item) {
        if (cropMenuItem == item) {
            return;
        }

        if (cropMenuItem != null) {
            cropMenuItem.removeActionListener(cropMenuItemListener);
        }

        cropMenuItem = item;

        if (cropMenuItem != null) {
            cropMenuItem.addActionListener(cropMenuItemListener);

            if (vcp.isVisible()) {
                cropMenuItem.setEnabled(hasSelection());
            }
        }
    }
    public JMenuItem getCropMenuItem() { return cropMenuItem; }

    /**
     * Becomes true when the panel enters MARQUEE_MODE or a MarqueeCombinedAction runs, and false
     * when another mode is chosen; most public operations do nothing while it is false.
     */
    boolean inSelectionMode = false;
    /**
     * Press location in screen pixels; clickLoc is the same point in the canvas's abstract
     * coordinates, possibly clamped to parentImage's bounds.
     */
    Point realClickLoc;
    Point2D clickLoc;
    /**
     * Image the marquee works on, chosen by updateSelectedImage; null when the leading selection
     * does not resolve to a VisualImage directly under the canvas.
     */
    public VisualImage parentImage;
    /**
     * Lasso path in abstract coordinates, reset and started with moveTo on each press and extended
     * on each drag.
     */
    GeneralPath polygon = new GeneralPath();
    SelectionModel selectionModel;

    /**
     * Runs before the selection changes and commits any existing marquee selection first, unless
     * the new selection is exactly the current ImageSelection, which happens when a press on that
     * selection makes it the leading selection.
     */
    SelectionListener selectionPreListener = new SelectionListener() {
        public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
            if (newSelection.length == 1 &&
                newSelection[0] == getCurrentImageSelection()) {
                return;
            }

            if (hasSelection()) {
                commitChanges(true);
            }
        }
    };
    /**
     * Runs after the selection changes and picks the new parentImage, committing on the old image
     * only when a selection existed. When cropping is on and the target image changed, a CropJob
     * for the previous image is queued on the background job manager.
     */
    SelectionListener selectionModelListener = new SelectionListener() {
        public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
            VisualImage oldParentImage = parentImage;

            if (hasSelection()) {
                updateSelectedImage(true);
            } else if (inSelectionMode) {
                updateSelectedImage(false);
            }

            if (isCropping() && oldParentImage != null && parentImage != oldParentImage) {
                CropJob job = new CropJob(oldParentImage);
                JobManager.background.addJob(job);
            }
        }
    };
    public boolean isCropping() { return isCropping; }
    /**
     * Defaults to true, so switching images queues a CropJob unless setCropping(false) was called.
     */
    private boolean isCropping = true;
    public void setCropping(boolean cropping) { isCropping = cropping; }

    /*
      Throttles repaint requests: the repainter is queued
      at most once every REPAINT_WAIT milliseconds.
    */
    Runnable repainter0 =
        new Runnable() {
            // Time of the last queued repaint; together with REPAINT_WAIT, calls at 0, 200 and 600
            // ms queue repaints only at 0 and 600 ms.
            long lastCalledRepaint=0;
            public void run() {
                long now = System.currentTimeMillis();
                if ((now - lastCalledRepaint) > REPAINT_WAIT) {
                    MiscAWT.invokeLater(repainter);
                    lastCalledRepaint = now;
                }
            }
        };
    /**
     * Builds one dirty rectangle from the screen selection outline and every child of parentImage,
     * pads it, and repaints both it and the rectangle painted last time, so an outline that moved
     * or shrank leaves no traces.
     */
    Runnable repainter = new Runnable() {
            Rectangle lastPaintedRect;
            Repaintable repaintable;
            public void run() {
                if (vcp == null) {
                    return;
                }
                // The panel's Repaintable is fetched once and kept; it measures each child's
                // screen bounds below.
                if (repaintable == null) {
                    repaintable = vcp.getRepaintable();
                }
                if (parentImage == null) {
                    return;
                }
                Shape shape =
                    (Shape)parentImage.getTransientValue(SCREEN_SELECTION);
                // With no cached screen shape, the abstract SELECTION shape is mapped to screen
                // here without being cached; both may be null.
                if (shape == null) {
                    Shape baseShape =
                        (Shape)parentImage.
                        getTransientValue(SELECTION);
                    shape = vcp.transformToScreen(baseShape);
                }
                Rectangle r = null;
                if (shape != null) {
                    r = shape.getBounds();
                }
                for(int idx=0;idx < parentImage.getChildCount();
                    idx++) {
                    VisualMember m =
                        (VisualMember)parentImage.getChildAt(idx);

                    Rectangle memberBounds =
                        repaintable.getBounds(new Object[] {m});

                    if (r == null) {
                        r = memberBounds;
                    } else {
                        r = r.union(memberBounds);
                    }
                }
                if (r != null) {
                    // Grows the rectangle by one pixel on each side to cover the one-pixel stroke:
                    // (10,10,20,5) becomes (9,9,22,7).
                    r.x--;
                    r.y--;
                    r.width += 2;
                    r.height += 2;
                    vcp.getContentPanel().repaint(r);
                }
                // Repainting the previous rectangle erases the outline drawn at the old place,
                // since the new rectangle may no longer cover it.
                if (lastPaintedRect != null) {
                    vcp.getContentPanel().repaint(lastPaintedRect);
                }
                lastPaintedRect = r;
            }
        };

    /**
     * This function removes all references to the SCREEN_SELECTION
     * and SELECTION objects.
     */
    private void stripShapes(DocumentNode n) {
        // Clears the cached shapes on this node and then, depth first, on each descendant;
        // ImageSelection children also lose their shape and get an empty rectangle as bounds.
        n.setTransientValue(SELECTION, null);
        n.setTransientValue(SCREEN_SELECTION, null);

        for(int idx=0; idx < n.getChildCount(); idx++) {
            DocumentNode node = n.getChildAt(idx);
            stripShapes(node);
            if (node instanceof ImageSelection) {
                ((ImageSelection)node).setShape(null);
                ((ImageSelection)node).setBounds(new Rectangle());
                // clear shape
            }
        }
    }
    /**
     * On any property change of the panel, whatever its name, drops the cached screen-space
     * outline of every canvas member and their descendants, because that shape depends on the
     * panel's screen transform; the abstract SELECTION shape is kept.
     */
    PropertyChangeListener vcpListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                VisualCanvas vc =
                    vcp.getCanvas();
                for(int idx=0;vc != null && idx < vc.getChildCount();idx++) {
                    removeCachedPaths((VisualMember)vc.getChildAt(idx));
                }
            }

            private void removeCachedPaths(VisualMember m) {
                m.setTransientValue(SCREEN_SELECTION,
                                    null);

                for(int idx=0;idx < m.getChildCount();idx++) {
                    removeCachedPaths((VisualMember)m.getChildAt(idx));
                }
            }
        };
    /**
     * Called before the panel's mode changes. Entering MARQUEE_MODE clears a selection holding
     * anything other than ImageSelections or the current parentImage, strips all cached shapes,
     * starts the timed repainter and turns on inSelectionMode. Leaving marquee mode stops the
     * timer and commits pending work with the new mode as the mode to restore.
     */
    PropertyChangeListener modePreChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            String name = e.getPropertyName();
            if (name.equals("mode")) {
                ScrollablePreview.WorkspaceMode oldMode = (ScrollablePreview.WorkspaceMode)e.getOldValue();
                ScrollablePreview.WorkspaceMode newMode = (ScrollablePreview.WorkspaceMode)e.getNewValue();

                if (newMode == vcp.MARQUEE_MODE) {
                    Object[] selection = vcp.getSelectionModel().getSelection();
                    boolean changeSelection = false;
                    if (selection != null) {
                        for(int i=0; i < selection.length; i++) {
                            // A single foreign node is enough to reset the whole selection; nodes
                            // that are ImageSelections or the target image itself keep it.
                            if (!(selection[i] instanceof ImageSelection) && selection[i] != parentImage) {
                                changeSelection = true;
                                break;
                            }
                        }
                    }
                    if (changeSelection) {
                        vcp.getSelectionModel().setSelection(null);
                        if (vcp.getCanvas() != null) {
                            stripShapes(vcp.getCanvas());
                        }
                    }
                    // repainter0 is scheduled with a timing value of 50; its own check still
                    // limits queued repaints to one per REPAINT_WAIT.
                    BackgroundRunnableScheduler.scheduleTimedRunnable(repainter0,
                                                                      50);
                    inSelectionMode = true;
                } else if (inSelectionMode || oldMode == vcp.MARQUEE_MODE) {
                    BackgroundRunnableScheduler.stopRunnable(repainter0);
                    // Raising the counter stops the action listener from switching back into
                    // marquee mode when this commit performs a MarqueeCombinedAction.
                    actionListenerExclusionCtr++;
                    commitChanges(CommitType.NORMAL, newMode, true);
                    actionListenerExclusionCtr--;
                    inSelectionMode = false;
                }
            }
        }
    };
    NormalVCPListener normalVCPListener;
    /**
     * Nonzero while this class performs or commits its own actions, so the listener that forces
     * MARQUEE_MODE on MarqueeCombinedAction only reacts to actions started elsewhere.
     */
    private int actionListenerExclusionCtr=0;
    /**
     * Set by the hierarchy listener when the panel sits in an ApplicationFrame; used to block and
     * unblock that frame around long operations and left null otherwise.
     */
    ApplicationFrame appFrame = null;
    /**
     * After any marquee selection action, resets warp handles when transform controls are in image
     * mode and enables the crop item only if a current ImageSelection with a shape exists.
     */
    ActionManagerListener actionListener = new ActionManagerListener() {
            public void actionPerformed(ActionManagerEvent e) {
                if (e.getSourceAction() instanceof AbstractMarqueeSelectionAction) {
                    VisualTransformControls vtc = VisualComponentControls.get(vcp,VisualTransformControls.class);
                    if (vtc != null && vtc.isImageMode()) {
                        vtc.resetWarpHandles();
                    }
                    ImageSelection sel =
                        getCurrentImageSelection();
                    setSelectionExists(sel != null &&
                                       sel.hasShape());
                }
            }
        };
    /**
     * Registers the listeners, then calls updateSelectedImage(false) so parentImage matches the
     * present selection without committing anything; marqueeAnts is loaded once for all instances
     * at the end.
     */
    public PixieMarqueeListener(VisualCanvasPanel vcp, NormalVCPListener normalVCPListener) {
        super(vcp, vcp.getDocumentEditor());
        docEditor.getActionManager().addActionListener(actionListener);
        vcp.addPropertyPreChangeListener(modePreChangeListener);
        vcp.addPropertyChangeListener(vcpListener);
        selectionModel = vcp.getSelectionModel();
        selectionModel.addPreChangeListener(selectionPreListener);
        selectionModel.addChangeListener(selectionModelListener);
        updateSelectedImage(false);
        this.normalVCPListener = normalVCPListener;
        /**
         * Enable the crop menu item when the
         * canvas panel becomes visible
         */
        vcp.addComponentListener(new ComponentAdapter() {
                public void componentShown(ComponentEvent e) {
                    if (cropMenuItem != null) {
                        cropMenuItem.setEnabled(hasSelection());
                    }
                }
            });
        vcp.addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {
                    // Keeps the last ApplicationFrame found as the panel's window ancestor; other
                    // window types leave appFrame unchanged.
                    Window w = SwingUtilities.getWindowAncestor(PixieMarqueeListener.this.vcp);

                    if (w instanceof ApplicationFrame) {
                        appFrame = (ApplicationFrame)w;
                    }
                }
            });

        // The below code simulates this condition:
        // if any change occurs in the canvas
        // and that change results in the change of the
        // selection or image:
        // then we should clear all the cached selection shapes
        vcp.getDocumentEditor().getActionManager().
            addActionListener(new ActionManagerListener() {
                    public void actionPerformed(ActionManagerEvent e) {
                        Object src = e.getSourceAction();

                        // A combined marquee action performed from elsewhere
                        // puts the VisualCanvasPanel in marquee mode
                        if (src instanceof MarqueeCombinedAction && actionListenerExclusionCtr == 0) {
                            vcp.setMode(vcp.MARQUEE_MODE);
                            inSelectionMode = true;
                        }

                        // Cached shapes are cleared only while in marquee mode; outside it the
                        // rest of this listener is skipped.
                        if (!inSelectionMode) {
                            return;
                        }
                        if (src instanceof Action) {
                            Action action = (Action)src;
                            // These property-style actions return here, so the cached outline
                            // shapes stay in place after them.
                            if (action instanceof SetFillAction ||
                                action instanceof ChangeGridAction ||
                                action instanceof ChangeOrderAction ||
                                action instanceof ReplaceTextAction ||
                                action instanceof SetAlignmentAction ||
                                action instanceof
                                SetFillAction ||
                                action instanceof
                                SetLockAction ||
                                action instanceof
                                SetShadowAction ||
                                action instanceof
                                SetTransparencyAction) {
                                return;
                            }

                            // Changed objects normally name what to refresh; for AddAction and
                            // MarqueeCombinedAction the selection after the action is used
                            // instead.
                            Object[] obj = action.getChangedObjects(e.getContext(),false);

                            if (action instanceof AddAction ||
                                action instanceof MarqueeCombinedAction) {
                                obj = action.getSelectionAfterAction(docEditor.getActionManager().getActionContext());
                            }
                            // Each changed VisualComponent loses both cached shapes, and for an
                            // ImageSelection the parent image loses them too, because paint stores
                            // the outline on the parent image.
                            for(int idx=0;idx < obj.length;idx++) {
                                if (obj[idx] instanceof VisualComponent) {
                                    ((VisualComponent)obj[idx]).setTransientValue(SCREEN_SELECTION, null);
                                    ((VisualComponent)obj[idx]).setTransientValue(SELECTION, null);

                                    if (obj[idx] instanceof ImageSelection) {
                                        VisualImage image =
                                            (VisualImage)((ImageSelection)obj[idx]).getParent();

                                        if (image != null) {
                                            image.setTransientValue(SCREEN_SELECTION, null);
                                            image.setTransientValue(SELECTION, null);
                                        }
                                    }
                                }
                            }

                            // Crop actions clear parentImage's caches whatever the changed objects
                            // were.
                            if (action instanceof MarqueeCropCanvasAction &&
                                parentImage != null) {

                                parentImage.setTransientValue(SCREEN_SELECTION,null);
                                parentImage.setTransientValue(SELECTION,null);
                            }
                        }
                    }
                });

        // Four texture paints from one image, each anchored one pixel further along the diagonal;
        // cycling through them shifts the pattern one pixel per frame, which animates the outline.
        if (marqueeAnts == null) {
            marqueeAnts = new TexturePaint[4];

            BufferedImage antsImage = ImageUtilities.createBufferedImage(VisualComponent.class.getResource("resources/marquee_ants.png"));
            marqueeAnts[0] = new TexturePaint(antsImage, new Rectangle2D.Double(0,0,antsImage.getWidth(),antsImage.getHeight()));
            marqueeAnts[1] = new TexturePaint(antsImage, new Rectangle2D.Double(1,1,antsImage.getWidth(),antsImage.getHeight()));
            marqueeAnts[2] = new TexturePaint(antsImage, new Rectangle2D.Double(2,2,antsImage.getWidth(),antsImage.getHeight()));
            marqueeAnts[3] = new TexturePaint(antsImage, new Rectangle2D.Double(3,3,antsImage.getWidth(),antsImage.getHeight()));
        }
    }

    // Interface implementation
    public void eraseOutside() {
        if (!inSelectionMode || parentImage == null) {
            return;
        }
        try {
            Action.InitiatingActionContext actionContext =
                docEditor.getActionManager().newActionContext();
            MarqueeEraseOutsideSelectionAction action =
                new MarqueeEraseOutsideSelectionAction(actionContext,parentImage);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Does nothing outside marquee mode; internalCommit throws, and then catches and prints, when
     * no current ImageSelection exists.
     */
    public void invertSelection() {
        if (!inSelectionMode) {
            return;
        }

        commitChanges(CommitType.INVERT,true);
    }
    /**
     * Copies the selection's pixels into a new VisualImage with the selection's bounds, then
     * removes the selection from parentImage with a transparent REMOVE commit. The sticker is
     * returned without being added to any document; exceptions are printed and give null.
     */
    public VisualMember convertSelectionToSticker() {
        if (!inSelectionMode || parentImage == null) {
            return null;
        }

        try {
                ImageSelection is = getCurrentImageSelection();

                // Create a new image using the selection
                VisualImage stickerImage = new VisualImage(ImageUtilities.copy(is.getBufferedImage()));

                // Set the image (not the selection)'s
                // bounds
                stickerImage.setBounds(is.getBounds());

                commitChanges(CommitType.REMOVE,false);

                return stickerImage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves parentImage from the leading selection and must run before any work that depends on
     * the target image.
     */
    private void updateSelectedImage(boolean canCommitChanges) {
        System.out.println("Called updateSelectedImage");
        DocumentNode leading = null;
        // A leading selection that is not a DocumentNode throws; null leaves leading null, which
        // clears parentImage below.
        if (selectionModel.getLeadingSelection() instanceof DocumentNode) {
            leading = selectionModel.getLeadingSelection();
        } else if (selectionModel.getLeadingSelection() != null) {
            throw new RuntimeException("Unexpected object type: " + selectionModel.getLeadingSelection().getClass().getName());
        }

        System.out.println("USI ld: " + leading);
        VisualCanvas canvas = vcp.getCanvas();
        System.out.println("USI c: " + canvas);
        if (canvas != null &&
            leading != null &&
            canvas.getIndex(leading.getParent()) != -1) {
            leading = leading.getParent();
        }
        System.out.println("USI ld2: " + leading);
        if (leading instanceof VisualImage) {
            if (leading instanceof ImageSelection) {
                leading = ((ImageSelection)leading).getParent();
            }

            // parentImage still holds the old image here, so this commit finishes the pending
            // marquee on the image being left before the field is reassigned.
            if (parentImage != null &&
                parentImage != leading &&
                canCommitChanges) {
                System.out.println("USI cc: " + parentImage);
                System.out.println("USI cc: " + parentImage.getParent());

                internalCommit(CommitType.NORMAL,vcp.MARQUEE_MODE,true);
            }

            VisualCanvas vc = vcp.getCanvas();
            if (vc != null) {
                // Only an image directly under the canvas is accepted; anything else clears the
                // selection and leaves no target.
                if (vc.getIndex(leading) != -1) {
                    parentImage = (VisualImage)leading;
                } else {
                    System.out.println(
                        "leading image not correct: resetting selection and setting parent to null");
                    parentImage = null; // don't choose anything as parent image
                    selectionModel.setSelection(new DocumentNode[0]);
                }
            }
        } else {
            parentImage = null;
        }
        // Drops caching listeners for selections that no longer sit under the new parentImage, or
        // all of them when there is none.
        Enumeration<ImageSelection> e = objectsListenedTo.keys();
        while(e.hasMoreElements()) {
            ImageSelection is = e.nextElement();
            MarqueeCachingListener listener =
                objectsListenedTo.get(is);

            if (is.getParent() != parentImage ||
                parentImage == null) {
                objectsListenedTo.remove(is);
                is.removePropertyChangeListener(listener);
            }
        }
    }
    /**
     * Shortcuts that default to a NORMAL commit and to MARQUEE_MODE as the mode after the action
     * finishes.
     */
    public final boolean commitChanges(boolean visible) { return commitChanges(CommitType.NORMAL,visible); }
    public final boolean commitChanges(CommitType type,boolean visible) { return commitChanges(type,vcp.MARQUEE_MODE,visible); }
    /**
     * How internalCommit chooses its action: NORMAL creates a selection from the pending shape or
     * commits the existing one, REMOVE deletes, INVERT inverts, SELECT_ALL selects the image
     * bounds, DUPLICATE duplicates.
     */
    enum CommitType {
        NORMAL,
            REMOVE,
            INVERT,
            SELECT_ALL,
            DUPLICATE,
            }
    private boolean commitChanges(CommitType commitType,ScrollablePreview.WorkspaceMode modeAfterSelection,boolean visible) {
        return internalCommit(commitType,modeAfterSelection,visible);
    }

    // Misc Functions
    private void setSelectionExists(boolean b) {
        if (cropMenuItem != null) {
            cropMenuItem.setEnabled(b);
        }
    }

    /**
     * Depth counter that makes a nested internalCommit return false at once instead of committing
     * twice.
     */
    private int committing=0;
    /**
     * Returns false with no canvas children, no target image, a commit already running, or an
     * exception; otherwise returns true, even when no action was needed. The frame stays blocked,
     * showing the current tool cursor, until the action has finished.
     */
    private boolean internalCommit(CommitType commitType,ScrollablePreview.WorkspaceMode modeAfterSelection,boolean actionVisible) {

        // A target image no longer on the canvas, such as one just removed, is resolved again
        // first; if it still is not found a RuntimeException is thrown.
        if (vcp.getCanvas().getIndex(parentImage) == -1) {
            updateSelectedImage(false);

            if (vcp.getCanvas().getChildCount() == 0) {
                return false;
            }

            if (parentImage != null &&
                vcp.getCanvas().getIndex(parentImage) == -1) {
                TreePosition.println(parentImage.getDocument());
                throw new RuntimeException("The parent image is still not valid.");
            }
        }



        if (parentImage == null) {
            return false;
        }

        if (committing > 0) { // Protect against possible event recursion
            return false;
        } else if (appFrame != null) {
            appFrame.block(getCurrentCursor());
        }

        committing++;
        try {
            ImageSelection is = getCurrentImageSelection();
            Action action = null;
            Action.InitiatingActionContext context = docEditor.getActionManager().newActionContext();
            boolean releaseImageLock = false;

            switch(commitType) {
            case INVERT:
                if (is == null) {
                    throw new RuntimeException("Cannot invert an empty selected.");
                }
                action = new MarqueeInvertSelectionAction(context,parentImage);
                break;
            case SELECT_ALL:
                // Select all uses the manager's current context and the image's full bounds as the
                // new shape.
                action = new MarqueeCreateSelectionAction
                    (docEditor.getActionManager().getActionContext(),
                     parentImage,
                     parentImage.getBounds());
                break;
            case NORMAL:
                // The pending shape is taken and cleared here, so each drag is committed at most
                // once.
                Shape shape =
                    (Shape)parentImage.getTransientValue(SELECTION);
                parentImage.setTransientValue(SELECTION,null);
                parentImage.setTransientValue(SCREEN_SELECTION,null);

                Rectangle bounds = null;
                // Bounds are measured after applying the image's transform, while the
                // untransformed shape is what the create action receives.
                AffineTransform transform = parentImage.getTransform();
                Area area = null;
                if (shape != null) {
                    Shape iShape =
                        transform.createTransformedShape(shape);
                    area = new Area(iShape);
                    bounds = area.getBounds();
                }

                /*
                  At times the shape will only be a single point, and in those
                  circumstances the isEmpty() method is not always correct,
                  instead we'll rely on the getBounds() co-ordinate.

                  Never the less, we only test this if the shape is non-null.
                */
                if (bounds == null || bounds.height <= 0 || bounds.width <= 0) {
                    if (is != null && is.hasShape()) {
                        releaseImageLock = true;
                        action = new MarqueeCommitSelectionAction(context,parentImage);
                    }
                } else {
                    action = new MarqueeCreateSelectionAction(context,parentImage,shape);
                    parentImage.setTransientValue(SELECTION,null);
                }
                break;
            case DUPLICATE:
                if (is != null && is.hasShape()) {
                    action = new MarqueeDuplicateSelectionAction(context,parentImage);
                }
                break;
            case REMOVE:
                if (is != null && is.hasShape()) {
                    releaseImageLock = true;
                    action = new MarqueeDeleteSelectionAction(context,parentImage);
                }
                break;
            }

            // With nothing to do, action stays null and the method still returns true.
            if (action != null) {
                executeAction(action,releaseImageLock,actionVisible,modeAfterSelection);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            committing--;
            if (appFrame != null) {
                appFrame.unBlock();
            }
        }

        return false;
    }

    /**
     * Hook run as an action changes state; it resolves parentImage again and keeps the image lock
     * in step with undo and redo.
     */
    class LockMaintenanceHook implements ActionHook {
        LockAcquisition acquisition;
        boolean releaseAfterExecution;

        LockMaintenanceHook(LockAcquisition acquisition,
                            boolean releaseAfterExecution) {
            this.acquisition = acquisition;
            this.releaseAfterExecution = releaseAfterExecution;
        }

        public void run(Action.ActionContext context, Action action) {
            updateSelectedImage(false);

            // Actions that end the selection release the lock when finished and take it back when
            // undone.
            if (releaseAfterExecution) {
                if (Action.ActionState.STATE_FINISHED.equals(action.getState())) {
                    releaseImageLock(parentImage);
                } else if (Action.ActionState.STATE_UNDONE.equals(action.getState())) {
                    acquireImageLock(parentImage);
                }
            } else if (LockAcquisition.ACQUIRED.equals(acquisition)) {
                if (Action.ActionState.STATE_FINISHED.equals(action.getState())) {
                    acquireImageLock(parentImage);
                } else if (Action.ActionState.STATE_UNDONE.equals(action.getState())) {
                    releaseImageLock(parentImage);
                }
            }
        }
    }
    /**
     * Acquires the image lock, and returns false without performing when that fails. The action
     * then gets the lock hook and a hook that switches to modeAfterSelection when finished or back
     * to MARQUEE_MODE when undone. The call waits for the action to complete, so callers see its
     * result; action errors are printed.
     */
    private boolean executeAction(Action action, boolean releaseImageLock,
                                  boolean actionVisible,
                                  ScrollablePreview.WorkspaceMode modeAfterSelection) throws LockedException {
        LockAcquisition lockStatus = acquireImageLock(parentImage);
        if (LockAcquisition.FAILED.equals(lockStatus)) {
            return false;
        }

        actionListenerExclusionCtr++;
        try {
            action.addActionHook(new LockMaintenanceHook(lockStatus,releaseImageLock));
            action.addActionHook(new ActionHook() {
                    public void run(Action.ActionContext context, Action action) {
                        if
                            (Action.ActionState.STATE_FINISHED.equals(action.getState())) {
                            vcp.setMode(modeAfterSelection);
                        } else if (Action.ActionState.STATE_UNDONE.equals(action.getState())) {
                            vcp.setMode(vcp.MARQUEE_MODE);
                        }

                        action.setActionMode(null);
                    }
                });
            // An invisible commit is marked transparent; the actions that ask for it are
            // convertSelectionToSticker's removal and internalCommit called from
            // updateSelectedImage.
            action.setTransparent(!actionVisible);
            if (modeAfterSelection != null) {
                action.setActionMode(modeAfterSelection);
            }
            docEditor.getActionManager().perform(action);

            try {
                docEditor.getActionManager().waitForAction(action.getActionID());
            } catch (ActionHandler.ActionErrorException e) {
                e.printStackTrace();
            }

            return true;
        } finally {
            actionListenerExclusionCtr--;
        }
    }

    /**
     * -1 means no lock transaction is held; the ID and its locks are set and cleared together.
     */
    long transactionID = -1;
    Collection<? extends Lock> transactionLocks = null;
    /**
     * Releases whatever transaction is held, whatever image is passed, and resets both fields even
     * when none was held.
     */
    protected void releaseImageLock(VisualImage parentImage2) {
        if (transactionID != -1) {
            docEditor.getActionManager().releaseLocks(transactionID,transactionLocks);
        }
        transactionID = -1;
        transactionLocks = null;
    }

    private enum LockAcquisition {
        FAILED,
            ALREADY_ACQUIRED,
            ACQUIRED,
            }
    /**
     * Holds at most one transaction: when one exists it is reused, otherwise a new ID with
     * property locks on the given image is requested, and the pair is stored only when the manager
     * grants it.
     */
    private LockAcquisition acquireImageLock(VisualImage parentImage2) {
        if (transactionID != -1) {
            return LockAcquisition.ALREADY_ACQUIRED;
        }

        long newTransactionID = Action.ActionIDGenerator.nextLong();
        Collection<? extends Lock> newTransactionLocks = DocumentNodeLock.lockProperties(parentImage2);

        if (docEditor.getActionManager().acquireLocks(newTransactionID,
                                                      newTransactionLocks)) {
            transactionID = newTransactionID;
            transactionLocks = newTransactionLocks;
            return LockAcquisition.ACQUIRED;
        }

        return LockAcquisition.FAILED;
    }
    /**
     * Returns the image's ImageSelection only when a lock transaction is held and, in a non-local
     * collaboration group, the manager still confirms those locks; without the lock the selection
     * counts as absent, which also makes hasSelection false.
     */
    private ImageSelection getCurrentImageSelection() {
        ImageSelection s =
            ImageSelection.getImageSelection(parentImage);

        ActionManager actionManager =
            docEditor == null ? null : docEditor.getActionManager();

        if (actionManager == null) {
            return null;
        }

        if (s == null || transactionID == -1 ||
            (!actionManager.getCollaborationGroup().isLocal() &&
             !actionManager.hasLocks(transactionID,transactionLocks))) {
            return null;
        }

        return s;
    }

    // MaquueeListener Interface Implementation
    public void cropImage() {
        try {
            if (appFrame != null) {
                appFrame.block();
            }
            if (parentImage.getChildAt(0) == null) {
                Action.InitiatingActionContext context = vcp.getDocumentEditor().getActionManager().newActionContext();
                MarqueeCropCanvasAction action = new MarqueeCropCanvasAction(context,parentImage);
                vcp.getDocumentEditor().getActionManager().perform(action);
            } else {
                Action.InitiatingActionContext context = vcp.getDocumentEditor().getActionManager().newActionContext();
                MarqueeCropCanvasAction action = new MarqueeCropCanvasAction(context,(ImageSelection)parentImage.getChildAt(0));
                vcp.getDocumentEditor().getActionManager().perform(action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (appFrame != null) {
                appFrame.unBlock();
            }
        }
    }

    /**
     * Hit testing for this tool is done in the mouse handlers, so this answers false for every
     * component.
     */
    public boolean contains(VisualComponent c, Point2D p) {
        return false;
    }
    public boolean copySelection() {
        /*
          When we have a selection, the selected part of the image is copied.

          When we do not have a selection, we rely on the parent implementation.
        */
        if (parentImage == null ||
            parentImage.getChildCount() == 0 || !inSelectionMode) {
            return super.copySelection();
        } else if (!hasSelection()) { // There is no selection... so return the parent implemenation
            return super.copySelection();
        }
        Object[] children = parentImage.getChildArray();

        // Outside paste-in-marquee mode each ImageSelection is cloned, its transform baked in and
        // wrapped in a plain VisualImage; other children, and selections when pasting in marquee
        // mode is on, are cloned as nodes so pasteFromClipboard can recognize them.
        for(int idx=0;idx < children.length;idx++) {
            if (!pasteInMarqueeMode && children[idx] instanceof ImageSelection) {
                ImageSelection is = (ImageSelection)children[idx];
                is = (ImageSelection)is.clone();

                is.commitTransform();
                children[idx] = new VisualImage(is);
            } else {
                children[idx] =
                    ((VisualMember)children[idx]).cloneNode();
            }
        }

        // The first child is passed as the vector's second argument together with all children.
        PaintableVector vector = new PaintableVector(children,children[0]);
        ClipboardManager.postClipboardContents(vector);
        return true;
    }
    /**
     * Copies first and deletes only when the copy returns true; either step may use the superclass
     * version when there is no marquee selection.
     */
    public boolean cutSelection() {
        if (parentImage == null || !inSelectionMode) {
            return false;
        }

        boolean b = copySelection();

        if (b) {
            deleteSelection();
            return true;
        } else {
            return false;
        }
    }
    /**
     * Needs marquee mode, a target image and a locked selection with a shape; then commits a
     * visible DUPLICATE.
     */
    public boolean duplicateSelection() {

        if (!inSelectionMode || parentImage == null ||
            !hasSelection()) {
            return false;
        } else if (!hasSelection()) {
            return false;
        }

        commitChanges(CommitType.DUPLICATE,true);
        return true;
    }
    /**
     * Removes the marquee selection from the image when one exists; otherwise the superclass
     * deletes normally.
     */
    public boolean deleteSelection() {
        if (parentImage == null || !inSelectionMode) {
            return super.deleteSelection();
        } else if (!hasSelection()) { // There is no selection... so return the parent implemenation
            return super.deleteSelection();
        }

        Object[] children = parentImage.getChildArray();
        if (children.length > 0) {
            commitChanges(CommitType.REMOVE,true);

            return true;
        } else {
            return super.deleteSelection();
        }
    }

    public void eventWasConsumed(AWTEvent e) {};
    /**
     * The transform controls' cursor wins; otherwise the tool's own cursor logic for the event is
     * used.
     */
    public Cursor getCursor(MouseEvent e, Point2D p) {
        VisualTransformControls vtc = VisualComponentControls.get(vcp,VisualTransformControls.class);
        Cursor c = vtc.getCursor(e,p);
        if (c != null) {
            return c;
        } else {
            return getCursor(e);
        }
    }
    /**
     * Selections whose changes clear cached outlines, each with its listener; entries are added
     * during paint and removed in updateSelectedImage.
     */
    private final Hashtable<ImageSelection, MarqueeCachingListener> objectsListenedTo = new Hashtable<ImageSelection,MarqueeCachingListener>();
    /**
     * SCREEN_SELECTION caches the outline in screen pixels for painting; SELECTION holds the
     * pending drag or lasso shape in abstract coordinates.
     */
    private static final String SCREEN_SELECTION = "screen_selection_shape";
    private static final String SELECTION = "selection_shape";
    /**
     * A selection gets one listener at most, keyed by identity in the table.
     */
    private void registerForCaching(ImageSelection is) {
        if (!objectsListenedTo.containsKey(is)) {
            MarqueeCachingListener listener = new MarqueeCachingListener(is);
            objectsListenedTo.put(is,listener);

            is.addPropertyChangeListener(listener);
        }
    }
    /**
     * Clears the parent image's cached shapes when the selection's area, transform or uncommitted
     * transform changes, so the next paint rebuilds the outline.
     */
    class MarqueeCachingListener implements PropertyChangeListener {
        ImageSelection is;
        public MarqueeCachingListener(ImageSelection is) {
            this.is = is;
        }
        public void propertyChange(PropertyChangeEvent e) {
            String name = e.getPropertyName();

            if (name.equals("selection area") ||
                name.equals("transform") ||
                name.equals(VisualTransformControls.UNCOMMITTED_TRANSFORM)) {
                VisualImage vi = (VisualImage)is.getParent();
                if (vi != null) {
                    vi.setTransientValue(SELECTION,null);
                    vi.setTransientValue(SCREEN_SELECTION,null);
                }
            }
        }
    }
    /**
     * Nonzero while this class calls into normalVCPListener or the transform controls, so
     * callbacks into paint or the mouse handlers do not delegate a second time.
     */
    private int recursionCtr = 0;
    /**
     * Returns false outside marquee mode. During delegated drags the normal listener paints once
     * instead. For the top-level call (c null) with a target image, it finds the screen outline,
     * strokes it into the shared offscreen image, textures those pixels and copies the padded
     * bounds to g, then returns true.
     */
    public boolean paint(Graphics2D g,
                         VisualComponent c,
                         AffineTransform screenTransform,
                         AffineTransform abstractTransform) {
        if (!inSelectionMode) {
            return false;
        }
        if (delegateMouseEvents &&
            c == null &&
            recursionCtr == 0) {
            recursionCtr++;
            normalVCPListener.paint(g,c,-1,vcp,screenTransform,abstractTransform);
            recursionCtr--;
            return true;
        }

        int dotCtr = (int)(System.currentTimeMillis() % 1000);
        dotCtr /= 250;

        // Paint the top-level shape
        if (c == null &&
            parentImage != null) {
            Shape shape =
                (Shape)parentImage.getTransientValue(SCREEN_SELECTION);

            // A rebuilt screen shape means the offscreen outline is stale and must be redrawn.
            boolean resetImage = shape == null;


            if (shape == null) {
                Shape baseShape =
                    (Shape)parentImage.getTransientValue(SELECTION);

                // The pending abstract shape, if any, becomes the screen shape and is cached.
                shape = vcp.transformToScreen(baseShape);
                parentImage.setTransientValue(SCREEN_SELECTION,shape);
            }

            // Without a pending shape, the outline comes from the current locked ImageSelection,
            // shaped by its look and cached on the image.
            if (shape == null) {
                ImageSelection is =
                    getCurrentImageSelection();

                if (is != null) {
                    registerForCaching(is);

                    Shape selectionShape = is.getShape();

                    // If the shape is null, aka there is nothing
                    // currently selected, then the creation of the
                    // shape objects (which can be expensive) is
                    // a pointless action.
                    if (selectionShape != null) {
                        // Apply the member's look to the selection shape
                        selectionShape =
                            createShapeWithLook(selectionShape,is);

                        VisualTransformControls vtc =
                            VisualComponentControls.get(vcp,VisualTransformControls.class);

                        // Painting stops with false when no transform controls are attached.
                        if (vtc == null) {
                            return false;
                        }

                        com.t4l.awt.Transform transform = vtc.getTransform();

                        shape = vcp.transformToScreen(selectionShape);

                        parentImage.setTransientValue(SCREEN_SELECTION,
                                                      shape);
                    }
                }
            }

            if (shape != null) {
                g.setTransform(screenTransform);
                RenderingHints oldHints = g.getRenderingHints();
                g.setRenderingHints(VisualComponent.previewHints);
                Stroke oldStroke = g.getStroke();

                // Has the instance changed
                // Should clear the old marquee image
                if (marqueeLastInstance != this) {
                    resetImage = true;
                    marqueeLastInstance = this;
                }

                // The offscreen image follows the content panel's size; zero or negative sizes
                // become 1 so checkout gets a valid size.
                Rectangle sb = vcp.getContentPanel().getBounds();
                if (marqueeImage != null &&
                    (marqueeImage.getWidth() != sb.width ||
                     marqueeImage.getHeight() != sb.height)) {
                    ImageUtilities.checkinImage(marqueeImage);
                    marqueeImage = null;
                }
                if (marqueeImage == null) {
                    int iw = sb.width;
                    int ih = sb.height;
                    if (iw <= 0) {
                        iw = 1;
                    }
                    if (ih <= 0) {
                        ih = 1;
                    }
                    marqueeImage = ImageUtilities.checkoutImage(iw, ih);
                }
                Graphics2D g2 = marqueeImage.createGraphics();
                g2.setRenderingHints(VisualComponent.previewHints);
                // A reset clears only the last rectangle, not the whole image, then strokes the
                // new outline in black.
                if (resetImage) {
                    g2.setComposite(AlphaComposite.Clear);
                    if (marqueeLast != null) {
                        g2.fill(marqueeLast);
                    }
                    g2.setComposite(AlphaComposite.SrcOver);
                    g2.setPaint(Color.BLACK);
                    g2.setStroke(tempStroke);

                    float dx = 0;
                    float dy = 0;
                    // On the two platforms flagged by OSTricks, the stroke is shifted half a pixel
                    // up and left.
                    if (OSTricks.usingTiger || OSTricks.usingLeopard) {
                        dx = -0.5f;
                        dy = -0.5f;
                    }

                    g2.translate(dx, dy);
                    g2.draw(shape);
                    g2.translate(-dx, -dy);
                }
                if (marqueeLast == null) {
                    marqueeLast = new Rectangle();
                }


                // With SrcIn, the texture is drawn only where the image already has alpha, so only
                // the stroked outline pixels take the pattern and transparent pixels stay clear.
                g2.setComposite(AlphaComposite.SrcIn);

                // Frame steps happen at most every 250 ms; from index 3 the counter wraps to 0.
                if (marqueeAntTimer == 0 ||
                    (System.currentTimeMillis() - marqueeAntTimer) > 250) {
                    marqueeAntCtr++;
                    if (marqueeAntCtr >= marqueeAnts.length) {
                        marqueeAntCtr = 0;
                    }
                    marqueeAntTimer = System.currentTimeMillis();
                }
                g2.setPaint(marqueeAnts[marqueeAntCtr]);

                Rectangle rs = shape.getBounds();
                // Bounds grow one pixel on each side for the stroke: (40,20,10,10) becomes
                // (39,19,12,12).
                marqueeLast.setRect(rs.x - 1, rs.y - 1, rs.width + 2,
                                    rs.height + 2);
                g2.fill(marqueeLast);

                g2.dispose();

                int x1, y1, x2, y2;
                x1 = marqueeLast.x;
                y1 = marqueeLast.y;
                x2 = marqueeLast.x + marqueeLast.width;
                y2 = marqueeLast.y + marqueeLast.height;

                // Copies that rectangle one to one, at the same coordinates, from the offscreen
                // image onto g.
                g.drawImage(marqueeImage, x1, y1, x2, y2, x1, y1, x2, y2,
                            null);
                g.setRenderingHints(oldHints);
                g.setStroke(oldStroke);
                // The graphics are left with abstractTransform, the transform the caller expects
                // after this paint.
                g.setTransform(abstractTransform);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Works only with paste-in-marquee mode on and outside slide mode, and only when the clipboard
     * yields exactly one ImageSelection. That selection is cloned with an ID unique in the
     * document, centered when it lies wholly outside the canvas, and pasted into parentImage in
     * marquee mode.
     */
    public boolean pasteFromClipboard() {
        if (!pasteInMarqueeMode) {
            return false;
        }

        PixieFrame frame = (PixieFrame)vcp.getApplicationFrame();
        if (frame != null && "APPLICATION_FRAME_SLIDE_MODE".equals(frame.getMode())) {
            return false;
        }

        Object obj = ClipboardManager.getClipboardContents(new String[] { ClipboardManager.TYPE_ALL });
        VisualMember[] m = getVisualMembers(obj);

        if (m.length == 1 && m[0] instanceof ImageSelection) {
            try {
                if (appFrame != null) {
                    appFrame.block();
                }
                // The first call commits pending work on the old target; the second call, after
                // the mode change, picks up the target again without committing.
                updateSelectedImage(true);
                // The Paste action needs a unique ID, so since
                // we're pasting a clone
                // let's modify the ID.
                ImageSelection is = (ImageSelection)((ImageSelection)m[0]).clone();
                long newID = DocumentNodeUtils.generateUniqueID(is.getID(),parentImage.getDocument(),null);
                is.requestID(newID);

                VisualCanvas vc = vcp.getCanvas();
                if (!vc.getBounds().intersects(is.getBounds())) {
                    vc.center(is);
                }
                vcp.setMode(vcp.MARQUEE_MODE);
                updateSelectedImage(false);
                MarqueePasteSelectionAction action = new MarqueePasteSelectionAction(docEditor.getActionManager().getActionContext(),parentImage,is);
                executeAction(action,false,true,vcp.MARQUEE_MODE);
                return true;
            } catch (LockedException e) {
                e.printStackTrace();
            } finally {
                if (appFrame != null) {
                    appFrame.unBlock();
                }
            }
        }

        return false;
    }

    private boolean pasteInMarqueeMode = false;
    public void setPasteInMarqueeMode(boolean b) {
        pasteInMarqueeMode = b;
    }
    public boolean isPasteInMarqueeMode() { return pasteInMarqueeMode; }

    /**
     * Turns clipboard content into members: a member stays as is; each list element is used
     * directly or converted, with failures logged and skipped; other objects are converted; null
     * gives an empty array. For a list [A, text that fails, B], members is [A, null, B] and the
     * result is [A, B].
     */
    public VisualMember[] getVisualMembers(Object obj) {
        if (obj instanceof VisualMember) {
            return new VisualMember[] {(VisualMember)obj};
        } else if (obj instanceof List) {
            int ctr = 0;
            List v = (List)obj;
            VisualMember[] members = new VisualMember[v.size()];
            for(int idx=0;idx < v.size();idx++) {
                Object e = v.get(idx);
                if (e instanceof VisualMember) {
                    members[idx] = (VisualMember)e;
                    ctr++;
                } else {
                    try {
                        VisualMember[] created = VisualMember.createVisualMember(e,null);
                        if (created != null) {
                            e = created[0];
                            members[idx] = (VisualMember)e;
                            ctr++;
                        }
                    } catch (Exception ex) {
                        ErrorManager.println(ex);
                    }
                }
            }
            // Second pass compacts the non-null entries into an array of exactly ctr members,
            // keeping their order.
            VisualMember[] m = new VisualMember[ctr];
            ctr=0;
            for(int idx=0;idx < members.length;idx++) {
                if (members[idx] != null) {
                    m[ctr++] = members[idx];
                }
            }
            return m;
        } else {
            if (obj != null) {
                try {
                    return VisualMember.createVisualMember(obj,null);
                } catch (Exception ex) {
                    ErrorManager.println(ex);
                }

            }
            return new VisualMember[0];
        }
    }

    /**
     * Events are handled through the mouse and key methods, so this generic hook takes none.
     */
    public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,AffineTransform abstractTransform) {
        return false;
    }

    /**
     * Resolves the target first, so select all acts on the image under the leading selection.
     */
    public boolean selectAll() {

        updateSelectedImage(false);
        if (!inSelectionMode || parentImage == null) {
            return false;
        }
        commitChanges(CommitType.SELECT_ALL,true);

        return true;
    }

    /**
     * A commit that returns true ends here; a false result, such as during another commit, falls
     * back to the superclass.
     */
    public boolean unselect() {
        if (!inSelectionMode || parentImage == null ||
            vcp.getCanvas() == null) {
            return false;
        }

        if (commitChanges(true)) {
            return true;
        }

        return super.unselect();
    }
    public void setCursor(Cursor c) {
        vcp.getContentPanel().setCursor(c);
    }
    private void setCursor(MouseEvent e) {
        Cursor c =getCursor(e);
        if (c != null) {
            setCursor(c);
        }
    }
    /**
     * Null outside marquee mode or without a target image. Transform controls decide first;
     * otherwise the move cursor appears over a child of the image (tested by the controls in image
     * mode, or by an ImageSelection's shape), else the cursor of the current tool.
     */
    private Cursor getCursor(MouseEvent e) {
        if (!inSelectionMode || parentImage == null ||
            vcp.getDocumentEditor() == null) {
            return null;
        }

        Point2D p = vcp.transformToAbstract(e.getPoint());
        VisualTransformControls vtc =
            VisualComponentControls.get(vcp,VisualTransformControls.class);

        if (vtc == null) {
            return null;
        }

        Cursor c = vtc.getCursor(e,p);

        if (c != null) {
            return c;
        } else {
            boolean overSelection = false;

            for(int idx=0;idx < parentImage.getChildCount();idx++) {
                VisualMember m = (VisualMember)parentImage.getChildAt(idx);

                if (vtc != null && vtc.isImageMode()) {
                    if (vtc.contains(m,p)) {
                        overSelection = true;
                    }
                } else {
                    if (m instanceof ImageSelection &&
                        ((ImageSelection)m).getShape() != null &&
                        m.contains(p,true)) {
                        overSelection = true;
                    }
                }
            }

            if (overSelection) {
                return moveCursor;
            } else {
                return getCurrentCursor();
            }
        }
    }
    /**
     * Reads the selection type from roaming preferences, defaulting to rectangle; rectangle and
     * oval both show the crosshair.
     */
    private Cursor getCurrentCursor() {
        int mode =
            PreferenceManager.roaming.getInt(Selection.TYPE_KEY,
                                             Selection.MODE_RECT);
        if (mode == Selection.MODE_WAND) {
            return wandCursor;
        } else if (mode == Selection.MODE_LASSO) {
            return lassoCursor;
        } else {
            return crosshairCursor;
        }
    }

    /**
     * True only in marquee mode with a locked ImageSelection that has a shape.
     */
    public boolean hasSelection() {
        if (!inSelectionMode) {
            return false;
        }
        ImageSelection selection = getCurrentImageSelection();
        return selection != null && selection.hasShape();
    }
    public void mouseClicked(MouseEvent e) {
    }
    public void mouseEntered(MouseEvent e) {
        mouseMoved(e);
    }
    public void mouseExited(MouseEvent e) {

    }
    /**
     * True from a press on transform handles or on an existing selection until release; during
     * that time drags, the release and paint go to normalVCPListener.
     */
    boolean delegateMouseEvents = false;
    /**
     * dragDX and dragDY shift forwarded events so the drag starts at the selection point mapped to
     * screen rather than at the raw mouse position.
     */
    int dragDX; // Used when dragging items
    int dragDY; // Used when dragging items
    /**
     * Order matters: transform handles first, then choosing the target image and clamping the
     * click, then a hit test on the current selection, and only then a new marquee or wand fill.
     */
    public void mousePressed(MouseEvent e) {
        realDraggedLoc = null;
        realClickLoc = e.getPoint();
        clickLoc = vcp.transformToAbstract(realClickLoc);

        // Handle the event with VTC firsts
        VisualTransformControls vtc = VisualComponentControls.get(vcp,VisualTransformControls.class);
        // A press on the transform controls is handed wholesale to the normal listener and marks
        // the gesture as delegated.
        if (vtc.contains(null,clickLoc)) {
            delegateMouseEvents = true;
            recursionCtr++;
            normalVCPListener.mousePressed(e);
            recursionCtr--;
            return;
        }
        // The marquee goes on the highlighted layer, even when a commit left another image targeted.
        updateSelectedImage(false);
        // Keep the click within the selected image
        constrainToSelectedImage(clickLoc);

        delegateMouseEvents = false;
        // Each press starts a fresh lasso at the clamped click point.
        polygon.reset();
        polygon.moveTo((float)clickLoc.getX(), (float)clickLoc.getY());

        if (parentImage != null) {
            ImageUtilities.prepImageForTiger(parentImage.getBufferedImage(),false);
        }
        if (parentImage != null && recursionCtr == 0) {
            ImageSelection selection = getCurrentImageSelection();

            if (selection != null) {
                Shape area = selection.getShape();
                Shape shape = area;
                Point2D p = clickLoc;
                // In image mode, the shape and click are mapped through the transform controls'
                // transform before the hit test.
                if (vtc.isImageMode() && area != null) {
                    shape = vtc.getTransform().transform(area);
                    p = vtc.getTransform().transform(clickLoc,null);
                }

                Point2D inverseClickLoc = null;
                Shape shapeWithLook = createShapeWithLook(shape,selection);
                try {
                    // The hit test runs in the selection's untransformed space; if the inverse
                    // cannot be built the exception is swallowed and the point stays null.
                    inverseClickLoc = selection.getTransform().createInverse().transform(clickLoc,null);
                } catch (Exception ex) {
                }
                // A hit makes the selection leading and starts a delegated drag of it.
                if (shapeWithLook != null && shapeWithLook.contains(inverseClickLoc)) {
                    vcp.getSelectionModel().setLeadingSelection(selection);

                    // Offset click using translation

                    delegateMouseEvents = true;
                    recursionCtr++;
                    // Rounds to the nearest pixel: a screen x of 100.6 gives 101, so dragDX is 101
                    // minus the event's x.
                    Point2D screenLoc = vcp.transformToScreen(p);
                    int newX = (int)(screenLoc.getX() + 0.5);
                    int newY = (int)(screenLoc.getY() + 0.5);
                    dragDX = newX-e.getX();
                    dragDY = newY-e.getY();
                    e.translatePoint(dragDX,dragDY);
                    // Alt duplicates the selection first; the event is then rebuilt with no
                    // modifiers so the normal listener sees a plain press.
                    if (e.isAltDown()) {
                        duplicateSelection();
                        e =
                            new MouseEvent((Component)e.getSource(),
                                           e.getID(), e.getWhen(), 0,
                                           e.getX(), e.getY(), e.getClickCount(),
                                           e.isPopupTrigger());
                    }
                    // Shift is also stripped before delegation by rebuilding the event with
                    // modifiers set to 0.
                    if (e.isShiftDown()) {
                        e =
                            new MouseEvent((Component)e.getSource(),
                                           e.getID(), e.getWhen(), 0,
                                           e.getX(), e.getY(), e.getClickCount(),
                                           e.isPopupTrigger());
                    }
                    normalVCPListener.mousePressed(e);
                    recursionCtr--;
                    return;
                }
            }
        }

        int mode =
            PreferenceManager.roaming.getInt(Selection.TYPE_KEY,
                                             Selection.MODE_RECT);

        // If clamping moved the click, it fell outside the image, and the wand does nothing.
        if (mode == Selection.MODE_WAND && !vcp.transformToAbstract(realClickLoc).equals(clickLoc)) {
            return;
        }

        // Any pending shape is committed before a new selection starts.
        commitChanges(true);

        if (mode == Selection.MODE_WAND) {
            if (parentImage == null) {
                return;
            }

            if (appFrame != null) {
                appFrame.block();
            }
            try {
                /*
                  The magic wand flood-fills a mask from the clicked pixel,
                  then traces that mask into a shape that becomes the new
                  selection.
                */

                BufferedImage original = parentImage.getBufferedImage();

                // Converts the click to pixel coordinates: image transform first, then minus the
                // bounds origin; a transformed point (130,80) with origin (100,50) gives pixel
                // (30,30).
                Point2D p = parentImage.getTransform().transform(clickLoc,null);
                p.setLocation(p.getX() - parentImage.getBounds(false, true).getX(),
                              p.getY() - parentImage.getBounds(false, true).getY());

                long t = System.currentTimeMillis();
                // Tolerance comes from roaming preferences, 0.5 when unset.
                float tolerance =
                    PreferenceManager.roaming.getFloat(Selection.WAND_TOLERANCE,
                                                       0.5f);


                int px = (int)p.getX();
                int py = (int)p.getY();

                // Check to avoid bounds errors

                if (px < 0 || py < 0 || px >= original.getWidth() || py >= original.getHeight()) {
                    return;
                }

                ImageUtilities.prepImageForTiger(original,false);
                // Works on a pooled ARGB copy so the original pixels are never changed; the
                // clipped region is then cleared to transparent in the copy.
                BufferedImage image = ImageUtilities.checkoutImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
                Graphics2D g = image.createGraphics();
                g.setRenderingHints(VisualComponent.qualityHints);
                g.drawImage(original,0,0,null);
                // Clear the clipped parts
                Shape oldClipping = parentImage.getClipping();
                if (oldClipping != null) {
                    g.setComposite(AlphaComposite.Clear);
                    g.fill(parentImage.getClipping());
                }

                g.dispose();

                FloodFiller ff = new FloodFiller();
                // The mask comes from the flood fill seeded at the clicked pixel with the chosen
                // tolerance.
                BufferedImage mask = ff.makeMask(image, null, px,
                                                 py, tolerance);

                t = System.currentTimeMillis();
                GeneralPath shape =
                    filterImages(original, image, mask);

                // The traced path is moved into canvas space with the image transform and then the
                // bounds origin.
                shape.transform(parentImage.getTransform());

                shape.transform(AffineTransform.getTranslateInstance(
                                    parentImage.getBounds(false,true).getX(),
                                    parentImage.getBounds(false,true).getY())
                                );

                t = System.currentTimeMillis() - t;

                ImageUtilities.checkinImage(mask);
                Rectangle r = shape.getBounds();
                // A mask that traces to zero width or height creates no selection.
                if (r.width == 0 || r.height == 0) {
                    return;
                }
                MarqueeCreateSelectionAction action = new MarqueeCreateSelectionAction(docEditor.getActionManager().getActionContext(),parentImage,shape);
                // The new selection is performed with marquee mode kept, and the outline is
                // repainted at once.
                executeAction(action,false,true,vcp.MARQUEE_MODE);
                repainter.run();
                setCursor(moveCursor);

                ImageUtilities.checkinImage(image);
                image = null;

                // Must be nulled so it's repainted
                parentImage.setTransientValue(SELECTION,null);
                parentImage.setTransientValue(SCREEN_SELECTION,null);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (appFrame != null) {
                    appFrame.unBlock();
                }
            }
        } else {
            setCursor(e);
        }
    }

    /**
     * Moves the shape so its bounds start at the origin, then applies the member's default look
     * transform sized to those bounds. Without a look, or when no affine form exists, it maps the
     * shape's bounds onto the bounds of the member's outline with look; e.g. bounds (40,30,20,10)
     * become (0,0,20,10) before that mapping.
     */
    private Shape createShapeWithLook(Shape shape, VisualMember m) {
        if (shape == null) {
            return null;
        } else {
            Rectangle2D shapeBounds = shape.getBounds2D();
            AffineTransform translate = AffineTransform.getTranslateInstance(-shapeBounds.getX(),-shapeBounds.getY());

            shape = translate.createTransformedShape(shape);

            // Transform the shape in Look Space
            if (m.getLook(VisualMember.MouseState.DEFAULT) != null) {
                LookTransform lookTransform =
                    m.getLook(VisualMember.MouseState.DEFAULT).getTransform();

                // Create a simple rendering info
                LookRenderingInfo info =
                    new LookRenderingInfo(0,0,shapeBounds.getWidth(),shapeBounds.getHeight());

                AffineTransform t =
                    LookTransform.getAffineTransform(lookTransform.createTransform(info,false));

                if (t != null) {
                    return t.createTransformedShape(shape);
                }
            }

            {
                Shape outlineWithLook =
                    m.getOutline(true);
                Rectangle2D withLookBounds =
                    outlineWithLook.getBounds2D();

                AffineTransform lookTransform =
                    AffineTransformUtils.createTransform(shapeBounds,withLookBounds);

                shape = lookTransform.createTransformedShape(shape);
            }
            // End transformation

            return shape;
        }
    }
    /**
     * Ignores other buttons. A delegated gesture ends here by forwarding the release; otherwise
     * the release point is fed through mouseDragged, the lasso is closed and shrunk, and every
     * mode except wand commits, since the wand creates its selection on press.
     */
    public void mouseReleased(MouseEvent e) {
        if (!isButton1Event(e)) return;

        draggedLoc = null;
        realDraggedLoc = null;
        dragDX = 0;
        dragDY = 0;

        if (delegateMouseEvents &&
            recursionCtr == 0) {
            recursionCtr++;
            normalVCPListener.clickWasClone = false;
            normalVCPListener.mouseReleased(e);
            recursionCtr--;
            delegateMouseEvents = false;
            return;
        }

        mouseDragged(e);

        int mode = PreferenceManager.roaming.getInt(Selection.TYPE_KEY,Selection.MODE_RECT);


        if (parentImage != null) {
            ImageUtilities.prepImageForTiger(parentImage.getBufferedImage(),false);
        }


        if (mode == Selection.MODE_LASSO && clickLoc != null &&
            MiscAWT.hasMoveTo(polygon)) {
            // Closing the lasso back at the click point makes it a closed region.
            polygon.lineTo((float)clickLoc.getX(), (float)clickLoc.getY());
            polygon.closePath();

            if (polygon.getBounds().width > 0 &&
                polygon.getBounds().height > 0) {
                setCursor(moveCursor);
            } else {
                setCursor(lassoCursor);
            }

            // Create shrink tool
            { // Lasso tool shrinking the bounds of the selection
                float tolerance =
                    PreferenceManager.roaming.getFloat(Selection.WAND_TOLERANCE,
                                                       0.5f);
                // Tolerance 0.5 becomes an RGB distance of 300; the field is static, so the value
                // applies to every later use of ShrinkingLasso.
                ShrinkingLasso.TOLERANCE_RGB_DISTANCE = (int)(tolerance * 600);

                if (parentImage != null) {
                    ShrinkingLasso.shrinkLassoTool(polygon,
                                                   parentImage.getBufferedImage());

                    parentImage.setTransientValue(SELECTION, polygon);
                }
            }
        }

        if (mode != Selection.MODE_WAND) {
            commitChanges(true);
        }
    }
    /**
     * Sets to zero every pixel of bi2 whose mask alpha is 0, writes the data back and returns both
     * int arrays to the pool. Each element is treated as packed ARGB: 0x80FF0000 has alpha 128 and
     * is kept. All three images must match bi1's size; the traced mask pixels become the returned
     * path.
     */
    private GeneralPath filterImages(BufferedImage bi1,
                                     BufferedImage bi2,
                                     BufferedImage mask) {
        int w = bi1.getWidth();
        int h = bi1.getHeight();
        int[] imageData = Closet.getIntArray(w * h);
        int[] maskData = Closet.getIntArray(w * h);
        bi2.getRaster().getDataElements(0,0,w,h,imageData);
        mask.getRaster().getDataElements(0, 0, w, h,
                                         maskData);

        int firstOpaque = -1;
        for(int idx=0;idx < maskData.length;idx++) {
            int alpha = (maskData[idx] >> 24) & 0xFF;
            if (alpha > 0) {
                if (firstOpaque == -1) {
                    firstOpaque = idx;
                }
            } else {
                imageData[idx] = 0;
            }
        }
        bi2.getRaster().setDataElements(0,0,w,h,imageData);
        Closet.putIntArray(imageData);
        Closet.putIntArray(maskData);
        GeneralPath p = new GeneralPath();
        ShrinkingLasso.tracePixels(p, mask, null);
        return p;
    }
    /**
     * Clamps the point in place to the image's bounds: with bounds (0,0,100,50), (120,-5) becomes
     * (100,0).
     */
    private void constrainToSelectedImage(Point2D p) {
        if (parentImage == null) return;

        Rectangle2D r = parentImage.getBounds();
        if (p.getX() < r.getX()) {
            p.setLocation(r.getX(),p.getY());
        }
        if (p.getY() < r.getY()) {
            p.setLocation(p.getX(),r.getY());
        }
        if (p.getX() > r.getX() + r.getWidth()) {
            p.setLocation(r.getX() + r.getWidth(),p.getY());
        }
        if (p.getY() > r.getY() + r.getHeight()) {
            p.setLocation(p.getX(),r.getY() + r.getHeight());
        }
    }
    Point2D draggedLoc;
    Point realDraggedLoc;
    /**
     * Needs a target image and button 1. Delegated drags are shifted by the press offset and
     * forwarded; the lasso adds a segment; rectangle and oval rebuild the pending shape from the
     * click and drag points. Each change clears the screen cache and repaints directly, without
     * the throttle.
     */
    public void mouseDragged(MouseEvent e) {
        if (parentImage == null) return;
        if (!isButton1Event(e)) return;

        realDraggedLoc = e.getPoint();
        draggedLoc = vcp.transformToAbstract(e.getPoint());

        if (delegateMouseEvents &&
            recursionCtr == 0) {
            recursionCtr++;
            e.translatePoint(dragDX,dragDY);
            normalVCPListener.mouseDragged(e);
            recursionCtr--;
            return;
        }

        int mode = PreferenceManager.roaming.getInt(Selection.TYPE_KEY,Selection.MODE_RECT);

        constrainToSelectedImage(draggedLoc);

        if (mode == Selection.MODE_LASSO && clickLoc != null &&
            MiscAWT.hasMoveTo(polygon)) {
            setCursor(lassoCursor);
            polygon.lineTo((float)draggedLoc.getX(), (float)draggedLoc.getY());
            parentImage.setTransientValue(SELECTION, polygon);
            parentImage.setTransientValue(SCREEN_SELECTION,null);
        } else {
            // Shift snaps the drag point relative to the click, using quarter-turn and eighth-turn
            // angles.
            if (e.isShiftDown()) {
                MiscAWT.snapPoint(clickLoc,draggedLoc,Math.PI/2,Math.PI / 4);
            }

            Point2D p1 = clickLoc;
            // Alt makes the click the center: p1 lies 2d from the drag point through the click.
            // Click (10,10) and drag (14,13) give d=5 and p1=(6,7), so the frame (6,7)-(14,13) is
            // centered on (10,10).
            if (e.isAltDown()) {
                double d = clickLoc.distance(draggedLoc);
                double theta =
                    Math.atan2(p1.getY() - draggedLoc.getY(),
                               p1.getX() - draggedLoc.getX());
                p1 = new Point2D.Double(2 * d * Math.cos(theta) + draggedLoc.getX(),2 * d * Math.sin(theta) + draggedLoc.getY());
            }

            // use the marquee on the original image
            if (mode == Selection.MODE_RECT) {
                setCursor(crosshairCursor);
                Rectangle2D r = new Rectangle2D.Double();
                r.setFrameFromDiagonal(draggedLoc,p1);
                parentImage.setTransientValue(SELECTION,r);
                parentImage.setTransientValue(SCREEN_SELECTION,null);
            } else if (mode == Selection.MODE_OVAL) {
                setCursor(crosshairCursor);
                Ellipse2D e2 = new Ellipse2D.Double();
                e2.setFrameFromDiagonal(draggedLoc,p1);
                parentImage.setTransientValue(SELECTION,e2);
                parentImage.setTransientValue(SCREEN_SELECTION,null);
            }
        }

        repainter.run();
    }
    /**
     * Passes the event to the transform controls with no member or point and the panel's current
     * transforms; recursionCtr is restored even if that call throws.
     */
    private boolean handleWithVTC(MouseEvent e) {
        VisualTransformControls vtc =
            VisualComponentControls.get(vcp,VisualTransformControls.class);

        if (vtc != null) {
            recursionCtr++;
            try {
                return vtc.processEvent(e,null,null,vcp.getScreenTransform(),vcp.getRendererTransform());
            } finally {
                recursionCtr--;
            }
        }

        return false;
    }
    /**
     * A null event counts as button 1, as does an event whose button is 1 or whose modifiers carry
     * either button 1 mask bit, which covers drags that report button 0.
     */
    private boolean isButton1Event(MouseEvent e) {
        // Note Event Trail 1: MsDragge: ev="sun.awt.mac.MouseEventMac[MOUSE_DRAGGED,(662,-22),absolute(1140,17),button=0,modifiers=Button1,extModifiers=Button1,clickCount=0] on Darwin"
        if (e == null ||
            e.getButton() == e.BUTTON1 ||
            (e.getModifiers() & (e.BUTTON1_MASK|e.BUTTON1_DOWN_MASK)) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Forwards the move to the normal listener only over the transform controls, then updates the
     * cursor every time.
     */
    public void mouseMoved(MouseEvent e) {
        VisualTransformControls vtc =
            VisualComponentControls.get(vcp,VisualTransformControls.class);

        Point2D p = vcp.transformToAbstract(e.getPoint());
        boolean b = vtc != null && vtc.contains(null,p);

        if (b) {
            recursionCtr++;
            normalVCPListener.mouseMoved(e);
            recursionCtr--;
        }
        setCursor(e);
    }
    /**
     * Key handling is left entirely to the normal listener, as are keyReleased and keyTyped below.
     */
    public void keyPressed(KeyEvent e) {
        normalVCPListener.keyPressed(e);
    }
    public void keyReleased(KeyEvent e) {
        normalVCPListener.keyReleased(e);
    }
    public void keyTyped(KeyEvent e) {
        normalVCPListener.keyTyped(e);
    }
}
