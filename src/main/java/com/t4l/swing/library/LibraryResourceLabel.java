/*
 * Declares what each library list entry provides: its resource object, text, preview, context-menu
 * items, drag and enabled state, and mouse-event delivery.
 */
package com.t4l.swing.library;

import com.t4l.i18n.LocalizedMenuItem;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

public interface LibraryResourceLabel{
	public LocalizedMenuItem[] getContextualMenuItems();
	public boolean isDraggable();
	public ResourceObject getLibraryObject();
	public BufferedImage getPreview();
	public String getText();
	public void dispatchEvent(MouseEvent me);
	public boolean isEnabled();
}
