/*
 * Merges several editors into one, forwarding menu, locale, inspector, selection and visibility
 * calls to each member editor in the order given. The constructor drops null entries, takes the
 * application frame from the first non-null one, and builds workspaceModes as an ordered union of
 * the members' modes. The component grid is built lazily by the first call to getComponents or
 * updateComponents and then cached, so member rows are read only once.
 */
package com.t4l.editor;

import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.NotNullPredicate;

public class CompoundObjectEditor extends Editor {

	/**
	 * Non-null member editors in their original order; every forwarding loop walks this array.
	 */
	Editor[] list;
	/**
	 * Cached concatenation of all member rows; null until first requested.
	 */
	protected JComponent[][] myComponents;

	public CompoundObjectEditor(Editor[] editors) {
		// The super call must come first, so the frame is read from the raw array before nulls are
		// removed; if every entry is null this throws NullPointerException.
		super(getApplicationFrame(editors));
		editors = getNonNullEditors(editors);
		list = new Editor[editors.length];
		System.arraycopy(editors, 0, list, 0, editors.length);
		
		// Ordered union of the members' modes, compared with equals: members with modes {A, B} and
		// {B, C} give {A, B, C}.
		Vector<ScrollablePreview.WorkspaceMode> modes = new Vector<ScrollablePreview.WorkspaceMode>();
		
		for (int i = 0; i < editors.length; i++) {
			
			for (int m = 0; m < editors[i].workspaceModes.length; m++) {
				
				ScrollablePreview.WorkspaceMode mode = editors[i].workspaceModes[m];
				
				if (!modes.contains(mode)) {
					modes.add(mode);
				}
				
			}
			
		}
		
		workspaceModes = new ScrollablePreview.WorkspaceMode[modes.size()];
		
		for (int i = 0; i < modes.size(); i++) {
			workspaceModes[i] = modes.get(i);
		}

	}
	
	/**
	 * Scans for the first non-null editor and returns its frame; an empty or all-null array throws
	 * NullPointerException.
	 */
	private static ApplicationFrame getApplicationFrame(Editor[] editors) {
		
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null) {
				return editors[i].appFrame;
			}
		}
		
		throw new NullPointerException("No non-null editors were present.");
	}

	@Override
	public boolean shouldShow() {
		
		return super.shouldShow();
		
	}
	
	@Override
	public UpdateModel createUpdateModel() {
		return null;
	}

	private static Editor[] getNonNullEditors(Editor[] e) {
		// The list is copied into a LinkedList because the list from Arrays.asList has a fixed
		// size, and filter must remove elements; the surviving editors keep their order.
		List list = new LinkedList(Arrays.asList(e));
		CollectionUtils.filter(list, NotNullPredicate.INSTANCE);
		return (Editor[]) list.toArray(new Editor[0]);
	}

	/**
	 * Stacks each editor's rows one after another: editors with 2 and 3 rows give 5 rows; the row
	 * arrays themselves are reused, not copied.
	 */
	protected JComponent[][] getComponents(Editor[] e) {
		Vector rows = new Vector();
		for (int i = 0; i < e.length; i++) {
			JComponent[][] comps = e[i].getComponents();
			for (int j = 0; j < comps.length; j++) {
				rows.add(comps[j]);
			}
		}
		return (JComponent[][]) rows.toArray(new JComponent[rows.size()][]);
	}

	public CompoundObjectEditor(Editor e1, Editor e2) {
		this(new Editor[] { e1, e2 });
	}

	public CompoundObjectEditor(Editor e1, Editor e2, Editor e3) {
		this(new Editor[] { e1, e2, e3 });
	}

	public CompoundObjectEditor(Editor e1, Editor e2, Editor e3, Editor e4) {
		this(new Editor[] { e1, e2, e3, e4 });
	}

	public CompoundObjectEditor(Editor e1, Editor e2, Editor e3, Editor e4,
			Editor e5) {
		this(new Editor[] { e1, e2, e3, e4, e5 });
	}

	public void updateComponents() {
		// The cache is built before delegating, so it reflects the member rows as they were at
		// first call.
		if (myComponents == null) {
			myComponents = getComponents(list);
		}
		for (int i = 0; i < list.length; i++) {
			list[i].updateComponents();
		}
	}

	public JComponent[][] getComponents() {
		if (myComponents == null) {
			myComponents = getComponents(list);
		}
		return myComponents;
	}

	public Editor[] getEditors() {
		return list;
	}

	/**
	 * Only members whose shouldShow is true add menu items, while contextual menus and locale
	 * changes go to every member.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		
		for (int i = 0; i < list.length; i++) {
			
			if (list[i].shouldShow()) {
				list[i].updateObjectMenu(objectMenu);
			}
		}
	}

	public void updateContextualMenu(JPopupMenu menu,
			DocumentNode clickedObject, Point2D docLocation) {
		for (int i = 0; i < list.length; i++) {
			list[i].updateContextualMenu(menu, clickedObject, docLocation);
		}
	}

	public void updateEditorLocale(Locale locale) {
		for (int i = 0; i < list.length; i++) {
			list[i].updateEditorLocale(locale);
		}
	}

	public boolean showForObject() {
		boolean hit = false;

		boolean returnValue = false;

		// Shows the component rows of each member whose shouldShow is true and hides those of the
		// rest.
		for (int i = 0; i < list.length; i++) {
			JComponent[][] comp = list[i].getComponents();
			if (list[i].shouldShow()) {
				if (!hit) {
					hit = true;
				}
				setVisible(comp, true);
			}
			else {
				setVisible(comp, false);
			}
		}

		return returnValue;

	}

	private void setVisible(JComponent[][] comp, boolean v) {
		for (int y = 0; y < comp.length; y++) {
			for (int x = 0; x < comp[y].length; x++) {
				// Null cells are skipped, and setVisible is called only when the state actually
				// changes.
				if (comp[y][x] != null && comp[y][x].isVisible() != v) {
					comp[y][x].setVisible(v);
				}
			}
		}
	}

	public boolean acceptsSelection() {
		boolean returnVal = false;

		// True if any member accepts; the loop does not stop early, so every member is asked.
		for (int i = 0; i < list.length; i++) {
			if (list[i].acceptsSelection()) {
				returnVal = true;
			}
		}

		return returnVal;
	}

	public boolean addToInspector(InspectorLayout layout) {
		boolean returnValue = false;

						
		// Only shown members are added to the layout; the result is true if at least one of them
		// added something.
		for (int i = 0; i < list.length; i++) {
			if (list[i].shouldShow()) {
				if (list[i].addToInspector(layout)) {
					returnValue = true;
				}
			}
		}

		return returnValue;
	}
	
	public boolean acceptsObject(DocumentNode obj) {
		boolean returnVal = false;

		// True if any member accepts the object; every member is queried.
		for (int i = 0; i < list.length; i++) {
			if (list[i].acceptsObject(obj)) {
				returnVal = true;
			}
		}

		return returnVal;
	}
	
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append('[');
		for (Editor e : list) {
			sb.append(e.toString());
			sb.append(',');
		}
		sb.append(']');
		return sb.toString();
	}

}
