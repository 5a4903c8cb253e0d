/*
 * Implements an undoable action that changes one stroke property (dash, join, cap, stroke type,
 * modern angle, wave amplitude or length, paint, opacity, or whether the stroke is drawn) on a set
 * of document nodes, plus static helpers that rebuild strokes with one setting replaced. doWork
 * snapshots each target's original state into originals on its first run only, applies the change
 * through the static setters, then shrinks the snapshot into files or XML text and marks affected
 * text boxes' strokes dirty. undoWork reads the snapshot back, restores each node found by ID and
 * resets the dirty flags. concatenateAfter lets consecutive actions of the same ChangeType share
 * one snapshot. When a stroke implements HasInnerStroke, the helpers edit its inner stroke and
 * store the result in a clone of the wrapper.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.HasInnerStroke;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.HasStroke;
import com.t4l.awt.ModernStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.Assignable;
import com.t4l.editor.TextBoxEditor;
import com.t4l.error.ErrorManager;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * The Action class for setting the stroke or paint of some HasStroke objects.
 */
public class SetStrokeAction extends AsynchronousAction {
    private static final long serialVersionUID = 1L;

    /**
     * Selects both which original state doWork records and which static setter it applies; each
     * value selects exactly one case in both switches.
     */
    public enum ChangeType {
        DASH, PAINT, JOIN, STROKE, CAP, MODERN_ANGLE, OPACITY, ACTIVE, WAVE_AMPLITUDE, WAVE_LENGTH
    };

    /**
     * Set once by every constructor and never changed; concatenateAfter merges two actions only
     * when this matches.
     */
    ChangeType type;

    // Values used for different types of ChangeType.
    float floatValue;
    float[] dash;
    Paint paint;
    int intValue;

    /**
     * Target kind for the STROKE change, passed on to setStrokeType; strokeType holds it and
     * active holds the on/off value for the ACTIVE change.
     */
    public enum StrokeType {
        DASHED, MODERN, WAVE, PLAIN
    }

    StrokeType strokeType;
    boolean active;

    /**
     * Snapshot used by undo, keyed by kind of saved value and object ID. It starts as a CLONE
     * entry, a Boolean, a Stroke or a Paint; after doWork, serializable values other than Color,
     * Boolean and String are replaced by SerializableFile handles, and the remaining Strokes by
     * XML descriptions. Stays null until the first doWork unless concatenateAfter copies it from
     * an earlier action.
     */
    Map<ChangeEntry, Object> originals;

    /**
     * Map key pairing a kind of saved value (one of the four int constants) with a node ID, so one
     * node can have an ACTIVE entry and a STROKE entry side by side without clashing.
     */
    private static class ChangeEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        static int STROKE = 0;
        static int PAINT = 1;
        static int ACTIVE = 2;
        static int CLONE = 3;

        final int changeType;
        final long objectID;

        ChangeEntry(int changeType, long objectID) {
            this.changeType = changeType;
            this.objectID = objectID;
        }

