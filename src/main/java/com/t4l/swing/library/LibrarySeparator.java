/*
 * Lets a Swing separator sit among library entries by answering the LibraryResourceLabel calls
 * with empty results: no text, preview or menu items, not draggable, and mouse events ignored,
 * while isEnabled comes from the Swing component. Its resource object is made on first request,
 * one per separator, and reports a container with no children, name, key or label, plus a settable
 * weight.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Comparator;

import javax.swing.JSeparator;

public class LibrarySeparator extends JSeparator implements LibraryResourceLabel{
	public LibrarySeparator(){		
		super();
		
	}
	
	public LibrarySeparator(int orientation){
		super(orientation);
	}
	
	LibrarySeparatorResourceObject resourceObject;
	public ResourceObject getLibraryObject(){		
		if(resourceObject==null)resourceObject=new LibrarySeparatorResourceObject(this);
		return resourceObject;
	}
	
	public class LibrarySeparatorResourceObject implements ResourceObject{
		LibrarySeparator librarySeparator;
		
		public LibrarySeparatorResourceObject(LibrarySeparator librarySeparator){
			this.librarySeparator=librarySeparator;
		}
		
		
		public int getChildCount() {
			return 0;
		}

		public String getName() {
			return null;
		}

		public String getLibraryKey() {
			return null;
		}

		public Object getObject() {
			return librarySeparator;
		}

		public ResourceObject getParentObject() {
			return null;
		}

		public ResourceLabel getResourceLabel() {
			return null;
		}

		public Comparator getSortOrderForChildren() {
			return null;
		}
		
		/**
		 * Only stored and returned; starts at 0.
		 */
		int weight=0;
		
		public int getWeight(){
			return weight;
		}

		/**
		 * Counts as a container, so LibraryQuery's comparator places it with containers when
		 * OSTricks.usingWindows is set.
		 */
		public boolean isResourceContainer() {
			return true;
		}

		public boolean isMissing() {
			return false;
		}

		public ResourceObject[] listChildren(SortedListModel lm,Cancellable cancelable) {
			return null;
		}

		public ResourceObject[] searchChildren(LibraryQuery query,SortedListModel lm,boolean recursive,Cancellable cancellable) {
			return null;
		}

		public void setWeight(int weight) {
			this.weight=weight;
		}
		
	}
	
	/**
	 * Component.dispatchEvent(AWTEvent) is final, so this is an overload: calls through
	 * LibraryResourceLabel reach this no-op, while normal AWT dispatch still goes through
	 * Component.
	 */
	public void dispatchEvent(MouseEvent me){
		//do nothing
	}
	

	public LocalizedMenuItem[] getContextualMenuItems() {
		return null;
	}
	
	public boolean isDraggable(){
		return false;
	}
	
	public String getText() {
		return null;
	}

	/**
	 * Not part of LibraryResourceLabel; does nothing.
	 */
	public void setPreviewing(boolean b) {
		//do nothing
	}

	public BufferedImage getPreview() {
		return null;
	}

}
