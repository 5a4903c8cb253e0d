/*
 * Decides whether a thrown error can be quietly dropped instead of being shown to the user.
 * isIgnorable runs its checks in a fixed order. It first checks for NoChangeException and
 * DebuggerException, then looks for each phrase of the static list as a substring of the stack
 * trace and of toString, then inspects stack frames for painting errors, and finally looks for
 * objects removed by recent document actions. The phrase list comes from createList, which can
 * append space-separated phrases taken from the roaming preferences.
 */
package com.t4l.error;

import com.t4l.DebuggerException;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.CombinedAction;
import com.t4l.action.NoChangeException;
import com.t4l.action.RemoveAction;
import com.t4l.action.ReplaceAction;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.prefs.PreferenceManager;

import java.util.Vector;

public class IgnorableErrorHandler implements ErrorHandler
{
	/**
	 * Phrases are matched as plain substrings; some include line numbers or cut-off names, so they
	 * match only traces containing exactly that fragment.
	 */
	private static String[] list = createList();
	/**
	 * Becomes true only once the preferences actually held an ignoreErrors value; until then
	 * isIgnorable rebuilds the list on every call, so such phrases are picked up once they appear.
	 */
	private static boolean consultedPrefs = false;
  private static String[] createList()
  {
		Vector<String> v = new Vector<String>();

    v.add("java.lang.Thread.dumpStack");
    v.add("VFramePeer.installMenusNow");
    v.add("com.apple.mrj.internal.awt.frames.VFramePeer.removeMenusNow");
    v.add("BufferedInputStream.ensureOpen");
    v.add("PNGImageDecoder.produceImage");
    v.add("nl.kluivers.joris.plist.XMLPlistSerializer.plistFromData(XMLPlistSerializer.java");
		v.add("JPEGImageDecoder.readImage");
		v.add("javax.swing.plaf.basic.BasicListUI.updateLayoutState(BasicListUI.java:1154)");
		v.add("javax.swing.plaf.basic.BasicListUI.getHeight(BasicListUI.java:883)");
		v.add("apple.awt.CDropTargetContextPeer.flushEvents(CDropTargetCo");
		v.add("javax.swing.MenuSelectionManager.processMouseEvent");
		v.add("com.apple.mrj.swing.CarbonMDEF.safeEventHandler(CarbonMDEF.java:511)");
		v.add("com.apple.mrj.swing.ScreenMenu.updateItems(ScreenMenu.java:125)");
		v.add("CarbonMDEF.MenuDef");

    v.add("javax.swing.plaf.basic.BasicListUI.updateLayoutState");
		v.add("apple.laf.AquaBasicTabbedPaneUI");
		v.add("java.awt.Component.updateCursorImmediately");
		v.add("apple.laf.AquaFileView.resolveAlias");
		v.add("javax.swing.plaf.basic.BasicTableUI.paintCell");
		v.add("javax.swing.plaf.basic.BasicListUI.getHeight");
		v.add("javax.swing.plaf.basic.BasicProgressBarUI.updateSizes");
		v.add("com.t4l.swing.ScrollablePreview.calculateTransform");
		v.add("javax.swing.plaf.basic.BasicListUI.convertLocationToRow");
		v.add("javax.swing.plaf.basic.BasicListUI.paintCell");

		v.add("Non-Java exception raised");

		v.add("SubstanceComboBoxUI$ComboBoxPropertyChangeHandler$2.run");

		v.add("org.jvnet.substance");// Substance look and feel
		v.add("org.apache.batik");// Batik (SVG) library

		v.add("sun.swing.FilePane$2.repaintListSelection(");
		v.add("apple.awt.CWindow.disableFlushing");
		v.add("ch.randelshofer.quaqua.panther.filechooser.SidebarListModel.access$1800");
		v.add("org.apache.activemq.openwire.BooleanStream.writeBoolean");

		v.add("sun.lwawt.macosx.CDataTransferer.translateTransferable");
		v.add("UIDefaults.getUIError");

		v.add("com.apple.eawt.Application.getDockIconImage");
		v.add("com.sun.speech.freetts");
		v.add("apple.awt.CRenderer.copyImage");
		v.add("timeline.BasicTimelineUI.paintTrack");
		v.add("apple.awt.CAccessibility");
		v.add("at apple.awt.CWindow.displayChanged(CWindow.java:");
		v.add("Win32ShellFolder2.pidlsEqual(Win32ShellFolder2.java:");
		v.add("rootPaneChanged(LocationPaneUI");
		v.add("sun.awt.shell.ShellFolder.isFileSystemRoot");
		v.add("sun.awt.image.ImageFetcher.fetchloop");

		v.add("ScenePulseListener.pulse");

		// Extra space-separated phrases can be supplied through the preferences
		if (!consultedPrefs && PreferenceManager.roaming != null)
		{
			String extras = PreferenceManager.roaming.getString("ignoreErrors", null);
			if (extras != null)
			{
				Vector<String> extraV = new Vector<String>();
				// Splits on single spaces and skips empty pieces: "foo  bar baz" gives foo (extras
				// becomes " bar baz"), then an empty piece at index 0 that is dropped, then bar,
				// and baz comes from the leftover text after the loop.
				for (int index = extras.indexOf(' '); index != -1; index = extras.indexOf(' '))
				{
					String text = extras.substring(0, index).trim();
					if (text.length() > 0)
						extraV.add(text);
					extras = extras.substring(index+1);
				}
				String text = extras.trim();
				if (text.length() > 0)
					extraV.add(text);
				System.out.println("These phrases were added to the list of ignorable errors: " + extraV);
				consultedPrefs = true; // We only want to do this once
				v.addAll(extraV);
			}
		}

		return v.toArray(new String[v.size()]);
  }

