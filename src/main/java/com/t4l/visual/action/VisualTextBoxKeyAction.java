/*
 * Represents one undoable edit to a VisualTextBox's text: inserting typed characters, removing
 * text with Delete or Backspace, or replacing the selection with an AttributedString or a
 * Paragraph. The constructors read or receive a selection and record where the edit happens, the
 * new text, and a copy of any selected text that will be removed. doWork deletes the selected
 * range and inserts the new text at its lower end, and undoWork deletes the inserted run and puts
 * the copied text back. concatenateAfter lets a later keystroke action absorb an earlier one, so a
 * run of typing or deleting can be undone as one step. The transient AttributedString is written
 * and read as a Paragraph by writeObject and readObject.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.editor.FontEditor;
import com.t4l.geom.SerializableRectangle2D;
import com.t4l.html.Hyperlink;
import com.t4l.swing.TaskDescription;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.text.TextRules;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class VisualTextBoxKeyAction extends AsynchronousAction
{
/**
 * Kinds of edit kept in type; concatenateAfter merges two TYPE_REMOVE actions, or a later
 * TYPE_INSERT with an earlier insert or replace.
 */
public static final int
   TYPE_INSERT 	= 0,
   TYPE_REMOVE 	= 1,
   TYPE_REPLACE	= 2;

/**
 * Set from the key; concatenateAfter refuses to merge a Backspace removal with a Delete removal
 * and uses this flag to choose which removed run goes first.
 */
boolean 
   removedWithBackspace = false;

/**
 * Copy of the text under a non-empty selection, taken before the edit so undoWork can reinsert it;
 * null when there was only a caret.
 */
Paragraph
   removedText = null;
	
/**
 * Captured at the start of doWork and written back at the end of undoWork.
 */
SerializableRectangle2D
   oldBounds;

/**
 * A selectionEnd of -1 means a caret at selectionStart with no selection; start and end may come
 * in either order, so most uses take their min and max.
 */
int
   type,
   selectionStart,
   selectionEnd;

// Serialized by hand as a Paragraph.
transient AttributedString
   newTextS = null;

/**
 * No constructor sets both newTextS and newTextP; doWork and undoWork check newTextS first.
 */
Paragraph
   newTextP = null;

