/*
 * Applies font changes to the selected nodes that implement both HasText and Assignable. The
 * constructor that is used sets type and only the fields that this type needs. On its first run
 * doWork serializes a clone of each target to a temporary file. It then restores the selection
 * state each node had when the action was created, makes sure each node has a selection (a given
 * character range, or all text), and applies the change. Then it lets TextRules react and puts the
 * selection back. undoWork reads the file and assigns each stored clone back to its node by ID.
 * The transient attribute set gets its own serialization.
 */
package com.t4l.awt.action;

import com.t4l.TechnicalException;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.HasSelectionState;
import com.t4l.doc.Assignable;
import com.t4l.io.FileManager;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.text.TextRules;

import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * 
 * Changes the font attributes of text objects.
 */
public class SetFontAction extends AsynchronousAction
{
	private static final long serialVersionUID = 1L;
	/**
	 * Static counter that gives the TYPE constants consecutive values in declaration order, from
	 * TYPE_BOLD = 0 to TYPE_ALL = 8. Reordering these lines changes the numbers stored in type,
	 * which is serialized with the action.
	 */
	private static int ctr = 0;
	public static final int TYPE_BOLD = ctr++;
	public static final int TYPE_ITALIC = ctr++;
	public static final int TYPE_UNDERLINE = ctr++;
	public static final int TYPE_STRIKE_THROUGH = ctr++;
	public static final int TYPE_SUBSCRIPT = ctr++;
	public static final int TYPE_SUPERSCRIPT = ctr++;
	public static final int TYPE_FAMILY = ctr++;
	public static final int TYPE_ATTRIBUTESET = ctr++;
	public static final int TYPE_ALL = ctr++;

	/**
	 * Stays -1 until a public constructor assigns a type.
	 */
	int type = -1;

	/**
	 * The following fields are declared. Only the ones relevant to the type
	 * are set.
	 */

	String fontFamily = null;
	float fontSize = -1;
	boolean bold = false;
	boolean subscript = false;
	boolean superscript = false;
	boolean italic = false;
	boolean strikeThrough = false;
	boolean underline = false;

	/**
	 * When not null, its first two elements go to VisualTextBox.setSelection. When null, the
	 * existing selection is used, or all text is selected if there is none.
	 */
	int[] charsToModify;

	/**
	 * Transient because writeObject stores it separately as a SimpleAttributeSet.
	 */
	transient AttributeSet attributeSet;
	/**
	 * Points to the temporary file that holds the pre-action clones keyed by node ID. It is null
	 * until the first doWork.
	 */
	SerializableFile origHash;

	/**
	 * Used in case the selection state changed since this action was created. We
	 * remember the selection state at the time of the creation of this action and
	 * then ensure the selection state is restored to that setting when we do the
	 * work.
	 */
	Serializable[] selectionStates;

	/**
	 * Selection states are indexed by position in the filtered selection, the same positions
	 * doWork uses for the filtered objects.
	 */
	protected SetFontAction(InitiatingActionContext context, DocumentNode[] selection, Object eventKey) throws LockedException
	{
		// isolateObjects runs twice because the call to super must come before any statement that
		// could keep its result.
		super(context, isolateObjects(selection), eventKey);
		selection = isolateObjects(selection);
		this.selectionStates = new Serializable[selection.length];

		for (int i = 0; i < selection.length; i++)
		{
			if (selection[i] instanceof HasSelectionState)
			{
				HasSelectionState selectable = (HasSelectionState) selection[i];
				// Entries stay null for nodes that cannot report a selection state. doWork skips
				// those entries.
				selectionStates[i] = selectable.getSelectionState();
			}
		}
	}

	public void normalize(ActionContext context) throws LockedException
	{
		super.normalize(context);

		// Keeps the selection the same after the action as before it.
		setSelectionAfterAction(getSelectionBeforeAction(context));

		// Checks the current changed objects from the context, not the selection given at
		// creation. An empty result throws IllegalArgumentException.
		DocumentNode[] selection = isolateObjects(getChangedObjects(context));

		if (selection.length == 0)
		{
			throw new IllegalArgumentException(
					"None of the selected objects were assignable text objects.  At least one object must implement the HasText and the Assignable interface.");
		}

		for (int i = 0; i < selection.length; i++)
		{
			if (!(selection[i] instanceof HasText))
			{
				System.err.println("Expecting HasText, but got: " + selection[i].getClass());
				throw new IllegalArgumentException("Cannot adjust the font of this object, it doesn't implement the HasText interface.");
			}

			if (!(selection[i] instanceof Assignable))
			{
				throw new IllegalArgumentException("Cannot adjust the font of this object, it doesn't implement the HasText interface.");
			}

		}
	}

	public static DocumentNode[] isolateObjects(DocumentNode[] array)
	{
		// Filters for HasText first and then Assignable, so only nodes that implement both remain.
		DocumentNode[] haveFonts = DocumentNodeUtils.isolateInstancesOf(array, HasText.class);
		return DocumentNodeUtils.isolateInstancesOf(haveFonts, Assignable.class);
	}