  /**
   * A true result means the error is ignorable and needs no further handling.
   */
  public boolean handleThrowable(Object src, Throwable t)
  {
		if (isIgnorable(t))
			return true;
    return false;
  }

	public static boolean isIgnorable(Throwable t)
	{
		// Rebuilding comes before any check so that preference phrases that have become available
		// are included.
		if (!consultedPrefs)
			list = createList();

		String s = ErrorManager.getStackTrace(t);

		// Actions that changed nothing can be ignored
		if (t instanceof NoChangeException)
			return true;

		// Debugger error
		if (t instanceof DebuggerException)
		{
			// Debugger errors are always ignored but are logged only while debugging.
			if (Debugger.isDebugging())
				System.err.println("IgnorableErrorHandler: Ignoring the following " + t.getClass().getName() + " that occurred:\n" + s);
			return true;
		}

		String s2 = t.toString();
		// A phrase found in either the trace or the toString text is enough; the first match is
		// logged and ends the search.
		for (int i=0; i<list.length; i++)
			if (s.indexOf(list[i]) != -1 || s2.indexOf(list[i]) != -1)
			{
				System.err.println("IgnorableErrorHandler: Ignoring the following " + t.getClass().getName() + " that occurred:\n" + s);
				return true; // Yeah, we won't bother dialog box-ing it this time
			}

		if (isPaintingError(t))
		{
			System.err.println("IgnorableErrorHandler: Ignoring the following painting exception that occurred:\n" + s);
			return true;
		}

		if (isMissingObjectError(t))
		{
			System.err.println("IgnorableErrorHandler: Ignoring the following missing object exception that occurred:\n" + s);
			return true;
		}

		return false;
	}

	// A missing object is ignorable if one of the recent actions removed or replaced it
	private static boolean isMissingObjectError(Throwable t)
	{
		// Find out the first exception thrown
		while (t.getCause() != null)
			t = t.getCause();
		// Only the root cause is examined, so a MissingObjectException wrapped in other exceptions
		// still qualifies.
		if (t instanceof Action.MissingObjectException)
		{
			Action.MissingObjectException e = (Action.MissingObjectException) t;

			Action.ActionContext context = e.getActionContext();
			DocumentEditor docEditor = context == null ? null : context.getDocumentEditor();
			ActionManager actionManager = docEditor == null ? null : docEditor.getActionManager();
			Action[] recentActions = actionManager == null ? new Action[0] : actionManager.getRecentActions();
			// The array is non-empty only when context, editor and action manager were all found,
			// so docEditor is non-null inside this block.
			if (recentActions.length > 0)
			{
				docEditor.getCollaborationGroup().getSelf();
				// With 120 recent actions the limit is 70, so indices 119 down to 70 are checked
				// newest first; with 30 actions the limit is 0 and all are checked.
				int limit = Math.max(0, recentActions.length - 50);// Only look at the 50 most recent actions

				for (int i=recentActions.length-1; i>=limit; i--)
				{
					Action action = recentActions[i];
					if (isActionRemoving(action, e.getObjectID()))
						return true; // This action is the reason why the object is missing
				}
			}
		}
		return false;
	}

	// Checks whether the action, or any of its subactions, removes or replaces the given object
	private static boolean isActionRemoving(Action action, long missingObjectID)
	{
		// Combined actions are searched recursively, so nested combinations are reduced to their
		// leaf actions.
		if (action instanceof CombinedAction)
		{
			Action[] subactions = ((CombinedAction)action).getActions();
			for (Action sub : subactions)
				if (isActionRemoving(sub, missingObjectID))
					return true;
			return false;
		}
		else if (action instanceof RemoveAction || action instanceof ReplaceAction)
		{
			// Other kinds of action never count, even if they report changed IDs.
			long[] ids = action.getChangedObjectIDs();
			for (long id : ids)
				if (id == missingObjectID)
					return true;
		}
		return false;
	}

	// True if the error happened inside JComponent.paint without any com.t4l code from there on
	private static boolean isPaintingError(Throwable t)
	{
		StackTraceElement[] el = t.getStackTrace();
		int highestPaintIndex = -1;
		// Scans from the outermost frame inward and stops at the first JComponent.paint, which is
		// the outermost paint call.
		for (int i=el.length-1; i>=0 && highestPaintIndex == -1; i--)
			if ("javax.swing.JComponent".equals(el[i].getClassName()) && "paint".equals(el[i].getMethodName()))
				highestPaintIndex = i;
		// Checks each frame from that paint call down to the throw point; with no paint frame the
		// index is -1 and the loop does not run.
		for (int i=highestPaintIndex; i>=0 && i<el.length; i--)
			if (el[i].getClassName().startsWith("com.t4l"))
				return false;
		// For frames [0 com.x.Draw.run, 1 JComponent.paint, 2 JComponent.paint, 3
		// EventQueue.dispatch] the outer paint call is at index 2, frames 2 to 0 hold no com.t4l
		// class, and the result is true.
		return highestPaintIndex != -1;
	}
}
