package com.t4l.doc.swing;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.PaintableVector;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.controls.ShapeAddingMode;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import java.awt.CardLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * Base frame for the application's document windows. This class implements
 * the standard COPY, PASTE, and DELETE operations and the
 * {@link DocumentOpener} interface API.
 */
public abstract class ApplicationFrame<T extends DocumentNode> extends JFrame
        implements DocumentOpener, Localizable {

    protected MagnificationSlider magnificationSlider; // can be null

    public boolean includeZoomToEverything() {
        return true;
    }

    public MagnificationSlider getMagnificationSlider() {
        if (!usesMagnificationSlider()) {
            return null;
        }
        if (magnificationSlider == null) {
            magnificationSlider = new MagnificationSlider(this);
        }
        return magnificationSlider;
    }

    /**
     * Clones the selected members of each canvas, optionally offsetting the
     * copies, and adds them to their canvases in one combined action.
     *
     * @return false if no selected member belongs to a canvas
     */
    public boolean duplicateSelection(final DocumentEditor docEditor,
            final boolean offset) {
        SelectionModel m = docEditor.getSelectionModel();
        final DocumentNode[] selection = m.getSelection();
        final DocumentNode currentLead = m.getLeadingSelection();
        // The whole selection is cast to VisualComponent below, but only the first node is
        // type-checked here; an empty selection throws ArrayIndexOutOfBoundsException at this
        // point.
        if (!(selection[0] instanceof VisualMember)) {
            throw new IllegalArgumentException(
                    "Cannot duplicate selection of type: "
                            + selection[0].getClass().getName());
        }
        final Vector<VisualCanvas> canvases = new Vector<>();
        for (int i = 0; i < selection.length; i++) {
            final VisualCanvas canvas = ((VisualComponent) selection[i])
                    .getCanvas();
            if (canvas != null && !canvases.contains(canvas)) {
                canvases.add(canvas);
            }
        }
        if (canvases.size() == 0) {
            return false;
        }
        // The key includes the current time so the marker set on the lead's clone can be told
        // apart from markers left by earlier duplications; the hook below finds the new lead by
        // this key.
        final String leadingKey = "leading" + System.currentTimeMillis();
        final ListMultimap<VisualCanvas, VisualMember> toAdd = LinkedListMultimap
                .create();
        for (int i = 0; i < canvases.size(); i++) {
            final VisualCanvas canvas = canvases.get(i);
            // The nodes are put in the canvas's child order so the clones are added in the same
            // stacking order as the originals.
            final DocumentNode[] s = canvas.sortChildren(selection);
            for (int idx = 0; idx < s.length; idx++) {
                if (s[idx] instanceof VisualComponent) {
                    ((VisualComponent) s[idx]).setIndicated(false);
                }
            }
            // Only nodes that are direct children of this canvas are cloned; nested or foreign
            // nodes in the sorted array match no child and are skipped.
            for (int idx = 0; idx < s.length; idx++) {
                for (int childIdx = 0; childIdx < canvas
                        .getChildCount(); childIdx++) {
                    if (canvas.getChildAt(childIdx).equals(s[idx])
                            && s[idx] instanceof VisualMember) {
                        final VisualMember newSelectedMember = (VisualMember) ((VisualMember) s[idx])
                                .cloneNode();
                        // The clone is only queued here; it joins the canvas when the AddAction
                        // runs on the worker thread, so this loop never changes the canvas's
                        // children while walking them.
                        toAdd.put(canvas, newSelectedMember); // will be added
                                                                // later
                        newSelectedMember.setLocked(false);
                        newSelectedMember.setCloneable(false);
                        newSelectedMember.setProtected(false);
                        if (offset) {
                            int tx = 20;
                            int ty = 20;
                            // On a canvas that keeps children inside its bounds, the 20 px shift
                            // is shrunk so the copy's right or bottom edge ends on the canvas
                            // edge. Example: width 400 and maxX 390 gives tx = 10; if maxX is
                            // already 410, tx becomes -10 and moves the copy left.
                            if (canvas.isConstrainingChildren()) {
                                final Rectangle2D bounds = newSelectedMember
                                        .getBounds();
                                if (bounds.getMaxX()
                                        + 20 > canvas.getWidth()) {
                                    tx = (int) (canvas.getWidth()
                                            - bounds.getMaxX());
                                }
                                if (bounds.getMaxY()
                                        + 20 > canvas.getHeight()) {
                                    ty = (int) (canvas.getHeight()
                                            - bounds.getMaxY());
                                }
                            }
                            newSelectedMember.translate(tx, ty);
                        }
                        if (s[idx] == currentLead) {
                            newSelectedMember.setTransientValue(leadingKey,
                                    Boolean.TRUE);
                        }
                    }
                }
            }
        }
        final TaskDescription td = createTaskDescription(
                Strings.Get("ApplicationFrame.Duplicating"),
                Strings.Get("ApplicationFrame.DuplicatingTitle"));
        // The adds run off the event dispatch thread and this method returns true before they
        // finish, so callers must not expect the clones to be in the document yet.
        MiscAWT.runOffEventDispatchThread(false, new Runnable() {
            public void run() {
                try {
                    List<AddAction> addActions = Lists.newArrayList();
                    ArrayList<VisualMember> newSelection = new ArrayList<VisualMember>();
                    for (VisualCanvas c : toAdd.keySet()) {
                        // Cancelling between canvases drops the canvases not yet visited; nothing
                        // has been performed yet at this point.
                        td.checkCancellation();
                        try {
                            List<VisualMember> duplicates = toAdd.get(c);
                            final AddAction addAction = new AddAction(
                                    docEditor.getActionManager()
                                            .newActionContext(),
                                    c,
                                    duplicates.toArray(
                                            new VisualMember[duplicates.size()]),
                                    addIndex(), false,
                                    AddAction.AddType.CLONED, td);
                            addActions.add(addAction);
                            newSelection.addAll(duplicates);
                        } catch (final LockedException e) {
                        }
                    }
                    try {
                        final CombinedAction action = new CombinedAction(
                                docEditor.getActionManager()
                                        .newActionContext(),
                                addActions);
                        // restores the leading selection once the copies are added
                        final ActionHook runnable = new ActionHook() {
                            public void run(
                                    final Action.ActionContext context,
                                    final Action finishedAction) {
                                // Only a finished combined action moves the leading selection; a
                                // cancelled or failed one leaves it as it was.
                                if (finishedAction
                                        .getState() == Action.ActionState.STATE_FINISHED) {
                                    final DocumentNode[] selectionAfter = finishedAction
                                            .getSelectionAfterAction(
                                                    context);
                                    for (int i = 0; i < selectionAfter.length; i++) {
                                        if (selectionAfter[i]
                                                .getTransientValue(
                                                        leadingKey) != null) {
                                            docEditor.getSelectionModel()
                                                    .setLeadingSelection(
                                                            selectionAfter[i]);
                                        }
                                    }
                                }
                            }
                        };
                        action.addActionHook(runnable);
                        // Sub-actions' post selections are used so the selection after the action
                        // holds the clones that the hook scans for the marker.
                        action.setUseSubActionPostSelections(
                                CombinedAction.PostActionSelection.RECALCULATE_IF_UNDEFINED);
                        // This is the last point where the user can cancel; once perform starts
                        // the task is marked as not cancellable.
                        td.checkCancellation();
                        td.setCancellable(false);
                        docEditor.getActionManager()
                                .perform(action);
                    } catch (final LockedException e) {
                    }
                } finally {
                    // The task is finished on every path, including cancellation and lock
                    // failures, so its progress display always closes.
                    td.finish();
                }
            }
        });
        return true;
    }

    /**
     * calls delete( boolean, boolean ) with `canDeleteCanvas' set to false
     *
     * @see #delete( boolean, boolean )
     */
    public String delete(final boolean fromKey) {
        return delete(fromKey, /* canDeleteCanvas= */false);
    }

    /**
     * first lets the canvas panel delete its own selection, and, if that does
     * not occur, calls deleteSelection(boolean, boolean, DocumentNode[]).
     *
     * @param fromKey
     *            true if the call was triggered by the delete key
     */
    public String delete(final boolean fromKey,
            final boolean canDeleteCanvas) {
        return delete(fromKey, canDeleteCanvas,
                /* selectionAfterAction= */null);
    }

    protected String lastRemoveActionID = null;

    /**
     * same as {@link #delete(boolean, boolean)} except that the given nodes,
     * if not null, are selected once the remove action has finished.
     */
    public String delete(final boolean fromKey,
            final boolean canDeleteCanvas,
            final DocumentNode[] selectionAfterAction) {
        final VisualCanvasPanel vcp = getVisualCanvasPanel();
        // The canvas panel gets the first chance to delete, for example a selection inside an
        // edited item; when it handles it no action ID is returned.
        if (vcp != null && vcp.deleteSelection()) {
            return null;
        }
        final ActionManager actionManager = getActionManager();

        // wait for the previous remove action to finish first
        if (lastRemoveActionID != null && actionManager != null) {
            try {
                actionManager.waitForAction(lastRemoveActionID);
            } catch (ActionHandler.ActionErrorException e) {
                e.printStackTrace();
            }
        }

        final String actionID = deleteSelection(fromKey, canDeleteCanvas,
                selectionAfterAction);
        // Set even when null is returned, in which case the next delete does not wait.
        lastRemoveActionID = actionID;
        return actionID;
    }

    protected void deleteSelection(final boolean fromKey,
            final DocumentNode[] selectionAfterAction) {
        deleteSelection(fromKey, false, selectionAfterAction);
    }

    /**
     * does the actual work of removing on behalf of
     * {@link #delete(boolean, boolean)}.
     */
    protected String deleteSelection(final boolean fromKey,
            final boolean canDeleteCanvas) {
        return deleteSelection(fromKey, canDeleteCanvas,
                /* selectionAfterAction= */null);
    }

    /**
     * does the actual work of removing on behalf of
     * {@link #delete(boolean, boolean, DocumentNode[])}
     */
    protected String deleteSelection(final boolean fromKey,
            final boolean canDeleteCanvas,
            final DocumentNode[] selectionAfterAction) {
        final DocumentEditor docEditor = getDocumentManager()
                .getSelectedDocumentEditor();
        if (docEditor == null) {
            return null;
        }
        final Object[] s = docEditor.getSelectionModel().getSelection();
        final VisualCanvasPanel vcp = getVisualCanvasPanel();
        // Nothing is removed when the selection is empty, or when the delete key is pressed with
        // only a canvas selected, canvas deletion not allowed, and the canvas content panel (or no
        // panel) holding the focus.
        if (s.length == 0
                || (s.length == 1 && s[0] instanceof VisualCanvas && fromKey
                        && !canDeleteCanvas
                        && (vcp == null || vcp.getContentPanel().hasFocus()))) {
            return null; // do nothing
        }
        try {
            final Set<DocumentNode> newSelection = new HashSet<>();
            DocumentNode[] selection = docEditor.getSelectionModel()
                    .getSelection();
            // The selection array is rewritten in place; a HashSet then drops duplicates that
            // arise when several nested children climb to the same outer member, and the resulting
            // order is not the selection order.
            for (int idx = 0; idx < selection.length; idx++) {
                // remove the outermost member instead of a nested child
                while (selection[idx].getParent() instanceof VisualMember) {
                    selection[idx] = (DocumentNode) selection[idx]
                            .getParent();
                }
                // Protected visual components are skipped silently; non-visual nodes are always
                // kept.
                if (selection[idx] instanceof VisualComponent) {
                    if (!((VisualComponent) selection[idx])
                            .isProtected()) {
                        newSelection.add(selection[idx]);
                    }
                } else {
                    newSelection.add(selection[idx]);
                }
            }
            selection = (DocumentNode[]) newSelection
                    .toArray(new DocumentNode[newSelection.size()]);

            boolean selectionContainsCanvasesOrVCGs = false;
            for (final DocumentNode t : selection) {
                if (t instanceof VisualCanvas
                        || t instanceof VisualCanvasGroup) {
                    selectionContainsCanvasesOrVCGs = true;
                }
            }

            // leave any shape adding mode before removing
            final ShapeAddingMode[] modes = ShapeAddingMode
                    .get(docEditor, ShapeAddingMode.class);
            for (final ShapeAddingMode m : modes) {
                m.reset();
            }

            // When the application name contains "Frames" and canvases or canvas groups are being
            // removed, an animation remove plan runs instead of a RemoveAction; no action ID is
            // returned then, and selectionAfterAction is not applied.
            if (Application.getApplicationName().contains("Frames")
                    && selectionContainsCanvasesOrVCGs) {
                final Plan plan = AnimationRules.get()
                        .createRemovePlan(selection);
                plan.execute(docEditor, null);
                return null;
            } else {
                final RemoveAction r = new RemoveAction(
                        docEditor.getActionManager().newActionContext(), selection);
                if (selectionAfterAction != null) {
                    r.setSelectionAfterAction(selectionAfterAction);
                }
                docEditor.getActionManager().perform(r);
                return r.getActionID();
            }
        } catch (final LockedException e) {
            e.printStackTrace();
        } catch (final AnimationRules.PlanException e2) {
            e2.printStackTrace();
        }
        return null;
    }

    private boolean savingWindowSize = true;
    public static final String DEFAULT_MODE = "DEFAULT_APPLICATION_FRAME_MODE";

    public void setSavingWindowSize(final boolean b) {
        savingWindowSize = b;
        if (!b) {
            PreferenceManager.roaming.setRectangle(
                    getClass().getName() + ".frame.rect", null);
        }
    }

    public void saveWindowSize() {
        // On Mac, while the saved state says full screen, neither bounds nor state are
        // overwritten, so leaving full screen restores the earlier window.
        if (OSTricks.usingMac
                && PreferenceManager.roaming.getBoolean(
                        getClass().getName() + ".frame.state.fullscreen",
                        false)) {
            return;
        }

        final Rectangle r = getBounds();
        if (savingWindowSize) {
            PreferenceManager.roaming
                    .setRectangle(getClass().getName() + ".frame.rect", r);
        }
        // getExtendedState is only queried on Java versions newer than 1.3.
        if (SystemConfiguration.getJavaVersion() > 1.3) {
            try {
                int state = getExtendedState();
                // A minimised window is stored as NORMAL so the frame does not reopen iconified.
                if (state == JFrame.ICONIFIED) {
                    state = JFrame.NORMAL;
                }
                PreferenceManager.roaming.setInt(
                        getClass().getName() + ".frame.state", state);
                if (state == JFrame.MAXIMIZED_BOTH) {
                    // a maximized frame keeps no saved bounds
                    PreferenceManager.roaming.setRectangle(
                            getClass().getName() + ".frame.rect", null);
                }
            } catch (final RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overrides JFrame#dispose( ) to execute the method in the EDT.
     */
    @Override
    public void dispose() {
        // Saving must precede super.dispose because the bounds and extended state are read from
        // the still-live frame. Off the EDT the call is re-posted to the EDT, so it returns before
        // disposal.
        if (SwingUtilities.isEventDispatchThread()) {
            saveWindowSize(); // do this before disposal
            super.dispose();
        } else {
            final Runnable r = new Runnable() {
                public void run() {
                    dispose();
                }
            };
            MiscAWT.invokeLater(r);
        }
    }

    /**
     * superclass for objects that can be added to main panel.
     **/
    public static class MainPanelComponent extends JPanel {
        public MainPanelComponent() {
            super();
        }

        public MainPanelComponent(final boolean isDoubleBuffered) {
            super(isDoubleBuffered);
        }

        public MainPanelComponent(final LayoutManager layout,
                final boolean doubleBuffered) {
            super(layout, doubleBuffered);
        }

        public MainPanelComponent(final LayoutManager layout) {
            super(layout);
        }

        public void updateMode(final String oldMode, final String newMode) {
        }
    }

    CardLayout mainPanelLayout = new CardLayout();

    JPanel mainPanel = new JPanel(mainPanelLayout);

    public JPanel getMainPanel() {
        return mainPanel;
    }

    static private int panelIDCtr = 0;

    static class MainPanelComponentInfo {
        final JComponent comp;

        final Set<String> keys = new HashSet<String>();

        final String cardLayoutID;

        MainPanelComponentInfo(final JComponent c, final String key) {
            comp = c;
            // The counter is static and shared by all frames, so card names stay distinct; it is
            // not synchronised, so infos are expected to be created on one thread.
            cardLayoutID = "id" + panelIDCtr++;
            addKey(key);
        }

        void addKey(final String s) {
            keys.add(s);
        }

    }

    Set<MainPanelComponentInfo> mainPanelComponents = new HashSet<MainPanelComponentInfo>();

    private static ChangeListener modalDialogListener;

    /**
     * adds the component as a card of the main panel for the given mode (or
     * adds the mode to its existing card) and shows that card.
     */
    public void addMainPanelComponent(final JComponent c,
            final String mode) {
        // A component already registered keeps its single card and just gains another mode key;
        // adding the same component again never adds a second card.
        MainPanelComponentInfo info = getMainPanelComponentInfo(c);
        if (info == null) {
            info = new MainPanelComponentInfo(c, mode);
            mainPanelComponents.add(info);
            mainPanel.add(info.comp, info.cardLayoutID);
        } else {
            info.addKey(mode);
        }
        // The card is shown immediately, whether or not the frame's current mode matches the given
        // mode.
        mainPanelLayout.show(mainPanel, info.cardLayoutID);
    }

    private MainPanelComponentInfo getMainPanelComponentInfo(
            final JComponent c) {
        for (final MainPanelComponentInfo info : mainPanelComponents) {
            if (info.comp == c) {
                return info;
            }
        }
        return null;
    }

    /**
     * When several cards claim the same mode name, the HashSet iteration order decides which one
     * is returned.
     */
    private MainPanelComponentInfo getMainPanelComponentInfo(
            final String modeName) {
        for (final MainPanelComponentInfo info : mainPanelComponents) {
            if (info.keys.contains(modeName)) {
                return info;
            }
        }
        return null;
    }

    public String getMode() {
        return (String) getRootPane()
                .getClientProperty("ApplicationFrame.workspaceMode");
    }

    protected void updateMode(final String oldMode, final String newMode) {
    }

    /**
     * @return the main panel components, or an empty array if none have been
     *         set
     */
    protected MainPanelComponent[] getMainPanelComponents() {
        final List<MainPanelComponent> list = new Vector<MainPanelComponent>(
                mainPanelComponents.size());
        for (final MainPanelComponentInfo info : mainPanelComponents) {
            if (info.comp instanceof MainPanelComponent) {
                list.add((MainPanelComponent) info.comp);
            }
        }
        return (MainPanelComponent[]) list
                .toArray(new MainPanelComponent[list.size()]);
    }

    /**
     * @param newMode
     *            the name of the new mode...
     */
    public final void setMode(final String newMode) {
        // Unknown modes are still recorded and announced; only the visible card stays unchanged
        // when no card is registered for the mode.
        final MainPanelComponentInfo info = getMainPanelComponentInfo(newMode);
        final String oldMode = getMode();
        // Setting the current mode again does nothing, so listeners are notified only on a real
        // change.
        if (oldMode == null || !oldMode.equals(newMode)) {
            getRootPane()
                    .putClientProperty("ApplicationFrame.workspaceMode", newMode);
            final MainPanelComponent[] comps = getMainPanelComponents();
            for (final MainPanelComponent c : comps) {
                c.updateMode(oldMode, newMode);
            }

            final Inspector inspector = getInspector();
            if (inspector != null) {
                inspector.updateSheet();
            }
            if (info != null) {
                mainPanelLayout.show(mainPanel, info.cardLayoutID);
            }
            // Subclass hook runs last, after components, inspector and card have switched.
            updateMode(oldMode, newMode);
        }
    }

    public boolean isCaptureMode() {
        return false;
    }

    public boolean isRecordAudioMode() {
        return false;
    }

    /**
     * gets the {@link VisualCanvasPanel gui context} and gets the
     * {@link VisualTransformControls}. calls
     * {@link VisualTransformControls#setMode(int)} and, if that changed the
     * mode, repaints the canvas panel.
     */
    public void setTransformControlsMode(final int mode) {
        final VisualCanvasPanel vcp = getVisualCanvasPanel();
        final VisualTransformControls vtc = VisualComponentControls
                .get(vcp, VisualTransformControls.class);
        // The repaint happens only when setMode reports a change; vcp is assumed non-null whenever
        // transform controls are found for it.
        if (vtc != null && vtc.setMode(mode)) {
            vcp.repaint();
        }
    }

    public int getTransformControlsMode() {
        final VisualCanvasPanel vcp = getVisualCanvasPanel();
        final VisualTransformControls vtc = VisualComponentControls
                .get(vcp, VisualTransformControls.class);
        if (vtc != null) {
            return vtc.getMode();
        }
        // -1 means no transform controls are available.
        return -1;
    }

    /**
     * @return an interface to the inspector, or null if one doesn't exist
     */
    public abstract Inspector getInspector();

    /**
     * @param deleteAfterCopy
     *            when set to true, the selection is deleted after it has been
     *            copied; when false, no delete operation takes place.
     */
    protected void copySelection(final boolean deleteAfterCopy) {
        // Copying can be slow, so a call on the EDT restarts itself on a new thread and returns at
        // once.
        if (SwingUtilities.isEventDispatchThread()) {
            final Thread copyThread = new Thread(
                    "ApplicationFrame:copySelection") {
                @Override
                public void run() {
                    copySelection(deleteAfterCopy);
                }
            };
            copyThread.start();
            return;
        }

        final DocumentEditor docEditor = getDocumentManager()
                .getSelectedDocumentEditor();
        if (docEditor == null) {
            return;
        }
        final TaskDescription taskDescription = createTaskDescription(
                Strings.Get("ApplicationFrame.copyDialog.message.preparing"),
                Strings.Get("ApplicationFrame.copyDialog.title"));

        try {
            taskDescription.setCancellable(true);
            DocumentNode[] selection = DocumentNodeUtils.sort(
                    docEditor.getSelectionModel().getSelection());

            // Only root objects are copied, so a child whose ancestor is also selected is not
            // copied twice.
            selection = DocumentNodeUtils.filterRootObjects(selection);
            final DocumentNode lead = docEditor.getSelectionModel()
                    .getLeadingSelection();
            // If the leading selection was filtered out, the first remaining node serves as lead.
            DocumentNode copyableLead = selection.length > 0 ? selection[0]
                    : null;
            DocumentNode obj;
            for (int idx = 0; idx < selection.length; idx++) {
                taskDescription.setProgress(idx, selection.length);
                taskDescription.checkCancellation();
                obj = selection[idx];
                if (obj == lead) {
                    copyableLead = obj;
                }
                // Each node is cloned and detached so the clipboard holds copies independent of
                // the document.
                obj = obj.cloneNode();
                obj.removeFromParent();
                selection[idx] = obj;
            }
            Vector<DocumentNode> vector;
            // If building the paintable vector fails for any reason, a plain vector of the same
            // nodes is used, which keeps the copy but loses its rendered form and lead.
            try {
                vector = new PaintableVector<>(selection, copyableLead,
                        taskDescription);
            } catch (final Exception e) {
                vector = new Vector<>();
                for (int idx = 0; idx < selection.length; idx++) {
                    vector.add(selection[idx]);
                }
            }
            taskDescription.setCancellable(false);
            Object contents = vector;
            // A lone text box, or a scroll pane whose first child is a text box, is posted as the
            // node itself rather than a vector.
            if (selection.length == 1) {
                // a single text box is copied by itself
                boolean isTextBox = (selection[0] instanceof VisualTextBox);
                isTextBox = isTextBox
                        || (selection[0] instanceof VisualScrollPane
                                && ((VisualScrollPane) selection[0])
                                        .getChildAt(0) instanceof VisualTextBox);
                if (isTextBox) {
                    contents = selection[0];
                }
            }
            ClipboardManager.postClipboardContents(contents, this, true);
            taskDescription.setIndeterminate(true);
            // Delete runs with canDeleteCanvas true, so a cut may remove a selected canvas.
            if (deleteAfterCopy) {
                delete(/* fromKey= */false, /* canDeleteCanvas= */true);
            }
        } finally {
            taskDescription.finish();
        }
    }

    /**
     * wrapper method for {@link #pasteClipboard()} that pastes into several
     * canvases when the selection spans more than the current canvas.
     *
     * @see #pasteClipboard()
     */
    public void paste() {
        final VisualCanvasPanel vcp = getVisualCanvasPanel();
        final SelectionModel selectionModel = getSelectionModel();
        boolean pasteToMultiple = false;

        final DocumentNode[] s = selectionModel.getSelection();
        final List<DocumentNode> canvasesOrGroups = new ArrayList<DocumentNode>();

        // Paste goes to several canvases when any selected component lies on a canvas other than
        // the panel's current one, or when a canvas group is selected.
        for (int idx = 0; idx < s.length; idx++) {
            if (s[idx] instanceof VisualComponent) {
                final VisualCanvas vc = ((VisualComponent) s[idx]).getCanvas();
                canvasesOrGroups.add(vc);
                if (vc != vcp.getCanvas()) {
                    pasteToMultiple = true;
                    if (!canvasesOrGroups.contains(vc)) {
                        canvasesOrGroups.add(vc);
                    }
                }
            } else if (s[idx] instanceof VisualCanvasGroup) {
                if (!canvasesOrGroups.contains(s[idx])) {
                    canvasesOrGroups.add(s[idx]);
                }
                pasteToMultiple = true;
            }
        }

        if (!pasteToMultiple) {
            doSimplePaste();
        } else {
            // paste into the canvases on a separate thread
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        pasteMultiple(canvasesOrGroups);
                    } catch (final Exception e) {
                        System.err.println(
                                "The following error occurred while attempting to paste into multiple frames:");
                        ErrorManager.println(e);
                        System.err.println(
                                "... attempting a normal paste operation instead.");
                        doSimplePaste();
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * asks the active canvas panel to handle the paste operation; if that fails
     * this call is transferred to {@link #pasteClipboard()}.
     */
    private void doSimplePaste() {
        final VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.pasteFromClipboard()) {
            return;
        }
        pasteClipboard();
    }

    /**
     * Incoming members lose lock, clone and protection flags, the same flags a duplicate loses,
     * and animation members are tied to this frame's repaintable.
     */
    private void filterIncomingMember(final VisualMember m) {
        m.setLocked(false);
        m.setCloneable(false);
        m.setProtected(false);
        if (m instanceof VisualAnimationMember) {
            ((VisualAnimationMember) m).setRepaintable(getRepaintable());
        }
    }
}
