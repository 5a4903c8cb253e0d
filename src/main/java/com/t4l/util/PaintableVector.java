/*
 * Holds the elements of an array as a Vector and paints them through one delegate picked in the
 * constructor from the canvasRef argument. Width, height and painting all go to that delegate.
 * Caching calls go instead to each stored element that is Cacheable. A canvas group gives its
 * first canvas, and a canvas is used as it is. A member gives the array members on its canvas:
 * alone, or cloned into a new group.
 */
package com.t4l.util;

import com.t4l.awt.Cacheable;
import com.t4l.awt.CacheableCommons;
import com.t4l.awt.Paintable;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.Vector;

@SuppressWarnings("serial")
public class PaintableVector<T> extends Vector<T> implements Paintable, Serializable, Cacheable {
	public static final long serialVersionUID = 125196823462L;
	/**
	 * Delegate for getWidth, getHeight and paint. It is set only by the constructor and is
	 * transient, so it is not serialized.
	 */
	transient Paintable paintable;

	/**
	 * 
	 * @param arr The array.
	 * @param canvasRef a VisualCanvasGroup, VisualCanvas or VisualMember that determines what gets painted. For a
	 *  VisualMember, the members of arr that share its canvas are painted.
	 */
	public PaintableVector(T[] arr, Object canvasRef) {
		this(arr,canvasRef,new TaskDescription());
	}
	public PaintableVector(T[] arr, Object canvasRef, com.t4l.swing.TaskDescription taskDescription) {
		for (int i=0;i<arr.length;i++) {
			this.add(arr[i]);
		}
		// The task is marked as not cancellable and of unknown length before the delegate is
		// built.
		taskDescription.setCancellable(false);
		taskDescription.setIndeterminate(true);

		if (canvasRef instanceof VisualCanvasGroup) {
			paintable = ((VisualCanvasGroup) canvasRef).getCanvas(0);
		} else if (canvasRef instanceof VisualCanvas) {
			paintable = (VisualCanvas) canvasRef;
		} else if(canvasRef instanceof VisualMember) {
			VisualMember vmCanvasRef = (VisualMember) canvasRef;
			Vector<T> newV = new Vector<T>();
			VisualCanvas vCanvasRef = vmCanvasRef.getCanvas();
			for (int i=0;i<arr.length;i++) {
				if (arr[i] instanceof VisualMember) {
					VisualMember vm = (VisualMember) arr[i];
					VisualCanvas vCanvas = vm.getCanvas();
					// A member matches if it shares the reference canvas, or if either canvas is
					// null. For example, with a null reference canvas every VisualMember in arr
					// matches. Elements that are not VisualMember are always skipped.
					if ( vCanvas == vCanvasRef || vCanvasRef == null || vCanvas == null) {
						newV.add(arr[i]);
					}
				}
			}
			// No match throws IllegalArgumentException. A single match is painted directly.
			if (newV.size() == 0) {
				throw new IllegalArgumentException();
			} else if (newV.size() == 1) {
				paintable = (com.t4l.awt.Paintable) newV.get(0);
			} else {
				// Each match is cloned and the clone is added to a new white 1000 by 1000 canvas,
				// then the clones are grouped. The vector itself still holds the original
				// elements.
				VisualMember[] vm_arr = newV.toArray(new VisualMember[newV.size()]);
				VisualCanvas masterRef = new VisualCanvas(Color.white,1000,1000);

				for (int i=0;i<vm_arr.length;i++) {
					vm_arr[i] = (VisualMember) vm_arr[i].cloneNode();
					masterRef.add(vm_arr[i],false);
				}
				AbstractVisualGroup vg = VisualGroup.factory.createGroup(vm_arr);
				paintable = vg;
			}
		}
		// A canvasRef of any other type, or null, leaves the delegate unset.
		if(paintable==null) {
			throw new NullPointerException("Nothing in this array was paintable.");
		}
	}

	@Override
	public int getWidth() {return paintable.getWidth();}

	@Override
	public int getHeight() {return paintable.getHeight();}

	@Override
	public void paint(Graphics g, boolean b) {paintable.paint(g, true);}
	@Override
	public void cache() {
		for (int i=0;i<this.size();i++) {
			Object o = this.elementAt(i);
			if (o instanceof com.t4l.awt.Cacheable) {
				((com.t4l.awt.Cacheable) o).cache();
			}
		}	
	}
	@Override
	public Cacheable.CacheState getCacheState() {
		// The state is computed from an array copy of the current elements.
		return com.t4l.awt.CacheableCommons.getCacheState(this.toArray());
	}
	@Override
	public void uncache() {
		for (int i=0;i<this.size();i++) {
			Object o = this.elementAt(i);
			if (o instanceof com.t4l.awt.Cacheable) {
				((com.t4l.awt.Cacheable) o).uncache();
			}
		}
	}
}
