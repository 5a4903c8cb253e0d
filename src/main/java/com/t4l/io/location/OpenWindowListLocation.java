/*
 * Pseudo-directory whose children are the visible application windows that have an open document,
 * one WindowLocation per window. The listing cache is switched off at construction, because the
 * children depend on which windows are open when the listing is made. A WindowLocation is a leaf
 * and returns its own window's frame. Its thumbnail is drawn from the document's canvas when there
 * is one. Reading, writing, renaming, deleting and mkdir all throw IOException.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ObservableList;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

//////////////////////////////////////////////////////////////////////////////////

/** Pseudo-IOLocation that provides a list of open document windows */

public class OpenWindowListLocation extends AbstractLocation {
	IOLocation parent;

	//////////////////////////////////////////////////////////////////////////////////

	public class WindowLocation extends OpenWindowListLocation {
		/**
		 * The window this entry stands for; getThumbnail reads its document editor.
		 */
		ApplicationFrame<?> appFrame;
		String name;

		WindowLocation(ApplicationFrame<?> frame, String name) {
			// The enclosing list becomes this window's parent, and the subclass inherits the
			// list's read-only behaviour.
			super(OpenWindowListLocation.this);
			appFrame = frame;
			this.name = name;
		}

		public ApplicationFrame<?> getFrame() {
			return appFrame;
		}

		public boolean isDirectory() {
			return false;
		}

		public String getPath() {
			return "OpenWindowListLocation: " + name;
		}

		public String getName() {
			return name;
		}

		public IOLocation getChild(String name) throws IOException {
			return null;
		}
		/**
		 * A window entry is a leaf and never adds children.
		 */
		protected void listChildren2(ObservableList<IOLocation> destination, Cancellable monitor) {
    }

		public BufferedImage getThumbnail(Dimension dim, Cancellable cancellable) {
			DocumentEditor docEditor = appFrame.getDocumentEditor();
			// With no editor or no document, the generic thumbnail from the superclass is used
			// instead.
			if (docEditor == null || docEditor.getDocument() == null) return super.getThumbnail(dim, cancellable);

			DocumentNode root = docEditor.getDocument().getRoot();
			if (root instanceof VisualCanvasGroup) {
				// For a canvas group, only its first canvas is drawn.
				root = ((VisualCanvasGroup)root).getCanvas(0);
			}
			if (root instanceof VisualCanvas) {
				VisualCanvas canvas = (VisualCanvas)root;

				// The canvas is drawn at twice the requested size, e.g. 128x96 for a 64x48
				// request, and then handed to Border.create at the requested size.
				BufferedImage bi = canvas.getThumbnail(new Dimension(dim.width*2, dim.height*2), 0.0f);
				bi = FileLocation.Border.create(bi, dim);
				return bi;
			}

			// A root that is not a canvas also falls back to the superclass thumbnail.
			return super.getThumbnail(dim, cancellable);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////

	public OpenWindowListLocation() {
		this(null);
	}

	public OpenWindowListLocation(IOLocation parent) {
		setDirectoryListingCacheActive(false);
		this.parent = parent;
	}

	public String getPath() {
		return "OpenWindowListLocation: root";
	}

	public String getName() {
		return "root";
	}

	public boolean canWrite() {
		return false;
	}

	public boolean isDirectory() {
		return true;
	}

	public IOLocation getParent() {
		return parent;
	}

	public IOLocation getChild(String name) throws IOException {
		ObservableList<IOLocation> list = new ObservableList<IOLocation>();
		// Passes no monitor and matches names exactly, including case.
		listChildren(list, null);
		for (IOLocation location : list) {
			if (location.getName().equals(name)) return location;
		}
		return null;
	}

	public void mkdir() throws IOException {
		throw new IOException();
	}

	public URL getURL() {
		return null;
	}

	public IOLocation setName(String name) throws IOException {
		throw new IOException();
	}

	public InputStream createInputStream() throws IOException {
		throw new IOException();
	}

	public OutputStream createOutputStream() throws IOException {
		throw new IOException();
	}

	public long length() {
		return 0;
	}

	public void delete() throws IOException {
		throw new IOException();
	}

	public boolean exists() {
		return true;
	}

	public long getModificationDate() {
		return 0;
	}

	public boolean isHidden() {
		return false;
	}

	public boolean isSearchable() {
		return true;
	}

	public boolean isAlias() {
		return false;
	}
	public boolean canRead() {
		return true;
	}

	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}

	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable monitor) {
		Frame[] frames = WindowManager.getVisibleFrames();
		for (Frame frame : frames) {
			// Skips frames that are not ApplicationFrames, and skips frames that report no open
			// document name. The remaining entries follow the order of getVisibleFrames.
			if (!(frame instanceof ApplicationFrame)) continue;
			ApplicationFrame<?> appFrame = (ApplicationFrame<?>)frame;
			String name = appFrame.getOpenDocumentName();
			if (name == null) continue;
			destination.add(new WindowLocation(appFrame, name));
		}
	}
}