	/**
	 * Create text with a new font
	 * 
	 * @param context
	 * @param selection
	 * @param attributeSet
	 * @param eventKey
	 * @throws LockedException
	 */
	public SetFontAction(InitiatingActionContext context, DocumentNode[] selection, AttributeSet attributeSet, Object eventKey) throws LockedException
	{
		this(context, selection, attributeSet, null, eventKey);
	}

	/*
	 * Change an assigned attribute set on a subset of a text object.
	 */
	public SetFontAction(InitiatingActionContext context, DocumentNode[] selection, AttributeSet attributeSet, int[] charsToModify, Object eventKey)
			throws LockedException
	{
		this(context, selection, eventKey);
		this.type = TYPE_ATTRIBUTESET;
		this.attributeSet = attributeSet;
		this.charsToModify = charsToModify;

		// The null check runs after this() has already captured the selection states.
		if (attributeSet == null)
			throw new IllegalArgumentException("Unrecognized action:.  The AttributeSet cannot be null.");

		if (getChangedObjectIDs().length == 0)
			throw new EmptySelectionException();
	}

	public SetFontAction(InitiatingActionContext context, DocumentNode[] selection, boolean b, int type, Object eventKey) throws LockedException
	{
		this(context, selection, eventKey);

		this.type = type;
		// Only the style-flag types are accepted here. TYPE_FAMILY, TYPE_ATTRIBUTESET and TYPE_ALL
		// need other data and throw IllegalArgumentException.
		if (type == TYPE_BOLD)
		{
			this.bold = b;
		}
		else if (type == TYPE_ITALIC)
		{
			this.italic = b;
		}
		else if (type == TYPE_UNDERLINE)
		{
			this.underline = b;
		}
		else if (type == TYPE_STRIKE_THROUGH)
		{
			this.strikeThrough = b;
		}
		else if (type == TYPE_SUBSCRIPT)
		{
			this.subscript = b;
		}
		else if (type == TYPE_SUPERSCRIPT)
		{
			this.superscript = b;
		}
		else
		{
			throw new IllegalArgumentException("Unrecognized action type: " + type + ".  See the type fields in this class.");
		}
	}

	public SetFontAction(InitiatingActionContext context, DocumentNode[] selection, Font font, Object eventKey) throws LockedException
	{
		this(context, selection, eventKey);

		this.type = TYPE_ALL;
		this.bold = font.isBold();
		this.italic = font.isItalic();

		// Scans the unfiltered selection argument. Underline comes from the node, because the Font
		// argument is not read for it.
		for (int i = 0; i < selection.length; i++)
		{
			if (selection[i] instanceof HasText)
			{
				this.underline = ((HasText) selection[i]).isFontUnderline(true);
				break; /* Only use the first text object's value */
			}
		}

		this.fontSize = font.getSize2D();
		this.fontFamily = font.getFamily();
	}

	public SetFontAction(InitiatingActionContext context, DocumentNode[] selection, String fontFamily, Object eventKey) throws LockedException
	{
		this(context, selection, eventKey);

		this.type = TYPE_FAMILY;
		this.fontFamily = fontFamily;
	}

	private void writeObject(ObjectOutputStream oos) throws Exception
	{
		// Writes the non-transient fields first and then the attribute set as a
		// SimpleAttributeSet, copied if needed, or null. readObject reads them back in the same
		// order.
		oos.defaultWriteObject();

		SimpleAttributeSet simple = null;
		if (attributeSet instanceof SimpleAttributeSet)
		{
			simple = (SimpleAttributeSet) attributeSet;
		}
		else
		{
			if (attributeSet != null)
				simple = new SimpleAttributeSet(attributeSet);
		}

		oos.writeObject(simple);
	}

	private void readObject(ObjectInputStream ois) throws Exception
	{
		ois.defaultReadObject();
		attributeSet = (AttributeSet) ois.readObject();
	}

	public boolean concatenateAfter(ActionContext context, Action action)
	{
		SetFontAction other = (SetFontAction) action;

		if (other.type != this.type)
			return false;

		// No merge when the other action has no snapshot yet.
		if (other.origHash == null)
			return false;

		if (this.origHash != null)
		{
			// Deletes this action's own snapshot file and adopts the other's, so undo returns to
			// the state captured there.
			origHash.getFile().delete();
		}

		this.origHash = other.origHash;

		return true;
	}