public VisualTextBoxKeyAction(InitiatingActionContext context, VisualTextBox obj, int selectionStart, int selectionEnd, AttributedString string)
   throws LockedException
{
super(context, new DocumentNode[]{obj});

// An empty result means the box cannot be found in this context, so construction fails instead of
// building an action with no target.
Object[] objectsArray = getChangedObjects(context);
if (objectsArray.length == 0)
   throw new MissingObjectException(obj.getID(), context);

this.selectionStart = selectionStart;
this.selectionEnd = selectionEnd;
type = TYPE_REPLACE;
newTextS = string;

// A caret or an empty range copies nothing; otherwise the range is copied in forward order, so a
// selection 7..3 copies characters 3 to 6.
if ((selectionEnd == -1) || (selectionEnd == selectionStart))
   removedText = null;
else
   removedText = new Paragraph(obj.getTextBox().getParagraph(), Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
}

public VisualTextBoxKeyAction(InitiatingActionContext context, VisualTextBox obj, int selectionStart, int selectionEnd, Paragraph paragraph)
   throws LockedException
{
super(context, new DocumentNode[]{obj});

Object[] objectsArray = getChangedObjects(context);
if (objectsArray.length == 0)
   throw new MissingObjectException(obj.getID(), context);

this.selectionStart = selectionStart;
this.selectionEnd = selectionEnd;
type = TYPE_REPLACE;
newTextP = paragraph;

// Same rule as the AttributedString constructor: only a real range is copied for undo.
if ((selectionEnd == -1) || (selectionEnd == selectionStart))
   removedText = null;
else
   removedText = new Paragraph(obj.getTextBox().getParagraph(), Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
}

public VisualTextBoxKeyAction(InitiatingActionContext context, VisualTextBox obj, KeyEvent keyEvent, AttributeSet attributeSet)
   throws LockedException, InvalidKeyActionException
{
super(context, new DocumentNode[]{obj}, new Long(0));

Object[] objectsArray = getChangedObjects(context);
if (objectsArray.length == 0)
   throw new MissingObjectException(obj.getID(), context);

// Editing is switched on while the selection is read and set back to its earlier value at the end
// of the constructor.
boolean wasEditing = obj.isEditing();
obj.setEditing(true, false);
int[] selection = obj.getSelection();
this.selectionStart = selection[0];
this.selectionEnd = selection[1];

if (keyEvent.getKeyCode() == KeyEvent.VK_DELETE)
   {
   removedWithBackspace = false;
   // Delete with no caret or selection targets the last character: for a length of 5, start
   // becomes 4 and end becomes 5 below.
   if ( (selectionEnd == -1) && (selectionStart == -1) )	// No selection.
      selectionStart = obj.getTextLength() - 1;
   
   type = TYPE_REMOVE;
   
   if (selectionEnd == -1)
      {
      // A caret after the last character has nothing in front of it to delete, so no action is
      // created.
      if (selectionStart == obj.getTextLength())
         throw new InvalidKeyActionException("The cursor is at the end of the text box; there is nothing to delete.");
      else
         selectionEnd = selectionStart + 1;
      }
   }
else if (keyEvent.getKeyCode() == KeyEvent.VK_BACK_SPACE)
   {
   removedWithBackspace = true;
   // Backspace with no caret or selection starts from the end of the text, so the decrement below
   // removes the last character.
   if ( (selectionEnd == -1) && (selectionStart == -1) )	// No selection.
      selectionStart = obj.getTextLength();
   
   type = TYPE_REMOVE;
   
   if (selectionEnd == -1)
   	  {
   	  // Backspace removes the character before the caret: a caret at 3 becomes the range 2..3,
   	  // while a caret at 0 has nothing before it and fails.
   	  if (selectionStart == 0)
         throw new InvalidKeyActionException("The cursor is at the beginning of the text box; there is nothing to delete.");
      else
         selectionStart--;
      selectionEnd = selectionStart + 1;
      }
   }
else if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE)
   {
   // Throwing here keeps Escape from ever becoming an edit.
   throw new InvalidKeyActionException("Escape Key is being pressed.......");
   }
else
   {
   // Any selection end, even one equal to the start, makes this a replace; the typed character
   // takes the given attributes through getMap.
   if (selectionEnd != -1)
   	  type = TYPE_REPLACE;
   else
   	  type = TYPE_INSERT;
   newTextS = new AttributedString(""+keyEvent.getKeyChar(), getMap(attributeSet));
   }

// By this point Delete and Backspace have turned a caret into a one-character range, so the else
// branch copies that character for undo.
if ((selectionEnd == -1) || (selectionEnd == selectionStart))
   {
   if ( (selectionEnd == -1) && (selectionStart == -1) )
      {
      // With neither a caret nor a selection, the new text goes at the end of the text.
      selectionEnd = -1;
      selectionStart = obj.getTextLength();
      }
   }
else
   removedText = new Paragraph(obj.getTextBox().getParagraph(), Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));

obj.setEditing(wasEditing, false);
}

public VisualTextBoxKeyAction(InitiatingActionContext context, VisualTextBox obj, String newText, AttributeSet attributeSet)
   throws LockedException, InvalidKeyActionException
{
super(context, new DocumentNode[]{obj}, new Long(0));

Object[] objectsArray = getChangedObjects(context);
if (objectsArray.length == 0)
   throw new MissingObjectException(obj.getID(), context);

boolean wasEditing = obj.isEditing();
obj.setEditing(true, false);
int[] selection = obj.getSelection();
this.selectionStart = selection[0];
this.selectionEnd = selection[1];

// As for a typed key, any selection end other than -1 marks a replace, and the whole string is
// inserted with the converted attributes.
if (selectionEnd != -1)
   type = TYPE_REPLACE;
else
   type = TYPE_INSERT;
newTextS = new AttributedString(newText, getMap(attributeSet));

if ((selectionEnd == -1) || (selectionEnd == selectionStart))
   {
   if ( (selectionEnd == -1) && (selectionStart == -1) )
      {
      selectionEnd = -1;
      selectionStart = obj.getTextLength();
      }
   }
else
   removedText = new Paragraph(obj.getTextBox().getParagraph(), Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));

obj.setEditing(wasEditing, false);
}

////
//// Serialization
////
private void writeObject(java.io.ObjectOutputStream oos)
   throws java.io.IOException
{
// Default fields are written first, then the new text as a Paragraph or null; readObject must read
// them in this same order.
oos.defaultWriteObject();

Paragraph p = null;
if (newTextS != null) 
   {
   p = new Paragraph(newTextS);
   }

oos.writeObject(p);
}

