/*
 * Keeps the current text format (family, size, style flags, bullet type, hyperlink) in the
 * DocumentEditor's key/value store and turns font, size and alignment commands into actions run by
 * the editor's action manager. Most setters follow the same order: write the new value into the
 * store, drop duplicate targets, ask the subclass's postEvent whether to go on, then build the
 * action with the current selection and execute it. Selection changes call updateSettings, which
 * copies the leading selection's format back into the store. The static assignFontAttributes
 * methods later read those stored values, with defaults, onto attribute sets or text objects. Each
 * instance adds itself to a Vector kept by the document manager under FONT_EDITOR_KEY, and the
 * static update refreshes every editor in such a Vector.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.FontList;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.Hyperlink;
import com.t4l.html.WebSafeFont;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscIO;
import com.t4l.swing.FontAttributeSetChooser;
import com.t4l.text.BasicElement;
import com.t4l.text.HasText;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.RectangularTransformAction;
import com.t4l.visual.action.SetAlignmentAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.text.TextRules;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Subclasses supply postEvent, which gates each font setter after the store has already been
 * written.
 */
public abstract class FontEditor extends Editor {
	/**
	 * Key of the Vector of editors that the constructor appends to and update walks.
	 */
	public static final String FONT_EDITOR_KEY = "font editor ptr";

	/**
	 * These keys name entries in the DocumentEditor store; values are a String family, a Number
	 * size, Boolean flags, a bullet type object and a Hyperlink.
	 */
	public static final String FONT_FAMILY_ATTRIBUTE = "currentText.fontFamily";

	public static final String FONT_SIZE_ATTRIBUTE = "currentText.fontSize";

	public static final String FONT_ITALIC_ATTRIBUTE = "currentText.isItalic";

	public static final String FONT_BOLD_ATTRIBUTE = "currentText.isBold";

	public static final String FONT_UNDERLINE_ATTRIBUTE = "currentText.isUnderline";

	public static final String FONT_STRIKETHROUGH_ATTRIBUTE = "currentText.isStrikethrough";

	public static final String FONT_SUBSCRIPT_ATTRIBUTE = "currentText.isSubscript";

	public static final String FONT_SUPERSCRIPT_ATTRIBUTE = "currentText.isSuperscript";

	public static final String TEXT_BULLET_ATTRIBUTE = "currentText.bulletType";

	public static final String TEXT_HYPERLINK_ATTRIBUTE = "currentText.hyperlink";

	/**
	 * Copies only the recognised keys that are present in the set, so a set holding just
	 * FontFamily="Times" and Bold=true changes those two entries and leaves size and the rest as
	 * they were; unknown keys are ignored. A null set clears every entry through the Font
	 * overload.
	 */
	public static void storeFontAttributes(DocumentEditor docEditor,
			AttributeSet attributes) {
		if (attributes == null) {
			storeFontAttributes(docEditor, (Font) null);
			return;
		}
		for (Enumeration<?> e = attributes.getAttributeNames(); e
				.hasMoreElements();) {
			Object key = e.nextElement();
			Object value = attributes.getAttribute(key);
			if (StyleConstants.FontConstants.FontFamily.equals(key)) {
				docEditor.set(FONT_FAMILY_ATTRIBUTE, value);
			} else if (StyleConstants.FontConstants.FontSize.equals(key)) {
				docEditor.set(FONT_SIZE_ATTRIBUTE, value);
			} else if (StyleConstants.FontConstants.Bold.equals(key)) {
				docEditor.set(FONT_BOLD_ATTRIBUTE, value);
			} else if (StyleConstants.FontConstants.Italic.equals(key)) {
				docEditor.set(FONT_ITALIC_ATTRIBUTE, value);
			} else if (StyleConstants.FontConstants.Underline.equals(key)) {
				docEditor.set(FONT_UNDERLINE_ATTRIBUTE, value);
			} else if (StyleConstants.FontConstants.StrikeThrough.equals(key)) {
				docEditor.set(FONT_STRIKETHROUGH_ATTRIBUTE, value);
			} else if (StyleConstants.FontConstants.Subscript.equals(key)) {
				docEditor.set(FONT_SUBSCRIPT_ATTRIBUTE, value);
			} else if (StyleConstants.FontConstants.Superscript.equals(key)) {
				docEditor.set(FONT_SUPERSCRIPT_ATTRIBUTE, value);
			} else if (BasicElement.BulletType.equals(key)) {
				docEditor.set(TEXT_BULLET_ATTRIBUTE, value);
			} else if (BasicElement.Hyperlink.equals(key)) {
				docEditor.set(TEXT_HYPERLINK_ATTRIBUTE, value);
			}
		}

	}

