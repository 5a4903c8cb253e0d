/*
 * Presents a DV camera capture panel as a single library entry. The entry's object is the panel's
 * current capture file, and taking a snapshot hands that file to the library as a file selection.
 * It reports itself as a container with no children, and its label shows a fixed camera icon
 * rather than a preview of the capture. Missing and tested state, and starting and stopping a
 * preview, are delegated to the capture panel.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.animation.DVCapturePanel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.ReadOnlyFile;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Comparator;

import javax.swing.JPanel;

public class DVCameraLibraryObject implements ResourceObject {
	
	LibraryPanel library;
	DVCapturePanel capturePanel;
	
	public DVCameraLibraryObject (LibraryPanel library, Dimension d) {
		// Defaults to showing both the snapshot and freeze controls.
		this (library, d, true, true);
	}
	
	public DVCameraLibraryObject (LibraryPanel library, Dimension d, boolean showSnapshot, boolean showFreeze) {
		this.library = library;
		
		capturePanel = new DVCapturePanel(library.getApplicationFrame(), d, showSnapshot, showFreeze) {
			
			@Override
			public void doSnapshot () {
				// Nothing is passed to the library when the panel has no capture file.
				Object cap = DVCameraLibraryObject.this.getObject();
				if (cap != null) {
					DVCameraLibraryObject.this.library.fileSelected (DVCameraLibraryObject.this.getName(), cap, null);
				}
			}
			
			@Override
			protected boolean shouldPaintOnionSkin () {
				return false;
			}
			
		};
		
	}
	
	public String getLibraryKey () {
		return "library.dvcamera";
	}
	
	public JPanel getPanel () {
		return capturePanel;
	}
	
	public int getChildCount () {
		return 0;
	}
	
	DVCameraLibraryFileLabel libraryFileLabel;
	
	public ResourceLabel getResourceLabel () {
		// Created lazily and reused, so each call after the first returns the same label.
		if (libraryFileLabel == null) {
			libraryFileLabel = new DVCameraLibraryFileLabel(this);
		}
		return libraryFileLabel;
	}
	
	class DVCameraLibraryFileLabel extends ResourceLabel implements LibraryResourceLabel {
		
		DVCameraLibraryObject lo;
		BufferedImage preview;
	
		public DVCameraLibraryFileLabel (DVCameraLibraryObject lo) {
			super ();
			this.lo = lo;
			setText (lo.getName());
			// The icon is loaded from a resource beside this class and scaled to 128 by 128 once,
			// at construction.
			BufferedImage bi = ImageUtilities.createBufferedImage(DVCameraLibraryObject.class.getResource("resources/cameraLibraryIcon.png"));
			preview = ImageUtilities.createScaledImage(bi, 128, 128, true, true);
		}

		@Override
		public Object getObject () {
			return lo.getObject();
		}
		
		/**
		 * Get the camera icon preview for this label.
		 * 
		 * @return the scaled camera icon.
		 */
		@Override
		public BufferedImage getPreview () {
			return preview;
		}
		
		@Override
		protected boolean _isContainer () {
			return lo.isResourceContainer ();
		}
		
		@Override
		public boolean isUpdated () {
			// The icon is fixed, so the label always reports itself up to date and declines icon
			// updates.
			return true;
		}
		
		@Override
		public boolean updateIcon () {
			return false;
		}
		
		@Override
		public ResourceObject getLibraryObject () {
			return lo;
		}
		
		@Override
		public void dispatchEvent (MouseEvent me) {
			// Do nothing.
		}
		
		@Override
		public LocalizedMenuItem[] getContextualMenuItems () {
			return null;
		}
		
		@Override
		public boolean isDraggable () {
			return false;
		}
		
	}
	
	@Override
	public String getName () {
		return Strings.Get("DVCameraLibraryObject.Title");
	}
	
	@Override
	public Object getObject () {
		return capturePanel.getCaptureFile();
	}
	
	/**
	 * Indicate whether the parameter represents a recorded capture that hasn't been saved yet.
	 * 
	 * @param object the object to test
	 * @return true if the parameter is a captured recording.
	 */
	public static boolean isCameraCapture (Object object) {
		// True only for a ReadOnlyFile that FileManager treats as temporary and whose path
		// contains "capture"; a read-only temp file named capture1.mov passes, while the same file
		// that FileManager does not treat as temporary fails.
		return (object instanceof ReadOnlyFile) && FileManager.isTempFile((File) object) && ((File) object).getPath().indexOf("capture") != -1;
	}
	
	@Override
	public ResourceObject getParentObject () {
		return null;
	}
	
	public Comparator getSortOrderForChildren () {
		return null;
	}
	
	@Override
	public int getWeight() {
		return weight;
	}
	
	@Override
	public boolean isResourceContainer() {
		// Reported as a container even though listing and searching return null and the child
		// count is 0.
		return true;
	}
	
	@Override
	public ResourceObject[] listChildren (SortedListModel lm, Cancellable cancelable) {
		return null;
	}
	
	@Override
	public ResourceObject[] searchChildren (LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable) {
		return null;
	}
	
	/**
	 * Starts at 0, unlike the -1 default in AbstractSingleResourceObject.
	 */
	int weight = 0;
	
	@Override
	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	@Override
	public boolean isMissing() {
		return capturePanel.isMissing();
	}
	
	public boolean isTested() {
		return capturePanel.isTested();
	}
	
	/**
	 * Use this method to preview without capturing.
	 */
	public void startPreviewing() {
		capturePanel.startPreviewing();
	}
	
	/**
	 * Stops a preview started with startPreviewing.
	 */
	public void stopPreviewing() {
		capturePanel.stopPreviewing(true);
	}
	
}