private void readObject(java.io.ObjectInputStream ois)
   throws java.io.IOException, ClassNotFoundException
{
ois.defaultReadObject();

// Rebuilds the transient AttributedString from the Paragraph written by writeObject; null means no
// AttributedString was set.
Paragraph p = (Paragraph) ois.readObject();
if (p != null)
	{
	newTextS = p.createAttributedString();
	}
}
////
//// (End)Serialization
////


public static java.util.Map<AttributedCharacterIterator.Attribute, Object> getMap(AttributeSet attributeSet)
{
// Converts Swing style keys into java.awt.font TextAttribute keys for building an
// AttributedString; bullet and hyperlink keys pass through under their own names.
Enumeration<? extends Object> eNum = attributeSet.getAttributeNames();
Object obj1, obj2;
Hashtable<AttributedCharacterIterator.Attribute, Object> map = new Hashtable<AttributedCharacterIterator.Attribute, Object>(); 
while (eNum.hasMoreElements())
   {
   obj1 = eNum.nextElement();
   obj2 = attributeSet.getAttribute(obj1);

   if (obj1.equals(StyleConstants.FontFamily))
      map.put(TextAttribute.FAMILY, obj2);
   else if (obj1.equals(StyleConstants.Foreground))
      map.put(TextAttribute.FOREGROUND, obj2);
   else if (obj1.equals(StyleConstants.Italic))
      {
      // Italic and bold are two-valued, so a value other than Boolean.TRUE writes the regular
      // posture or weight.
      if (obj2.equals(Boolean.TRUE))
         map.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
      else 
      	 map.put(TextAttribute.POSTURE, TextAttribute.POSTURE_REGULAR);
      }
   else if (obj1.equals(StyleConstants.FontSize))
      map.put(TextAttribute.SIZE, obj2);
   else if (obj1.equals(StyleConstants.Underline))
      map.put(TextAttribute.UNDERLINE, obj2);
   else if (obj1.equals(StyleConstants.StrikeThrough))
      map.put(TextAttribute.STRIKETHROUGH, obj2);
   else if (obj1.equals(StyleConstants.Subscript))
      {
      // A false subscript or superscript adds no entry, leaving any SUPERSCRIPT value already in
      // the map.
      if (Boolean.TRUE.equals(obj2))
         map.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB);
      }
   else if (obj1.equals(StyleConstants.Superscript))
      {
      if (Boolean.TRUE.equals(obj2))
      map.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER);
      }
   else if (obj1.equals(BasicElement.BulletType))
      map.put(BasicElement.BulletType, obj2);
   else if (obj1.equals(BasicElement.Hyperlink))
      map.put(BasicElement.Hyperlink, obj2);
   else if (obj1.equals(StyleConstants.Bold))
      {
      if (obj2.equals(Boolean.TRUE))
         map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
      else
         map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
      }
   else
      throw new IllegalArgumentException("unrecognized key: "+obj1);
   }
return map;
}

private boolean cannotConcatenateWith = false;
/**
 * This is the later action and the argument is the earlier one; on success this action absorbs it
 * and returns true.
 */
