/*
 * Aligns or evenly distributes the selected visual members from a set of menu items. One shared
 * listener maps each item to a mode constant and calls align. align reduces the selection to its
 * topmost members and measures them. It then works out an x and y offset for each object for the
 * chosen mode and performs them all as a single AlignmentAction. acceptsSelection and
 * updateComponents decide when the items apply: the align items are enabled for more than one
 * selected object and the distribute items for more than two. Before spacing objects out,
 * distribution sorts them with HasBoundsComparator.
 */
package com.t4l.editor;

import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.AlignmentAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;

/** 
 * Object alignment editors
 */
public class AlignmentEditor extends Editor {
	
	/**
	 * Menu items created in the constructor. The listener tells them apart by reference, so each
	 * must stay the same instance that was registered.
	 */
	LocalizedMenuItem alignLeft, alignRight, alignTop, alignBottom, alignHorizontal, alignVertical,
		alignCenterHorizontal, alignCenterVertical;

	/**
	 * Mode values passed to align and to HasBoundsComparator. They are compared with ==, so every
	 * value must stay distinct.
	 */
	public static int RIGHT = 0,
				LEFT = 1,
				TOP = 2,
				BOTTOM = 3,
				HORIZONTAL = 4,
				VERTICAL = 5,
				CENTERH = 6,
				CENTERV = 7;
	