	/**
	 * A null font clears all ten entries, bullet and hyperlink included; a real font writes only
	 * size, bold, italic and family, leaving underline, strikethrough, sub/superscript, bullet and
	 * hyperlink untouched.
	 */
	public static void storeFontAttributes(DocumentEditor docEditor, Font font) {
		if (font == null) {
			docEditor.set(FONT_SIZE_ATTRIBUTE, null);
			docEditor.set(FONT_BOLD_ATTRIBUTE, null);
			docEditor.set(FONT_ITALIC_ATTRIBUTE, null);
			docEditor.set(FONT_FAMILY_ATTRIBUTE, null);
			docEditor.set(FONT_UNDERLINE_ATTRIBUTE, null);
			docEditor.set(FONT_STRIKETHROUGH_ATTRIBUTE, null);
			docEditor.set(FONT_SUBSCRIPT_ATTRIBUTE, null);
			docEditor.set(FONT_SUPERSCRIPT_ATTRIBUTE, null);

			docEditor.set(TEXT_BULLET_ATTRIBUTE, null);
			docEditor.set(TEXT_HYPERLINK_ATTRIBUTE, null);

			return;
		}

		docEditor.set(FONT_SIZE_ATTRIBUTE, new Float(font.getSize2D()));
		docEditor.set(FONT_BOLD_ATTRIBUTE, new Boolean(font.isBold()));
		docEditor.set(FONT_ITALIC_ATTRIBUTE, new Boolean(font.isItalic()));
		// The family is read from a plain-style copy of the font.
		docEditor.set(FONT_FAMILY_ATTRIBUTE, font.deriveFont(Font.PLAIN)
				.getFamily());
	}

	/**
	 * Each stored value falls back to a default when absent (Arial, 18, false for every flag, no
	 * bullet, an empty Hyperlink), then all ten are added to the set, overwriting any values it
	 * already held. The size is read as any Number, so a Float or another numeric type in the
	 * store both work.
	 */
	public static void assignFontAttributes(DocumentEditor docEditor,
			SimpleAttributeSet attributes) {
		String fontFamily = docEditor.get(FONT_FAMILY_ATTRIBUTE, "Arial");
		float fontSize = ((Number) docEditor.get(FONT_SIZE_ATTRIBUTE,
				new Float(18f))).floatValue();
		boolean isItalic = docEditor.get(FONT_ITALIC_ATTRIBUTE,
				Boolean.FALSE).booleanValue();
		boolean isUnderline = docEditor.get(
				FONT_UNDERLINE_ATTRIBUTE, Boolean.FALSE).booleanValue();
		boolean isBold = docEditor.get(FONT_BOLD_ATTRIBUTE,
				Boolean.FALSE).booleanValue();
		boolean isSubscript = docEditor.get(FONT_SUBSCRIPT_ATTRIBUTE,
				Boolean.FALSE).booleanValue();
		boolean isSuperscript = docEditor.get(FONT_SUPERSCRIPT_ATTRIBUTE,
				Boolean.FALSE).booleanValue();
		boolean isStrikethrough = docEditor.get(
				FONT_STRIKETHROUGH_ATTRIBUTE, Boolean.FALSE).booleanValue();

		Object bulletType = docEditor.get(TEXT_BULLET_ATTRIBUTE,
				BasicElement.BULLET_TYPE_NONE);

		Hyperlink link = docEditor.get(TEXT_HYPERLINK_ATTRIBUTE,
				new Hyperlink());

		attributes.addAttribute(StyleConstants.FontFamily, fontFamily);

		attributes.addAttribute(StyleConstants.FontSize, new Float(fontSize));

		attributes.addAttribute(StyleConstants.Italic, new Boolean(isItalic));

		attributes
				.addAttribute(StyleConstants.Underline, new Boolean(isUnderline));

		attributes.addAttribute(StyleConstants.Bold, new Boolean(isBold));

		attributes.addAttribute(StyleConstants.StrikeThrough, new Boolean(
				isStrikethrough));

		attributes.addAttribute(StyleConstants.Subscript, new Boolean(
				isSubscript));

		attributes.addAttribute(StyleConstants.Superscript, new Boolean(
				isSuperscript));

		attributes.addAttribute(BasicElement.BulletType, bulletType);

		attributes.addAttribute(BasicElement.Hyperlink, link);
	}

