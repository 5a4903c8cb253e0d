package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetNetcastAction;
import com.t4l.visual.netcast.VisualNetcast;

import javax.swing.JComponent;

/**
 * 	'NetcastEditor' is a specialized editor for actions dealing with VisualNetcast
 * 	subclasses.
 */
public	class
NetcastEditor
	extends Editor
{
	/**
	 * 	 Creates a new 'NetcastEditor'.
	 *
	 */
	public
	NetcastEditor(ApplicationFrame		appFrame)
	{
		super(appFrame);
	} // NetcastEditor()




	/* ***********************************************************************
	 *  Public methods
	 * **********************************************************************/

	/**
	 * Determines if the specified document node is a part of/is accepted by
	 * this editor or not.
	 *
	 * @param obj The document node in question.
	 *
	 * @return 'true' if 'obj' is accepted by this editor, 'false' otherwise.
	 */
	public boolean
	acceptsObject(DocumentNode		obj)
	{
		if(obj instanceof VisualNetcast )
			return true;

		// Unlike the channel editor, a null obj reaches this line and throws NullPointerException.
		DocumentNode			node	= obj;

		if(node.isDescendantOf(VisualNetcast.class))
			return true;

		return false;
	} // acceptsObject()


	public JComponent[][]
	getComponents()
	{
		return new JComponent[][] {
			new JComponent[]{}
			};
	} // getComponents()


	/**
	 * Determines if the selection is valid for this editor or not.  This is
	 * purely a convenience method which includes checking if all traversable nodes
	 * and the leading selection is accepted by this editor.
	 *
	 * @return 'true' if the selection is accepted by this editor, 'false' otherwise.
	 */
	public boolean
	acceptsSelection()
	{
		// The argument true also requires the leading selection to be accepted, per the comment
		// above.
		return acceptsLeafNodesInSelection(true);
	} // acceptsSelection()



	/**
	 * Maps each selected node to its nearest VisualNetcast ancestor; nodes with none are dropped.
	 * Two nodes under the same netcast give duplicate entries. For example, a selection of
	 * [episode, unrelated, channel] in one netcast returns that netcast twice.
	 */
	public VisualNetcast[]
	getNetcasts()
	{
		DocumentEditor			docEditor	= getDocumentEditor();
		Object[]				obj			= docEditor.getSelectionModel().getSelection();
		int						ctr			= 0;
		DocumentNode				v			= null;

		// Reuses the selection array in place, holding the found netcast or null for each entry,
		// so the second pass can size and fill the result.
		for(int i = 0; i < obj.length; i++)
		{
			for(v = (DocumentNode)obj[i];
				(v != null)
				&&
				(!(v instanceof VisualNetcast));
				v = v.getParent())
				;

			if(v != null)
			{
				obj[i]		=  v;
				ctr++;
			}
			else
				obj[i]		= null;
		}

		VisualNetcast[]				netcasts		= new VisualNetcast[ctr];

		ctr = 0;
		for(int i = 0; i < obj.length; i++)
			if(obj[i] != null)
				netcasts[ctr++]	= (VisualNetcast)obj[i];

		return netcasts;

	} // getNetcasts()



	/* ***********************************************************************
	 *  Protected methods
	 * **********************************************************************/

	/**
	 * Called when this editor's 'updateComponents()' method is called and
	 * the builtin 'Editor' 'updateComponents()' method determines that
	 * this editor should accept the current selection.
	 */
	public void
	updateComponents()
	{
	} // updateComponents()




	/**
	 * Applies the flag to every selected node once the leading selection is accepted; the cast
	 * assumes the selection model returns a DocumentNode array.
	 */
	protected void
	setSubscriptionLinksVisible(boolean			v)
	{
		DocumentEditor			docEditor		= getDocumentEditor();
		DocumentNode[]			objs			=
			docEditor.getSelectionModel().getSelection();

		if(objs.length < 1)
			return;

		DocumentNode				lead		= selectionModel.getLeadingSelection();

		if(!acceptsObject(lead))
			return;

		try
		{
			// The time in milliseconds serves as the action key, the same as the other editors.
			Long				key					= new Long(System.currentTimeMillis());
			SetNetcastAction		setAction			=
				new SetNetcastAction(
					docEditor.getActionManager().newActionContext(),
					objs,
					v,
					key);

			docEditor.getActionManager().perform(setAction);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	} // setSubscriptionLinksVisible()

	public UpdateModel
	createUpdateModel()
	{
		return new DefaultUpdateModel(
				this,
				new Class[] {
					SetNetcastAction.class
					});
	} // createUpdateModel()


} // NetcastEditor
