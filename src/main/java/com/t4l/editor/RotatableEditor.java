/*
 * Rotates the selected canvas objects by 90-degree steps, by an angle typed into a dialog, or by a
 * given angle, and adds the matching menu items. Menu items go through one shared listener to
 * rotateClockwise, rotateCounterClockwise or rotate(String). The 90-degree methods and
 * rotate(double) first offer the rotation to any VisualTransformControls, and fall back to
 * rotate(float, boolean, Object) only when none handles it. That core method performs
 * SetTransformActions through the document's action manager, rotating either about the union
 * bounds of the selection or each member separately with a search that keeps outlines inside a
 * constraining canvas. recentActionID and recentEventKey let later calls with an equal event key
 * carry over the first action's original state, and an action listener refreshes components after
 * transform actions.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicScalingEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Editor for rotating objects on an object canvas.
 * <p>
 * The <a href="#objectMenuMask">objectMenuMask constructor parameter</a> determines whether the RotatableEditor
 * will place 90 degree clockwise and counterclockwise increment menu items in the Object menu
 * as well as the Rotate... item for "free" rotation.
 * <p>
 * The <a href="#contextualMenuMask">contextualMenuMask constructor</a> parameter determines
 * if the RotatableEditor will place 90 degree clockwise and counterclockwise
 * increment menu items in the contextual popup menu as well as the Rotate... item for "free" rotation.
 */
@SuppressWarnings("serial")
public abstract class RotatableEditor extends com.t4l.editor.Editor {

    /**
     * Cleared on any selection change, after any performed action that is not a
     * SetTransformAction, and after rotations; every clear checks for null first because the field
     * may never be assigned.
     */
    Vector<VisualMember> originals;