	/**
	 * Applies the family, the size and the six style flags only; bullet type and hyperlink are not
	 * copied onto the text object.
	 */
	public static void assignFontAttributes(DocumentEditor docEditor,
			HasText h) {
		h.setFontName(docEditor.get( FONT_FAMILY_ATTRIBUTE, "Arial"));
		h.setFontSize(((Number) docEditor.get(FONT_SIZE_ATTRIBUTE,
				new Float(18f))).floatValue());
		h.setFontBold(docEditor.get(FONT_BOLD_ATTRIBUTE,
				Boolean.FALSE).booleanValue());
		h.setFontItalic(docEditor.get(FONT_ITALIC_ATTRIBUTE,
				Boolean.FALSE).booleanValue());
		h.setFontUnderline(docEditor.get(FONT_UNDERLINE_ATTRIBUTE,
				Boolean.FALSE).booleanValue());
		h.setFontStrikeThrough((docEditor
				.get(FONT_STRIKETHROUGH_ATTRIBUTE, Boolean.FALSE))
				.booleanValue());
		h.setFontSubscript(docEditor.get(FONT_SUBSCRIPT_ATTRIBUTE,
				Boolean.FALSE).booleanValue());
		h.setFontSuperscript(docEditor.get(FONT_SUPERSCRIPT_ATTRIBUTE,
				Boolean.FALSE).booleanValue());
	}

	/**
	 * The store is updated before postEvent, so it changes even when no action runs. A
	 * LockedException is swallowed: the action simply does not happen and nothing is reported.
	 */
	public void setFont(HasText[] array, Font font, Object eventKey) {
		DocumentEditor docEditor = getDocumentEditor();
		storeFontAttributes(docEditor, font);

		array = removeDuplicates(array);

		if (postEvent(array)) {
			try {
				SetFontAction action = new SetFontAction(docEditor
						.getActionManager().newActionContext(), convert(array),
						font, eventKey);
				action.setSelectionAfterAction(getSelection());
				execute(docEditor, action);
			} catch (LockedException e) {
			}
		}
	}
	
	
	/**
	 * Same flow as setFont but with a whole attribute set and no event key.
	 */
	public void setAttributes(HasText[] array, AttributeSet set) {
		DocumentEditor docEditor = getDocumentEditor();
		storeFontAttributes(docEditor, set);

		array = removeDuplicates(array);

		if (postEvent(array)) {
			try {
				SetFontAction action = new SetFontAction(docEditor
						.getActionManager().newActionContext(), convert(array),
						set, null);
				action.setSelectionAfterAction(getSelection());
				execute(docEditor, action);
			} catch (LockedException e) {
			}
		}
	}
	

	/**
	 * Returns an empty array when there is no document editor. Results come out of a HashSet, so
	 * duplicates are dropped and the order is not the selection order.
	 */
	public HasText[] getHasTexts() {
		DocumentEditor docEditor = getDocumentEditor();
		if(docEditor == null)
			return new HasText[0];
		
		DocumentNode[] selection = docEditor.getSelectionModel().getSelection();

		HashSet<HasText> dest = new HashSet<HasText>();

		getHasTexts(selection, dest);

		return dest.toArray(new HasText[dest.size()]);
	}

