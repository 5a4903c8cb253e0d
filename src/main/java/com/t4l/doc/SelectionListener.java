package com.t4l.doc;

import com.t4l.tree.DocumentNode;

/** A listener for changes in object collections possibly caused by selections.
	
*/

public interface SelectionListener
{
	/** Called when any change to the contents of object model change.  This occurs
	when an object is selected, deselected, added to the group, or removed from the group
	for example.
	<P>
		@param model The model under observation.
		@param added A group of new objects that have either been added or selected.
		@param removed A group of removed objects that have either been deleted or deselected.

	*/

	public void selectionChanged( SelectionModel model, DocumentNode[] added, DocumentNode[] removed );
}