public boolean concatenateAfter(ActionContext context, Action action)
{
if (action.getState() != getState())
   return false;

VisualTextBoxKeyAction second = (VisualTextBoxKeyAction) action;

if (second.cannotConcatenateWith)
   return false;

// A Paragraph edit and an AttributedString edit are not joined.
if ((second.newTextS != null) && (newTextS == null))
   return false;

if ((second.newTextP != null) && (newTextP == null))
   return false;

// Elapsed time is compared with the textTypingDelay preference, default 1000, so slow keystrokes
// stay separate undo steps.
long difference = when - second.when;
if (difference > context.getDocumentEditor().getPreferenceManager().getLong("textTypingDelay", 1000))
   {
   return false;
   }

if ((second.type == TYPE_REMOVE) && (type == TYPE_REMOVE))
   {
   if (removedText == null)
      return false;
   String myText = removedText.getText();
   // Removing a space or text with no content bars any later action from merging into this one,
   // though this merge can still go ahead.
   if (myText == null)
      {
      cannotConcatenateWith = true;
      }
   else if (myText.equals(" "))
      {
      cannotConcatenateWith = true;
      }

   if (second.removedText == null)
      return false;
   if (second.removedWithBackspace != removedWithBackspace)
      return false;
   // Backspace removes text in front of the earlier removal, so this run comes first: from caret
   // 5, removals 4..5 then 3..4 join to start 3, end 5; Delete keeps removing at the same index,
   // so the earlier run comes first.
   if (removedWithBackspace)
   	  {
   	  removedText = new Paragraph(removedText, second.removedText);
   	  } else
      {
   	  removedText = new Paragraph(second.removedText, removedText);
   	  }
   selectionStart = Math.min(selectionStart, second.selectionStart);
   selectionEnd = selectionStart + removedText.getLength();
   return true;
   }

if ( ((second.type == TYPE_INSERT) || (second.type == TYPE_REPLACE)) && (type == TYPE_INSERT) )
   {
   if (newTextS != null) 
   	  {
      String s2 = MiscAWT.getString(newTextS);
      // New text starting with a space ends the merge, so each word is undone separately.
      if (s2.startsWith(" "))
         return false;
      }
   else
      {
      String s2 = newTextP.getText();
      if (s2.startsWith(" "))
         return false;
      }
	  
   if (newTextS != null) 
      newTextS = MiscAWT.concatenate(second.newTextS, newTextS);
   else 
   	  newTextP = new Paragraph(second.newTextP, newTextP);
   // A replace that came first carries the text it removed, which is kept so undo still restores
   // it.
   if (second.removedText != null)
   	  {
	  if (removedText == null)
	  	 this.removedText = second.removedText;
	  else
   	     removedText = new Paragraph(removedText, second.removedText);
	  }
   // Inserting "a" at caret 4 and then "b" at 5 gives start 4 and end -1, so undo deletes two
   // characters from 4.
   selectionStart = Math.min(selectionStart, second.selectionStart);
   selectionEnd = Math.max(selectionEnd, second.selectionEnd);
   return true;
   }

return false;
}

////
//// More Flexible approach when AttributedString's are used.
////
public static String getString(AttributedString s)
{
// Copies each character through the iterator until DONE; null input gives null.
if (s == null) return null;
CharacterIterator iter = s.getIterator();
StringBuffer b = new StringBuffer();
char c;
for (c = iter.first(); c != CharacterIterator.DONE; c = iter.next())
   b.append(c);
return b.toString();
}

/**
 * Builds s1 followed by s2, copying attributes one index at a time and shifting s2's by s1's
 * length: with s1 "ab", the first character of s2 gets index 2.
 */
public static AttributedString concatenate(AttributedString s1, AttributedString s2)
{
String first = getString(s1), second = getString(s2);
AttributedString result = new AttributedString(first + second);
AttributedCharacterIterator iter = s1.getIterator();
AttributedCharacterIterator iter2 = s2.getIterator();

iter.setIndex(iter.getBeginIndex());
int i;
for (i = iter.getBeginIndex(); i < iter.getEndIndex(); i++)
   {
   iter.setIndex(i);
   result.addAttributes(iter.getAttributes(), i - iter.getBeginIndex(), i - iter.getBeginIndex() + 1);
   }

iter2.setIndex(iter2.getBeginIndex());
for (i = iter2.getBeginIndex(); i < iter2.getEndIndex(); i++)
   {
   iter2.setIndex(i);
   result.addAttributes(iter2.getAttributes(), i - iter2.getBeginIndex() + first.length(), i - iter2.getBeginIndex() + first.length() + 1);
   }
return result;
}

