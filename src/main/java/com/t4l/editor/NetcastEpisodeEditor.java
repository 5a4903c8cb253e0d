package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.action.SetNetcastEpisodeAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import javax.swing.JComponent;

public 	class
NetcastEpisodeEditor
	extends Editor
{
	/* ***********************************************************************
	 *  Constants
	 * **********************************************************************/

	public static final String		NETCAST_EPISODE_EDITOR_KEY	= "netcast episode editor pointer";

	/**
	 * 	 Creates a new 'NetcastEpisodeEditor'.
	 *
	 */
	public
	NetcastEpisodeEditor(ApplicationFrame			appFrame)
	{
		super(appFrame);

		// listen to actions
		getDocumentManager().addActionListener(new ActionManagerListener() {

			Runnable updateRunnable = new Runnable() { public void run() {updateComponents();}};

			public void
			actionPerformed(ActionManagerEvent       e)
			{
				Object src = e.getSourceAction();

				if(
					(src instanceof SetNetcastEpisodeAction)
				)
					MiscAWT.invokeLater(updateRunnable);

			}
		});


		// set up pointer
		if(getDocumentManager().get(NETCAST_EPISODE_EDITOR_KEY, null) == null)
			getDocumentManager().set(NETCAST_EPISODE_EDITOR_KEY, this);

	} // NetcastEpisodeEditor()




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
	acceptsObject(DocumentNode			obj)
	{
		// A netcast or scroll pane is reduced to its channel, which counts only while one of its
		// episodes is selected.
		if(obj instanceof VisualNetcast)
			obj = ((VisualNetcast)obj).getChannel();

		if(obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane)obj).getChildAt(0);

		if(obj instanceof VisualNetcastChannel)
		{
			return ((VisualNetcastChannel)obj).getSelectedEpisode() != null;
		}

		return obj instanceof VisualNetcastEpisode;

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
		// Every selected node must be accepted, not only the leaves.
		return acceptsAllInSelection(true);
	} // acceptsSelection()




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


	public void
	setName(String			value)
	{
		set(SetNetcastEpisodeAction.TYPE_NAME,
			value);
	} // setName()


	/**
	 * Sets the episode author.
	 */
	public void
	setAuthro(String			value)
	{
		set(SetNetcastEpisodeAction.TYPE_AUTHOR,
			value);
	} // setAuthro()


	public void
	setCopyright(String			value)
	{
		set(SetNetcastEpisodeAction.TYPE_COPYRIGHT,
			value);
	} // setCopyright()


	public void
	setDescription(String			value)
	{
		set(SetNetcastEpisodeAction.TYPE_DESCRIPTION,
			value);
	} // setDescription()


	public void
	setNetcastLink(String			value)
	{
		set(SetNetcastEpisodeAction.TYPE_NETCASTLINK,
			value);
	} // setNetcastLink()


	public void
	setPubdate(String			value)
	{
		set(SetNetcastEpisodeAction.TYPE_PUBDATE,
			value);
	} // setPubdate()



	/**
	 * Leaves the call with no effect on an empty selection or a rejected lead; any exception from
	 * building or performing the action is printed, not thrown.
	 */
	private void
	set(int						type,
		String					value)
	{
		DocumentEditor			docEditor		= getDocumentEditor();
		DocumentNode[]			objs			=
			selectionModel.getSelection();

		if(objs.length < 1)
			return;

		DocumentNode				lead		= selectionModel.getLeadingSelection();

		if(!acceptsObject(lead))
			return;

		try
		{
			Long				key					= new Long(System.currentTimeMillis());
			SetNetcastEpisodeAction		setAction	=
				new SetNetcastEpisodeAction(
						docEditor.getActionManager().newActionContext(),
						objs,
						type,
						value,
						key);

			docEditor.getActionManager().perform(setAction);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	} // set()


	protected void
	removeEpisode()
	{
		DocumentEditor			docEditor		= getDocumentEditor();
		DocumentNode[]			objs			=
			selectionModel.getSelection();

		if(objs.length < 1)
			return;

		DocumentNode				lead		= selectionModel.getLeadingSelection();

		if(!acceptsObject(lead))
			return;

		VisualNetcastChannel	channel			= null;
		VisualNetcastEpisode	episode			= null;

		// This order unwraps the scroll pane before the netcast step, which differs from
		// acceptsObject, where the netcast is unwrapped first.
		if(lead instanceof VisualScrollPane)
			lead		= ((VisualScrollPane)lead).getChildAt(0);

		if(lead instanceof VisualNetcast)
			lead		= (DocumentNode)((VisualNetcast)lead).getChannel();

		if(lead instanceof VisualNetcastChannel)
			channel		= (VisualNetcastChannel)lead;

		if(channel != null)
			episode		= channel.getSelectedEpisode();

		// Nothing is removed unless the resolved channel has a selected episode; a lead that is
		// itself an episode never sets the channel, so it returns here.
		if(episode == null)
			return;

		try
		{
			RemoveAction		action	= new RemoveAction(
										docEditor.getActionManager().newActionContext(),
										new DocumentNode[] {episode});
			VisualScrollPane		sp		= (VisualScrollPane)channel.getParent();
			VisualNetcast			e		= (VisualNetcast)sp.getParent();

			// After removal the selection moves to the channel and its enclosing containers.
			action.setSelectionAfterAction(new DocumentNode[] {channel, sp, e});
			docEditor.getActionManager().perform(action);
		}
		catch(LockedException e)
		{
			e.printStackTrace();
		}

	} // removeEpisode()


	public UpdateModel
	createUpdateModel()
	{
		return new DefaultUpdateModel(
				this,
				new Class[] {
						SetNetcastEpisodeAction.class,
						RemoveAction.class
				});
	} // createUpdateModel()



} // NetcastEpisodeEditor
