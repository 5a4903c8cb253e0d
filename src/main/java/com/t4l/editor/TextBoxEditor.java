/*
 * Provides an abstract editor for the text boxes in the current selection. It switches each one
 * between a plain box, a box wrapped in a VisualScrollPane and a box wrapped in a VisualBubble,
 * and edits the fill and stroke of whichever node encloses it. Each public do-method gathers
 * VisualTextBox nodes from the selection and climbs to the enclosing scroll pane or bubble. It
 * then builds undoable actions and passes them to the document editor's action manager, usually
 * through execute, which merges several actions into one CombinedAction and attaches the selection
 * to show afterwards. Flags stored on each text box under DIRTY_BACKGROUND and DIRTY_STROKE decide
 * whether a conversion carries the old container's fill and stroke across or applies white fill
 * and default borders. The getters read the same structure back so the UI can show the current
 * bubble type, colors and stroke width.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.awt.action.SetStrokeWidthAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookEffect;
import com.t4l.reflect.Reflection;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeScrollPaneAction;
import com.t4l.visual.action.SetBubbleTypeAction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public abstract class TextBoxEditor extends Editor {
    /**
     * Sentinel body type for doBubbleType: each text box reuses the body type it remembers under
     * "last.bubble.body", or 10 when it has none.
     */
    protected static final int BODY_LAST = -101;

    /**
     * Sentinel anchor type for doBubbleType: each text box reuses the anchor it remembers under
     * "last.bubble.anchor", or 22 when it has none.
     */
    protected static final int TAIL_LAST = -102;

    /**
     * Key read with getValue on a text box; when it holds Boolean.TRUE, conversions copy the old
     * container's background fill instead of resetting it to white.
     */
    public static final String DIRTY_BACKGROUND = TextBoxEditor.class.getName() + ".dirtyBackground";

    /**
     * Key read with getValue on a text box; when it holds Boolean.TRUE, conversions copy the old
     * container's stroke, stroke paint and stroke-active flag instead of applying a default
     * border.
     */
    public static final String DIRTY_STROKE = TextBoxEditor.class.getName() + ".dirtyStroke";

    // Support scroll panes?
    public final boolean useScrollPanes;
     
    // Allow opaque text backgrounds (this is different from BackgroundFillable)
    public final boolean supportOpaqueTextBackground;

    /**
     * Stores both feature flags and registers a listener on the frame's document manager, so the
     * editor's components refresh after every matching action, including actions performed by
     * other editors or by undo.
     */
    public TextBoxEditor(ApplicationFrame<?> appFrame, boolean useScrollPanes, boolean supportOpaqueTextBackground) {
        super(appFrame);
        this.supportOpaqueTextBackground = supportOpaqueTextBackground; 
        this.useScrollPanes = useScrollPanes;
        
        // Update the components when bubble, replace, scroll pane or background actions are performed.
        appFrame.getDocumentManager().addActionListener(new ActionManagerListener() {

            // Called by the document manager for each performed action; the source action is
            // unwrapped below.
            public void actionPerformed(ActionManagerEvent e) {
                Action action = e.getSourceAction();
                process(action);
            }

            // Recurses into CombinedAction children, so a type nested at any depth still triggers
            // a refresh. updateComponents runs once per matching leaf, so a combined action
            // holding three replacements refreshes three times.
            private void process(Action action) {
                if (action instanceof CombinedAction) {
                    CombinedAction c = (CombinedAction) action;
                    Action[] actions = c.getActions();
                    for (int a = 0; a < actions.length; a++)
                        process(actions[a]);
                    return;
                }

                if (action instanceof SetBubbleTypeAction || action instanceof ReplaceAction
                        || action instanceof ChangeScrollPaneAction || action instanceof SetBackgroundFillAction) {
                    updateComponents();
                }
            }
        });
    }

    /**
     * Resolves each node by going one level down: a bubble becomes its child at index 1 and a
     * scroll pane its child at index 0. The result is kept only if it is a VisualTextBox. A bubble
     * whose child 1 is a scroll pane, or any group, therefore contributes nothing.
     */
    public static VisualTextBox[] getTextBoxes(DocumentNode[] array) {
        ArrayList<VisualTextBox> list = new ArrayList<VisualTextBox>();
        for (int a = 0; a < array.length; a++) {
            DocumentNode n = array[a];
            if (n instanceof VisualBubble)
                n = n.getChildAt(1);
            else if (n instanceof VisualScrollPane)
                n = n.getChildAt(0);

            if (n instanceof VisualTextBox)
                list.add((VisualTextBox) n);
        }
        return list.toArray(new VisualTextBox[list.size()]);
    }

    /**
     * Turns the background fill on or off for every fillable found from the selection, as one
     * undoable action.
     */
    public void doBackgroundActive(boolean active) throws LockedException {
        VisualMember[] nodes = getAllBackgroundFillables();

        DocumentEditor docEditor = getDocumentEditor();
        SetBackgroundFillAction action = new SetBackgroundFillAction(docEditor.getActionManager()
                .newActionContext(), nodes, active);
        // The after-selection is set to the selection captured before the action, so performing or
        // redoing it leaves the selection unchanged.
        action.setSelectionAfterAction(action.getSelectionBeforeAction(docEditor.getActionManager()
                .getActionContext()));
        docEditor.getActionManager().perform(action);
    }

    /**
     * Hands DefaultUpdateModel this editor and five action classes. SetBubbleTypeAction is not in
     * the list; the constructor's listener covers it instead.
     */
    public UpdateModel createUpdateModel() {
        return new DefaultUpdateModel(this, new Class[] { SetBackgroundFillAction.class,
                SetStrokeAction.class, SetStrokeWidthAction.class, ReplaceAction.class,
                ChangeScrollPaneAction.class });
    }

    /**
     * Applies the stroke paint only to bubbles found by getAllBubbles; unbubbled scroll panes and
     * plain text boxes are not changed. The event key is passed through to SetStrokeAction
     * unchanged.
     */
    public void doStrokeFill(Color paint, Object eventKey) throws LockedException {
        VisualBubble[] nodes = getAllBubbles();

        DocumentEditor docEditor = getDocumentEditor();
        SetStrokeAction action = new SetStrokeAction(docEditor.getActionManager().newActionContext(),
                nodes, paint, eventKey);
        action.setSelectionAfterAction(action.getSelectionBeforeAction(docEditor.getActionManager()
                .getActionContext()));
        action.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
        docEditor.getActionManager().perform(action);
    }

    /**
     * Delegates to VisualMemberUtils with the editor's current selection.
     */
    public Vector<VisualScrollPane> getScrollPanes() {
        return VisualMemberUtils.getScrollPanes(getSelection());
    }

    /** Show or hide the scroll pane */
    public void doPlainTextBox(boolean showScrollBar) throws LockedException {
        // Converts every selected text box to the non-bubble form. A bubble is replaced by a new
        // scroll pane (or by a bare text box when scroll panes are off). A scroll pane inside a
        // bubble is replaced by a clone without the bubble. A loose scroll pane is only adjusted.
        // A plain text box is wrapped in a new scroll pane. All actions are then performed
        // together.
        Vector<Action> actions = new Vector<Action>();

        DocumentEditor docEditor = getDocumentEditor();

        VisualTextBox[] textBoxes = getTextBoxes();
        Vector<DocumentNode> selection = new Vector<DocumentNode>();

        for (int a = 0; a < textBoxes.length; a++) {
            // Ends in-place editing of each box before it is cloned or replaced.
            appFrame.setTextBoxEditing(textBoxes[a], false);

            // Read before any clone is made; they decide below between copying the bubble's look
            // and using defaults.
            boolean changedBackground = Boolean.TRUE.equals(textBoxes[a]
                    .getValue(TextBoxEditor.DIRTY_BACKGROUND));
            boolean changedStroke = Boolean.TRUE.equals(textBoxes[a]
                    .getValue(TextBoxEditor.DIRTY_STROKE));

            // Text box directly inside a bubble: the bubble is removed and its text kept.
            if (textBoxes[a].getParent() instanceof VisualBubble) { // Replace bubble
                VisualBubble bubble = (VisualBubble) textBoxes[a].getParent();
                // The clone becomes the content of the replacement; the original box stays in the
                // tree until the ReplaceAction runs.
                VisualTextBox newTextBox = (VisualTextBox) textBoxes[a].cloneNode();
                VisualMember newMember; // currently only used so we can track selection

                ReplaceAction replaceAction;
                if (useScrollPanes) {
                    VisualScrollPane newScrollPane = VisualScrollPane.create(newTextBox, false,
                            showScrollBar, null);
                    // Takes the text box's bounds, not the bubble's, so the new scroll pane covers
                    // only the former text area.
                    newScrollPane.setBounds(textBoxes[a].getBounds());
                    newMember = newScrollPane;
                    // Moves the cloneable and protected flags and the look effects from the bubble
                    // onto the scroll pane; see transferAttributes.
                    transferAttributes(bubble, newScrollPane);

                    if (changedBackground) { // Transfer background
                        newScrollPane.setBackgroundFill(bubble.getBackgroundFill());
                        newScrollPane.setBackgroundFillActive(bubble.isBackgroundFillActive());
                    } else {
                        // By default the white fill is shown only together with the scroll bar, so
                        // a hidden scroll bar looks like plain text.
                        newScrollPane.setBackgroundFill(Color.white);
                        newScrollPane.setBackgroundFillActive(showScrollBar);
                    }

                    if (changedStroke) { // Transfer stroke
                        newScrollPane.setStroke(bubble.getStroke());
                        newScrollPane.setStrokeActive(bubble.isStrokeActive());
                        newScrollPane.setStrokePaint(bubble.getStrokePaint());
                    } else {
                        // Get better or default scroll pane border
                        newScrollPane.setStroke(new BasicStroke(1));
                        // The gray 1-pixel border follows the same rule and is visible only when
                        // the scroll bar is shown.
                        newScrollPane.setStrokeActive(showScrollBar);
                        newScrollPane.setStrokePaint(Color.gray);
                    }

                    replaceAction = new ReplaceAction(docEditor.getActionManager()
                            .newActionContext(), bubble, newScrollPane);
                } else {
                    // Without scroll-pane support a visible scroll bar cannot be honored, so
                    // callers must pass false. setBubbleActive(false) does so.
                    if (showScrollBar)
                        throw new RuntimeException();

                    newMember = newTextBox;
                    transferAttributes(bubble, newTextBox);

                    if (changedBackground) { // Transfer background
                        newTextBox.setBackgroundFill(bubble.getBackgroundFill());
                        newTextBox.setBackgroundFillActive(bubble.isBackgroundFillActive());
                    } else {
                        newTextBox.setBackgroundFill(Color.white);
                        // showScrollBar is always false here, because true threw above, so the
                        // default white fill starts inactive.
                        newTextBox.setBackgroundFillActive(showScrollBar);
                    }

                    // Overrides even a transferred background, because this editor does not allow
                    // opaque text.
                    if (!supportOpaqueTextBackground)
                        newTextBox.setBackgroundFillActive(false);  // Transparent background

                    replaceAction = new ReplaceAction(docEditor.getActionManager()
                            .newActionContext(), bubble, newTextBox);
                }
                // CLEAR_GROUPS_HOOK is attached to each replacement, as it is to the other
                // structural actions in this class.
                replaceAction.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
                actions.add(replaceAction);

                // getParentGroup runs on the tree before the replacement. A top-level bubble
                // returns itself, so the new member is selected; otherwise the outermost enclosing
                // member is selected instead.
                if (getParentGroup(bubble) == bubble)
                    selection.add(newMember);
                else
                    selection.add(getParentGroup(bubble));
            } else if (textBoxes[a].getParent() instanceof VisualScrollPane) {
                VisualScrollPane scrollPane = (VisualScrollPane) textBoxes[a].getParent();
                // Scroll pane wrapped in a bubble: a clone of the scroll pane replaces the whole
                // bubble.
                if (scrollPane.getParent() instanceof VisualBubble) { // Replace bubble
                    VisualBubble bubble = (VisualBubble) scrollPane.getParent();

                    // Make visible/invisible scroll pane
                    VisualScrollPane newScrollPane = (VisualScrollPane) scrollPane.cloneNode();
                    // Scroll bar visibility follows the request; the fill and stroke defaults
                    // below are tied to the same flag.
                    newScrollPane.setVerticalScrollBarVisible(showScrollBar);
                    transferAttributes(bubble, newScrollPane);

                    if (changedBackground) { // Transfer background
                        newScrollPane.setBackgroundFill(bubble.getBackgroundFill());
                        newScrollPane.setBackgroundFillActive(bubble.isBackgroundFillActive());
                    } else {
                        newScrollPane.setBackgroundFill(Color.white);
                        newScrollPane.setBackgroundFillActive(showScrollBar);
                    }

                    if (changedStroke) { // Transfer stroke
                        newScrollPane.setStroke(bubble.getStroke());
                        newScrollPane.setStrokeActive(bubble.isStrokeActive());
                        newScrollPane.setStrokePaint(bubble.getStrokePaint());
                    } else {
                        // Get better or default scroll pane border
                        newScrollPane.setStroke(new BasicStroke(1));
                        newScrollPane.setStrokeActive(showScrollBar);
                        newScrollPane.setStrokePaint(Color.gray);
                    }

                    ReplaceAction replaceAction = new ReplaceAction(docEditor.getActionManager()
                            .newActionContext(), bubble, newScrollPane);
                    replaceAction.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
                    actions.add(replaceAction);

                    if (getParentGroup(scrollPane) == scrollPane)
                        selection.add(newScrollPane);
                    else
                        selection.add(getParentGroup(scrollPane));
                } else { // Scroll pane without a bubble
                    // Scroll pane with no bubble: nothing is replaced, and each property is
                    // changed only if it needs to be. Visibility is toggled only when it differs
                    // from the request.
                    if (scrollPane.isVerticalScrollBarVisible() != showScrollBar) {
                        actions.add(new ChangeScrollPaneAction(docEditor.getActionManager()
                                .newActionContext(), new VisualMember[] { scrollPane }, 0,
                                showScrollBar));
                    }
                    // The fill is set to follow the scroll bar unless the user has changed the
                    // background.
                    if (!changedBackground) { // Background only shows along with the scroll bar
                        SetBackgroundFillAction backgroundAction = new SetBackgroundFillAction(docEditor
                                .getActionManager().newActionContext(),
                                new VisualMember[] { scrollPane }, showScrollBar);
                        backgroundAction.setMakeTextBackgroundDirty(false);
                        actions.add(backgroundAction);
                    }
                    // The stroke action is added only when the user has not changed the stroke and
                    // its active state differs from the request. This keeps actions from piling up
                    // when nothing would change.
                    if (!changedStroke && scrollPane.isStrokeActive() != showScrollBar) { // Stroke scroll pane border on show scroll bar
                        SetStrokeAction action = new SetStrokeAction(docEditor
                                .getActionManager().newActionContext(),
                                new VisualMember[] { scrollPane }, showScrollBar);
                        action.setMakeTextStrokeDirty(false);
                        action.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
                        actions.add(action);
                    }

                    // The outermost enclosing member is selected, which is the scroll pane itself
                    // when it is top-level.
                    selection.add(getParentGroup(scrollPane));
                }
            } else { // Wrap with scroll pane
                // Plain text box: wrapped in a new scroll pane built around a clone of the box.
                VisualScrollPane newScrollPane = VisualScrollPane.create(
                        (VisualMember) textBoxes[a].cloneNode(), false, showScrollBar, null);
                // Set explicitly as well, so visibility does not depend on how create handles its
                // flag.
                newScrollPane.setVerticalScrollBarVisible(showScrollBar);

                // Don't preserve text box border
                newScrollPane.setBackgroundFill(Color.white);
                newScrollPane.setStroke(new BasicStroke(1));
                newScrollPane.setStrokeActive(showScrollBar);
                newScrollPane.setStrokePaint(Color.gray);
                newScrollPane.setBackgroundFillActive(showScrollBar);
                // The wrapper takes the text box's old bounds, so the text stays where it was on
                // the page.
                newScrollPane.setBounds(textBoxes[a].getBounds());

                ReplaceAction replaceAction = new ReplaceAction(docEditor.getActionManager()
                        .newActionContext(), textBoxes[a], newScrollPane);
                replaceAction.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
                actions.add(replaceAction);
                selection.add(newScrollPane);
            }
        }
        // With an empty selection no actions are collected, and execute then performs nothing.
        execute(actions, selection.toArray(new VisualMember[selection.size()]));
    }

    /**
     * A group is accepted only if every child is accepted, checked recursively; an empty group is
     * accepted because the loop never runs. Any other node must be a text box, scroll pane or
     * bubble.
     */
    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualGroup) {
            for (int a = 0; a < obj.getChildCount(); a++) {
                DocumentNode child = obj.getChildAt(a);
                if (!acceptsObject(child))
                    return false;
            }
            return true;
        } else if (!(obj instanceof VisualTextBox) && !(obj instanceof VisualScrollPane)
                && !(obj instanceof VisualBubble)) {
            return false;
        }
        return true;
    }

    /**
     * Unpacks the code produced by getTextBoxType: body type in bits 8–15, anchor in bits 0–7. For
     * example, 2582 (0x0A16) gives body 10 and anchor 22.
     */
    protected void doBubbleType(int type) throws LockedException {
        doBubbleType((type >> 8) & 0xff, type & 0xff);
    }

    /**
     * Turning the bubble on reuses each box's last body and tail; turning it off produces a plain
     * text box with the scroll bar hidden.
     */
    protected void setBubbleActive(boolean b) throws LockedException {
        if (b) {
            doBubbleType(BODY_LAST, TAIL_LAST);
        } else {
            doPlainTextBox(false);
        }
    }

    /**
     * Climbs while the parent is a VisualMember and returns the topmost such ancestor, or the node
     * itself when its parent is not a member. The result is used as the unit to select after a
     * conversion.
     */
    private DocumentNode getParentGroup(DocumentNode m) {
        while (m.getParent() instanceof VisualMember)
            m = (VisualMember) m.getParent();
        return m;
    }

    /**
     * Converts each selected text box to a bubble with the given body and anchor types, or updates
     * an existing bubble. The sentinels BODY_LAST and TAIL_LAST restore the types each box last
     * used. All changes run as one undoable action.
     */
    public void doBubbleType(int bubbleType, int anchorType) throws LockedException {
        Vector<Action> actions = new Vector<Action>();

        DocumentEditor docEditor = getDocumentEditor();

        VisualTextBox[] textBoxes = getTextBoxes();
        Vector<VisualBubble> bubbles = new Vector<VisualBubble>();
        // A set, so several boxes inside the same group select that group only once.
        Set<DocumentNode> postSelection = new HashSet<DocumentNode>();

        for (int a = 0; a < textBoxes.length; a++) {
            appFrame.setTextBoxEditing(textBoxes[a], false);

            boolean changedBackground = Boolean.TRUE.equals(textBoxes[a]
                    .getValue(TextBoxEditor.DIRTY_BACKGROUND));
            boolean changedStroke = Boolean.TRUE.equals(textBoxes[a]
                    .getValue(TextBoxEditor.DIRTY_STROKE));

            int currentBubbleType;
            // For example, a box that last got body 7 resolves BODY_LAST to 7; a box never bubbled
            // gets 10.
            if (bubbleType == BODY_LAST) {
                Integer lastBody = (Integer) textBoxes[a].getTransientValue("last.bubble.body");
                if (lastBody == null)
                    currentBubbleType = 10;
                else
                    currentBubbleType = lastBody.intValue();
            } else {
                currentBubbleType = bubbleType;
                // Only explicit types are remembered, so a later BODY_LAST call can restore this
                // choice.
                textBoxes[a].setTransientValue("last.bubble.body", new Integer(bubbleType));
            }

            int currentAnchorType;
            if (anchorType == TAIL_LAST) {
                Integer lastAnchor = (Integer) textBoxes[a].getTransientValue("last.bubble.anchor");
                if (lastAnchor == null)
                    currentAnchorType = 22;
                else
                    currentAnchorType = lastAnchor.intValue();
            } else {
                currentAnchorType = anchorType;
                textBoxes[a].setTransientValue("last.bubble.anchor", new Integer(anchorType));
            }

            // Box already in a bubble: an action is added only when the body or anchor actually
            // differs.
            if (textBoxes[a].getParent() instanceof VisualBubble) {
                VisualBubble bubble = (VisualBubble) textBoxes[a].getParent();
                if (bubble.getBubbleType() != currentBubbleType
                        || bubble.getAnchorType() != currentAnchorType) {
                    actions.add(new SetBubbleTypeAction(docEditor.getActionManager()
                            .newActionContext(), bubble, currentBubbleType, currentAnchorType));
                }
                bubbles.add(bubble);

                postSelection.add(getParentGroup(bubble));
            } else if (textBoxes[a].getParent() instanceof VisualScrollPane) {
                VisualScrollPane scrollPane = (VisualScrollPane) textBoxes[a].getParent();
                VisualBubble bubble;
                if (scrollPane.getParent() instanceof VisualBubble) {
                    bubble = (VisualBubble) scrollPane.getParent();
                    if (bubble.getBubbleType() != currentBubbleType
                            || bubble.getAnchorType() != currentAnchorType) {
                        actions.add(new SetBubbleTypeAction(docEditor.getActionManager()
                                .newActionContext(), bubble, currentBubbleType, currentAnchorType));
                    }
                    bubbles.add(bubble);
                } else {
                    // Make scroll pane invisible
                    VisualScrollPane newScrollPane = (VisualScrollPane) scrollPane.cloneNode();
                    newScrollPane.setVerticalScrollBarVisible(false);
                    newScrollPane.setBackgroundFillActive(false);

                    bubble = VisualBubble.createBubble(newScrollPane);
                    // The bubble takes over the scroll pane's flags and look effects. The bubble's
                    // child at index 1 is then reset to defaults, so the flags live only on the
                    // outer node.
                    transferAttributes(scrollPane, bubble);
                    transferAttributes(null, (VisualMember) bubble.getChildAt(1));

                    if (changedBackground) { // Transfer background
                        bubble.setBackgroundFill(scrollPane.getBackgroundFill());
                    } else {
                        bubble.setBackgroundFill(Color.white);
                    }

                    if (changedStroke) { // Transfer stroke
                        // Stroke values are read from the clone, which carries the original scroll
                        // pane's settings.
                        bubble.setStroke(newScrollPane.getStroke());
                        bubble.setStrokeActive(newScrollPane.isStrokeActive());
                        bubble.setStrokePaint(newScrollPane.getStrokePaint());
                    } else {
                        // Get better or default bubble border
                        bubble.setStroke(new BasicStroke(2));
                        bubble.setStrokeActive(true);
                        bubble.setStrokePaint(Color.black);
                    }
                    // Disabled only after its stroke was copied at the lines above, so only the
                    // bubble's outline is drawn; reversing the order would copy an inactive
                    // stroke.
                    newScrollPane.setStrokeActive(false);
                    bubble.setBubble(currentBubbleType, currentAnchorType);

                    ReplaceAction replaceAction = new ReplaceAction(docEditor.getActionManager()
                            .newActionContext(), scrollPane, bubble);
                    replaceAction.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
                    actions.add(replaceAction);
                    bubbles.add(bubble);
                }

                if (getParentGroup(scrollPane) == scrollPane)
                    postSelection.add(bubble);
                else
                    postSelection.add(getParentGroup(scrollPane));
            } else {
                // Plain text box: a clone is wrapped in a new bubble that replaces the box.
                VisualTextBox textBox = (VisualTextBox) textBoxes[a].cloneNode();
                VisualBubble bubble = VisualBubble.createBubble(textBox);
                transferAttributes(textBoxes[a], bubble);
                transferAttributes(null, (VisualMember) bubble.getChildAt(1));

                if (changedBackground) { // Transfer background
                    bubble.setBackgroundFill(textBox.getBackgroundFill());
                } else {
                    // When the background was not user-changed but the box was opaque, its fill
                    // moves to the bubble and the box becomes transparent, so the color still
                    // shows inside the bubble.
                    if (textBox.isBackgroundFillActive()) {
                        bubble.setBackgroundFill(textBox.getBackgroundFill());
                        textBox.setBackgroundFillActive(false); // Transparent background
                    } else {
                        bubble.setBackgroundFill(Color.white);
                    }
                }

                // Either way the bubble gets a 2-pixel black outline; the text box's own stroke is
                // not carried over.
                if (changedStroke) {
                    bubble.setStroke(new BasicStroke(2));
                    bubble.setStrokeActive(true);
                    bubble.setStrokePaint(Color.black);
                } else {
                    // Get better or default bubble border
                    bubble.setStroke(new BasicStroke(2));
                    bubble.setStrokeActive(true);
                    bubble.setStrokePaint(Color.black);
                }

                bubble.setBubble(currentBubbleType, currentAnchorType);

                ReplaceAction replaceAction = new ReplaceAction(docEditor.getActionManager()
                        .newActionContext(), textBoxes[a], bubble);
                replaceAction.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
                actions.add(replaceAction);
                bubbles.add(bubble);

                // Same selection rule as above: select the new bubble when the box was top-level,
                // otherwise its outermost enclosing member.
                if (getParentGroup(textBoxes[a]) == textBoxes[a])
                    postSelection.add(bubble);
                else
                    postSelection.add(getParentGroup(textBoxes[a]));
            }
        }
        DocumentNode[] postSelectionArray = postSelection.toArray(new DocumentNode[postSelection
                .size()]);

        execute(actions, postSelectionArray);
    }

    /**
     * Transient-value key where an effect is kept while a node is a scroll pane, which shows no
     * look effects, so it can come back later.
     */
    private static String PREV_LOOK_EFFECT = "TextBoxEditor.prevLookEffect";

    /**
     * Moves per-node settings from src to dst during a conversion. A null src resets dst's
     * cloneable and protected flags to false and gives it default look effects.
     */
    protected static void transferAttributes(VisualMember src, VisualMember dst) {
        // Passing the same node for both would clear its own flags before setting them again.
        if (dst == src) // Sanity check
            return;

        if (src == null) { // Defaults
            dst.setCloneable(false);
            dst.setProtected(false);
        } else {
            // The flag is moved, not copied: src loses it, so the replaced node and its successor
            // never both hold it.
            if (src.isCloneable()) {
                src.setCloneable(false);
                dst.setCloneable(true);
            }

            if (src.isProtected()) {
                src.setProtected(false);
                dst.setProtected(true);
            }

            // Text effect animation is copied only when active on src; dst's animation is left as
            // it is otherwise.
            if (src.isTextEffectAnimationActive()) {
                dst.setTextEffectAnimation(src.getTextEffectAnimation());
                dst.setTextEffectAnimationActive(true);
            }
        }

        VisualMember.MouseState states[] = { VisualMember.MouseState.PRESSED, VisualMember.MouseState.ROLLOVER,
                VisualMember.MouseState.DEFAULT };
        for (VisualMember.MouseState state : states) {
            // A null src contributes the effect of a freshly made Look, which is the default.
            Look srcLook = src != null ? src.getLook(state) : new Look();
            LookEffect srcEffect = srcLook.getEffect();

            // Only scroll panes count as unable to show effects; a null src counts as able.
            boolean srcSupportsEffects = !(src instanceof VisualScrollPane);
            boolean dstSupportsEffects = !(dst instanceof VisualScrollPane);

            if (srcSupportsEffects && dstSupportsEffects) {
                dst.getLook(state).setEffect(srcEffect);
            } else if (srcSupportsEffects && !dstSupportsEffects) {
                // All three states write the same key, so the DEFAULT effect, written last, is the
                // one kept.
                dst.setTransientValue(PREV_LOOK_EFFECT, srcEffect);
                dst.getLook(state).setEffect(new Look().getEffect());
            } else if (!srcSupportsEffects && dstSupportsEffects) {
                // Restores the stashed effect if present. Because only one effect was stored,
                // PRESSED, ROLLOVER and DEFAULT all receive that same effect.
                LookEffect t = (LookEffect) src.getTransientValue(PREV_LOOK_EFFECT);
                if (t != null)
                    srcEffect = t;
                dst.getLook(state).setEffect(srcEffect);
            } else if (!srcSupportsEffects && !dstSupportsEffects) {
                dst.getLook(state).setEffect(new Look().getEffect());
            }
        }
    }

    /**
     * Performs the collected actions as a single undoable step and makes postSelection the
     * selection afterwards. It returns the performed action in a one-element array.
     */
    protected Action[] execute(Vector<Action> actions, DocumentNode[] postSelection)
            throws LockedException {

        // Returns an empty array and performs nothing, so the selection also stays as it is.
        if (actions.size() == 0) // TODO: Why do we ever have zero actions
            return new Action[] {};

        DocumentEditor docEditor = getDocumentEditor();
        Action action;
        // A single action is performed directly rather than wrapped in a CombinedAction.
        if (actions.size() == 1) {
            action = actions.get(0);
        } else {
            Action[] array = actions.toArray(new Action[actions.size()]);
            action = new CombinedAction(docEditor.getActionManager().newActionContext(), array);
        }

        action.setSelectionAfterAction(postSelection);
        docEditor.getActionManager().perform(action);
        return new Action[] { action };
    }

    /**
     * Sets the stroke width on the members from getHasStrokes; bufferLocally is passed straight to
     * the action.
     */
    public void doStrokeWidth(float newWidth, Object eventKey, boolean bufferLocally)
            throws LockedException {
        VisualMember[] nodes = getHasStrokes();

        DocumentEditor docEditor = getDocumentEditor();
        Action action = new SetStrokeWidthAction(docEditor.getActionManager().newActionContext(),
                nodes, newWidth, eventKey);
        action.setSelectionAfterAction(action.getSelectionBeforeAction(docEditor.getActionManager()
                .getActionContext()));
        action.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
        action.setBufferedLocally(bufferLocally);
        docEditor.getActionManager().perform(action);
    }

    /**
     * Sets the fill color on every fillable from the selection. Local buffering is on exactly when
     * an event key is given.
     */
    public void doBackgroundFill(Color paint, Object eventKey) throws LockedException {
        VisualMember[] nodes = getAllBackgroundFillables();

        DocumentEditor docEditor = getDocumentEditor();
        SetBackgroundFillAction action = new SetBackgroundFillAction(docEditor.getActionManager()
                .newActionContext(), nodes, paint, eventKey);
        action.setSelectionAfterAction(action.getSelectionBeforeAction(docEditor.getActionManager()
                .getActionContext()));
        action.setBufferedLocally(eventKey != null);
        docEditor.getActionManager().perform(action);
    }

    public boolean acceptsSelection() {
        return acceptsAllInSelection(true);
    }

    /**
     * True only if every fillable has its fill active; an empty selection returns false. Each
     * member is cast to BackgroundFillable, so every returned member must implement it.
     */
    public boolean isBackgroundActive() {
        VisualMember[] m = getAllBackgroundFillables();
        for (int a = 0; a < m.length; a++)
            if (!((BackgroundFillable) m[a]).isBackgroundFillActive())
                return false;
        return m.length > 0;
    }

    /**
     * Checked in order: the first bubble in the selection, then a scroll pane, then white as the
     * fallback.
     */
    public Color getBackgroundColor() {
        VisualBubble b = getBubble();
        if (b != null)
            return b.getBackgroundFill();

        VisualScrollPane scrollPane = VisualMemberUtils.getScrollPane(getSelectionModel()
                .getSelection());
        if (scrollPane != null)
            return scrollPane.getBackgroundFill();

        return Color.white;
    }

    /**
     * Uses only the first stroked member. Gradients or other non-Color paints, and an empty
     * selection, report black.
     */
    public Color getStrokeColor() {
        VisualMember[] s = getHasStrokes();
        if (s.length == 0)
            return Color.black;
        Paint p = ((HasStroke) s[0]).getStrokePaint();
        if (p instanceof Color)
            return (Color) p;
        return Color.black;
    }

    /**
     * Uses only the first stroked member and returns 0 when there is none.
     */
    public float getStrokeWidth() {
        VisualMember[] s = getHasStrokes();
        if (s.length == 0)
            return 0;
        return SetStrokeAction.getStrokeWidth(((HasStroke) s[0]).getStroke());
    }

    /**
     * Any bubble in the selection counts as stroked, whatever its own stroke-active flag;
     * otherwise the scroll pane's flag decides.
     */
    public boolean isStrokeActive() {
        VisualBubble b = getBubble();
        if (b != null)
            return true;

        VisualScrollPane scrollPane = VisualMemberUtils.getScrollPane(getSelectionModel()
                .getSelection());
        if (scrollPane != null)
            return scrollPane.isStrokeActive();

        return false;
    }

    /**
     * Returns the first bubble reached from a selected text box. It climbs through a scroll pane
     * if one sits between them, so both box-in-bubble and box-in-scroll-pane-in-bubble are found.
     */
    protected VisualBubble getBubble() {
        DocumentNode[] nodes = getSelectionModel().getSelection();
        Vector<VisualTextBox> text = new Vector<VisualTextBox>();
        VisualMemberUtils.getTextBoxes(nodes, text);
        for (int a = 0; a < text.size(); a++) {
            DocumentNode m = text.get(a);
            if (m instanceof VisualTextBox)
                m = m.getParent();
            if (m instanceof VisualScrollPane)
                m = m.getParent();
            if (m instanceof VisualBubble)
                return (VisualBubble) m;
        }
        return null;
    }

    /** Returns all bubbles that have their own background fill. 
     * Scroll panes show up, and text boxes that we can't bubble will 
     * show up. */
    protected VisualMember[] getAllBackgroundFillables() {
        // One entry per text box. Only one level is climbed, so a box in a scroll pane inside a
        // bubble yields the scroll pane, and a box with no container yields itself.
        Vector<VisualMember> ret = new Vector<VisualMember>();

        Vector<VisualTextBox> textBoxes = new Vector<VisualTextBox>();
        DocumentNode[] nodes = getSelectionModel().getSelection();
        VisualMemberUtils.getTextBoxes(nodes, textBoxes);
        for (int a = 0; a < textBoxes.size(); a++) {
            VisualMember m = textBoxes.get(a);
            if (m.getParent() instanceof VisualBubble) {
                m = (VisualBubble) m.getParent();
            } else if (m.getParent() instanceof VisualScrollPane) {
                m = (VisualScrollPane) m.getParent();
            }
            ret.add(m);
        }

        return ret.toArray(new VisualMember[ret.size()]);
    }

    /**
     * The HashSet drops bubbles reached more than once, for example through a group and through
     * its child.
     */
    protected VisualBubble[] getAllBubbles() {
        HashSet<DocumentNode> ret = new HashSet<DocumentNode>();
        DocumentNode[] nodes = getSelectionModel().getSelection();
        getAllBubbles(nodes, ret);
        return ret.toArray(new VisualBubble[ret.size()]);
    }

    /**
     * Resolves each node to its enclosing bubble without changing the caller's array. Clip art and
     * button groups are not searched for bubbles.
     */
    private void getAllBubbles(DocumentNode[] nodes, HashSet<DocumentNode> dest) {
        // Resolves each node from a text box through an optional scroll pane to its bubble. Groups
        // are searched recursively, except clip art and buttons.
        for (int a = 0; a < nodes.length; a++) {
            DocumentNode n = nodes[a];
            if (n instanceof VisualTextBox)
                n = n.getParent();
            if (n instanceof VisualScrollPane)
                n = n.getParent();
            if (n instanceof VisualBubble)
                dest.add(n);

            // Tests the original array entry, because n may have been reassigned to a parent
            // above.
            if (nodes[a] instanceof VisualGroup) {
                VisualGroup g = (VisualGroup) nodes[a];
                if (g.isClipArt() || g.isButton())
                    continue;

                DocumentNode[] children = g.getChildArray();
                getAllBubbles(children, dest);
            }
        }
    }

    /**
     * Delegates to ScrollPaneEditor with this editor's document editor.
     */
    public boolean isVerticalScrollBarVisible() {
        DocumentEditor docEditor = getDocumentEditor();
        return ScrollPaneEditor.isVerticalScrollBarVisible(docEditor);
    }

    /**
     * Returns -1 when no bubble is reachable from the selection.
     */
    public int getBubbleType() {
        VisualBubble b = getBubble();
        if (b == null)
            return -1;

        return b.getBubbleType();
    }

    /**
     * Returned by getTextBoxType for an unbubbled box in a scroll pane with a visible vertical
     * bar. TYPE_PLAIN, the next integer, covers every other unbubbled box.
     */
    public static final int TYPE_SCROLL_PANE = Reflection.getUniqueInt(VisualBubble.class);

    public static final int TYPE_PLAIN = TYPE_SCROLL_PANE + 1;

    
    /**
     * Collects the text boxes from the selection via VisualMemberUtils; this is the list every
     * conversion above works on.
     */
    public VisualTextBox[] getTextBoxes() {
        Vector<VisualTextBox> v = new Vector<VisualTextBox>();
        VisualMemberUtils.getTextBoxes(getSelection(), v);
        return v.toArray(new VisualTextBox[v.size()]);
    }

    /**
     * Collects the bubble directly enclosing each selected text box. These are the members that
     * the stroke getters and doStrokeWidth use.
     */
    public VisualMember[] getHasStrokes() {
        VisualTextBox[] boxes = getTextBoxes();
        Vector<VisualMember> v = new Vector<VisualMember>();
        for (int a = 0; a < boxes.length; a++) {
            DocumentNode t = boxes[a];
            if (t.getParent() instanceof VisualBubble)
                v.add((VisualMember) t.getParent());
            else if (t instanceof VisualScrollPane)
                v.add((VisualMember) t);
        }
        return v.toArray(new VisualMember[v.size()]);
    }

    /**
     * Distinct scroll-pane states among the selected boxes, in the order first seen. For example,
     * a mixed selection starting with a plain box gives {false, true}; an empty selection gives an
     * empty array.
     */
    public boolean[] isTextBoxScrollables() {
        VisualTextBox[] text = getTextBoxes();
        Vector<Boolean> scrollables = new Vector<Boolean>();
        for (int a = 0; a < text.length; a++) {
            Boolean type = new Boolean(text[a].getParent() instanceof VisualScrollPane);
            if (!scrollables.contains(type))
                scrollables.add(type);
        }

        boolean[] array = new boolean[scrollables.size()];
        for (int a = 0; a < array.length; a++)
            array[a] = scrollables.get(a).booleanValue();
        return array;
    }

    /**
     * Distinct getTextBoxType codes among the selected boxes, in the order first seen; the UI can
     * tell a uniform selection by a length of 1.
     */
    public int[] getTextBoxTypes() {
        VisualTextBox[] text = getTextBoxes();
        Vector<Integer> types = new Vector<Integer>();
        for (int a = 0; a < text.length; a++) {
            Integer type = new Integer(getTextBoxType(text[a]));
            if (!types.contains(type))
                types.add(type);
        }

        int[] array = new int[types.size()];
        for (int a = 0; a < array.length; a++)
            array[a] = types.get(a).intValue();
        return array;
    }

    /**
     * Paints each selected leaf member into a VisualImage at the same bounds and swaps the images
     * in with one combined action. Any exception is printed through ErrorManager and not rethrown.
     */
    public void convertToImage() {
        CombinedAction combinedAction = null;
        try {
            DocumentNode[] selected = getSelectionModel().getLeafObjects();
            List<Action> actions = new ArrayList<Action>();

            for (int i = 0; i < selected.length; i++) {
                if (selected[i] instanceof VisualMember) {
                    VisualImage image = new VisualImage(MiscAWT.paint(
                            new Object[] { selected[i] }, null, false, true, true));
                    image.setBounds(((VisualMember) selected[i]).getBounds());
                    ReplaceAction action = new ReplaceAction(appFrame.getDocumentEditor()
                            .getActionManager().newActionContext(), selected[i], image);
                    actions.add(action);
                }
            }

            combinedAction = new CombinedAction(appFrame.getDocumentEditor().getActionManager()
                    .newActionContext(), actions);
            combinedAction.setSelectionBeforeAction(selected);
            appFrame.getDocumentEditor().getActionManager().perform(combinedAction);
        } catch (Exception ex) {
            ErrorManager.println(ex);
            combinedAction = null;
        }
    }

    /**
     * Encodes how a box is presented. Bubbled boxes give body << 8 | anchor, so body 10 with
     * anchor 22 gives 2582. Unbubbled boxes give TYPE_SCROLL_PANE or TYPE_PLAIN. The bubble is
     * looked for above the scroll pane if there is one, otherwise above the box itself.
     */
    public int getTextBoxType(VisualTextBox text) {
        VisualScrollPane scroll = text.getParent() instanceof VisualScrollPane ? (VisualScrollPane) text
                .getParent()
                : null;
        DocumentNode t = scroll;
        if (t == null)
            t = text;
        VisualBubble bubble = t.getParent() instanceof VisualBubble ? (VisualBubble) t.getParent()
                : null;

        if (bubble != null)
            return bubble.getBubbleType() << 8 | bubble.getAnchorType();

        if (scroll != null && scroll.isVerticalScrollBarVisible())
            return TYPE_SCROLL_PANE;
        return TYPE_PLAIN;
    }

    /**
     * Returns -1 when no bubble is reachable from the selection.
     */
    public int getAnchorType() {
        VisualBubble b = getBubble();
        if (b == null)
            return -1;
        return b.getAnchorType();
    }
}