public void doWork(ActionContext context, TaskDescription taskDescription)
{
VisualTextBox textBox = null;
Object[] changedObjects = getChangedObjects(context);
Object object = null;

// The first VisualTextBox among the changed objects is used, looking inside a scroll pane at its
// first child.
for (int counter = 0; counter < changedObjects.length; counter++)
   {
   object = changedObjects[counter];
   
   if (object instanceof VisualScrollPane)
   	  object = ((VisualScrollPane)object).getChildAt(0);
   
   if (object instanceof VisualTextBox)
   	  {
   	  textBox = (VisualTextBox) object;
   	  break;
   	  }
   }

// Taken before any change so undoWork can restore the size even if the box grows.
oldBounds = new SerializableRectangle2D(textBox.getUntransformedBounds());

boolean wasEditing = textBox.isEditing();
textBox.setEditing(true, false);

// Remove selection if necessary.
if ((selectionEnd != -1) && (selectionEnd != selectionStart))
   {
   // Deleting the selected range leaves a caret at its lower end, where the new text goes.
   textBox.setSelection(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
   textBox.delete();
   textBox.setSelection(Math.min(selectionStart, selectionEnd), -1);
   }

// Insert string if necessary, at the lower end of the selection.
int addedLength = 0;
int lowerEnd = (selectionEnd == -1) ? selectionStart : Math.min(selectionStart, selectionEnd);
if ((newTextS != null) || (newTextP != null))
   {
   textBox.setSelection(lowerEnd, -1);
   
   if (newTextS != null)
      {
   	  addedLength = MiscAWT.getString(newTextS).length();
   	  textBox.insert(newTextS);
	  // When text follows the inserted run, the attributes at the position just after it are read
	  // to see if the new text was typed inside a hyperlink.
	  if (lowerEnd + addedLength + 1 < textBox.getTextLength())
	  	 {
	  	 textBox.setSelection(lowerEnd + addedLength + 1, -1);
	  	 AttributeSet attributeSet = textBox.getAttributes();
	  	 // Link of the text following the inserted text.
	  	 Hyperlink existingLink = (Hyperlink) attributeSet.getAttribute(BasicElement.Hyperlink);
	  	 // Selects just the inserted text so the link call below applies to it alone.
	  	 textBox.setSelection(lowerEnd, lowerEnd + addedLength);
	  	 if ( (existingLink != null) && (!existingLink.equals("")) )
	  	    {
	  	    textBox.setLink(existingLink);			// We typed into a hyperlink, so link the new text.
	  	    AttributeSet emptyAttributes = new SimpleAttributeSet();
	  	    textBox.setAttributes(emptyAttributes);
	  	    } else
	  	    {
	  	    textBox.setLink(null);
	  	    }
		 } else
		 {
   		 // Near the end of the text no following link is checked, so the new text is unlinked.
   		 textBox.setSelection(lowerEnd, lowerEnd + addedLength);
   		 textBox.setLink(null);
		 }
	  } else
	  {
      textBox.insert(newTextP);
      addedLength = newTextP.getLength();
      }

   // The caret lands after the inserted text: start 7, end 3 and "ab" give 5, and a caret at 4
   // gives 6.
   int caret = Math.min(selectionStart, selectionEnd) + addedLength;
   if (selectionEnd == -1)
   	  caret = selectionStart + addedLength;
   textBox.setSelection(caret, -1);
   }

// When the text rules reject the insertion, only the instance that started the action beeps.
if (!TextRules.get().textInserted(textBox, textBox.getCanvas(), lowerEnd, addedLength))
   {
   if (context.getDocumentEditor().getCollaborationGroup().getSelf().equals(originator))
      Toolkit.getDefaultToolkit().beep();
   }

// Restores editing, then refreshes the font editor and the enclosing bubble's size for the changed
// text.
textBox.setEditing(wasEditing, false);
FontEditor.update(context.getDocumentEditor());

VisualBubble bubble = textBox.getParentBubble(textBox);
if (bubble != null)
	bubble.updateBubbleForContentArea();
}

/**
 * Reverses doWork in the opposite order: first the inserted text is deleted, then the removed text
 * is put back at the lower end of the selection, and finally the old selection and bounds are restored.
 */
public void undoWork(ActionContext context, TaskDescription taskDescription)
{
// The first changed object is the box or a scroll pane wrapping it as its first child.
Object obj = getChangedObjects(context)[0];
VisualTextBox textBox;
if (obj instanceof VisualScrollPane)
   textBox = (VisualTextBox) ((VisualScrollPane) obj).getChildAt(0);
else 
   textBox = (VisualTextBox) obj;

// Recomputed the same way doWork measured the inserted text, so the same run is deleted.
int addedLength;
if (newTextS != null)
   addedLength = MiscAWT.getString(newTextS).length();
else if (newTextP != null)
	addedLength = newTextP.getLength();
else addedLength = 0;

if (addedLength > 0)
   {
   // The inserted run starts at the lower end of the selection, or at the caret when there was no
   // selection.
   if (selectionEnd == -1)
      textBox.setSelection(selectionStart, selectionStart + addedLength);
   else
      textBox.setSelection(Math.min(selectionStart, selectionEnd), Math.min(selectionStart, selectionEnd) + addedLength);
   
   textBox.delete();
   }

if (removedText != null)
   {
   // The removed text goes back at the same lower end, after the inserted run is gone.
   textBox.setSelection((selectionEnd == -1) ? selectionStart : Math.min(selectionStart, selectionEnd), -1);
   textBox.insert(removedText);
   }

// Restores the selection as recorded, including a -1 end for a plain caret.
textBox.setSelection(selectionStart, selectionEnd);

textBox.setUntransformedBounds(oldBounds);
}
}