        /**
         * Consistent with equals: both fields feed the hash and both are compared, so equal
         * entries always hash alike.
         */
        public int hashCode() {
            return changeType + new Long(objectID).hashCode();
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof ChangeEntry))
                return false;
            ChangeEntry e = (ChangeEntry) obj;
            return e.changeType == changeType && e.objectID == objectID;
        }
    }

    /**
     * Defaults to true; when true, doWork flags text boxes among the changed objects with
     * DIRTY_STROKE and undoWork puts back the flag each box had before, keyed by text box ID in
     * wasStrokeDirtyMap.
     */
    boolean makeTextStrokeDirty = true;
    Hashtable<Long, Boolean> wasStrokeDirtyMap;

    /**
     * Base constructor that every other constructor reaches; the target nodes are handed to
     * AsynchronousAction, and doWork and undoWork get them back through getChangedObjects.
     */
    protected SetStrokeAction(InitiatingActionContext context, DocumentNode[] nodes, Object eventKey, ChangeType changeType)
            throws LockedException {
        super(context, nodes, eventKey);
        type = changeType;
    }

    /**
     * Targets the current selection, keeping only the leaf objects that implement HasStroke, so
     * later casts to HasStroke hold for these targets.
     */
    protected SetStrokeAction(InitiatingActionContext context, Object eventKey, ChangeType type) throws LockedException {
        this(context, isolateHasStrokes(context.getSelectionModel().getLeafObjects()), eventKey, type);
    }

    /**
     * Creates a new SetStrokeAction.
     * 
     * @param context
     * @param paint
     * @param eventKey
     * @throws LockedException
     */
    public SetStrokeAction(InitiatingActionContext context, Paint paint, Object eventKey) throws LockedException {
        this(context, eventKey, ChangeType.PAINT);
        this.paint = paint;
    }

    public SetStrokeAction(InitiatingActionContext context, DocumentNode[] nodes, Paint paint, Object eventKey) throws LockedException {
        this(context, nodes, eventKey, ChangeType.PAINT);
        this.paint = paint;
    }

    /**
     * Creates a new SetStrokeAction.
     * 
     * @param context
     * @param dash
     * @param type
     * @param eventKey
     * @throws LockedException
     */
    public SetStrokeAction(InitiatingActionContext context, float[] dash, ChangeType type, Object eventKey) throws LockedException {
        this(context, eventKey, type);
        // Copies the array so that a caller changing its own array afterwards cannot change what
        // doWork applies; a null dash fails here with a NullPointerException.
        this.dash = new float[dash.length];
        System.arraycopy(dash, 0, this.dash, 0, dash.length);
    }

    /**
     * Unlike the selection-based constructors, this one passes the given members straight through
     * without the HasStroke filter.
     */
    public SetStrokeAction(InitiatingActionContext context, VisualMember[] members, float[] dash, ChangeType type, Object eventKey)
            throws LockedException {
        this(context, members, eventKey, type);
        this.dash = new float[dash.length];
        System.arraycopy(dash, 0, this.dash, 0, dash.length);
    }

    public SetStrokeAction(InitiatingActionContext context, DocumentNode[] nodes, int intValue, ChangeType type, Object eventKey)
            throws LockedException {
        this(context, nodes, eventKey, type);
        this.intValue = intValue;
    }

    public SetStrokeAction(InitiatingActionContext context, DocumentNode[] nodes, StrokeType strokeType, Object eventKey)
            throws LockedException {
        this(context, nodes, eventKey, ChangeType.STROKE);
        this.strokeType = strokeType;
    }

    public SetStrokeAction(InitiatingActionContext context, float floatValue, ChangeType type, Object eventKey) throws LockedException {
        this(context, eventKey, type);
        this.floatValue = floatValue;
    }

    public SetStrokeAction(InitiatingActionContext context, DocumentNode[] nodes, float floatValue, ChangeType type, Object eventKey)
            throws LockedException {
        this(context, nodes, eventKey, type);
        this.floatValue = floatValue;
    }

    /**
     * The ACTIVE constructors pass a null event key and only switch stroke drawing on or off.
     */
    public SetStrokeAction(InitiatingActionContext context, boolean on) throws LockedException {
        this(context, (Object) null, ChangeType.ACTIVE);
        active = on;
    }

    public SetStrokeAction(InitiatingActionContext context, VisualMember[] objects, boolean on) throws LockedException {
        this(context, objects, (Object) null, ChangeType.ACTIVE);
        active = on;
    }

    /**
     * Returns an array containing only the objects of nodes that implement
     * HasStroke.
     * 
     * @param nodes
     * @return
     */
    public static DocumentNode[] isolateHasStrokes(DocumentNode[] nodes) {
        // Filtering the array to HasStroke instances lets doWork cast every target to HasStroke.
        return DocumentNodeUtils.isolateInstancesOf(nodes, HasStroke.class);
    }

    /**
     * Merges this action with the previous one when both change the same property, by taking over
     * its snapshot and dirty-flag map. Because doWork only snapshots when originals is null,
     * undoing the merged action returns nodes to their state before the earlier action. A previous
     * action of another class fails the cast with a ClassCastException.
     */
    public boolean concatenateAfter(ActionContext context, Action other) {
        SetStrokeAction previous = (SetStrokeAction) other;
        if (previous.type != type)
            return false;
        this.originals = previous.originals;
        wasStrokeDirtyMap = previous.wasStrokeDirtyMap;
        return true;
    }

    public void doWork(ActionContext context, TaskDescription taskDescription) {
        // A text bubble is never edited itself; in each loop below it is swapped for its shape, so
        // IDs are recorded and strokes changed on the shape.
        final DocumentNode[] obj = getChangedObjects(context);
        // The snapshot is taken only once, so a redo or a concatenated action does not overwrite
        // the first originals with already changed values.
        if (originals == null) {
            originals = new HashMap<ChangeEntry, Object>();
            wasStrokeDirtyMap = new Hashtable<Long, Boolean>();
            switch (type) {
            case DASH:
            case JOIN:
            case STROKE:
            case CAP:
            case MODERN_ANGLE:
            case WAVE_AMPLITUDE:
            case WAVE_LENGTH:
                // Every case of this group but ACTIVE turns the stroke on when applied, so both
                // the active flag and the whole stroke are saved for each node.
                for (int index = 0; index < obj.length; index++) {
                    DocumentNode node = obj[index];
                    if (VisualMemberUtils.isTextBubble(node)) {
                        node = (DocumentNode) VisualMemberUtils.getShape((VisualMember) node);
                    }
                    // Nodes with several strokes cannot be restored through getStroke alone, so a
                    // clone of the whole node is kept under CLONE, and undo copies it back through
                    // Assignable.
                    if (node instanceof HasMultipleStrokes) {
                        if (!(node instanceof Assignable))
                            throw new RuntimeException(
                                    "The class \""
                                            + obj[index].getClass().getName()
                                            + "\" implements HasMultipleStrokes, but not Assignable.  This makes it impossible clone a copy to undo this SetStrokeAction.");
                        originals.put(new ChangeEntry(ChangeEntry.CLONE, node.getID()), node.cloneNode());
                    } else {
                        originals.put(new ChangeEntry(ChangeEntry.ACTIVE, node.getID()), new Boolean(((HasStroke) node)
                                .isStrokeActive()));
                        originals.put(new ChangeEntry(ChangeEntry.STROKE, node.getID()), ((HasStroke) node).getStroke());
                    }
                }
                break;
            // Only the on/off flag changes here, so only that flag is saved.
            case ACTIVE:
                for (int index = 0; index < obj.length; index++) {
                    DocumentNode node = obj[index];
                    if (VisualMemberUtils.isTextBubble(node)) {
                        node = (DocumentNode) VisualMemberUtils.getShape((VisualMember) node);
                    }
                    originals.put(new ChangeEntry(ChangeEntry.ACTIVE, node.getID()), new Boolean(((HasStroke) node)
                            .isStrokeActive()));
                }
                break;
            // OPACITY and PAINT both change only the stroke paint and switch the stroke on, so the
            // paint and the active flag are saved.
            case OPACITY:
            case PAINT:
                for (int index = 0; index < obj.length; index++) {
                    DocumentNode node = obj[index];
                    if (VisualMemberUtils.isTextBubble(node)) {
                        node = (DocumentNode) VisualMemberUtils.getShape((VisualMember) node);
                    }
                    originals.put(new ChangeEntry(ChangeEntry.ACTIVE, node.getID()), new Boolean(((HasStroke) node)
                            .isStrokeActive()));
                    originals.put(new ChangeEntry(ChangeEntry.PAINT, node.getID()), ((HasStroke) node).getStrokePaint());
                }
                break;
            }
        }

        // Apply phase: every change but ACTIVE first sets the stroke active, so editing a hidden
        // stroke also makes it visible; for example a DASH change on a node whose stroke is off
        // turns it on and dashes it.
        for (int index = 0; index < obj.length; index++) {
            DocumentNode node = obj[index];
            if (VisualMemberUtils.isTextBubble(node)) {
                node = (DocumentNode) VisualMemberUtils.getShape((VisualMember) node);
            }
            switch (type) {
            case DASH:
                ((HasStroke) node).setStrokeActive(true);
                setStrokeDash(dash, (HasStroke) node);
                break;
            case JOIN:
                ((HasStroke) node).setStrokeActive(true);
                setStrokeJoin(intValue, (HasStroke) node);
                break;
            case STROKE:
                ((HasStroke) node).setStrokeActive(true);
                setStrokeType(strokeType, (HasStroke) node);
                break;
            case CAP:
                ((HasStroke) node).setStrokeActive(true);
                setStrokeCap(intValue, (HasStroke) node);
                break;
            case MODERN_ANGLE:
                ((HasStroke) node).setStrokeActive(true);
                setStrokeAngle(floatValue, (HasStroke) node);
                break;
            case WAVE_AMPLITUDE:
                ((HasStroke) node).setStrokeActive(true);
                setStrokeWaveAmplitude(floatValue, (HasStroke) node);
                break;
            case WAVE_LENGTH:
                ((HasStroke) node).setStrokeActive(true);
                setStrokeWaveLength(floatValue, (HasStroke) node);
                break;
            case ACTIVE:
                ((HasStroke) node).setStrokeActive(active);
                break;
            case OPACITY:
                ((HasStroke) node).setStrokeActive(true);
                // intValue is the alpha given to the Color constructor, so it has to lie within 0
                // to 255 or the constructor throws IllegalArgumentException.
                setStrokeOpacity(intValue, (HasStroke) node);
                break;
            case PAINT:
                ((HasStroke) node).setStrokeActive(true);
                setStrokePaint(paint, (HasStroke) node);
                break;
            }
        }
        // Compaction pass: it loops over a copy of the keys because values are replaced in the map
        // during the loop.
        Set<ChangeEntry> keys = new HashSet<ChangeEntry>(originals.keySet());
        for (ChangeEntry key : keys) {
            Object value = originals.get(key);
            // Serializable values other than Color, Boolean and String are written out through
            // writeObject and replaced by a SerializableFile handle; Colors, Booleans and Strings
            // stay as they are.
            if (value instanceof Serializable && !(value instanceof Color) && !(value instanceof Boolean)
                    && !(value instanceof String)) {
                File file = writeObject((Serializable) value, true);
                SerializableFile sf = new SerializableFile(file, true);
                originals.put(key, sf);
            } else if (value instanceof Stroke) {
                String description = XMLUtils.describeStroke((Stroke) value, false);
                originals.put(key, description);
            }
        }
        // Each text box records its earlier DIRTY_STROKE flag before it is forced true; a box with
        // no flag is recorded as dirty, so undo later sets it to TRUE and not to absent.
        if (makeTextStrokeDirty) {
            VisualTextBox[] textBoxes = TextBoxEditor.getTextBoxes(obj);
            for (VisualTextBox textBox : textBoxes) {
                Boolean wasDirty = (Boolean) textBox.getValue(TextBoxEditor.DIRTY_STROKE);
                if (wasDirty == null)
                    wasDirty = Boolean.TRUE;
                wasStrokeDirtyMap.put(textBox.getID(), wasDirty);
                textBox.setValue(TextBoxEditor.DIRTY_STROKE, Boolean.TRUE);
            }
        }
    }

    /**
     * Switches to the DASHED type first so that the stroke, or its inner stroke, can be read as a
     * BasicStroke or a dashed WaveStroke. Then it rebuilds that stroke with the given dash and a
     * phase of 0, keeping its other settings.
     */
    public static void setStrokeDash(float[] dash, HasStroke obj) {
        // For example, if the inner stroke is a plain BasicStroke of width 4, setStrokeType first
        // makes it a BasicStroke dashed 6,6, and the code below then swaps in the requested dash.
        setStrokeType(StrokeType.DASHED, obj);

        Stroke original = obj.getStroke();
        BasicStroke basic = null;

        boolean hasInnerStroke = false;
        if (original instanceof HasInnerStroke) {
            hasInnerStroke = true;
            original = ((HasInnerStroke) original).getInnerStroke();
        }
        Stroke newStroke;
        if (original instanceof WaveStroke) {
            WaveStroke wave = (WaveStroke) original;
            newStroke = new WaveStroke(wave.getLineWidth(), wave.getWaveLength(), wave.getWaveAmplitude(), wave.getEndCap(),
                    wave.getLineJoin(), dash, 0.0f);
        }
        else {
            // Any inner stroke other than a WaveStroke is cast to BasicStroke here, so a stroke
            // that setStrokeType left unchanged, such as an unknown type, raises a
            // ClassCastException.
            basic = (BasicStroke) original;
            newStroke = new BasicStroke(basic.getLineWidth(), basic.getEndCap(), basic.getLineJoin(), basic.getMiterLimit(),
                    dash, 0.0f);
        }
        if (newStroke != null) {
            if (hasInnerStroke) {
                // The wrapper is cloned and not changed in place, so the stroke object saved in
                // originals keeps its earlier inner stroke.
                HasInnerStroke clone = ((HasInnerStroke) obj.getStroke()).cloneStroke();
                clone.setInnerStroke(newStroke);
                newStroke = clone;
            }
            obj.setStroke(newStroke);
        }
    }

    /**
     * Sets the stroke width of obj's current stroke.
     * 
     * @param w
     * @param obj
     */
    public static void setStrokeWidth(float w, HasStroke obj) {
        // Delegates to the Stroke overload, which throws IllegalArgumentException for unsupported
        // strokes, leaving obj unchanged.
        final Stroke current = obj.getStroke();
        obj.setStroke(setStrokeWidth(w, current));
    }

    /**
     * Returns a copy of the given stroke with the width newWidth.
     * 
     * @param newWidth
     * @param stroke
     * @return
     */
    public static Stroke setStrokeWidth(float newWidth, Stroke stroke) {
        // The stroke cannot be changed in place, so each supported type is rebuilt with all other
        // settings copied; a HasInnerStroke is handled by recursion on a cloned wrapper, so nested
        // wrappers work too.
        if (stroke instanceof BasicStroke) {
            BasicStroke basic = (BasicStroke) stroke;
            basic = new BasicStroke(newWidth, basic.getEndCap(), basic.getLineJoin(), basic.getMiterLimit(), basic.getDashArray(), basic
                    .getDashPhase());
            return basic;
        }
        if (stroke instanceof WaveStroke) {
            WaveStroke wave = (WaveStroke) stroke;
            wave = new WaveStroke(newWidth, wave.getWaveLength(), wave.getWaveAmplitude(), wave.getEndCap(), wave.getLineJoin(),
                    wave.getDashArray(), wave.getDashPhase());
            return wave;
        }
        if (stroke instanceof ModernStroke) {
            ModernStroke modern = (ModernStroke) stroke;
            modern = new ModernStroke(newWidth, modern.angle);
            return modern;
        }
        if (stroke instanceof HasInnerStroke) {
            HasInnerStroke inner = ((HasInnerStroke) stroke).cloneStroke();
            Stroke innerStroke = inner.getInnerStroke();
            innerStroke = setStrokeWidth(newWidth, innerStroke);
            inner.setInnerStroke(innerStroke);
            return inner;
        }

        throw new IllegalArgumentException("The stroke \"" + stroke.getClass().getName()
                + "\" does not support changing widths within this program at this time.");
    }

    /**
     * Multiplies the stroke width of the given object by the given factor.
     * 
     * @param factor
     * @param obj
     */
    public static void multiplyStrokeWidth(float factor, HasStroke obj) {

        // Only one level of wrapping is removed here, and the Stroke overload does not handle
        // HasInnerStroke, so a doubly wrapped stroke reaches the throw below.
        Stroke stroke = obj.getStroke();
        boolean hasInnerStroke = stroke instanceof HasInnerStroke;
        if (hasInnerStroke) {
            stroke = ((HasInnerStroke) stroke).getInnerStroke();
        }
        Stroke newStroke = multiplyStrokeWidth(factor, stroke);
        // The Stroke overload returns its own argument for unsupported types, so identity with the
        // input means the stroke could not be scaled.
        if (newStroke == stroke)
            throw new IllegalArgumentException("The stroke \"" + stroke.getClass().getName()
                    + "\" does not support changing widths within this program at this time."); 
        if (newStroke != null) {
            if (hasInnerStroke) {
                HasInnerStroke clone = ((HasInnerStroke) obj.getStroke()).cloneStroke();
                clone.setInnerStroke(newStroke);
                newStroke = clone;
            }
            obj.setStroke(newStroke);
        }
    }

    /**
     * Multiplies the stroke width of the given stroke by the given factor.
     * 
     * @param factor
     * @param stroke
     * @return
     */
    public static Stroke multiplyStrokeWidth(float factor, Stroke stroke) {
        // Scales only the line width. For example, factor 2 on a BasicStroke of width 3 with dash
        // 5,5 gives width 6 with dash 5,5, so dash lengths do not grow with the line.
        Stroke newStroke = null;
        if (stroke instanceof BasicStroke) {
            BasicStroke basic = (BasicStroke) stroke;
            newStroke = new BasicStroke(factor * basic.getLineWidth(), basic.getEndCap(), basic.getLineJoin(),
                    basic.getMiterLimit(), basic.getDashArray(), basic.getDashPhase());
        }
        else if (stroke instanceof WaveStroke) {
            WaveStroke wave = (WaveStroke) stroke;
            newStroke = new WaveStroke(factor * wave.getLineWidth(), wave.getWaveLength(), wave.getWaveAmplitude(), wave.getEndCap(),
                    wave.getLineJoin(), wave.getDashArray(), wave.getDashPhase());
        }
        else if (stroke instanceof ModernStroke) {
            ModernStroke modern = (ModernStroke) stroke;
            newStroke = new ModernStroke(factor * modern.getLineWidth(), modern.angle);
        }
        else
            return stroke;
        return newStroke;
    }

    /**
     * Compares by identity with the result of setNewStroke: when the stroke already has the
     * requested kind, obj is not touched at all, so no new stroke object is set.
     */
    public static void setStrokeType(StrokeType newType, HasStroke obj) {
        Stroke stroke = obj.getStroke();
        boolean hasInnerStroke = stroke instanceof HasInnerStroke;
        if (hasInnerStroke) {
            stroke = ((HasInnerStroke) stroke).getInnerStroke();
        }
        Stroke newStroke = setNewStroke(newType, stroke);
        if (stroke == newStroke)
            return;
        if (hasInnerStroke) {
            HasInnerStroke clone = ((HasInnerStroke) obj.getStroke()).cloneStroke();
            clone.setInnerStroke(newStroke);
            newStroke = clone;
        }
        obj.setStroke(newStroke);
    }

    /**
     * Returns the input itself when it already matches the requested kind; callers depend on that
     * identity to detect no change. Any other stroke is rebuilt keeping its width, and cap, join
     * and dash where they can be read.
     */
    public static Stroke setNewStroke(StrokeType newType, Stroke stroke) {
        if (stroke instanceof HasInnerStroke) {
            HasInnerStroke inner = ((HasInnerStroke) stroke).cloneStroke();
            inner.setInnerStroke(setNewStroke(newType, inner.getInnerStroke()));
            return inner;
        }
        
        // getStrokeWidth returns -1 for unknown strokes, so a zero, negative or unknown width
        // falls back to 2.
        float oldWidth = getStrokeWidth(stroke);
        if (oldWidth <= 0)
            oldWidth = 2;
        // Every stroke built here gets a miter limit of 10, so converting a dashed BasicStroke to
        // PLAIN drops its own miter limit.
        float miterLimit = 10;

        float[] dash = null;
        float dashPhase = 0;

        switch (newType) {
        case MODERN:
            if (stroke instanceof ModernStroke)
                return stroke;

            // A ModernStroke is built from the width alone with angle 0; cap, join and dash are
            // not carried over.
            return new ModernStroke(oldWidth, 0);
        case DASHED:
            // A BasicStroke or WaveStroke that already has a dash array counts as dashed and is
            // returned unchanged; an undashed WaveStroke is replaced by a dashed BasicStroke, so
            // its waves are lost.
            if (stroke instanceof BasicStroke && ((BasicStroke) stroke).getDashArray() != null)
                return stroke;
            if (stroke instanceof WaveStroke && ((WaveStroke) stroke).getDashArray() != null)
                return stroke;

            // Dash and gap are each 1.5 times the width: width 4 gives 6,6, and the fallback width
            // 2 gives 3,3.
            float[] dashArray = { oldWidth * 1.5f, oldWidth * 1.5f };

            int cap = BasicStroke.CAP_BUTT;
            int join = BasicStroke.JOIN_MITER;

            // A stroke without a readable cap or join, such as a ModernStroke, makes the getters
            // throw; the exception is swallowed and butt caps with miter joins are used. If only
            // the join fails, the cap already read is kept.
            try {
                cap = getEndCap(stroke);
                join = getLineJoin(stroke);
            }
            catch (Exception e) {
            }

            return new BasicStroke(oldWidth, cap, join, miterLimit, dashArray, 0);
        case PLAIN:
            // Only an undashed BasicStroke is kept as it is; a dashed one, a wave or a modern
            // stroke becomes a solid BasicStroke of the same width.
            if (stroke instanceof BasicStroke && ((BasicStroke) stroke).getDashArray() == null)
                return stroke;

            int cap2 = BasicStroke.CAP_BUTT;
            int join2 = BasicStroke.JOIN_MITER;

            try {
                cap2 = getEndCap(stroke);
                join2 = getLineJoin(stroke);
            }
            catch (Exception e) {
            }

            return new BasicStroke(oldWidth, cap2, join2, miterLimit);

        // The cap2 and join2 variables from the PLAIN case are reused here, which the switch
        // allows; they are reset to defaults before being read again.
        case WAVE:
            cap2 = BasicStroke.CAP_BUTT;
            join2 = BasicStroke.JOIN_MITER;

            // Unlike the other cases, a failed read is reported once through ErrorManager; dash
            // stays null and phase 0 unless read, so a ModernStroke becomes an undashed wave.
            try {
                cap2 = getEndCap(stroke);
                join2 = getLineJoin(stroke);
                dash = getDash(stroke);
                dashPhase = getDashPhase(stroke);

            }
            catch (Exception e) {
                ErrorManager.printOnce(e);
            }

            // Every conversion to WAVE uses a fixed wave length of 12 and amplitude of 4,
            // following the WaveStroke parameter order width, length, amplitude, cap, join, dash,
            // phase.
            return new WaveStroke(oldWidth, 12, 4, cap2, join2, dash, dashPhase);
        default:
            throw new IllegalArgumentException(
                    "Unrecognized stroke type.  The parameter to setStrokeType() should be STROKE_TYPE_PLAIN, STROKE_TYPE_DASHED, STROKE_TYPE_WAVE, or STROKE_TYPE_MODERN.");
        }
    }

    /**
     * Attempts to set the stroke join of obj's current stroke.
     * 
     * @param newJoin
     * @param obj
     */
    public static void setStrokeJoin(int newJoin, HasStroke obj) {
        // One level of wrapping is removed, the inner stroke gets the new join, and a cloned
        // wrapper carries it; when the Stroke overload returns null for an unsupported stroke, obj
        // keeps its current stroke.
        Stroke stroke = obj.getStroke();
        boolean hasInnerStroke = stroke instanceof HasInnerStroke;
        if (hasInnerStroke) {
            stroke = ((HasInnerStroke) stroke).getInnerStroke();
        }
        stroke = setStrokeJoin(newJoin, stroke);
        if (stroke != null) {
            if (hasInnerStroke) {
                HasInnerStroke clone = ((HasInnerStroke) obj.getStroke()).cloneStroke();
                clone.setInnerStroke(stroke);
                stroke = clone;
            }
            obj.setStroke(stroke);
        }
    }

    /**
     * Returns a copy of the given stroke with the given join, or
     * <code>null</code> if the stroke does not support joins.
     * 
     * @param newJoin
     * @param stroke
     */
    public static Stroke setStrokeJoin(int newJoin, Stroke stroke) {
        // newJoin is passed to the BasicStroke constructor unchecked, so a value other than the
        // JOIN constants makes that constructor throw IllegalArgumentException.
        Stroke newStroke = null;
        if (stroke instanceof BasicStroke) {
            BasicStroke basic = (BasicStroke) stroke;
            newStroke = new BasicStroke(basic.getLineWidth(), basic.getEndCap(), newJoin, basic.getMiterLimit(), basic.getDashArray(),
                    basic.getDashPhase());
        }
        else if (stroke instanceof WaveStroke) {
            WaveStroke wave = (WaveStroke) stroke;
            newStroke = new WaveStroke(wave.getLineWidth(), wave.getWaveLength(), wave.getWaveAmplitude(), wave.getEndCap(), newJoin,
                    wave.getDashArray(), wave.getDashPhase());
        }
        else {
            // Unsupported strokes are only reported once and yield null, which the HasStroke
            // overload treats as leaving the stroke as it is.
            ErrorManager.printOnce("The stroke \"" + stroke.getClass().getName()
                    + "\" does not support changing joins within this program.");
        }
        return newStroke;
    }

    /**
     * Attempts to set the end cap of obj's current stroke.
     * 
     * @param newCap
     * @param obj
     */
    public static void setStrokeCap(int newCap, HasStroke obj) {
        // Same unwrap, change and rewrap sequence as setStrokeJoin; a null from the Stroke
        // overload leaves obj unchanged.
        Stroke stroke = obj.getStroke();
        boolean hasInnerStroke = stroke instanceof HasInnerStroke;
        if (hasInnerStroke) {
            stroke = ((HasInnerStroke) stroke).getInnerStroke();
        }
        stroke = setStrokeCap(newCap, stroke);
        if (stroke != null) {
            if (hasInnerStroke) {
                HasInnerStroke clone = ((HasInnerStroke) obj.getStroke()).cloneStroke();
                clone.setInnerStroke(stroke);
                stroke = clone;
            }
            obj.setStroke(stroke);
        }
    }

    /**
     * Returns a copy of the given stroke with the given end cap, or
     * <code>null</code> if the stroke does not support end caps.
     * 
     * @param newCap
     * @param stroke
     */
    public static Stroke setStrokeCap(int newCap, Stroke stroke) {
        // Wrappers are handled by recursion into a cloned wrapper, so nested HasInnerStroke
        // strokes also get the new cap.
        if (stroke instanceof HasInnerStroke) {
            HasInnerStroke inner = ((HasInnerStroke) stroke).cloneStroke();
            inner.setInnerStroke(setStrokeCap(newCap, inner.getInnerStroke()));
            return inner;
        }
        Stroke newStroke = null;
        if (stroke instanceof BasicStroke) {
            BasicStroke basic = (BasicStroke) stroke;
            newStroke = new BasicStroke(basic.getLineWidth(), newCap, basic.getLineJoin(), basic.getMiterLimit(), basic.getDashArray(),
                    basic.getDashPhase());
        }
        else if (stroke instanceof WaveStroke) {
            WaveStroke wave = (WaveStroke) stroke;
            newStroke = new WaveStroke(wave.getLineWidth(), wave.getWaveLength(), wave.getWaveAmplitude(), newCap, wave.getLineJoin(),
                    wave.getDashArray(), wave.getDashPhase());
        }
        else {
            ErrorManager.printOnce("The stroke \"" + stroke.getClass().getName()
                    + "\" does not support changing end caps within this program.");
        }
        return newStroke;
    }

    /**
     * Sets the angle of the ModernStroke on the given object
     * 
     * @param newAngle
     * @param obj
     */
    public static void setStrokeAngle(float newAngle, HasStroke obj) {
        // A non-modern stroke is first converted to MODERN, which keeps its width, so for example
        // a BasicStroke of width 3 with angle 45 becomes ModernStroke(3, 45).
        Stroke stroke = obj.getStroke();
        boolean hasInnerStroke = stroke instanceof HasInnerStroke;
        if (hasInnerStroke) {
            stroke = ((HasInnerStroke) stroke).getInnerStroke();
        }
        ModernStroke modern;
        if (!(stroke instanceof ModernStroke)) {
            setStrokeType(StrokeType.MODERN, obj);
            Stroke current = obj.getStroke();
            // After conversion the stroke is read again from obj, because setStrokeType has
            // replaced it and the earlier local refers to the old one.
            modern = (ModernStroke) (hasInnerStroke ? ((HasInnerStroke) current).getInnerStroke() : current);
        } else {
            modern = (ModernStroke) stroke;
        }
        // Only width and the new angle are carried; ModernStroke is built from those two values
        // alone.
        Stroke newStroke = new ModernStroke(modern.getLineWidth(), newAngle);
        if (hasInnerStroke) {
            HasInnerStroke clone = ((HasInnerStroke) obj.getStroke()).cloneStroke();
            clone.setInnerStroke(newStroke);
            newStroke = clone;
        }
        obj.setStroke(newStroke);
    }

    /**
     * A non-wave stroke is first turned into a WaveStroke with length 12 and amplitude 4, then
     * rebuilt here with the requested amplitude, so the result keeps length 12.
     */
    public static void setStrokeWaveAmplitude(float newAmplitude, HasStroke obj) {
        Stroke stroke = obj.getStroke();
        boolean hasInnerStroke = stroke instanceof HasInnerStroke;
        if (hasInnerStroke) {
            stroke = ((HasInnerStroke) stroke).getInnerStroke();
        }
        WaveStroke wave;
        if (!(stroke instanceof WaveStroke)) {
            setStrokeType(StrokeType.WAVE, obj);
            Stroke current = obj.getStroke();
            wave = (WaveStroke) (hasInnerStroke ? ((HasInnerStroke) current).getInnerStroke() : current);
        } else {
            wave = (WaveStroke) stroke;
        }
        // Carries over width, wave length, cap, join and dash from the current wave.
        Stroke newStroke = new WaveStroke(wave.getLineWidth(), wave.getWaveLength(), newAmplitude, wave.getEndCap(), wave.getLineJoin(),
                wave.getDashArray(), wave.getDashPhase());
        if (newStroke != null) {
            if (hasInnerStroke) {
                HasInnerStroke clone = ((HasInnerStroke) obj.getStroke()).cloneStroke();
                clone.setInnerStroke(newStroke);
                newStroke = clone;
            }
            obj.setStroke(newStroke);
        }
    }

    /**
     * Mirrors setStrokeWaveAmplitude: converts to a wave if needed, then rebuilds with the new
     * length while keeping the amplitude, which is 4 right after a conversion.
     */
    public static void setStrokeWaveLength(float newLength, HasStroke obj) {
        Stroke stroke = obj.getStroke();
        boolean hasInnerStroke = stroke instanceof HasInnerStroke;
        if (hasInnerStroke) {
            stroke = ((HasInnerStroke) stroke).getInnerStroke();
        }
        WaveStroke wave;
        if (!(stroke instanceof WaveStroke)) {
            setStrokeType(StrokeType.WAVE, obj);
            Stroke current = obj.getStroke();
            wave = (WaveStroke) (hasInnerStroke ? ((HasInnerStroke) current).getInnerStroke() : current);
        } else {
            wave = (WaveStroke) stroke;
        }
        Stroke newStroke = new WaveStroke(wave.getLineWidth(), newLength, wave.getWaveAmplitude(), wave.getEndCap(), wave.getLineJoin(),
                wave.getDashArray(), wave.getDashPhase());
        if (newStroke != null) {
            if (hasInnerStroke) {
                HasInnerStroke clone = ((HasInnerStroke) obj.getStroke()).cloneStroke();
                clone.setInnerStroke(newStroke);
                newStroke = clone;
            }
            obj.setStroke(newStroke);
        }
    }

    /**
     * Attempts to set the opacity of obj's current stroke.
     * 
     * @param opacity
     * @param obj
     */
    public static void setStrokeOpacity(int opacity, HasStroke obj) {
        // Only a Color paint is changed: its RGB is kept and the alpha set to opacity, for example
        // 255,0,0 with opacity 128 gives a half transparent red. Gradients and other paints are
        // left untouched.
        Paint p = obj.getStrokePaint();
        if (p instanceof Color) {
            Color c = (Color) p;
            p = new Color(c.getRed(), c.getGreen(), c.getBlue(), opacity);
            obj.setStrokePaint(p);
        }
    }

    public static void setStrokePaint(Paint paint, HasStroke obj) {
        // When both the old and the new paint are Colors, the new color takes the old alpha, so
        // picking opaque blue over a stroke with alpha 128 gives blue with alpha 128; any other
        // paint is set as given.
        Paint p = obj.getStrokePaint();
        if (p instanceof Color && paint instanceof Color) {
            int opacity = ((Color) p).getAlpha();
            Color c = (Color) paint;
            paint = new Color(c.getRed(), c.getGreen(), c.getBlue(), opacity);
        }
        obj.setStrokePaint(paint);
    }

    /**
     * Compares by identity, not equals, so only the exact node object returned by the document
     * counts as a match.
     */
    private static boolean contains(Object[] array, Object element) {
        for (Object t : array) {
            if (t == element)
                return true;
        }
        return false;
    }

    /**
     * Returns true if element is the shape of a text bubble in the array, compared by identity.
     */
    private static boolean containsShape(DocumentNode[] array, Object element) {
        for (DocumentNode t : array) {
            if (VisualMemberUtils.isTextBubble(t) && VisualMemberUtils.getShape((VisualMember) t) == element)
                return true;
        }
        return false;
    }

    /**
     * Restores every entry in originals, whatever its kind, turning file handles back into objects
     * and XML descriptions back into strokes first. The order of HashMap iteration does not matter
     * because each entry writes a different property.
     */
    public void undoWork(ActionContext context, TaskDescription taskDescription) {
        DocumentNode[] obj = getChangedObjects(context);
        for (ChangeEntry key : originals.keySet()) {
            Object value = originals.get(key);
            if (value instanceof SerializableFile) {
                SerializableFile sf = (SerializableFile) value;
                value = readObject(sf.getFile());
            } else if (value instanceof String) {
                String description = (String) value;
                value = XMLUtils.parseStroke(description, false);
            }
            // Undo fails loudly if a saved object no longer exists in the document or is not among
            // the changed objects or the shapes of changed text bubbles.
            Object node = context.getDocument().getObjectByID(key.objectID);
            if (node == null)
                throw new NullPointerException();
            if (!contains(obj, node) && !containsShape(obj, node))
                throw new IllegalArgumentException("node " + key.objectID + " not found in changed objects");
            if (node instanceof DocumentNode && VisualMemberUtils.isTextBubble(node)) {
                node = VisualMemberUtils.getShape((VisualMember) node);
            }
            // A saved clone is copied back onto the shape through Assignable, which restores every
            // stroke at once; it is checked before the Paint, Boolean and Stroke cases.
            if (value instanceof HasMultipleStrokes) {
                ((Assignable) node).assign(value);
            }
            else if (value instanceof Paint)
                ((HasStroke) node).setStrokePaint((Paint) (value));
            else if (value instanceof Boolean)
                ((HasStroke) node).setStrokeActive((Boolean) (value));
            else if (value instanceof Stroke)
                ((HasStroke) node).setStroke((Stroke) (value));
        }
        // Only boxes recorded by doWork get their flag back; a box without an entry keeps its
        // current flag.
        if (makeTextStrokeDirty) {
            VisualTextBox[] textBoxes = TextBoxEditor.getTextBoxes(obj);
            for (VisualTextBox textBox : textBoxes) {
                Boolean wasDirty = wasStrokeDirtyMap.get(textBox.getID());
                if (wasDirty != null)
                    textBox.setValue(TextBoxEditor.DIRTY_STROKE, wasDirty);
            }
        }
    }

    /**
     * Sets whether or not the some/all of the text boxes should be set as dirty
     * after setting their stroke.
     * 
     * @param makeTextStrokeDirty
     */
    public void setMakeTextStrokeDirty(boolean makeTextStrokeDirty) {
        // Must be called before doWork to take effect there; undoWork reads it again, so changing
        // it between the two calls leaves the flags out of step.
        this.makeTextStrokeDirty = makeTextStrokeDirty;
    }

    /**
     * Returns the line width of the given stroke, or <code>-1</code> if the
     * stroke is unknown.
     * 
     * @param stroke
     * @return
     */
    public static float getStrokeWidth(Stroke stroke) {
        // The HasInnerStroke check is last, so a wrapper reports its own getLineWidth value rather
        // than its inner stroke's; -1 is what setNewStroke turns into its fallback width of 2.
        if (stroke instanceof BasicStroke) {
            return ((BasicStroke) stroke).getLineWidth();
        } else if (stroke instanceof ModernStroke) {
            return ((ModernStroke) stroke).getLineWidth();
        } else if (stroke instanceof WaveStroke) {
            return ((WaveStroke) stroke).getLineWidth();
        } else if (stroke instanceof HasInnerStroke) {
            return ((HasInnerStroke) stroke).getLineWidth();
        }
        return -1;
    }

    /**
     * Only one level of wrapping is removed; a ModernStroke or other stroke without a cap throws,
     * which setNewStroke catches to fall back to CAP_BUTT.
     */
    public static int getEndCap(Stroke stroke) throws IllegalArgumentException {
        if (stroke instanceof HasInnerStroke) {
            stroke = ((HasInnerStroke) stroke).getInnerStroke();
        }
        if (stroke instanceof BasicStroke)
            return ((BasicStroke) stroke).getEndCap();
        else if (stroke instanceof WaveStroke)
            return ((WaveStroke) stroke).getEndCap();
        else
            throw new IllegalArgumentException("The stroke type \"" + stroke.getClass().getName()
                    + "\" is not recognized as supporting an end cap style.");
    }

    /**
     * Throws for strokes without a join, the signal setNewStroke uses to fall back to JOIN_MITER.
     */
    public static int getLineJoin(Stroke stroke) throws IllegalArgumentException {
        if (stroke instanceof HasInnerStroke) {
            stroke = ((HasInnerStroke) stroke).getInnerStroke();
        }
        if (stroke instanceof BasicStroke)
            return ((BasicStroke) stroke).getLineJoin();
        else if (stroke instanceof WaveStroke)
            return ((WaveStroke) stroke).getLineJoin();
        else
            throw new IllegalArgumentException("The stroke type \"" + stroke.getClass().getName()
                    + "\" is not recognized as supporting a line join style.");
    }

    /**
     * Returns null for an undashed BasicStroke or WaveStroke, which WAVE conversion passes on as a
     * wave without dashes; only strokes of other kinds throw.
     */
    public static float[] getDash(Stroke stroke) throws IllegalArgumentException {
        if (stroke instanceof HasInnerStroke) {
            stroke = ((HasInnerStroke) stroke).getInnerStroke();
        }
        if (stroke instanceof BasicStroke)
            return ((BasicStroke) stroke).getDashArray();
        else if (stroke instanceof WaveStroke)
            return ((WaveStroke) stroke).getDashArray();
        else
            throw new IllegalArgumentException("The stroke type \"" + stroke.getClass().getName()
                    + "\" is not recognized as supporting a dash array.");
    }

    /**
     * Read together with getDash when converting to a wave, so a dashed stroke keeps both its
     * pattern and its offset.
     */
    public static float getDashPhase(Stroke stroke) throws IllegalArgumentException {
        if (stroke instanceof HasInnerStroke) {
            stroke = ((HasInnerStroke) stroke).getInnerStroke();
        }
        if (stroke instanceof BasicStroke)
            return ((BasicStroke) stroke).getDashPhase();
        else if (stroke instanceof WaveStroke)
            return ((WaveStroke) stroke).getDashPhase();
        else
            throw new IllegalArgumentException("The stroke type \"" + stroke.getClass().getName()
                    + "\" is not recognized as supporting a dash array.");
    }

}
