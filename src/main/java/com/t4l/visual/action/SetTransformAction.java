package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextGroup;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Collection;

/**
 * Sets the transforms of the transformable objects that are directly selected.
 *
 * @see #isolateTransformableMembers(DocumentNode[])
 *
 */
public class SetTransformAction extends AsynchronousAction {
	private static final long serialVersionUID = 1l;
	//~ Instance fields ****************************************************************************

	AffineTransform [] newTransform;
	Object [] originals;

	// If replace then the new transform replaces the currently set transform; otherwise it is applied to it.
	boolean replace;

	/**
	 * Uses the identity transform in replace mode, so every transformable member in the selection
	 * is reset to no transform.
	 */
	public SetTransformAction(DocumentEditor docEditor, DocumentNode[] selection) throws LockedException {
		this(docEditor, selection, new AffineTransform(), true, null, null);
	}
	/**
	 * @return An deep copy of the input t;
	 */
	public static AffineTransform [] clone(AffineTransform [] t) {
		// Each element is cloned, so a later change to a returned transform never reaches the
		// caller's array; a null element throws a NullPointerException.
		AffineTransform [] result = new AffineTransform[t.length];
		for (int i=0;i<t.length;i++) result[i] = (AffineTransform)t[i].clone();
		return result;
	}
	/**
	 * Returns an array of size arraySize. Each element in the array is a copy of the parameter t.
	 */
	public static AffineTransform [] clone(AffineTransform t, int arraySize) {
		// Every slot gets its own clone of t, so changing one element leaves the others as they
		// were.
		AffineTransform [] result = new AffineTransform[arraySize];
		for (int i=0;i<result.length;i++) result[i] = (AffineTransform)t.clone();
		return result;
	}

	public static boolean TRANSFORM_TEXT = false; // Set this flag to also transform text.

	/**
	 * Removes all selected members that cannot be transformed by this action. Specifically,
	 * removes nodes that are not transformable visual members, and text unless TRANSFORM_TEXT is set.
	 * returns a new array of objects (so does not alter the input...).
	 *
	 */
	public static VisualMember [] isolateTransformableMembers(DocumentNode [] nodes) {
		// Eliminate all non-visualcomponents...
		int ctr = 0;
		// The first pass only counts matches, so the result array can be sized exactly; the second
		// pass must use the same test or the array overflows or is left with null slots.
		for (int i=0;i<nodes.length;i++) {
			if ( (nodes[i] instanceof VisualMember) &&
				 (nodes[i] instanceof CanTransform)) {
				boolean isText = 	(nodes[i] instanceof VisualTextBox) || (nodes[i] instanceof VisualTextGroup);
				if (TRANSFORM_TEXT || (!isText)) 	// Don't add textboxes/Texts unless we are scaling text...
					ctr++;
			}
		}
		VisualMember [] newArray = new VisualMember[ctr];
		ctr = 0;
		for (int i=0;i<nodes.length;i++) {
			if ( (nodes[i] instanceof VisualMember) &&
				 (nodes[i] instanceof CanTransform)) {
				boolean isText = 	(nodes[i] instanceof VisualTextBox) || (nodes[i] instanceof VisualTextGroup);
				if (TRANSFORM_TEXT || (!isText))	// Don't add textboxes/Texts unless we are scaling text...
					newArray[ctr++] = (VisualMember)nodes[i];
			}
		}
		return newArray;
	}
	/**
	 * Returns an array of similar length to the input parameter, but with deeper (newly constructed) copies of
	 * the array members.
	 */
	public static VisualMember [] cloneVisualMembers(VisualMember [] members) {
		VisualMember [] copies = new VisualMember[members.length];
		for (int i=0;i<members.length;i++) {
			// Each copy is a new node made by cloneNode, so the returned array shares no members
			// with the input.
			copies[i] = (VisualMember)members[i].cloneNode();
		}
		return copies;
	}


	/**
	 * A simpler form of the constructor that only takes a single transform.
	 */
	public SetTransformAction(
		DocumentEditor docEditor,
		DocumentNode [] selection,
		AffineTransform newTransform,
		boolean replace,
		Object originals,
		Object eventKey) throws LockedException {

		this(docEditor.getActionManager().newActionContext(), selection,
			new AffineTransform [] { newTransform } , replace, originals, eventKey);
	}

