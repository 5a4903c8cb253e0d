/*
 * Edits the channel properties of netcast document nodes by wrapping each change in a
 * SetNetcastChannelAction and running it through the document editor's action manager. A node is
 * accepted if it, or any ancestor, is a netcast, channel or episode. A selected scroll pane is
 * judged by its first child. A listener registered in the constructor queues updateComponents
 * after add, set-channel and remove actions. Adding an episode runs on a new thread under a
 * cancellable task description, while removal runs on the caller's thread. Afterwards, removal
 * selects the episode's channel, scroll pane and netcast.
 */
package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.action.SetNetcastChannelAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import javax.swing.JComponent;

public 	class
NetcastChannelEditor
	extends Editor
{
	public
	NetcastChannelEditor(ApplicationFrame appFrame)
	{
		super(appFrame);

		// listen to actions
		getDocumentManager().addActionListener(new ActionManagerListener() {

			// Built once per listener, so every queued update reuses this same Runnable.
			Runnable updateRunnable = new Runnable() { public void run() {updateComponents();}};

			public void
			actionPerformed(ActionManagerEvent       e)
			{
				Object src = e.getSourceAction();

				// Only these three action types trigger a refresh, and it is queued through
				// MiscAWT.invokeLater instead of running inside the action manager's callback.
				if(
					(src instanceof AddAction)
					||
					(src instanceof SetNetcastChannelAction)
					||
					(src instanceof RemoveAction)
				)
					MiscAWT.invokeLater(updateRunnable);

			}
		});
	}


	public boolean
	acceptsObject(DocumentNode       obj)
	{
		// Climbs getParent until null, so a node nested anywhere below a netcast, channel or
		// episode passes. A null argument returns false at once.
		for(; obj != null; obj = obj.getParent())
		{
			if(
				(obj instanceof VisualNetcast)
				||
				(obj instanceof VisualNetcastChannel)
				||
				(obj instanceof VisualNetcastEpisode)
			)
				return true;
		}

		return false;
	}


	public JComponent[][]
	getComponents()
	{
		return new JComponent[][] {
			new JComponent[]{}
			};
	} // getComponents()


	public boolean
	acceptsSelection()
	{
		DocumentNode[] obj = getSelectionModel().getSelection();

		for(int i = 0; i < obj.length; i++)
		{
			// The scroll pane is swapped for its first child in this array slot before the test.
			if(obj[i] instanceof VisualScrollPane)
				obj[i]					 =	((VisualScrollPane)obj[i]).getChildAt(0);

			if(!acceptsObject(obj[i]))
				return false;
		}

		// The loop never fails on an empty selection, so this length check is what rejects it.
		return obj.length > 0;
	}


	public void
	updateComponents()
	{
	} // updateComponents()


	public void
	setName(String			value)
	{
		set(SetNetcastChannelAction.TYPE_NAME,
			value);
	} // setName()


	public void
	setPublishType(String			value)
	{
		set(SetNetcastChannelAction.TYPE_PUBLISH_TYPE,
			value);
	} // setPublishType()


	public void
	setAuthor(String			value)
	{
		set(SetNetcastChannelAction.TYPE_AUTHOR,
			value);
	} // setAuthor()


	public void
	setCopyright(String			value)
	{
		set(SetNetcastChannelAction.TYPE_COPYRIGHT,
			value);
	} // setCopyright()


	public void
	setDescription(String			value)
	{
		set(SetNetcastChannelAction.TYPE_DESCRIPTION,
			value);
	} // setDescription()


	public void
	setNetcastImage(String			value)
	{
		set(SetNetcastChannelAction.TYPE_NETCASTIMAGE,
			value);
	} // setNetcastImage()


	public void
	setNetcastLink(String			value)
	{
		set(SetNetcastChannelAction.TYPE_NETCASTLINK,
			value);
	} // setNetcastLink()


	public void
	setEmail(String			value)
	{
		set(SetNetcastChannelAction.TYPE_EMAIL,
			value);
	} // setEmail()


	public void
	setPubdate(String			value)
	{
		set(SetNetcastChannelAction.TYPE_PUBDATE,
			value);
	} // setPubdate()



	private void
	set(int						type,
		String					value)
	{
		DocumentEditor			docEditor		= getDocumentEditor();
		Object[]				objs					= selectionModel.getSelection();

		if(objs.length < 1)
			return;

		// A non-empty selection is still ignored unless the inherited check accepts its leading
		// node.
		if(!acceptsLeadingSelection())
			return;

		try
		{
			Long				key					= new Long(System.currentTimeMillis());
			SetNetcastChannelAction		setAction	=
				new SetNetcastChannelAction(
						docEditor.getActionManager().newActionContext(),
						objs,
						type,
						value,
						key);

			// Failures while building or performing the action are printed and not rethrown, so
			// callers of the setters never see them.
			docEditor.getActionManager().perform(setAction);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	} // set()


	public Editor.UpdateModel
	createUpdateModel()
	{
		// Lists the same three action classes that the constructor's listener reacts to.
		return new DefaultUpdateModel(
			this,
			new Class[] {
				SetNetcastChannelAction.class,
				AddAction.class,
				RemoveAction.class
				});
	} // createUpdateModel()






	protected void
	addEpisode(VisualNetcastChannel			channel,
			   VisualNetcastEpisode			episode)
	{
		// The add runs on its own thread, so the caller returns before the episode is inserted.
		Thread				thread	= new Thread() {
			public void run() {

				String						text			=
					Strings.Get("netcastChannelEditor.addResource.dialogMessage", episode.getName());
				String						title			=
					Strings.Get("netcastChannelEditor.addResource.dialogTitle");
				TaskDescription				taskDescription	=
					appFrame.createTaskDescription(
							text,
							title);
				DocumentEditor				docEditor	= getDocumentEditor();

				try
				{
					// The action is built before the cancellation check, so a cancelled task
					// returns before perform.
					AddAction				action		=
							new AddAction(
								docEditor.getActionManager().newActionContext(),
								channel,
								episode,
								0,
								false,
								AddAction.AddType.NORMAL);

					// Check for cancelledness
					if(taskDescription.isCancelled())
						return;

					// Add episode
					docEditor.getActionManager().perform(action);
					// Blocks this worker thread on the action's ID, so the task is finished only
					// after the wait returns.
					docEditor.getActionManager().waitForAction(action.getActionID());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Runs after success or after a printed exception, but a task already
					// cancelled is left as is.
					if(!taskDescription.isCancelled())
						taskDescription.finish();
				}
			}
		};

		thread.start();

	} // addEpisode()


	protected void
	removeEpisode(VisualNetcastEpisode			episode)
	{
		DocumentEditor		docEditor		= getDocumentEditor();

		try
		{
			RemoveAction		action	= new RemoveAction(
										docEditor.getActionManager().newActionContext(),
										new DocumentNode[] {episode});
			// Requires the tree shape episode, then channel, then scroll pane, then netcast. Any
			// other shape fails at these casts.
			VisualNetcastChannel	c		= (VisualNetcastChannel)episode.getParent();
			VisualScrollPane		sp		= (VisualScrollPane)c.getParent();
			VisualNetcast			e		= (VisualNetcast)sp.getParent();

			// After the removal, the channel, scroll pane and netcast that held the episode become
			// the selection.
			action.setSelectionAfterAction(new DocumentNode[] {c, sp, e});
			docEditor.getActionManager().perform(action);
		}
		catch(LockedException e)
		{
			e.printStackTrace();
		}

	} // removeEpisode()



	protected VisualNetcastChannel
	getChannel()
	{
		DocumentEditor			docEditor	= getDocumentEditor();
		Object[]				objs		= selectionModel.getSelection();

		if(objs.length < 1)
			return null;

		// Only the leading node decides the result; other selected nodes are ignored.
		DocumentNode				lead		= selectionModel.getLeadingSelection();

		if(!acceptsObject(lead))
			return null;

		// A netcast or episode maps to its channel. Any other accepted node, such as a descendant
		// of an episode, is reported on stderr and yields null.
		if(lead instanceof VisualNetcast)
			lead	= ((VisualNetcast)lead).getChannel();

		if(lead instanceof VisualNetcastEpisode)
			lead	= ((VisualNetcastEpisode)lead).getChannel();

		if(!(lead instanceof VisualNetcastChannel))
		{
			System.err.println("Expecting a VisualNetcastChannel, but I got a " + lead);
			return null;
		}

		return (VisualNetcastChannel)lead;

	} // getChannel()




} // class NetcastChannelEditor