	public void doWork(ActionContext context, TaskDescription taskDescription)
	{
		// Filtered the same way as in the constructor, so index i matches selectionStates[i].
		DocumentNode[] obj = isolateObjects(getChangedObjects(context));

		// Pre-action clones are serialized to a temporary file only on the first run, so redo
		// keeps the original snapshot. If writing fails, the action stops before any change is
		// made.
		if (origHash == null)
		{
			/**
			 * Cache the previous states
			 */
			Hashtable originals = new Hashtable();

			for (int i = 0; i < obj.length; i++)
				originals.put(new Long(obj[i].getID()), obj[i].cloneNode());

			try
			{
				// This two-argument writeObject is not the private stream hook above; it writes
				// the table to a new temporary file.
				File tempFile = writeObject(originals, FileManager.createTempFile());
				origHash = new SerializableFile(tempFile, true);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Rethrown unchecked, so the style changes below are never reached.
				throw new RuntimeException(e);
			}
		}

		/**
		 * Ensure the selection states are synchronize with the state before the action
		 */
		for (int i = 0; i < obj.length; i++)
		{
			if (selectionStates[i] != null)
			{
				((HasSelectionState) obj[i]).setSelectionState(selectionStates[i]);
			}
		}

		/**
		 * Ensure all text objects have a selection to apply the style to
		 */
		for (int i = 0; i < obj.length; i++)
		{
			if (obj[i] instanceof HasSelectionState)
			{
				HasSelectionState selectable = (HasSelectionState) obj[i];

				if (charsToModify != null)
				{
					// A character range can only be applied to a VisualTextBox. Any other
					// selectable node throws TechnicalException.
					if (!(selectable instanceof VisualTextBox))
						throw new TechnicalException("Unexpected condition");

					((VisualTextBox) selectable).setSelection(charsToModify[0], charsToModify[1]);
				}
				else if (!selectable.hasSelection())
				{
					// An existing selection is kept as it is.
					selectable.selectAll();
				}
			}
		}

		// Only the first target is checked here, and it is replaced by the pane's first child.
		if (obj[0] instanceof VisualScrollPane)
		{
			/**
			 * Use the scroll pane's content instead of the scroll pane
			 */
			Object parent = obj[0];
			obj[0] = ((VisualScrollPane) parent).getChildAt(0);
		}

		// TYPE_ATTRIBUTESET applies the whole set at once. Every other type goes through the
		// per-attribute setters below.
		if (type == TYPE_ATTRIBUTESET)
		{
			for (int i = 0; i < obj.length; i++)
			{
				((HasText) obj[i]).setAttributes(attributeSet);
			}
		}
		else
		{
			// TYPE_ALL enters every block below. The Font constructor never sets subscript,
			// superscript or strikeThrough, so with a bold Font the result is bold true and those
			// three false.
			if (type == TYPE_FAMILY || type == TYPE_ALL)
			{
				for (int i = 0; i < obj.length; i++)
					((HasText) obj[i]).setFontName(fontFamily);
			}

			if (type == TYPE_ITALIC || type == TYPE_ALL)
			{
				for (int i = 0; i < obj.length; i++)
					((HasText) obj[i]).setFontItalic(italic);
			}

			if (type == TYPE_BOLD || type == TYPE_ALL)
			{
				for (int i = 0; i < obj.length; i++)
					((HasText) obj[i]).setFontBold(bold);
			}

			if (type == TYPE_SUBSCRIPT || type == TYPE_ALL)
			{
				for (int i = 0; i < obj.length; i++)
					((HasText) obj[i]).setFontSubscript(subscript);
			}

			if (type == TYPE_SUPERSCRIPT || type == TYPE_ALL)
			{
				for (int i = 0; i < obj.length; i++)
					((HasText) obj[i]).setFontSuperscript(superscript);
			}

			if (type == TYPE_STRIKE_THROUGH || type == TYPE_ALL)
			{
				for (int i = 0; i < obj.length; i++)
					((HasText) obj[i]).setFontStrikeThrough(strikeThrough);
			}

			if (type == TYPE_UNDERLINE || type == TYPE_ALL)
			{
				for (int i = 0; i < obj.length; i++)
					((HasText) obj[i]).setFontUnderline(underline);
			}
		}

		/**
		 * Let the text rules react to the attribute change; beep for the local user
		 * when they report no change
		 */
		for (int i = 0; i < obj.length; i++)
		{
			if (obj[i] instanceof VisualTextBox)
			{
				VisualTextBox vtb = (VisualTextBox) obj[i];
				boolean needsExpand = TextRules.get().textAttributeChanged(vtb, vtb.getCanvas());

				// The beep fires only when textAttributeChanged returns false and the local user
				// started the action.
				if (!needsExpand && context.getDocumentEditor().getCollaborationGroup().getSelf().equals(originator))
				{
					Toolkit.getDefaultToolkit().beep();
				}
			}
		}

		/**
		 * Restore the selection states.
		 */
		for (int i = 0; i < obj.length; i++)
		{
			// Puts back the states that the forced selection above replaced.
			if (selectionStates[i] != null)
			{
				((HasSelectionState) obj[i]).setSelectionState(selectionStates[i]);
			}
		}
	}

	public void undoWork(ActionContext context, TaskDescription taskDescription)
	{
		Object[] obj = isolateObjects(getChangedObjects(context));
		// The snapshot file is read but not deleted, so undo can run again after a later redo.
		Hashtable originals = (Hashtable) readObject(origHash.getFile());

		for (int i = 0; i < obj.length; i++)
		{
			((Assignable) obj[i]).assign(originals.get(new Long(((DocumentNode) obj[i]).getID())));
		}
	}
}
