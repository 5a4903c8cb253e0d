/*
 * Connects the AWT input method framework to the text box that leads the canvas selection. The
 * control claims no points, paints nothing and handles no canvas events. Its work is done by the
 * inner handler, which picks its target box on each selection change, applies composition and
 * caret events to that box, and answers the input method's questions about offsets, committed text
 * and screen positions. Uncommitted composed text is inserted straight into the box and tracked by
 * start and end offsets, so it can be removed before the next event rebuilds it. Committed text
 * goes through an undoable action whose range is kept for cancellation. Until a selection change
 * has supplied a text box, every event is ignored and every query returns an empty or zero answer.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.text.BasicElement;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Hashtable;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class VisualInputMethodControls extends VisualComponentControls {
    /**
     * Attached as a hook to the commit action so that, when run, the member's text groups are
     * recomputed before its repaint is requested.
     */
    class RepaintRunnable implements Runnable {
        VisualMember m;

        public RepaintRunnable(VisualMember m) {
            this.m = m;
        }

        public void run() {
            VisualTextControls.updateGroups(m);
            vcp.getRepaintable().repaint(m);
        }
    }

    /**
     * One handler per control holds all composition state. Because it implements the request,
     * listener and change listener interfaces, the same object can serve all three roles, and each
     * role sees the same offsets.
     */
    InputMethodHandler inputMethodHandler = new InputMethodHandler();

    public VisualInputMethodControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
        super(vcp, docEditor);
    }

    /**
     * Returns false for every point, so this control never takes part in hit testing.
     */
    public boolean contains(VisualComponent c, Point2D p) {
        return false;
    }

    public void eventWasConsumed(AWTEvent e) {
    }

    public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
        return false;
    }

    /**
     * Returns false for every event, because input method traffic reaches the handler through its
     * own interfaces rather than through this path.
     */
    public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
            AffineTransform abstractTransform) {
        return false;
    }

    class InputMethodHandler implements InputMethodRequests, InputMethodListener, ChangeListener {
        /*
         * INPUT METHOD POINTER FOR THE APPROPRIATE VISUAL TEXTBOX
         */
        private VisualTextBox tb = null;

        /*
         * EDITING DATA FOR UNCOMMITTED "composed" INPUTMETHOD TEXT
         */
        private AttributedString composedText;

        /**
         * Plain characters of the current composition, or null when nothing is composed. Its
         * length converts between box offsets and committed-only offsets in the request methods.
         */
        private String composedTextContent;

        /**
         * Offset in the box of the first composed character. Null means nothing is composed, and
         * it is always set and cleared together with the end offset.
         */
        private Int composedTextStart;

        private Int composedTextEnd;

        /*
         * EDITING DATA FOR THE LATEST COMMITTED TEXT
         */
        private AttributedString latestCommittedText;

        /**
         * Start of the range filled by the most recent commit. It is null when the last text event
         * committed nothing, which makes cancelLatestCommittedText return null.
         */
        private Int latestCommittedTextStart;

        private Int latestCommittedTextEnd;

        /**
         * Moves only the caret within existing composed text; the box content is not touched.
         */
        public void caretPositionChanged(InputMethodEvent event) {
            // Gives a selected box the chance to enter editing mode first, so the isEditing check
            // below can pass on the first event it receives.
            enterEditingModeIfPossible();
            if (tb != null && !tb.isLocked() && tb.isEditing()) {
                setInputMethodCaretPosition(event);
            }
        }

        private void enterEditingModeIfPossible() {
            if (tb != null && !tb.isLocked()) {
                vcp.getApplicationFrame().setTextBoxEditing(tb, true);
            }
        }

        public void inputMethodTextChanged(InputMethodEvent event) {
            enterEditingModeIfPossible();
            if (tb != null && !tb.isLocked() && tb.isEditing()) {
                // Text is replaced before the caret is set, because the caret is placed relative
                // to the composition start that replaceInputMethodText records.
                replaceInputMethodText(event);
                setInputMethodCaretPosition(event);
            }
        }

        /**
         * Returns the selection as an ordered start and end pair. Both ends at -1 yield the whole
         * text, e.g. [0, 12] for a 12-character box. Only the end at -1 yields a collapsed caret
         * [s, s]. Otherwise the ends are sorted, so {7, 3} becomes {3, 7}.
         */
        private int[] grabSelection() {
            int[] selection = tb.getSelection();
            if (selection[0] == -1 && selection[1] == -1) {
                selection[0] = 0;
                selection[1] = tb.getTextLength();
            } else if (selection[1] == -1) {
                selection[1] = selection[0];
            } else {
                selection = new int[] { Math.min(selection[0], selection[1]), Math.max(selection[0], selection[1]) };
            }
            return selection;
        }

        /*
         * deletes the composed text, if any
         */
        public void deleteComposedText(VisualTextBox tb) {
            // A null start means there is no composition to remove, and the other composition
            // fields are null in that case too.
            if (composedTextStart != null) {
                // select and delete the "uncommitted" input method text
                int removeOffs = composedTextStart.value;
                // Removing the composed run and collapsing the caret at its start puts later
                // insertions where the composition was; with composed text at 4 to 7, the caret
                // ends at 4.
                tb.delete(removeOffs, composedTextEnd.value);
                tb.setSelection(removeOffs, removeOffs);

                // clear our editing data for the "uncommitted" input method
                // text
                composedTextEnd = null;
                composedTextStart = null;
                composedText = null;
                composedTextContent = null;
                // The deletion is made directly on the box rather than through the action manager,
                // so text groups are refreshed and the box repainted here.
                VisualTextControls.updateGroups(tb);
                vcp.getRepaintable().repaint(tb);
            }
        }

        /*
         * inserts committed text and the uncommitted, composed text from the input method into the model
         */
        private void replaceInputMethodText(InputMethodEvent event) {
            // The event text holds committed characters first and composed ones after; this count
            // splits them.
            int commitCount = event.getCommittedCharacterCount();
            AttributedCharacterIterator text = event.getText();

            // The event carries the whole current composition, so the previous one is removed
            // first and replaced rather than appended to.
            deleteComposedText(tb);

            if (text != null) {
                text.first();

                int committedTextStartIndex = 0;
                int committedTextEndIndex = 0;

                // first handle the committed text, if any
                int[] selection = grabSelection();
                if (commitCount > 0) {
                    committedTextStartIndex = selection[0];

                    // keep only the attributes the text model supports
                    String textContents = MiscAWT.getString(text);
                    Hashtable<AttributedCharacterIterator.Attribute, Object> attrs = new Hashtable<AttributedCharacterIterator.Attribute, Object>();

                    // getAttributes reads the attributes at the iterator's current position. Only
                    // keys the text model accepts are kept, and the result is applied to the whole
                    // string.
                    for (Object key : text.getAttributes().keySet()) {
                        if (BasicElement.supportsAttribute(key)) {
                            attrs.put((AttributedCharacterIterator.Attribute)key, 
                                      text.getAttributes().get(key));
                        }
                    }
                    
                    // The committed part is the first commitCount characters: for event text
                    // "abXY" with a count of 2, "ab" is committed and "XY" stays composed.
                    AttributedString newCommitedText = new AttributedString(textContents.substring(0, commitCount), attrs);

                    // The composed tail is read from this rebuilt iterator below, which has the
                    // same characters but only the filtered attributes.
                    text = new AttributedString(textContents, attrs).getIterator();

                    // insert the committed text
                    latestCommittedText = newCommitedText;


                    try {
                        // The commit replaces the selected range through an undoable action. A
                        // LockedException is only printed, and the caret is still moved below.
                        Action action = new VisualTextBoxKeyAction(
                                docEditor.getActionManager().newActionContext(), tb,
                                selection[0], selection[1], newCommitedText);
                        action.addActionHook(new RepaintRunnable(tb));
                        docEditor.getActionManager().perform(action);
                    } catch (LockedException lockedException) {
                        lockedException.printStackTrace();
                    }

                    // The caret goes just past the committed characters, e.g. start 10 and count 2
                    // give 12, which is then read back as the committed end.
                    tb.setSelection(committedTextStartIndex + commitCount,
                            committedTextStartIndex + commitCount);
                    selection = grabSelection();
                    committedTextEndIndex = selection[0];
                }

                // if there's any composed text left, store it
                int composedTextIndex = commitCount;
                // Composed characters exist only past the commit count: "abXY" has end index 4, so
                // indices 2 and 3 are composed.
                if (composedTextIndex < text.getEndIndex()) {
                    createComposedString(composedTextIndex, text);

                    // insert composed text
                    SimpleAttributeSet attrSet = new SimpleAttributeSet();
                    attrSet.addAttribute(StyleConstants.ComposedTextAttribute, composedText);
                    // The composed run is inserted at the caret, which follows any committed text,
                    // and is then selected; with the caret at 12 and two composed characters, the
                    // selection becomes 12 to 14.
                    tb.setSelection(selection[0], selection[0]);
                    tb.insert(composedText);
                    tb.setSelection(selection[0], selection[0] + text.getEndIndex() - composedTextIndex);
                    VisualTextControls.updateGroups(tb);
                    vcp.getRepaintable().repaint(tb);

                    selection = grabSelection();
                    // The offsets are taken back from the selection: end 14 minus length 2 gives a
                    // composition from 12 to 14.
                    composedTextStart = new Int(selection[1] - composedTextContent.length());
                    composedTextEnd = new Int(selection[1]);
                }

                // A commit range is recorded only when something was committed; otherwise it is
                // cleared, so a later cancel cannot remove text from an earlier event.
                if (committedTextStartIndex != committedTextEndIndex) {
                    latestCommittedTextStart = new Int(committedTextStartIndex);
                    latestCommittedTextEnd = new Int(committedTextEndIndex);
                } else {
                    latestCommittedTextStart = null;
                    latestCommittedTextEnd = null;
                }

            }
        }

        // collects the composed characters, starting at composedIndex, into a string
        private void createComposedString(int composedIndex,
                AttributedCharacterIterator text) {
            // setIndex positions the iterator at the first composed character, and next walks to
            // DONE after the last one. The copy carries no attributes.
            StringBuffer strBuf = new StringBuffer();

            for (char c = text.setIndex(composedIndex); c != CharacterIterator.DONE; c = text.next()) {
                strBuf.append(c);
            }

            composedTextContent = new String(strBuf);
            composedText = new AttributedString(composedTextContent, new Hashtable());
        }

        /*
         * sets the caret into the uncommitted, editable input method text
         */
        private void setInputMethodCaretPosition(InputMethodEvent event) {
            // Acts only while a composition exists. The selection starts at the composition start
            // and extends by the event caret's insertion index: start 12 and index 1 give 12 to
            // 13, and with no caret the selection collapses at 12.
            if (composedTextStart != null) {
                int dot1, dot2;
                dot1 = composedTextStart.value;
                dot2 = dot1;

                // first set the caret
                TextHitInfo caretPos = event.getCaret();
                if (caretPos != null) {
                    int index = caretPos.getInsertionIndex();

                    dot2 += index;
                }
                tb.setSelection(dot1, dot2);
            }
        }

        /*
         * ChangeListener Interface
         */

        public void stateChanged(ChangeEvent event) {
            // tb changes only when the leading selection is a text box, or a scroll pane whose
            // first child is one; otherwise the previous box stays the target. When the target
            // changes, any composition left in the old box is removed.
            VisualTextBox oldTB = tb;

            Object obj = vcp.getSelectionModel().getLeadingSelection();
            if (obj instanceof VisualScrollPane) {
                obj = ((VisualScrollPane)obj).getChildAt(0);
            }
            if (obj instanceof VisualTextBox) {
                tb = (VisualTextBox)obj;
            }
            if (oldTB != tb && oldTB != null) {
                deleteComposedText(oldTB);
            }
        }

        /*
         * InputMethodRequests Interface
         */

        public int getInsertPositionOffset() {
            if (tb == null) {
                return 0;
            }

            int composedStartIndex;
            int composedEndIndex;
            if (composedTextStart == null) {
                composedStartIndex = 0;
                composedEndIndex = 0;
            } else {
                composedStartIndex = composedTextStart.value;
                composedEndIndex = composedTextEnd.value;
            }

            // The caret is mapped to committed-only offsets by collapsing the composed run. With
            // composition at 5 to 8, caret 3 gives 3, caret 6 gives 5 and caret 10 gives 7. With
            // no composition, both bounds are 0 and the caret is returned as is.
            int caretIndex = grabSelection()[0];

            if (caretIndex < composedStartIndex)
                return caretIndex;
            if (caretIndex < composedEndIndex)
                return composedStartIndex;
            return caretIndex - (composedEndIndex - composedStartIndex);
        }

        /**
         * Maps a text position, or the whole box when pos is null, from canvas coordinates to the
         * screen. Corners are rounded by adding 0.5 before truncating, so 10.6 becomes 11, and are
         * then converted from content panel to screen coordinates.
         */
        public Rectangle getTextLocation(TextHitInfo pos) {
            if (tb == null) {
                return new Rectangle(0, 0, 0, 0);
            }

            Rectangle2D r = vcp.transformToScreen(pos == null ? tb.getBounds() : tb.getTextLocation(pos));

            Point topLeft = new Point((int)(r.getX() + 0.5), (int)(r.getY() + 0.5));
            Point bottomRight = new Point((int)(r.getX() + r.getWidth() + 0.5),
                    (int)(r.getY() + r.getHeight() + 0.5));

            SwingUtilities.convertPointToScreen(topLeft, vcp.getContentPanel());
            SwingUtilities.convertPointToScreen(bottomRight, vcp.getContentPanel());

            // A rectangle started at one corner and grown to include the other covers both, with
            // their difference as its size.
            Rectangle result = new Rectangle(topLeft);
            result.add(bottomRight);

            return result;
        }

        /**
         * Reverse of getTextLocation: the screen point goes to content panel coordinates, then to
         * canvas coordinates, and the box finds the hit there.
         */
        public TextHitInfo getLocationOffset(int x, int y) {
            if (tb == null) {
                return TextHitInfo.beforeOffset(0);
            }

            Point p = new Point(x, y);
            SwingUtilities.convertPointFromScreen(p, vcp.getContentPanel());
            Point2D abstractPoint = vcp.transformToAbstract(p);
            return tb.getTextHitInfo(abstractPoint);
        }

        /**
         * Counts only committed characters: 20 characters in the box with 3 composed give 17.
         */
        public int getCommittedTextLength() {
            if (tb == null) {
                return 0;
            }

            int length = tb.getTextLength();
            if (composedTextContent != null) {
                length -= composedTextContent.length();
            }
            return length;
        }

        /**
         * Indices are in committed-only coordinates and are mapped to box offsets by skipping the
         * composed run. With composition at 5 to 8, a request for 2 to 7 joins box text 2 to 5
         * with 8 to 10, and a request for 6 to 9 reads box text 9 to 12. Any exception, such as an
         * index past the text, is reported and an empty iterator is returned.
         */
        public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex,
                AttributedCharacterIterator.Attribute[] attributes) {
            if (tb == null) {
                return new AttributedString("").getIterator(attributes);
            }

            int composedStartIndex;
            int composedEndIndex;
            if (composedTextStart == null) {
                composedStartIndex = 0;
                composedEndIndex = 0;
            } else {
                composedStartIndex = composedTextStart.value;
                composedEndIndex = composedTextEnd.value;
            }

            String committed = "";

            try {
                String s = tb.getText();

                if (beginIndex < composedStartIndex) {
                    if (endIndex <= composedStartIndex) {
                        committed = s.substring(beginIndex, endIndex);
                    } else {
                        committed = s.substring(beginIndex, composedStartIndex)
                                + s.substring(composedEndIndex, composedEndIndex + endIndex - composedStartIndex);
                    }
                } else {
                    committed = s.substring(beginIndex
                            + (composedEndIndex - composedStartIndex), endIndex
                            + (composedEndIndex - composedStartIndex));
                }
            } catch (Exception e) {
                ErrorManager.println(e);
            }

            return new AttributedString(committed).getIterator();
        }

        /**
         * Removes any composition, then the range of the last commit, and returns that committed
         * text, or null when no commit is recorded. The record is cleared afterwards, so a second
         * call returns null.
         */
        public AttributedCharacterIterator cancelLatestCommittedText(
                AttributedCharacterIterator.Attribute[] attributes) {
            if (tb == null) {
                return new AttributedString("").getIterator();
            }

            deleteComposedText(tb);
            if (latestCommittedText == null || latestCommittedTextStart == null) {
                return null;
            }
            AttributedCharacterIterator result = latestCommittedText.getIterator();
            int removeOffs = latestCommittedTextStart.value;
            // Removed through an undoable action, like the commit, so a later undo of the commit
            // does not delete other text.
            try {
                Action action = new VisualTextBoxKeyAction(
                        docEditor.getActionManager().newActionContext(), tb,
                        removeOffs, latestCommittedTextEnd.value, (AttributedString) null);
                docEditor.getActionManager().perform(action);
            } catch (LockedException lockedException) {
                lockedException.printStackTrace();
            }
            tb.setSelection(removeOffs, removeOffs);
            latestCommittedText = null;
            latestCommittedTextStart = null;
            latestCommittedTextEnd = null;
            VisualTextControls.updateGroups(tb);
            vcp.getRepaintable().repaint(tb);
            return result;
        }

        /**
         * Uses the normalized selection, so with no selection at all the whole text is returned.
         */
        public AttributedCharacterIterator getSelectedText(
                AttributedCharacterIterator.Attribute[] attributes) {
            if (tb == null) {
                return new AttributedString("").getIterator(attributes);
            }

            int[] i = grabSelection();

            AttributedString s = tb.getAttributedString();
            return s.getIterator(attributes, i[0], i[1]);
        }

        /**
         * Mutable int holder, so that offsets can be shared and cleared by reference.
         */

        class Int {
            int value = 0;

            public Int(int i) {
                value = i;
            }

            public Int() {
            }
        }

    }

}
