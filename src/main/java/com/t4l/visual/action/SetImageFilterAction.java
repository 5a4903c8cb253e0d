/*
 * Applies one image filter to the looks of visual members as an undoable action. doWork gathers
 * the targets: members passed directly, plus the direct VisualMember children of every canvas in
 * any canvas group passed. On its first run it records each member's DEFAULT-look filter, then
 * puts a clone of the requested filter into the DEFAULT, PRESSED and ROLLOVER looks. undoWork
 * gathers the same targets and writes the recorded filter back into all three looks. When built as
 * global, both directions end by rebuilding thumbnails and caches for every canvas, and
 * concatenateAfter carries the earliest recorded filters forward.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class SetImageFilterAction
	extends Action
{
	/**
	 * doWork and undoWork both iterate this array, so a state added here is changed and restored
	 * together.
	 */
	private static VisualMember.MouseState[] mouseStates =
	{VisualMember.MouseState.DEFAULT, VisualMember.MouseState.PRESSED, VisualMember.MouseState.ROLLOVER};
	MultiFilter newFilter = null;
	/**
	 * Keyed by member ID, the filter each member's DEFAULT look had before the first doWork; null
	 * until then, and undo writes this one filter into all three states.
	 */
	Map<Long,MultiFilter> oldFilters;
	/**
	 * Only the DocumentNode constructors set this; when true, isVCPCacheDirty reports true and
	 * both doWork and undoWork recache every canvas.
	 */
	boolean globalFilter = false;
	boolean runInAWT = true;

	public SetImageFilterAction(InitiatingActionContext context, Object[] obs, MultiFilter filter, boolean runInAWT)
		throws LockedException
	{
		this(context, obs, filter, null, runInAWT);
	}
	
	public SetImageFilterAction(InitiatingActionContext context, Object[] obs, MultiFilter filter, Object eventKey, boolean runInAWT)
		throws LockedException
	{
		// Objects that are not VisualMembers are dropped here, so this constructor's changed
		// objects are only members, never canvas groups.
		super(context, isolateVisualMemberObjects(obs), eventKey);
		// Cloned so later edits to the caller's filter cannot change what a redo applies.
		newFilter = (MultiFilter)filter.clone();
		this.runInAWT = runInAWT;
	}

	public SetImageFilterAction(InitiatingActionContext context, DocumentNode[] obs, MultiFilter filter, boolean global, boolean runInAWT)
		throws LockedException
	{
		this(context, obs, filter, global, null, runInAWT);
	}

	public SetImageFilterAction(InitiatingActionContext context, DocumentNode[] obs, MultiFilter filter, boolean global, Object eventKey, boolean runInAWT)
		throws LockedException
	{
		super(context, obs, eventKey);
		newFilter = (MultiFilter)filter.clone();
		globalFilter = global;
		this.runInAWT = runInAWT;
	}

	public void normalize(ActionContext context)
		throws LockedException
	{
		super.normalize(context);
		setSelectionAfterAction(getSelectionBeforeAction(context));
	}

	public boolean shouldRunInsideAWT(ActionContext context) { return runInAWT; }

	public boolean isVCPCacheDirty() { return globalFilter; }

	protected void doWork(ActionContext context, TaskDescription task)
		throws Exception
	{
		ArrayList<VisualMember> membersForFiltering = new ArrayList<VisualMember>();
		DocumentNode[] obs = getChangedObjects(context);
		for (int i = 0, n = obs.length; i < n; i++)
		{
			Object ob = obs[i];
			// A canvas group expands only to the immediate VisualMember children of each canvas it
			// returns; deeper descendants are not reached.
			if (ob instanceof VisualMember)
				membersForFiltering.add((VisualMember)ob);
			else if (ob instanceof VisualCanvasGroup)
				for (VisualCanvas vc : ((VisualCanvasGroup)ob).getAllCanvases())
					for (int j = 0; j < vc.getChildCount(); j++)
					{
						DocumentNode kid = vc.getChildAt(j);
						if (kid instanceof VisualMember)
							membersForFiltering.add((VisualMember)kid);
					}
		}

		boolean firstTime = false;
		// A null map marks the first run; a redo after undo finds it set and keeps the original
		// snapshot instead of recording the filter this action applied.
		if (oldFilters == null)
		{
			oldFilters = new Hashtable<Long,MultiFilter>();
			firstTime = true;
		}

		for (VisualMember member : membersForFiltering)
		{
			if (firstTime)
			{
				long key = member.getID();
				MultiFilter mf = member.getLook(VisualMember.MouseState.DEFAULT).getImageFilter().createMultiFilter();
				// Stored as a clone so later changes to the member's look cannot alter the
				// snapshot.
				oldFilters.put(new Long(key), (MultiFilter)mf.clone());
			}

			for (VisualMember.MouseState state : mouseStates)
			{
				// The look is cloned, changed and handed back through setLook rather than edited
				// in place.
				Look look = (Look)member.getLook(state).clone();
				look.getImageFilter().setFilter(newFilter);
				member.setLook(state, look);
			}
		}
		if (globalFilter)
			recacheEverything(context);
	}

	protected void undoWork(ActionContext context, TaskDescription task)
		throws Exception
	{
		ArrayList<VisualMember> membersForFiltering = new ArrayList<VisualMember>();
		DocumentNode[] obs = getChangedObjects(context);
		for (int i = 0, n = obs.length; i < n; i++)
		{
			Object ob = obs[i];
			if (ob instanceof VisualMember)
				membersForFiltering.add((VisualMember)ob);
			else if (ob instanceof VisualCanvasGroup)
			{
				for (VisualCanvas vc : ((VisualCanvasGroup)ob).getAllCanvases())
					for (int j = 0; j < vc.getChildCount(); j++)
					{
						DocumentNode kid = vc.getChildAt(j);
						if (kid instanceof VisualMember)
							membersForFiltering.add((VisualMember)kid);
					}
			}
		}
		for (VisualMember member : membersForFiltering)
		{
			for (VisualMember.MouseState mouseState : mouseStates)
			{
				Look look = (Look)member.getLook(mouseState).clone();
				LookImageFilter lif = look.getImageFilter();
				MultiFilter mf = oldFilters.get(member.getID());
				lif.setFilter(mf);
				member.setLook(mouseState, look); 
			}
		}
		if (globalFilter)
			recacheEverything(context);
	}

	/**
	 * Returns silently unless the editor's root frame is an ApplicationFrame. Each canvas is
	 * uncached, gets a fresh thumbnail, is recached only if it was cached before, and has every
	 * member marked dirty; the canvas panel cache is then cleared and repainted.
	 */
	private void recacheEverything(ActionContext context)
	{
		ApplicationFrame af = null;
		if (context.getDocumentEditor().getRootFrame() instanceof ApplicationFrame)
			af = (ApplicationFrame)context.getDocumentEditor().getRootFrame();
		if (af == null)
			return;

		TaskDescription task = af.createTaskDescription(0, 100, Strings.Get("SetImageFilterAction.ChromaKey"), Strings.Get("SetImageFilterAction.ChromaKeyTitle"));

		VisualCanvasGroup root = af.getCanvas().getVisualRoot();
		Vector<VisualCanvas> v = flattenGroup(root);
		// With three canvases the maximum is 3; if progress starts at 0, the note reads ": 1",
		// then ": 2", and the third canvas switches to the indeterminate plain note instead of
		// showing 3.
		if (v.size() < 2)
			task.setIndeterminate(true);
		else
			task.setMaximum(v.size());
		for (int i = 0; i < v.size(); i++)
		{
			VisualCanvas vc = v.get(i);
			// Read before uncache so the cached state can be put back after the thumbnail is
			// rebuilt.
			boolean cached = vc.isCached();
			vc.clearThumbnails();
			int prog = task.getProgress() + 1;
			if (prog == task.getMaximum())
			{
				task.setNote(Strings.Get("SetImageFilterAction.ChromaKey"));
				task.setIndeterminate(true);
			}
			else
			{
				task.setNote(Strings.Get("SetImageFilterAction.ChromaKey") + ": " + prog);
				task.setProgress(prog);
			}
			vc.uncache();
			vc.guaranteeThumbnail(null);
			if (cached)
				vc.cache();
			VisualMember[] kids = vc.getMembers();
			for (int j = 0; j < kids.length; j++)
				kids[j].setDirty(true);
		}
		af.getVisualCanvasPanel().clearCache();
		af.getVisualCanvasPanel().repaint();
		task.finish();
	}

	/**
	 * Depth-first in child order: nested groups are expanded in place, and children that are
	 * neither groups nor canvases are skipped.
	 */
	private Vector<VisualCanvas> flattenGroup(VisualCanvasGroup g)
	{
		Vector<VisualCanvas> ret = new Vector<VisualCanvas>();
		for (int i = 0; i < g.getChildCount(); i++)
		{
			Object c = (Object)g.getChildAt(i);
			if (c instanceof VisualCanvasGroup)
			{
				Vector<VisualCanvas> v = flattenGroup((VisualCanvasGroup)c);
				ret.addAll(v);
			}
			else if (c instanceof VisualCanvas)
			{
				ret.add((VisualCanvas)c);
			}
		}
		return ret;
	}
	
	protected boolean concatenateAfter(ActionContext context, Action earlierAction)
	{
		// Inheriting the earlier action's snapshot lets one undo return to the filters before the
		// earlier action; it always reports that the merge succeeded.
		SetImageFilterAction earlier = (SetImageFilterAction)earlierAction;
		this.oldFilters = earlier.oldFilters;
		return true;
	}

	/**
	 * Counts first, then fills, so the array is exactly sized and keeps input order; empty input
	 * or no members gives an empty array.
	 */
	public static VisualMember[] isolateVisualMemberObjects(Object[] obj)
	{
		int c = 0;
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualMember)
				c++;
		VisualMember[] p = new VisualMember[c];
		c = 0;
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualMember)
				p[c++] = (VisualMember)obj[i];
		return p;
	}
}
