/*
 * Runs one copy to the system clipboard, either on its own thread or inline, as chosen by
 * ClipboardManager.postClipboardContents. run first filters the object: Stats walks lists, arrays
 * and DocumentNode trees and groups the nodes by class, and when more than one VisualCanvas is
 * found only the first one is committed. The result then goes to
 * ClipboardManager.setClipboardContents, ClipboardManager.javaObjects is cleared if it still
 * points at the committed data, and a control update is queued for the owning frame.
 */
package com.t4l.datatransfer;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

class CopyThread extends Thread {
	Object obj;
	ApplicationFrame<?> applicationFrame = null;

	public CopyThread(Object obj, ApplicationFrame<?> applicationFrame) {
		this.obj = obj;
		this.applicationFrame = applicationFrame;
	}

	public CopyThread(Object obj) {
		this.obj = obj;
	}

	private static class Stats {

		/**
		 * Keyed by the node's own class and by each superclass below DocumentNode; a node of class
		 * B extending A extending DocumentNode is listed under both B and A.
		 */
		Map<Class<? extends DocumentNode>, List<DocumentNode>> map = new Hashtable<Class<? extends DocumentNode>, List<DocumentNode>>();

		int maxChildCount;

		public Stats(int maxChildCount) {
			this.maxChildCount = maxChildCount;
		}

		/**
		 * Recursively walks through [src], recording each [DocumentNode] under its own class and every superclass
		 * below [DocumentNode] in the [map]. [List]s, arrays and the children of a [DocumentNode] are walked as well.
		 *
		 * @param src
		 */
		public synchronized void count(Object src) {
			if (src instanceof List) {
				List list = (List) src;
				for (Object e : list) {
					count(e);
				}
			} else if (src instanceof Object[]) {
				Object[] array = (Object[]) src;
				for (Object e : array) {
					count(e);
				}
			} else if (src instanceof DocumentNode) {

				DocumentNode node = (DocumentNode) src;
				Class<? extends DocumentNode> type = node.getClass();

				while (type != null) {
					List<DocumentNode> list = map.get(type);
					if (list == null) {
						list = new Vector<DocumentNode>();
						map.put(type, list);
					}
					// Each list holds at most maxChildCount nodes, so a size equal to the cap
					// means that many or more, which is how toString reports it.
					if (list.size() < maxChildCount) {
						list.add(node);
					}
					// continue up the chain...
					Class superClass = type.getSuperclass();
					// The walk stops before DocumentNode itself, so DocumentNode.class is never a
					// key.
					if (superClass.equals(DocumentNode.class)) {
						type = null;
					} else {
						type = (Class<? extends DocumentNode>) superClass;
					}
				}

				for (int q = 0; q < node.getChildCount(); q++) {
					count(node.getChildAt(q));
				}
			}
		}

		public synchronized String toString() {

			StringBuffer sb = new StringBuffer("Stats[ ");
			for (Iterator<Class<? extends DocumentNode>> iter = map.keySet().iterator(); iter.hasNext();) {
				Class<? extends DocumentNode> key = iter.next();
				List<DocumentNode> list = map.get(key);
				int size = list.size();
				if (size == maxChildCount) {
					sb.append(key.getName() + "=" + maxChildCount + " (or more)");
				} else {
					sb.append(key.getName() + "=" + list.size());
				}
				if (iter.hasNext())
					sb.append(", ");
			}
			sb.append(" ]");
			return sb.toString();
		}

		public int getCount(Class<? extends DocumentNode> type) {
			List<DocumentNode> list = map.get(type);
			if (list == null) {
				return 0;
			} else
				return list.size();
		}

		public <T> T[] get(Class<T> type) {
			List<DocumentNode> list = map.get(type);
			T[] array = (T[]) Array.newInstance(type, list.size());
			list.toArray(array);
			return array;
		}
	}

	/**
	 * Controls logging of the Stats summary: false when there are no roaming preferences,
	 * otherwise the ClipboardManager.copyOutput preference, which defaults to true.
	 */
	boolean output = PreferenceManager.roaming == null ? false : PreferenceManager.roaming.getBoolean(
			"ClipboardManager.copyOutput", true);

	private Object filter(Object incoming) {
		Stats stats = new Stats(100);
		stats.count(incoming);
		if (output) {
			System.out.println("ClipboardManager.Stats = " + stats);
		}
		// With filter's cap of 100, a count of 100 here may stand for more canvases; the array
		// holds the first ones met in walk order.
		if (stats.getCount(VisualCanvas.class) > 1) {

			// several canvases were found: only the first one is copied

			VisualCanvas[] canvases = stats.get(VisualCanvas.class);

			return canvases[0];
		}

		return incoming;
	}

	public void run() {

		// heuristics to decide what part of the copied tree is really sent out
		Object dataToCommit = filter(obj);
		ClipboardManager.setClipboardContents(dataToCommit);

		// Cleared only while the field still refers to the committed data; if filter picked one
		// canvas, or a later post replaced the field, it is left alone.
		if (ClipboardManager.javaObjects == dataToCommit) {
			ClipboardManager.javaObjects = null;
		}

		if (applicationFrame != null) {
			Runnable updateMenusRunnable = new Runnable() {
				public void run() {
					applicationFrame.updateControls();
				}
			};
			MiscAWT.invokeLater(updateMenusRunnable);
		}
	}
}