	/**
	 * Scroll panes are replaced by their first child and netcast channels by their netcast,
	 * writing back into the given array in place. Buttons contribute only their direct HasText
	 * children, clip art contributes nothing, and any other group is searched recursively.
	 */
	private void getHasTexts(DocumentNode[] array, HashSet<HasText> dest) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualScrollPane)
				array[i] = ((VisualScrollPane) array[i])
						.getChildAt(0);

			if (array[i] instanceof VisualNetcastChannel)
				array[i] = (DocumentNode) ((VisualNetcastChannel) array[i])
						.getNetcast();

			if (array[i] instanceof HasText)
				dest.add((HasText) array[i]);
			else if (array[i] instanceof VisualGroup) {
				VisualGroup g = (VisualGroup) array[i];
				if(g.isClipArt() || g.isButton()) {
					if(g.isButton()) {
						for(int j = g.getChildCount() - 1; j >= 0; j--) {
							if(g.getChildAt(j) instanceof HasText)
								dest.add((HasText)g.getChildAt(j));
						}
					}
				} else {
					DocumentNode[] children = g.getChildArray();

					getHasTexts(children, dest);
				}
			}
		}

	}

	/**
	 * A LinkedHashSet keeps the first occurrence of each element in its original order, so [a, b,
	 * a] becomes [a, b].
	 */
	protected HasText[] removeDuplicates(HasText[] array) {
		// use a set to avoid duplicates
		Set foundNodes = new LinkedHashSet();
		foundNodes.addAll(Arrays.asList(array));

		HasText[] newArray = (HasText[]) foundNodes.toArray(new HasText[foundNodes.size()]);

		return newArray;
	}

	/**
	 * For one event key these three tables hold a temp file with the serialized nodes from the
	 * first size step, the size those nodes had then, and the largest size TextRules allows for
	 * them. Only the file table is cleared when a new snapshot is written.
	 */
	private Hashtable<Object, File> fontSizeFileTable = new Hashtable<Object, File>();
	private Hashtable<Object, Float> fontSizeOriginalSizeTable = new Hashtable<Object, Float>();
	private Hashtable<Object, Float> maxFontSizeTable = new Hashtable<Object, Float>();

	/**
	 * Null for a null key or for a key that setFontSize has not snapshotted.
	 */
	public Float getMaxFontSize(Object eventKey) {
		if (eventKey == null)
			return null;
		return maxFontSizeTable.get(eventKey);
	}

	/**
	 * Repeated calls sharing an event key, such as steps of one drag, each rebuild from the first
	 * snapshot instead of compounding. Example: the first call 12→14 saves the nodes at size 12; a
	 * later call passing 14→16 reloads that copy and applies 12→16. Calls sharing a key must
	 * therefore target the same nodes in the same order, because base and current nodes are
	 * matched by index. Returns the action ID, or null when postEvent declines or any exception
	 * occurs.
	 */
	public String setFontSize(HasText[] array, float oldSize, float newSize,
			Object eventKey, boolean bufferLocally) {
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set(FONT_SIZE_ATTRIBUTE, new Float(newSize));

		for (int i = 0; i < array.length; i++) {
			// Entries of the caller's array are replaced in place: scroll panes by their text
			// child, text bubbles by their text box, and text boxes get the new default cursor
			// size.
			if (array[i] instanceof VisualScrollPane
					&& ((VisualScrollPane) array[i]).getChildAt(0) instanceof HasText)
				array[i] = (HasText) ((VisualScrollPane) array[i])
						.getChildAt(0);

			if (VisualMemberUtils.isTextBubble(array[i])) {
				array[i] = VisualMemberUtils.getTextBox((VisualMember) array[i]);
			}
			if (array[i] instanceof VisualTextBox) {
				((VisualTextBox) array[i]).setDefaultCursorSize(newSize);
			}
		}

		array = removeDuplicates(array);

		if (postEvent(array)) {
			try {
				DocumentNode[] srcNodes = convert(array);

				// Text inside a bubble is replaced as the whole bubble node.
				for (int i = 0; i < srcNodes.length; i++) {
					if (srcNodes[i].getParent() instanceof VisualBubble)
						srcNodes[i] = srcNodes[i].getParent();
				}

				File srcFile = eventKey == null ? null : fontSizeFileTable
						.get(eventKey);

				DocumentNode[] baseNodes;
				// A null key or a new key writes a fresh snapshot; with a null key nothing is
				// remembered, so every call sizes from the current nodes.
				if (srcFile == null) {
					srcFile = MiscIO.writeObjectToTempFile(srcNodes);

					fontSizeFileTable.clear();
					if (eventKey != null) {
						fontSizeFileTable.put(eventKey, srcFile);
						fontSizeOriginalSizeTable.put(eventKey, new Float(
								oldSize));
						float max = TextRules.get().getMaxFontSize(srcNodes,
								appFrame.getCanvas());
						maxFontSizeTable.put(eventKey, new Float(max));
					}

					baseNodes = srcNodes;
				} else {
					baseNodes = (DocumentNode[]) MiscIO.readObjectFromFile(srcFile);
					Float f = fontSizeOriginalSizeTable.get(eventKey);
					oldSize = f.floatValue();
				}

				DocumentNode[] newNodes = new DocumentNode[srcNodes.length];
				for (int i = 0; i < srcNodes.length; i++) {
					VisualCanvas canvas = appFrame.getCanvas();
					// Each clone is resized, either as a text box itself or through every text box
					// it contains, and the originals stay in the document for ReplaceAction to
					// swap out.
					newNodes[i] = baseNodes[i].cloneNode();

					ArrayList<VisualTextBox> textBoxes = new ArrayList<VisualTextBox>();
					if (newNodes[i] instanceof VisualTextBox)
						textBoxes.add((VisualTextBox) newNodes[i]);
					else {
						List<VisualTextBox> boxes = newNodes[i]
								.getDescendants(VisualTextBox.class);
						textBoxes.addAll(boxes);
					}

					for (VisualTextBox textBox : textBoxes) {
						TextRules.get().doTextSizeChange(textBox, canvas,
								oldSize, newSize);
					}
				}

				Action action = new ReplaceAction(docEditor.getActionManager()
						.newActionContext(), srcNodes, newNodes, eventKey,
						getSelection());
				// A locally buffered action is waited on before returning, so the caller gets its
				// ID only after it has been performed; wait errors are only printed.
				if (bufferLocally)
					action.setBufferedLocally(true);
				String returnValue = execute(docEditor, action);

				if (bufferLocally) {
					try {
						docEditor.getActionManager().waitForAction(returnValue);
					} catch (ActionHandler.ActionErrorException e) {
						e.printStackTrace();
					}
				}

				return returnValue;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Any LockedException from perform reaches the caller.
	 */
	protected String execute(DocumentEditor docEditor, Action action)
			throws LockedException {
		docEditor.getActionManager().perform(action);
		return action.getActionID();
	}

	/**
	 * Returning false skips the action; the stored attribute has already been changed by then.
	 */
	protected abstract boolean postEvent(HasText[] array);

	/**
	 * The TYPE constant passed to SetFontAction chooses which flag is set; the strikethrough,
	 * italic, subscript and superscript setters below differ only in that constant and in the
	 * store key.
	 */
	public void setFontBold(HasText[] array, boolean b) {
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set(FONT_BOLD_ATTRIBUTE, new Boolean(b));

		array = removeDuplicates(array);

		if (postEvent(array)) {
			try {
				SetFontAction action = new SetFontAction(docEditor
						.getActionManager().newActionContext(), convert(array),
						b, SetFontAction.TYPE_BOLD, null);
				action.setSelectionAfterAction(getSelection());
				execute(docEditor, action);
			} catch (LockedException e) {
			}
		}
	}

	public void setFontStrikeThrough(HasText[] array, boolean b) {
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set(FONT_STRIKETHROUGH_ATTRIBUTE, new Boolean(b));

		array = removeDuplicates(array);

		if (postEvent(array)) {
			try {
				SetFontAction action = new SetFontAction(docEditor
						.getActionManager().newActionContext(), convert(array),
						b, SetFontAction.TYPE_STRIKE_THROUGH, null);
				action.setSelectionAfterAction(getSelection());
				execute(docEditor, action);
			} catch (LockedException e) {
			}
		}
	}

	public void setFontItalic(HasText[] array, boolean b) {
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set(FONT_ITALIC_ATTRIBUTE, new Boolean(b));

		array = removeDuplicates(array);

		if (postEvent(array)) {
			try {
				SetFontAction action = new SetFontAction(docEditor
						.getActionManager().newActionContext(), convert(array),
						b, SetFontAction.TYPE_ITALIC, null);
				action.setSelectionAfterAction(getSelection());
				execute(docEditor, action);
			} catch (LockedException e) {
			}
		}
	}

	/**
	 * The new value is the opposite of the first selected text's bold state; with no text
	 * selected, bold is turned on.
	 */
	public void toggleBold() {
		Font f = getSelectedFont();
		HasText[] array = getHasTexts();
		if (f == null)
			setFontBold(array, true);
		else
			setFontBold(array, !f.isBold());
	}

	public void toggleItalic() {
		Font f = getSelectedFont();
		HasText[] array = getHasTexts();
		if (f == null)
			setFontItalic(array, true);
		else
			setFontItalic(array, !f.isItalic());
	}

	/**
	 * Font carries no underline flag, so the state comes from the attribute set; a missing
	 * Underline entry counts as false and is turned on.
	 */
	public void toggleUnderline() {
		AttributeSet set = getSelectedAttributeSet();
		HasText[] array = getHasTexts();
		if (set == null)
			setFontUnderline(array, true);
		else {
			Boolean b = (Boolean) set
					.getAttribute(BasicElement.Underline);
			if (b == null)
				b = Boolean.FALSE;
			setFontUnderline(array, !b.booleanValue());
		}
	}

	public void setFontSubscript(HasText[] array, boolean b) {
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set(FONT_SUBSCRIPT_ATTRIBUTE, new Boolean(b));

		array = removeDuplicates(array);

		if (postEvent(array)) {
			try {
				SetFontAction action = new SetFontAction(docEditor
						.getActionManager().newActionContext(), convert(array),
						b, SetFontAction.TYPE_SUBSCRIPT, null);
				action.setSelectionAfterAction(getSelection());
				execute(docEditor, action);
			} catch (LockedException e) {
			}
		}
	}

	public void setFontSuperscript(HasText[] array, boolean b) {
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set(FONT_SUPERSCRIPT_ATTRIBUTE, new Boolean(b));

		array = removeDuplicates(array);

		if (postEvent(array)) {
			try {
				SetFontAction action = new SetFontAction(docEditor
						.getActionManager().newActionContext(), convert(array),
						b, SetFontAction.TYPE_SUPERSCRIPT, null);
				action.setSelectionAfterAction(getSelection());
				execute(docEditor, action);
			} catch (LockedException e) {
			}
		}
	}

	public void setFontUnderline(HasText[] array, boolean b) {
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set(FONT_UNDERLINE_ATTRIBUTE, new Boolean(b));

		array = removeDuplicates(array);

		if (postEvent(array)) {
			try {
				// When the leading selection (a scroll pane unwrapped to its child) is a linked
				// text box, the canvas group's hyperlink underline setting is also changed;
				// failures there are ignored and do not stop the font action.
				Object sel = selectionModel.getLeadingSelection();
				if (sel instanceof VisualScrollPane)
					sel = ((VisualScrollPane) sel).getChildAt(0);

				if (sel instanceof VisualTextBox
						&& ((VisualTextBox) sel).getLink() != null) {
					try {
						appFrame.getCanvas().getCanvasGroup().setValue(
								"hyperlink.underline", new Boolean(b));
					} catch (Exception e) {
					}
				}

				SetFontAction action = new SetFontAction(docEditor
						.getActionManager().newActionContext(), convert(array),
						b, SetFontAction.TYPE_UNDERLINE, null);
				action.setSelectionAfterAction(getSelection());
				execute(docEditor, action);
			} catch (LockedException e) {
			}
		}
	}

	/**
	 * Every HasText given here must also be a DocumentNode, or the cast throws ClassCastException.
	 */
	protected static DocumentNode[] convert(HasText[] array) {
		DocumentNode[] nodes = new DocumentNode[array.length];
		for (int i = 0; i < array.length; i++)
			nodes[i] = (DocumentNode) array[i];
		return nodes;
	}

	/**
	 * In web-safe mode a recognised name is replaced by its web-safe family and an unknown name is
	 * kept as given. Failures while adding to the recent font list are printed and do not stop the
	 * change; a null family is still stored.
	 */
	public void setFontFamily(HasText[] array, String s, Object eventKey,
			boolean webSafeMode) {
		if (webSafeMode) {
			WebSafeFont wsf = WebSafeFont.getWebSafeFont(s);
			if (wsf != null) {
				s = wsf.getFontFamily();
			}
		}

		// Store into ordered list
		try {
			if (s != null)
				FontList.recentFontList.add(s);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set(FONT_FAMILY_ATTRIBUTE, s);

		array = removeDuplicates(array);

		if (postEvent(array)) {
			try {
				SetFontAction action = new SetFontAction(docEditor
						.getActionManager().newActionContext(), convert(array),
						s, eventKey);
				action.setSelectionAfterAction(getSelection());
				execute(docEditor, action);
			} catch (LockedException e) {
			}
		}
	}

	/**
	 * Returns the attributes of the first element the set yields, or null when nothing with text
	 * is selected; with several texts selected, which one is first is not defined.
	 */
	public AttributeSet getSelectedAttributeSet() {
		HasText[] f = getHasTexts();

		for (int i = 0; i < f.length; i++)
			return f[i].getAttributes();

		return null;
	}

	public Font getSelectedFont() {
		HasText[] f = getHasTexts();

		for (int i = 0; i < f.length; i++)
			return f[i].getFont();

		return null;
	}

	/**
	 * Alignment codes used here: 0 left, 1 center, 2 right.
	 */
	public void setLeftAlignment() {
		setAlignment(0);
	}

	public void setRightAlignment() {
		setAlignment(2);
	}

	public void setCenterAlignment() {
		setAlignment(1);
	}

	/**
	 * Returns 0 (left) when nothing with text is selected.
	 */
	public int getAlignment() {
		HasText[] array = getHasTexts();
		if (array.length == 0)
			return 0;

		HasText tb = array[0];
		return tb.getAlignment();
	}

	/**
	 * Unlike the font setters, this skips postEvent, the store and duplicate removal, and ignores
	 * every exception, so a failed action is silent.
	 */
	public void setAlignment(int z) {
		HasText[] tb = getHasTexts();
		if (tb.length == 0)
			return;

		try {
			DocumentEditor docEditor = getDocumentEditor();
			SetAlignmentAction action = new SetAlignmentAction(docEditor
					.getActionManager().newActionContext(), tb, z);
			action.setSelectionAfterAction(docEditor
					.getSelectionModel().getSelection());
			execute(docEditor, action);
		} catch (Exception e) {
		}
	}

	/**
	 * Refreshes every editor in the Vector under FONT_EDITOR_KEY; does nothing when no Vector is
	 * stored.
	 */
	public static void update(DocumentEditor docEditor) {
		Vector v = (Vector) docEditor.get(FONT_EDITOR_KEY, null);
		if (v == null)
			return;

		for (int i = 0; i < v.size(); i++) {
			Editor e = (Editor) v.get(i);
			e.updateComponents();
		}
	}

	/**
	 * The first editor creates the shared Vector; later ones append to it. The selection listener
	 * keeps the store in step with whatever becomes the leading selection.
	 */
	public FontEditor(ApplicationFrame f) {
		super(f);

		Vector v = (Vector) getDocumentManager().get(FONT_EDITOR_KEY, null);
		if (v == null) {
			v = new Vector();
			getDocumentManager().set(FONT_EDITOR_KEY, v);
		}
		v.add(this);

		selectionModel.addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel selectionModel,
					DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				FontEditor.this.updateSettings();
			}
		});
	}

	// SetFontAction, RectangularTransformAction and SetAlignmentAction
	// all change text, so each of them triggers an update.
	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { SetFontAction.class,
				RectangularTransformAction.class, SetAlignmentAction.class });
	}

	/**
	 * Created on the first updateObjectMenu call and reused after that.
	 */
	LocalizedMenuItem item;

	LocalizedMenuItem contextualItem;

	/**
	 * A separator is added only when the menu already has items. A null result from the dialog
	 * leaves the text unchanged.
	 */
	public void updateObjectMenu(JMenu menu) {
		if (item == null) {
			item = new LocalizedMenuItem("FontEditor.FontMenu");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AttributeSet originalSet = getSelectedAttributeSet();

					AttributeSet set = FontAttributeSetChooser
							.getAttributeSet(appFrame, originalSet, Strings
									.Get("FontEditor.FontDialogTitle"));
					if (set != null) {
						HasText[] texts = getHasTexts();
						setAttributes(texts, set);
					}
				}
			});
		}

		if (menu.getComponentCount() > 0)
			menu.addSeparator();
		menu.add(item);
	}

	/**
	 * Read by the listener at click time, so the single shared listener always acts on the object
	 * from the most recent popup.
	 */
	DocumentNode[] contextualArray = new DocumentNode[0];

	/**
	 * The clicked object is selected unless already part of the selection. The item is re-enabled
	 * on every call and then disabled if the object is a locked component or its locks are not
	 * available.
	 */
	public void updateContextualMenu(JPopupMenu menu,
			DocumentNode clickedObject, Point2D p) {
		if (!acceptsObject(clickedObject))
			return;

		contextualArray = new DocumentNode[] { clickedObject };

		if (contextualItem == null) {
			contextualItem = new LocalizedMenuItem("FontEditor.FontMenu");
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					// The clicked object is selected before the attribute set is read, so the
					// dialog starts from and edits that object.
					select(contextualArray, false);

					if (src == contextualItem) {
						AttributeSet originalSet = getSelectedAttributeSet();

						AttributeSet set = FontAttributeSetChooser
								.getAttributeSet(appFrame, originalSet, Strings
										.Get("FontEditor.FontDialogTitle"));
						if (set != null) {
							HasText[] texts = getHasTexts();
							setAttributes(texts, set);
						}
					}
				}
			};

			contextualItem.addActionListener(actionListener);
		}

		SelectionModel s = getSelectionModel();
		if (!s.contains(contextualArray))
			s.setSelection(contextualArray);

		contextualItem.setEnabled(true);
		if (clickedObject instanceof VisualComponent
				&& ((VisualComponent) clickedObject).isLocked())
			contextualItem.setEnabled(false);
		boolean locksAvailable = areLocksAvailable(contextualArray);
		if (!locksAvailable)
			contextualItem.setEnabled(false);

		if (menu.getComponentCount() > 0)
			menu.addSeparator();

		menu.add(contextualItem);
	}

	/**
	 * Only items that have already been created are relabelled.
	 */
	public void updateEditorLocale(Locale l) {
		if (item != null)
			item.updateLocale(l);

		if (contextualItem != null)
			contextualItem.updateLocale(l);
	}

	/**
	 * Searches children from last to first, unwrapping scroll panes and recursing into nested
	 * groups. A recursive result different from the group is a found text box. Returns the first
	 * VisualTextBox met, or the object itself when there is none.
	 */
	private Object findTextInButton(Object obj) {
		if (obj instanceof VisualGroup) {
			VisualGroup g = (VisualGroup) obj;

			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				VisualMember m = (VisualMember) g.getChildAt(i);
				if (m instanceof VisualGroup) {
					Object t = findTextInButton(m);
					if (t != m)
						return t;
				} else if (m instanceof VisualScrollPane)
					m = (VisualMember) m.getChildAt(0);

				if (m instanceof VisualTextBox)
					return m;
			}
		}

		return obj;
	}

	/**
	 * Picks one character position in a text box: the last character (index clamped to at least
	 * 0), or the selection start while editing, clamped to that same bound. For "Hello" the bound
	 * is 4, so a caret at 5 reads index 4; empty text reads index 0.
	 */
	public void updateSettings() {
		Object leading = selectionModel.getLeadingSelection();

		if (leading instanceof VisualGroup
				&& ((VisualGroup) leading).isButton()) {
			leading = findTextInButton(leading);
		}

		if (leading instanceof VisualScrollPane)
			leading = ((VisualScrollPane) leading).getChildAt(0);

		boolean stop = false;

		if (leading instanceof VisualTextBox) {
			VisualTextBox vtb = (VisualTextBox) leading;
			Paragraph p = vtb.getTextBox().getParagraph();

			int index = -1;
			int max = Math.max(vtb.getText().length() - 1, 0);

			if (vtb.isEditing()) {
				int[] selection = vtb.getSelection();
				index = Math.min(selection[0], max);
			}

			if (index == -1)
				index = max;

			AttributeSet attrSet = p.getAttributes(index);
			DocumentEditor docEditor = getDocumentEditor();

			if (docEditor != null && !stop) {
				storeFontAttributes(docEditor, attrSet);
			}
		} else if (leading instanceof HasText) {
			HasText t = (HasText) leading;
			Font font = t.getFont();
			DocumentEditor docEditor = getDocumentEditor();

			if (docEditor != null && !stop) {
				storeFontAttributes(docEditor, font);

				boolean underline = t.isFontUnderline(false);
				docEditor.set(FONT_UNDERLINE_ATTRIBUTE, underline);
			}
		} else if (leading == null) {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor != null && !stop) {
				storeFontAttributes(docEditor, (Font) null);
			}
		}
	}

	public boolean acceptsSelection() {
		return acceptsLeafNodesInSelection(false);
	}

	/**
	 * A group is accepted only when every child is, so an empty group is accepted. A scroll pane
	 * is judged by its first child, and netcasts are always rejected.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualNetcast)
			return false;

		if (obj instanceof VisualGroup) {
			for (int i = 0; i < obj.getChildCount(); i++) {
				if (!acceptsObject(obj.getChildAt(i)))
					return false;
			}
			return true;
		} else if (obj instanceof VisualScrollPane) {
			obj = obj.getChildAt(0);
		}

		return (obj instanceof HasText);
	}
}