    /**
     * Any change of selection makes the cached originals stale, so they are dropped here.
     */
    SelectionListener selectionListener = new SelectionListener() {
        public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
            if (originals != null) {
                originals.clear();
            }
        }
    };

    /**
     * 90 degree increment option: include for ninety degree increment rotation.
     *
     * @see #RotatableEditor(ApplicationFrame, int, int)
     */
    public final static int NINETY_INCREMENTS = 1;
    /**
     * Free rotation option: include for "free" rotation.
     *
     * @see #RotatableEditor(ApplicationFrame, int, int)
     */
    public final static int FREE_ROTATE = 2;

    /**
     * Bit set of NINETY_INCREMENTS and FREE_ROTATE for the Object menu; 0 adds no items, and the
     * three-argument constructor only accepts values from 0 to 3.
     */
    int objectMenuMask = 0;
    int contextualMenuMask = 0;
    /**
     * These three items are shared by the Object menu and the contextual menu, so an enabled state
     * set while building one menu carries over to the other.
     */
    protected LocalizedMenuItem clockwiseItem = new LocalizedMenuItem("RotateClockwise");
    protected LocalizedMenuItem counterClockwiseItem = new LocalizedMenuItem("RotateCounterClockwise");
    protected LocalizedMenuItem rotateItem = new LocalizedMenuItem("ROTATE_MENU");

    /**
     * One listener serves all three items and picks the operation by comparing the event source by
     * identity.
     */
    private final ActionListener menuListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src == clockwiseItem) {
                rotateClockwise();
            } else if (src == counterClockwiseItem) {
                rotateCounterClockwise();
            } else if (src == rotateItem) {
                // Free rotation opens the modal-style dialog path, which takes locks on the
                // selection before showing the DialogPanel.
                rotate(Strings.getDefaultStrings().get("ROTATE_DIALOG_TITLE"));
            }
        }
    };

    /**
     * Event key of the current replacing, separate-rotation gesture; while it stays equal between
     * calls, the centers in lastCenters are reused.
     */
    private Object lastEventKey;
    /**
     * Rotation pivots keyed by member ID, captured at the start of a gesture so repeated absolute
     * rotations turn about the same point even though each member's bounds change after every
     * step.
     */
    private Hashtable<Long, Point2D> lastCenters;

    /**
     * ID of the latest SetTransformAction performed by this editor.
     */
    public String recentActionID;
    /**
     * Event key of the action named by recentActionID; a later rotate with an equal key takes that
     * action's original state so the new action starts from the state before the whole gesture.
     */
    private Object recentEventKey;

    /**
     * Holds the most recently created rotation dialog panel.
     */
    DialogPanel dp;

    /**
     * Create a RotatableEditor.
     *
     * @param frame Frame for Editor to attach to.
     * @param objectMenuMask the sum of the flags specifying which menu items to include in the Objects menu.
     *                       For example<br>
     *                       passing <code>RotatableEditor.NINETY_INCREMENTS + FREE_ROTATE</code> will cause the Editor to place both
     *                       rotate 90 degree increments items as well as the <code>Rotate...</code> item in the Objects menu.
     * @param contextualMenuMask the sum of the flags specifying which menu items to include
     *                           in the contextual popup menu.
     *                           For example<br>
     *                           passing <code>RotatableEditor.NINETY_INCREMENTS + FREE_ROTATE</code>
     *                           will cause the Editor to place both rotate 90 degree increments items
     *                           as well as the <code>Rotate...</code> item in the contextual menu.
     */
    public RotatableEditor(ApplicationFrame<?> frame, int objectMenuMask, int contextualMenuMask) {
        // The one-argument constructor runs first, so listeners are registered before the masks
        // are checked; if a check throws, the half-built editor is simply discarded.
        this(frame);
        // Valid masks are 0 through 3: for example NINETY_INCREMENTS + FREE_ROTATE gives 3 and is
        // accepted, while 4 or -1 throws.
        if (objectMenuMask < 0 || objectMenuMask > (NINETY_INCREMENTS + FREE_ROTATE)) {
            throw new IllegalArgumentException("objectMenuMask should be a sum of possible menu options (NINETY_INCREMENTS or FREE_ROTATE).");
        }
        if (contextualMenuMask < 0 || contextualMenuMask > (NINETY_INCREMENTS + FREE_ROTATE)) {
            throw new IllegalArgumentException("contextualMenuMask should be a sum of possible menu options (NINETY_INCREMENTS or FREE_ROTATE).");
        }
        this.objectMenuMask = objectMenuMask;
        this.contextualMenuMask = contextualMenuMask;
    }

    /**
     * Create a RotatableEditor.
     *
     * @param frame Frame for Editor to attach to.
     */
    @SuppressWarnings("unchecked")
    public RotatableEditor(ApplicationFrame<?> frame) {
        // The editor is created with three workspace modes: the default mode, move and marquee.
        super(frame, null, new ScrollablePreview.WorkspaceMode[]{ScrollablePreview.DEFAULT_MODE, VisualCanvasPanel.MOVE_MODE, VisualCanvasPanel.MARQUEE_MODE});
        // Actions with no source action are ignored; transform actions refresh the editor's
        // components, and every other action clears the cached originals.
        getDocumentManager().addActionListener(new ActionManagerListener() {
            public void actionPerformed(ActionManagerEvent e) {
                Object src = e.getSourceAction();
                if (src == null) return;
                if (src instanceof SetTransformAction) {
                    updateComponents();
                }
                else {
                    if (originals != null) {
                        originals.clear();
                    }
                }
            }
        });
        getSelectionModel().addChangeListener(selectionListener);
        // All three items share menuListener, which tells them apart by source.
        clockwiseItem.addActionListener(menuListener);
        counterClockwiseItem.addActionListener(menuListener);
        rotateItem.addActionListener(menuListener);
    }

    /**
     * Determine whether all the selected items
     * should be rotated together or each separately.
     * <p>
     * The default here returns <code>false</code> to rotate together.
     *
     * @return true if all the items should be rotated separately.
     */
    public boolean isRotatingSeparately() {
        // Chooses the branch in rotate(float, boolean, Object): false rotates the union of the
        // selection about one center, true builds one transform per member.
        return false;
    }

    /**
     * Determine whether the rotation should replace or augment the visual's
     * current transform.
     * <p>
     * The default here returns <code>false</code>.
     *
     * @return true if the transform should be replaced.
     */
    public boolean isReplacingTransform() {
        return false;
    }

    /**
     * Drops from the array any node that is the parent of an ImageSelection also in the array, so
     * a selected region is rotated without also rotating the node that contains it. Entries are
     * nulled in place in the caller's array. Example: [image, region whose parent is image] nulls
     * image, size becomes 1, and a new array [region] is returned.
     */
    private DocumentNode[] filter(DocumentNode[] nodes) {
        int size = nodes.length;
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof ImageSelection) {
                DocumentNode parent = ((ImageSelection) nodes[i]).getParent();
                for (int j = 0; j < nodes.length; j++) {
                    // The parent != null test keeps a null parent from matching entries that an
                    // earlier pass has already nulled, which would decrement size again.
                    if (nodes[j] == parent && parent != null) {
                        nodes[j] = null;
                        size--;
                    }
                }
            }
        }

        // When nothing was nulled the same array is returned, so the result can be the very array
        // that was passed in.
        if (size == nodes.length) {
            // no null entries to strip out
            return nodes;
        }
        DocumentNode[] filtered = new DocumentNode[size];
        int ctr = 0;
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                filtered[ctr++] = nodes[i];
            }
        }
        return filtered;
    }

    /**
     * Rotate the selected objects by the specified number of degrees.
     *
     * @param degrees Degrees to rotate.
     * @param replacingTransform true if the transform should be replaced.
     * @param eventKey  Key used for lumping rotate actions together for undo/redo.
     * @see #rotate
     */
    public void rotate(float degrees, boolean replacingTransform, Object eventKey) {
        // Degrees are converted once here; for example 90 becomes about 1.5708 radians, and every
        // transform below uses theta.
        float theta = (float) Math.toRadians(degrees);
        DocumentEditor docEditor = getDocumentEditor();
        // Without a document editor there is no selection or action manager, so nothing happens.
        if (docEditor == null) {
            return;
        }

        SelectionModel selectionModel = docEditor.getSelectionModel();
        DocumentNode[] selection = selectionModel.getSelection();
        // The ImageSelection and root-object filtering only feeds the rotate-together branch; the
        // separate branch reads the selection from the model again.
        selection = filter(selection);
        selection = DocumentNodeUtils.filterRootObjects(selection);
        if (isRotatingSeparately()) {
            // Members are taken from the unfiltered selection and reduced to root objects; an
            // empty result ends the call with no action.
            VisualMember[] members = SetTransformAction.isolateTransformableMembers(selectionModel.getSelection());
            members = DocumentNodeUtils.filterRootObjects(members);
            if (members.length == 0) {
                return;
            }

            AffineTransform[] transforms = new AffineTransform[members.length];

            // Replacing mode aims at an absolute angle: each member keeps its own transform and
            // then gets a rotation that removes its current rotation and adds theta, about its
            // stored center.
            if (replacingTransform) {

                // A null key always starts a new gesture, as does a key different from the one in
                // progress.
                if (eventKey == null || (lastEventKey != null && !lastEventKey.equals(eventKey))) {
                    lastEventKey = null;
                }

                // A member without a stored center, such as one newly added to the selection, also
                // forces a new gesture so the centers are captured again for every member.
                if (lastCenters != null) {
                    for (int i = 0; i < members.length; i++) {
                        if (!lastCenters.containsKey(new Long(members[i].getID()))) {
                            lastEventKey = null;
                        }
                    }
                }

                // A new gesture records each member's current bounds center, keyed by ID, after
                // clearing the centers left by the previous gesture.
                if (lastEventKey == null) {

                    lastEventKey = eventKey;

                    if (lastCenters == null) {
                        lastCenters = new Hashtable<Long, Point2D>();
                    }
                    lastCenters.clear();

                    for (int i = 0; i < members.length; i++) {
                        Rectangle2D bounds = members[i].getBounds();
                        Point2D center = new Point2D.Float((float) bounds.getCenterX(), (float) bounds.getCenterY());
                        lastCenters.put(new Long(members[i].getID()), center);
                    }
                }

                // this loop keeps rotated outlines within the bounds of the canvas
                // where the canvas constrains its children.
                // The first position it tries is the requested angle.
                // If it fails, it widens incr in both directions until one fits.
                GeneralPath[] scratch = null;
                // rotation and scratchR are reused on every try to avoid allocating on each pass
                // of the search.
                boolean happy = false;
                float incr = 0;
                AffineTransform result = new AffineTransform();
                AffineTransform rotation = new AffineTransform();
                Rectangle2D scratchR = new Rectangle2D.Double();
                // Each transforms entry is a distinct object that later tries overwrite in place
                // through setTransform.
                for (int i = 0; i < transforms.length; i++) {
                    transforms[i] = new AffineTransform();
                }

                // Each pass tries every member at theta + incr and, if that fails, at theta -
                // incr; after a failed pass incr grows by 0.01 radians, so the loop gives up after
                // about 315 passes, once incr passes pi.
                while (!happy) {
                    happy = true;

                    // A pass stops at the first member that does not fit, and the next pass
                    // re-tests all members at the wider offset, because happy is reset to true at
                    // the start of each pass.
                    for (int i = 0; i < members.length && happy; i++) {
                        AffineTransform memberTransform = members[i].getTransform();
                        Point2D center = lastCenters.get(new Long(members[i].getID()));
                        double cx = center.getX();
                        double cy = center.getY();

                        if (incr == 0f) {
                            // The member's rotation is read in degrees and converted, then
                            // subtracted; for example a member at 30 degrees with a request of 90
                            // turns by 60 degrees about its stored center.
                            rotation.setToRotation(-Math.toRadians(members[i].getRotation()) + theta, cx, cy);
                            result = transforms[i];
                            result.setTransform(memberTransform);
                            result.preConcatenate(rotation);

                            // Only canvases that constrain their children need the fit check; on
                            // other canvases every angle is accepted.
                            if (members[i].getCanvas().isConstrainingChildren()) {
                                // Outlines are built lazily, once per member, and kept across
                                // passes, since only the rotation changes between tries.
                                if (scratch == null) {
                                    scratch = new GeneralPath[members.length];
                                }
                                if (scratch[i] == null) {
                                    scratch[i] = members[i].getOutline(true, true, true, null);
                                }
                                // The outline's bounds after this rotation must lie entirely
                                // inside the canvas bounds for the try to count as a fit.
                                if (!members[i].getCanvas().getBounds().contains(MiscAWT.getBounds(scratch[i], rotation, scratchR))) {
                                    happy = false;
                                } else {
                                    happy = true;
                                }
                            }
                            transforms[i] = result;
                        }
                        else {
                            // Same computation as the first try, offset clockwise or
                            // counterclockwise by the current incr.
                            rotation.setToRotation(-Math.toRadians(members[i].getRotation()) + theta + incr, cx, cy);
                            result = transforms[i];
                            result.setTransform(memberTransform);
                            result.preConcatenate(rotation);

                            if (members[i].getCanvas().isConstrainingChildren()) {
                                if (scratch == null) {
                                    scratch = new GeneralPath[members.length];
                                }
                                if (scratch[i] == null) {
                                    scratch[i] = members[i].getOutline(true, true, true, null);
                                }
                                if (!members[i].getCanvas().getBounds().contains(MiscAWT.getBounds(scratch[i], rotation, scratchR))) {
                                    happy = false;
                                } else {
                                    happy = true;
                                }
                            }
                            transforms[i] = result;

                            // The opposite offset is tried only when the positive one failed, so
                            // for equal offsets the positive direction wins.
                            if (!happy) {
                                rotation.setToRotation(-Math.toRadians(members[i].getRotation()) + theta - incr, cx, cy);
                                result = transforms[i];
                                result.setTransform(memberTransform);
                                result.preConcatenate(rotation);

                                if (members[i].getCanvas().isConstrainingChildren()) {
                                    if (scratch == null) {
                                        scratch = new GeneralPath[members.length];
                                    }
                                    if (scratch[i] == null) {
                                        scratch[i] = members[i].getOutline(true, true, true, null);
                                    }
                                    if (!members[i].getCanvas().getBounds().contains(MiscAWT.getBounds(scratch[i], rotation, scratchR))) {
                                        happy = false;
                                    } else {
                                        happy = true;
                                    }
                                }
                                transforms[i] = result;
                            }
                        }
                    }
                    // Widening happens only after a failed pass; a pass where every member fits
                    // leaves the loop with transforms holding the accepted angles.
                    if (!happy) {
                        incr += 0.01;
                        // With no fitting angle within pi of the request, the components are
                        // refreshed and no action is performed, while the captured centers stay in
                        // place for the gesture.
                        if (incr > Math.PI) {
                            // no way to do this
                            updateComponents();
                            return;
                        }
                    }
                }
            } else {
                // Relative mode: each member turns by theta about the center of its own current
                // bounds, and the transform holds only that rotation.
                for (int i = 0; i < members.length; i++) {
                    Rectangle2D bounds = members[i].getBounds();
                    AffineTransform memberTransform = new AffineTransform();
                    memberTransform.setToRotation(theta, bounds.getCenterX(), bounds.getCenterY());
                    transforms[i] = memberTransform;
                }
            }
            try {
                Object originalState = null;

                try {
                    // Only when the event key equals the key of the previous action is that action
                    // looked up and its original state carried into the new one; a null key never
                    // matches.
                    if (recentActionID != null && recentEventKey != null && recentEventKey.equals(eventKey)) {
                        SetTransformAction lastAction = (SetTransformAction) docEditor.getActionManager().waitForAction(recentActionID);
                        originalState = lastAction == null ? null : lastAction.getOriginalState();
                    }
                }
                catch (ActionHandler.ActionErrorException e) {
                    e.printStackTrace();
                }


                // Setting the selection after the action to the selection before it keeps the same
                // objects selected across undo and redo.
                Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
                SetTransformAction action = new SetTransformAction(actionContext, members, transforms, replacingTransform, originalState, eventKey);
                action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
                docEditor.getActionManager().perform(action);
                // Remembered so the next call with the same event key can find this action.
                recentActionID = action.getActionID();
                recentEventKey = eventKey;

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Union of the bounds of every selected VisualComponent; members use bounds without
            // effects, and other components fall back to plain bounds through the
            // ClassCastException.
            Rectangle2D bounds = null;
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] instanceof VisualComponent) {
                    VisualComponent comp = (VisualComponent) selection[i];
                    if (bounds == null) {
                        try {
                            bounds = ((VisualMember) comp).getBoundsWithoutEffects();
                        } catch (ClassCastException cce) {
                            bounds = comp.getBounds();
                        }
                    } else {
                        try {
                            bounds.add(((VisualMember) comp).getBoundsWithoutEffects());
                        } catch (ClassCastException cce) {
                            bounds.add(comp.getBounds());
                        }
                    }
                }
            }

            // Thrown when nothing selected is a VisualComponent; callers in this class do not
            // catch it.
            if (bounds == null) {
                throw new RuntimeException("No rotatable components were selected.");
            }

            AffineTransform transform = new AffineTransform();
            // One rotation about the union center: for two objects spanning x 0 to 200 and y 0 to
            // 100 the pivot is (100, 50).
            transform.setToRotation(theta, bounds.getCenterX(), bounds.getCenterY());

            try {
                Object originalState = null;
                try {
                    if (recentActionID != null && recentEventKey != null && recentEventKey.equals(eventKey)) {
                        SetTransformAction lastAction = (SetTransformAction) docEditor.getActionManager().waitForAction(recentActionID);
                        originalState = lastAction == null ? null : lastAction.getOriginalState();
                    }
                }
                catch (ActionHandler.ActionErrorException e) {
                    e.printStackTrace();
                }

                // The whole filtered selection is rotated by one action with the shared transform.
                SetTransformAction action = new SetTransformAction(docEditor, selection, transform, replacingTransform, originalState, eventKey);
                docEditor.getActionManager().perform(action);
                recentActionID = action.getActionID();
                recentEventKey = eventKey;
            } catch (LockedException e) {
                e.printStackTrace();
            }
        }

        // An absolute rotation makes any cached originals stale.
        if (replacingTransform && originals != null) {
            originals.clear();
        }
    }

    /**
     * Returns null rather than an empty array when there is no document editor; callers test for
     * null in the loop condition.
     */
    private VisualTransformControls[] getVisualTransformControls() {
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null) {
            return null;
        }
        return VisualComponentControls.get(docEditor, VisualTransformControls.class);
    }

    /**
     * Rotate the selected objects clockwise by 90 degree increments.
     *
     * @see #rotateCounterClockwise
     */
    public void rotateClockwise() {

        // Each control gets a chance in order, and the first that returns true has handled the
        // rotation, so the editor does nothing further.
        VisualTransformControls[] controls = getVisualTransformControls();
        for (int i = 0; controls != null && i < controls.length; i++) {
            if (controls[i].rotateClockwise()) {
                return;
            }
        }

        // A relative quarter turn with a null key, so it never merges with an earlier action's
        // original state.
        rotate(90f, false, null);
        if (originals != null) originals.clear();
    }

    /**
     * The model is built from two class lists: SetTransformAction in the first and
     * BasicScalingEditor.SetScalableAction in the second.
     */
    public Editor.UpdateModel createUpdateModel() {
        return new Editor.DefaultUpdateModel(this,
                new Class[]{SetTransformAction.class},
                new Class[]{BasicScalingEditor.SetScalableAction.class});
    }

    /**
     * Rotate the selected objects by the specified number of radians.
     *
     * @param angle Radians to rotate.
     * @see #rotate
     */
    public void rotate(double angle) {

        VisualTransformControls[] controls = getVisualTransformControls();
        for (int i = 0; controls != null && i < controls.length; i++) {
            if (controls[i].rotate(angle)) {
                return;
            }
        }

        // The angle goes out in radians, is converted to degrees here and back to radians in the
        // core method, and is applied relatively.
        rotate((float) Math.toDegrees(angle), false, null);
        if (originals != null) originals.clear();
    }

    /**
     * Dialog panel for entering a rotation in degrees.
     */
    class DialogPanel extends SaveablePanel {
        private static final long serialVersionUID = 1L;

        FloatPanel rotationField = new FloatPanel(6, -360, 360, 0, 1);
        JLabel rotationLabel = new JLabel(Strings.Get("RotatableEditor.Rotate"));
        JLabel degreesLabel = new JLabel(Strings.Get("RotatableEditor.Degrees"));

        /**
         * One row holds the label, the field and the degrees label; the trailing empty panel takes
         * all spare width (weightx 1) so the three stay at the left.
         */
        public DialogPanel() {
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            c.insets = new Insets(3, 3, 3, 3);
            add(rotationLabel, c);

            c.gridx++;
            add(rotationField, c);
            c.gridx++;
            add(degreesLabel, c);
            c.gridx++;
            c.weightx = 1;
            add(new JPanel(), c);
        }

        /**
         * Returning null gives the panel no revert text.
         */
        protected String getRevertText() {
            return null;
        }

        /**
         * Shows the rotation of the leading or first selected VisualMember, or 0 when there is
         * none.
         */
        public void load() {
            rotationField.setFloat(getRotation());
        }

        /**
         * Dirty whenever the field differs exactly from the current rotation; the floats are
         * compared with !=.
         */
        public boolean isDirty() {
            return rotationField.getFloat() != getRotation();
        }

        /**
         * The field is committed before being read, then applied as an absolute rotation with a
         * null key; the method always reports success.
         */
        public boolean save() {
            rotationField.commit();
            rotate(rotationField.getFloat(), true, null);
            return true;
        }
    }

    /**
     * Show a dialog to rotate the selected items to an entered angle,
     * holding locks on the selection while the dialog is open.
     *
     * @param dialogTitle title for the dialog.
     */
    public void rotate(String dialogTitle) {
        // A fresh transaction ID ties the lock acquisition to its release below.
        long transactionID = Action.ActionIDGenerator.nextLong();
        Collection<? extends DocumentNodeLock.LockProperties> locks = DocumentNodeLock.lockProperties(getSelection());
        boolean locksAcquired = getDocumentEditor().getActionManager().acquireLocks(transactionID, locks);
        // If any lock is unavailable, no dialog is shown and nothing is rotated.
        if (!locksAcquired) {
            return;
        }
        try {
            dp = new DialogPanel();
            dp.load();
            dp.showDialog(appFrame, dialogTitle);
        }
        finally {
            getDocumentEditor().getActionManager().releaseLocks(transactionID, locks);
        }
    }

    /**
     * Rotate the selected objects counter clockwise by 90 degree increments.
     *
     * @see #rotateClockwise
     */
    public void rotateCounterClockwise() {
        // Same order as rotateClockwise: controls first, then a relative -90 degrees with a null
        // key.
        VisualTransformControls[] controls = getVisualTransformControls();
        for (int i = 0; controls != null && i < controls.length; i++) {
            if (controls[i].rotateCounterClockwise()) {
                return;
            }
        }
        rotate(-90f, false, null);
        if (originals != null) originals.clear();
    }

    /**
     * Returns true if all the objects in the selection are rotatable,
     * false otherwise.
     * <p>
     * Note: this method does not just return the value of
     * <code>acceptsObject(leadingselection)</code>.
     * It returns the conjunction of this value and the <code>acceptsObject</code>
     * results for all the selected objects.
     */
    public boolean acceptsSelection() {
        return acceptsAllInSelection(false);
    }

    /**
     * Returns true if the node is an unlocked, transformable VisualMember that is
     * not heavyweight, not a VisualTable or inside one, and, if it is a
     * VisualComponent, is scalable.
     */
    public boolean acceptsObject(DocumentNode obj) {
        // Tables and anything inside a table are rejected before any other test.
        if (obj.isDescendantOf(VisualTable.class) || obj instanceof VisualTable) {
            return false;
        }

        // A VisualComponent must also report itself as scalable to be rotatable.
        if (obj instanceof VisualComponent) {
            if (!((VisualComponent) obj).isScalable()) {
                return false;
            }
        }

        // Finally the node must be an unlocked, transformable VisualMember that is not
        // heavyweight.
        return (obj instanceof VisualMember) && (obj instanceof CanTransform) && !((VisualMember) obj).isLocked() &&
                !(obj instanceof HeavyweightVisualMember);
    }

    /**
     * Prefers the leading selection, then the first VisualMember in selection order, and returns
     * null when no VisualMember is selected.
     */
    public VisualMember getVisualMember() {
        SelectionModel selectionModel = getSelectionModel();
        Object leading = selectionModel.getLeadingSelection();
        if (leading instanceof VisualMember) {
            return (VisualMember) leading;
        }

        Object[] selection = selectionModel.getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualMember) {
                return (VisualMember) selection[i];
            }
        }
        return null;
    }

    /**
     * Two passes over the same selection: the first counts, so the array has exactly the right
     * length, and the second fills it in selection order.
     */
    public VisualMember[] getVisualMembers() {
        SelectionModel selectionModel = getSelectionModel();
        Object[] selection = selectionModel.getSelection();
        int ctr = 0;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualMember) {
                ctr++;
            }
        }
        VisualMember[] members = new VisualMember[ctr];
        ctr = 0;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualMember) {
                members[ctr++] = (VisualMember) selection[i];
            }
        }
        return members;
    }

    /**
     * Get the rotation of the currently selected VisualMember.
     *
     * @return the rotation, or 0 if no VisualMember is selected.
     * @see #getVisualMember
     * @see VisualMember#getRotation
     */
    public float getRotation() {
        // 0 is returned both when nothing suitable is selected and when the member is unrotated.
        VisualMember member = getVisualMember();
        if (member == null) {
            return 0;
        }
        return member.getRotation();
    }

    @Override
    public void updateObjectMenu(JMenu menu) {
        // The items are shared with the contextual menu, which may have disabled them, so they are
        // enabled again before being added here.
        clockwiseItem.setEnabled(true);
        counterClockwiseItem.setEnabled(true);
        rotateItem.setEnabled(true);
        // A zero mask adds nothing; a separator goes in only when the menu already has items, so
        // the menu never starts with one.
        if (objectMenuMask > 0) {
            if (menu.getItemCount() > 0) {
                menu.addSeparator();
            }
            if ((objectMenuMask & NINETY_INCREMENTS) > 0) {
                menu.add(clockwiseItem);
                menu.add(counterClockwiseItem);
            }
            // The Rotate... item also needs shouldShowFreeRotate to return true.
            if ((objectMenuMask & FREE_ROTATE) > 0 && shouldShowFreeRotate()) {
                menu.add(rotateItem);
            }
        }
    }

    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D point) {
        if (contextualMenuMask > 0) {
            // Items are offered only for a clicked VisualMember, and not while a text box is being
            // edited.
            if ((clickedObject instanceof VisualMember) && !appFrame.isTextBoxInEditingMode()) {
                boolean locked = ((VisualMember) clickedObject).isLocked();
                // Locks that cannot be obtained count as locked; the items are then disabled but
                // still added.
                boolean locksAvailable = areLocksAvailable(new DocumentNode[]{clickedObject});
                if (!locksAvailable) locked = true;
                clockwiseItem.setEnabled(!locked);
                counterClockwiseItem.setEnabled(!locked);
                rotateItem.setEnabled(!locked);
                if (menu.getComponentCount() > 0) {
                    menu.addSeparator();
                }
                if ((contextualMenuMask & NINETY_INCREMENTS) > 0) {
                    menu.add(clockwiseItem);
                    menu.add(counterClockwiseItem);
                }
                if ((contextualMenuMask & FREE_ROTATE) > 0 && shouldShowFreeRotate()) {
                    menu.add(rotateItem);
                }
            }
        }
    }

    /**
     * After the superclass updates, each shared item is relabelled for the new locale.
     */
    public void updateEditorLocale(Locale locale) {
        super.updateEditorLocale(locale);
        rotateItem.updateLocale(locale);
        clockwiseItem.updateLocale(locale);
        counterClockwiseItem.updateLocale(locale);
    }

    /**
     * Delegates to shouldShow; subclasses can override this to hide only the Rotate... item.
     */
    protected boolean shouldShowFreeRotate() {
        return shouldShow();
    }
}