	private void align(int mode) {
		
		DocumentEditor docEditor = getDocumentEditor();
		if(docEditor==null) {
			return;
		}
		DocumentNode[] objs = selectionModel.getSelection();
					
		// Only topmost VisualMember ancestors are moved, so a child and its parent selected
		// together move once, as one unit. Other node types drop out here.
		objs = getTopmostMembers(objs);
					
		if(objs.length < 1) {
			return;
		}
		
		// rect is the reference box. Each align mode moves objects to one of its edges or its
		// center, and distribution spreads objects across its width or height.
		Rectangle2D rect = MiscAWT.getBounds(objs);
		Rectangle2D cumrect = null;
		
		double averagespacing = 0;
		double sumoffset = 0;
		
		if(mode == HORIZONTAL || mode == VERTICAL) {
		
			// Sort the input list. If alignment mode is vertical, sort by
			// y coordinate of the center, else sort by x coordinate of the center.
			HasBoundsComparator comparator = new HasBoundsComparator();
			comparator.setMode(mode);		
			// Arrays.asList is backed by objs, so sorting the list reorders the array itself.
			// Collections.sort is stable, so objects with equal centers keep their selection
			// order.
			List list = Arrays.asList(objs);
			Collections.sort(list,comparator);
			objs = DocumentNodeUtils.toDocumentNodeArray(list);
			
			// Sum the sizes of all the objects.
			// We need to know how much "empty" space we'll have.
			cumrect = getCumBounds(objs);
			
			// Now go through the list in alignment direction and figure out
			// how much space to put between each object pair. When alignment
			// mode is vertical, divide the unoccupied vertical space between
			// the related objects. When alignment mode is horizontal, divide
			// the unoccupied horizontal widths between the related objects.
			// Also, set the starting offset of the movement depending on the
			// first object.
			
			if(mode == HORIZONTAL) {
				
				// The free space is the reference width minus the summed widths, split into n-1
				// gaps. Example: a reference width of 100 holding three objects 20 wide gives
				// (100-60)/2 = 20 per gap.
				averagespacing = (rect.getWidth() - cumrect.getWidth()) / ((double)objs.length-1);
				// The running offset starts at the reference box's left edge, and the first sorted
				// object is left where it is.
				sumoffset = rect.getMinX();
				
			} else if(mode == VERTICAL) {
				
				averagespacing = (rect.getHeight() - cumrect.getHeight()) / ((double)objs.length-1);
				sumoffset = rect.getMinY();				
				
			}
		
		}
		
		double[] dxa = new double[objs.length];
		double[] dya = new double[objs.length];
		
		for(int i=0; i<objs.length; i++) {
			
			double dx = 0,dy = 0;

			// Objects without bounds keep a zero offset but still go into the action, so dxa and
			// dya stay index-aligned with objs.
			if(objs[i] instanceof HasBounds) {
				
				HasBounds obj = (HasBounds)objs[i];
				Rectangle2D r = obj.getBounds();
				
				if(mode == RIGHT) {
					dx = rect.getMaxX() - r.getMaxX();
				} else if(mode == LEFT) {
					dx = rect.getMinX() - r.getMinX();
				} else if(mode == BOTTOM) {
					dy = rect.getMaxY() - r.getMaxY();
				} else if(mode == TOP) {
					dy = rect.getMinY() - r.getMinY();
				} else if(mode == CENTERH) {
					dx = rect.getCenterX() - r.getCenterX();
				} else if(mode == CENTERV) {
					dy = rect.getCenterY() - r.getCenterY();
				} else if(mode == HORIZONTAL) {
					// The first object never moves; each later one is placed after its
					// predecessor's width plus one gap. Continuing the example with the box at
					// x=0, the second object goes to 0+20+20 = 40 and the third to 40+20+20 = 80,
					// ending flush at 100.
					if(i>0) {
						Rectangle2D prect = ((HasBounds)objs[i-1]).getBounds();
						sumoffset += prect.getWidth() + averagespacing;
						dx = sumoffset - r.getMinX();
					}
				} else if(mode == VERTICAL) {
					if(i>0) {
						Rectangle2D prect = ((HasBounds)objs[i-1]).getBounds();
						sumoffset += prect.getHeight() + averagespacing;
						dy = sumoffset - r.getMinY();
					}
				}
				
			} 
			
			dxa[i] = dx;
			dya[i] = dy;
			
		}
			
		// Perform the action.
		try {
		
			// All offsets go into one action performed by the action manager. Any exception,
			// including one from newActionContext, is only printed, and the user sees no message.
			AlignmentAction ta = new AlignmentAction(docEditor.getActionManager().newActionContext(),objs,dxa,dya);
			docEditor.getActionManager().perform(ta);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	/**
	 * Get the cumulative bounds of all objects, ie: sum the widths & heights.
	 */
	private Rectangle2D getCumBounds(Object[] objs) {
		
		// align reads only the summed width and height. The summed x and y are built here but not
		// used there.
		double x = 0;
		double y = 0;
		double w = 0;
		double h = 0;
		
		for(int i=0; i<objs.length; i++) {
			
			// Entries without bounds add nothing to the sums.
			if(objs[i] instanceof HasBounds) {
				
				Rectangle2D r = ((HasBounds)objs[i]).getBounds();
				
				x += r.getX();
				y += r.getY();
				w += r.getWidth();
				h += r.getHeight();
				
			}
			
		}
		
		return new Rectangle2D.Double(x,y,w,h);
		
	}
	
	ActionListener actionListener = new ActionListener() {
		
		public void actionPerformed(ActionEvent e) {
			
			Object src = e.getSource();
			
			// The event source is compared by reference against the stored items.
			if(src == alignLeft) {
				align(LEFT);
			} else if(src == alignRight) {
				align(RIGHT);
			} else if(src == alignTop) {
				align(TOP);
			} else if(src == alignBottom) {
				align(BOTTOM);
			} else if(src == alignHorizontal) {
				align(HORIZONTAL);
			} else if(src == alignVertical) {
				align(VERTICAL);
			} else if(src == alignCenterHorizontal) {
				align(CENTERH);
			} else if(src == alignCenterVertical) {
				align(CENTERV);
			}
		}
		
	};
	
	public AlignmentEditor(ApplicationFrame<?> appFrame) {
		super(appFrame);

		alignLeft = makeMenuItem(Strings.Get("AlignmentEditor.Left"),null,"AlignmentEditor.Left");
		alignRight = makeMenuItem(Strings.Get("AlignmentEditor.Right"),null,"AlignmentEditor.Right");
		alignTop = makeMenuItem(Strings.Get("AlignmentEditor.Top"),null,"AlignmentEditor.Top");
		alignBottom = makeMenuItem(Strings.Get("AlignmentEditor.Bottom"),null,"AlignmentEditor.Bottom");
		alignCenterVertical = makeMenuItem(Strings.Get("AlignmentEditor.CenterH"),null,"AlignmentEditor.CenterH");
		alignCenterHorizontal = makeMenuItem(Strings.Get("AlignmentEditor.CenterV"),null,"AlignmentEditor.CenterV");
		alignHorizontal = makeMenuItem(Strings.Get("AlignmentEditor.DistributeH"),null,"AlignmentEditor.DistributeH");
		alignVertical = makeMenuItem(Strings.Get("AlignmentEditor.DistributeV"),null,"AlignmentEditor.DistributeV");

		// One listener serves every item and dispatches on the event source.
		alignLeft.addActionListener(actionListener);
		alignRight.addActionListener(actionListener);
		alignTop.addActionListener(actionListener);
		alignBottom.addActionListener(actionListener);
		alignHorizontal.addActionListener(actionListener);
		alignVertical.addActionListener(actionListener);
		alignCenterHorizontal.addActionListener(actionListener);
		alignCenterVertical.addActionListener(actionListener);
		
	}
	
	public UpdateModel createUpdateModel() {
		// AlignmentAction and ChangeOrderAction are the action types handed to DefaultUpdateModel
		// for this editor.
		return new DefaultUpdateModel(this,new Class[] {AlignmentAction.class,ChangeOrderAction.class});
	}
	
	/**
	 * Returns true if this selection is acceptable.
	 */
	public boolean acceptsSelection() {
		
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		
		if(vcp != null) {
			ScrollablePreview.WorkspaceMode mode = vcp.getMode();
			
			// Alignment is refused while the canvas is in marquee mode.
			if(mode == VisualCanvasPanel.MARQUEE_MODE) {
				return false;
			}
		}
		
		DocumentNode[] selection = getSelection();
		
		selection = getTopmostMembers(selection);
		
		// Distinct topmost members are counted, so two selected children of one group count as one
		// and are refused.
		if(selection.length < 2) {
			return false;
		}
		
		return acceptsAllObjects(selection, true);
		
	}
	
	/**
	 * Given an array, return the topmost VisualMember ancestor of each
	 * VisualMember in it, without duplicates.
	 */
	protected VisualMember[] getTopmostMembers(DocumentNode[] array) {
		
		// Vector.contains compares with equals and keeps the first occurrence. Each check is
		// linear, so the whole pass is quadratic in the selection size.
		Vector set = new Vector();
		
		for(int a=0; a<array.length; a++) {
			
			if(array[a] instanceof VisualMember) {
				VisualMember m = (VisualMember)array[a];
				
				// Climbs while the parent is still a VisualMember, stopping at the member whose
				// parent is another node type or null.
				while(m.getParent() instanceof VisualMember) {
					m = (VisualMember)m.getParent();
				}
				
				if(!set.contains(m)) {					
					set.add(m);
				}
				
			}
			
		}
		
		return (VisualMember[])set.toArray(new VisualMember[set.size()]);
		
	}
	
	/**
	 * Returns true if this object is of an acceptable type.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		
		if(obj instanceof VisualCanvas) {
			
			return false;
			
		} else if(obj instanceof VisualMember) {
			
			// A member is accepted only when getParentTable returns null for it.
			return (((VisualMember)obj).getParentTable(obj) == null);
			
		} else {
			
			// Any other node is accepted only if it has bounds.
			return (obj instanceof HasBounds);
			
		}
		
	}
	
	public JComponent[][] getComponents() {
		return new JComponent[][] {
				new JComponent[] { }
		};
	}
	
	public void updateComponents() {
		
		Object[] obj = selectionModel.getSelection();
		// Enabling counts the raw selection, not topmost members, so it can be looser than
		// acceptsSelection.
		boolean enable = (obj.length > 1);
		alignLeft.setEnabled(enable);
		alignRight.setEnabled(enable);
		alignTop.setEnabled(enable);
		alignBottom.setEnabled(enable);
		alignCenterHorizontal.setEnabled(enable);
		alignCenterVertical.setEnabled(enable);
		
		// The distribute items need more than two selected objects.
		enable = (obj.length > 2);
		alignHorizontal.setEnabled(enable);
		alignVertical.setEnabled(enable);
		
	}
	
	public void updateObjectMenu(JMenu objectMenu) {
		
		// Nothing is added when shouldShow is false.
		if(!shouldShow()) {
			return;
		}

		if(objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}
		
		// A new submenu is built on every call, but it holds the same item instances, which keep
		// their listener and enabled state.
		JMenu amenu = new JMenu(Strings.Get("AlignmentEditor.Align"));
		amenu.add(alignLeft);
		amenu.add(alignRight);
		amenu.add(alignTop);
		amenu.add(alignBottom);
		amenu.add(alignCenterHorizontal);
		amenu.add(alignCenterVertical);
		amenu.addSeparator();
		amenu.add(alignHorizontal);
		amenu.add(alignVertical);
		
		objectMenu.add(amenu);
		
	}

	public void updateEditorLocale(Locale l) {
		
		alignLeft.updateLocale(l);
		alignRight.updateLocale(l);
		alignTop.updateLocale(l);
		alignBottom.updateLocale(l);
		alignHorizontal.updateLocale(l);
		alignVertical.updateLocale(l);
		alignCenterHorizontal.updateLocale(l);
		alignCenterVertical.updateLocale(l);
		
	}
	
	class HasBoundsComparator implements Comparator {
		
		/**
		 * Defaults to horizontal ordering. Any mode other than HORIZONTAL or VERTICAL leaves both
		 * keys at 0, so every pair compares equal.
		 */
		private int cmode = HORIZONTAL;
		
		public void setMode(int cmode) {
			
			this.cmode = cmode;
			
		}
		
		public int compare(Object a, Object b) {
			
			// A pair where either side lacks bounds compares as equal.
			if(a instanceof HasBounds && b instanceof HasBounds) {
				
				double ca = 0,cb = 0;
				
				if(cmode == HORIZONTAL) {
					
					ca = ((HasBounds)a).getCenter().getX();
					cb = ((HasBounds)b).getCenter().getX();
					
				} else if(cmode == VERTICAL) {
					
					ca = ((HasBounds)a).getCenter().getY();
					cb = ((HasBounds)b).getCenter().getY();
					
				}
				
				if(ca < cb) {
					
					return -1;
					
				} else if(ca > cb) {
					
					return 1;
					
				} else {
				
					return 0;
					
				}
				
			} else {
				
				return 0;
				
			}
			
		}
		
	}
	
}