	public SetTransformAction(
		InitiatingActionContext context,
		DocumentNode [] selection,
		AffineTransform [] newTransform,
		boolean replace,
		Object originalState,
		Object eventKey) throws LockedException {

		super(context,
			isolateTransformableMembers(selection) , eventKey);
		// Detect the case in which newTransform is set to only one transformation
		// but the selection contains multiple objects...

		DocumentNode [] transformable = getChangedObjects(context);
		// A single transform with several transformable members is shared by all of them; for
		// example, one transform and three members gives three slots holding the same transform.
		if ((newTransform.length==1) && (transformable.length>1)) {
			// (within reason) duplicate the original transform so that there is one for each visualcomponent
			AffineTransform originalTransform = newTransform[0];
			AffineTransform [] array = new AffineTransform[ transformable.length ];
			// All slots point at one object here, but clone() below gives each slot its own copy.
			for (int i=0;i<array.length;i++) array[i] = originalTransform;
			newTransform = array;
		}

		// The lengths must match after the expansion above, and an empty transformable set is
		// rejected, so a selection with nothing transformable throws IllegalArgumentException.
		if ((transformable.length==newTransform.length) && (transformable.length!=0)) {

			this.newTransform = clone(newTransform);
			this.replace = replace;

			// originalState must be null or an Object[] in the same order as the changed objects;
			// any other type fails this cast.
			this.originals = (Object[]) originalState;
		} else {
			System.err.println("selection.length = "+selection.length);
			System.err.println("transformable.length = "+transformable.length);
			System.err.println("newTransform.length = "+newTransform.length);
			throw new IllegalArgumentException();
		}
	}
	public Object getOriginalState() {
		return originals;
	}
	//~ Methods ************************************************************************************

	public boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// When merged with an earlier transform action, this action takes the earlier originals,
		// so undo returns to the state before the first action in the chain.
		SetTransformAction previous = (SetTransformAction) earlierAction;
		if (previous.originals!=null)
			originals = previous.originals;
		return true;
	}
	public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
		DocumentNode [] changed = getChangedObjects(context, false);
		// Descendants are locked too, because a transform moves every child of each changed node.
		return DocumentNodeLock.lockDescendants(changed);
	}
	public void doWork(ActionContext context, com.t4l.swing.TaskDescription taskDescription) {
		Object[] changed = getChangedObjects(context);

		boolean definedOriginals = false;
		// Originals are captured only on the first run or when none were passed in, so a redo or a
		// merged action keeps the true starting state.
		if (originals==null) {
			// Keep a deep copy of each original object so that the action can be undone.
			definedOriginals = true;
			originals = new Object[changed.length];
			for (int i=0;i<originals.length;i++) {
				originals[i] = ((DocumentNode)changed[i]).cloneNode();
			}
		}

		if (this.newTransform!=null) {

			// Detect if the canvas has constraints that need to be enforced
			boolean constrain = false;
			// If even one member sits on a constraining canvas, bounds are checked for every
			// member, and the whole action fails before anything is changed.
			for(int i=0; i < changed.length; i++) {
				VisualMember member = (VisualMember) changed[i];
				VisualCanvas canvas = member.getCanvas();
				if (canvas != null) {
					if (canvas.isConstrainingChildren()) {
						constrain = true;
					}
				}
			}
			if (constrain) {
				GeneralPath outline = new GeneralPath();
				for(int i=0; i < changed.length; i++) {
					VisualMember member = (VisualMember) changed[i];
					VisualCanvas canvas = member.getCanvas();
					outline.reset();
					if (replace) {
						member.getUntransformedOutline(false, outline);
						AffineTransform transform = newTransform[i];
						if (member instanceof VisualShape) {
							// This copies the transform so that concatenating the inverse does not
							// change the stored newTransform.
							transform = new AffineTransform(transform);
							try {
								// The untransformed outline is measured against the new transform
								// combined with the inverse of the shape's current transform.
								AffineTransform inverse = ((VisualShape) member).getTransform().createInverse();
								transform.concatenate(inverse);
							} catch(Exception exception) {
								ErrorManager.println(exception);
								// The shape's transform is not invertible.
								throw new ArithmeticException();
							}
						}
						Rectangle2D bounds = MiscAWT.getBounds(outline,transform,null);
						// The tolerance of 0.0001 keeps rounding error from rejecting a member
						// that lies exactly on the canvas edge.
						if (!MiscAWT.contains(canvas.getBounds(), bounds, 0.0001f)) {
							throw new ConstraintsException(
								"This transformation would make a member lie outside a constrained canvas: " +
								bounds);
						}
					} else {
						// In apply mode, the outline with the current transform already applied is
						// measured after newTransform[i] is applied to it.
						member.getOutline(false,true,true,outline);
						Rectangle2D bounds = MiscAWT.getBounds(outline,newTransform[i],null);
						if (!MiscAWT.contains(canvas.getBounds(), bounds, 0.0001f)) {
							throw new ConstraintsException(
								"This transformation would make a member lie outside a constrained canvas: " +
								bounds);
						}
					}
				}
			}


			for (int i=0;i<changed.length;i++) {
				VisualMember member = (VisualMember)changed[i];
				AffineTransform transform = newTransform[i];

				if (replace) {
					// This looks up the saved copy by ID first and falls back to the same index,
					// so a change in order between runs still finds the right original.
					VisualMember original = (VisualMember) getID( member.getID() );
					if (original == null) {
						original = (VisualMember) originals[i];
					}
					// 'original' is the first member from which member was derived.
					if (!definedOriginals) {
						// On a redo the member is reset to its original before the transform is
						// applied, so repeated runs do not stack the transform.
						member.assign( original );
					}

					((CanTransform)member).setTransform(transform);
				} else {
					VisualMember original = (VisualMember) getID( member.getID() );
					if (original == null) {
						original = (VisualMember) originals[i];
					}
					// 'original' is the first member from which member was derived.
					if (!definedOriginals) {
						member.assign( original );
					}
					((CanTransform)member).transform(transform);
				}
			}
		} else { // Without a transform, reset the members to the identity transform.
			for (int i=0;i<changed.length;i++) {
				if (changed[i] instanceof VisualMember) {
					VisualMember member = (VisualMember)changed[i];
					((CanTransform)member).setTransform(new AffineTransform());
				}
			}
		}
	}

	/**
	 * Returns the original copy whose ID is id, or null if there is none.
	 */
	private DocumentNode getID(long id) {
		for (int i=0;i<originals.length;i++) {
			DocumentNode n = (DocumentNode)originals[i];
			if (n.getID() == id)
				return n;
		}
		return null;
	}

	public void undoWork(ActionContext context, com.t4l.swing.TaskDescription taskDescription) {
		Object[] changed = getChangedObjects(context);
		for (int i=0;i<changed.length;i++) {
			VisualMember member = (VisualMember)changed[i];
			// Originals may be stored as files; their ID is saved and requested again because
			// assign might replace it.
			if (originals[i] instanceof File) {
				// Keep this member's ID after restoring its original state.
				long id = member.getID();
				member.assign( readObject((File)originals[i]) );
				member.requestID(id);
			} else {
				// This restores from the copy with the same ID; getID returns null if no copy has
				// that ID.
				member.assign( getID( member.getID() ) );

			}
		}
	}

	@Override
	protected boolean isConsideringTree() { return false; }
	
	protected boolean ignoreLocked() {return false;}
	/**
	 * Subclasses that ignore locks also stop aborting when a lock is held.
	 */
	public boolean abortIfLocked() { return !ignoreLocked(); }

	/**
	 * Same action, but it carries on even when the nodes are locked.
	 */
	public static class IgnoreLock extends SetTransformAction {
		private static final long serialVersionUID = 1L;
		protected boolean ignoreLocked() { return true; }
		public IgnoreLock(
			DocumentEditor docEditor,
			DocumentNode [] selection,
			AffineTransform newTransform,
			boolean replace,
			Object eventKey) throws LockedException {
			super(docEditor, selection, newTransform, replace, null, eventKey);
		}
		public IgnoreLock(
			DocumentEditor docEditor,
			DocumentNode [] nodes) throws LockedException {
			super(docEditor, nodes);
		}
		public IgnoreLock(
			DocumentEditor docEditor,
			VisualMember [] selection,
			AffineTransform [] newTransform,
			boolean replace,
			Object eventKey) throws LockedException {

			super( docEditor.getActionManager().newActionContext(), selection, newTransform, replace, null, eventKey );
		}
	}
}
