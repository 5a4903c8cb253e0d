/*
 * Extends the tile-style location browser to filter project tiles by an optional accepted
 * extension. When one is set, project tiles whose extension doesn't match are drawn disabled at
 * half opacity, and a single click on a matching project copies its name into the save pane's
 * filename field. The cell renderer sets each tile's enabled flag, and the replacement thumbnail
 * UI reads that flag to choose the composite and to suppress selection highlighting.
 */
package com.t4l.io.novel;

import com.t4l.io.location.GraphicCache;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.plaf.AquaThumbnailLabelUI;
import com.t4l.plaf.AquaTileLocationBrowserUI;
import com.t4l.plaf.SaveLocationPaneUI;
import com.t4l.swing.location.IOLocationTileList;
import com.t4l.swing.location.LocationBrowser;
import com.t4l.swing.location.LocationPane;
import com.t4l.swing.location.SaveLocationPane;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ExtensionAwareAquaTileLocationBrowserUI extends AquaTileLocationBrowserUI {	
	
	/**
	 * Null turns off filtering; otherwise a project matches when its extension ends with this
	 * string.
	 */
	protected String acceptedExtension=null;
	
	// Update the filename when an item is clicked once
	MouseListener mouseListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent  e) {
			if (e.getClickCount() == 1) {
				updateFileNameField();
			}
		}
	};
	
	public void setAcceptedExtension(String acceptedExtension) {
		this.acceptedExtension = acceptedExtension;
	}
	
	public ExtensionAwareAquaTileLocationBrowserUI(LocationBrowser browser) {
		super(browser);
		// Registers the click listener on the list built by the superclass constructor, once per
		// UI instance.
		list.addMouseListener(mouseListener);
	}

	/**
	 * If the selected item is a project with an accepted extension, set the filename field to its name.
	 */
	protected void updateFileNameField() {
		IOLocation loc = (IOLocation)list.getSelectedValue();
		LocationPane pane = getLocationPane();
		// The name is copied only when all of these hold: the pane is a save pane with a
		// SaveLocationPaneUI, the selection is a project location, and either no filter is set or
		// the project's extension ends with it. A null selection fails the instanceof test and
		// changes nothing.
		if (pane instanceof SaveLocationPane && pane.getLocationPaneUI() instanceof SaveLocationPaneUI
				&& loc instanceof K12ShareProjectLocation && (acceptedExtension == null
				|| ((K12ShareProjectLocation)loc).getProject().getExtension().endsWith(acceptedExtension))) {
			((SaveLocationPaneUI)pane.getLocationPaneUI()).setNewFileName(loc.getName());
		}
	}

	protected ListCellRenderer getListCellRenderer() {
		// Supplies the renderer that applies the extension check to each tile, sharing the
		// browser's graphic cache and thumbnail label.
		return new ExtensionAwareBasicTileCellRenderer(browser.getGraphicCache(), thumbnail);
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		// Replaces the thumbnail UI installed by super.installUI, so it must come after that call.
		thumbnail.setUI(new ExtensionAwareAquaThumbnailLabelUI());
	}
	
	private class ExtensionAwareAquaThumbnailLabelUI extends AquaThumbnailLabelUI {
		/**
		 * Source-over at 0.5 alpha draws disabled tiles at half opacity.
		 */
		private AlphaComposite alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
		
		protected void paintIcon(Graphics2D g2, JLabel label, boolean isSelected, boolean cellHasFocus) {
			Composite curComposite = g2.getComposite();
			if (!label.isEnabled()) g2.setComposite(alphaComposite);
			// Selection is passed through only for enabled labels, so a disabled tile never looks
			// selected.
			super.paintIcon(g2, label, isSelected&&label.isEnabled(), cellHasFocus);
			// Restores the previous composite so that later drawing isn't dimmed.
			if (!label.isEnabled()) g2.setComposite(curComposite);
		}	
		protected void paintText(Graphics2D g2, JLabel label, String text, boolean isSelected, boolean cellHasFocus) {
			Composite curComposite = g2.getComposite();
			if (!label.isEnabled()) g2.setComposite(alphaComposite);
			// Focus is always passed as false when painting the text.
			super.paintText(g2, label, text, isSelected&&label.isEnabled(), false);
			if (!label.isEnabled()) g2.setComposite(curComposite);
		}
	}
	private class ExtensionAwareBasicTileCellRenderer extends IOLocationTileList.BasicTileCellRenderer {

		public ExtensionAwareBasicTileCellRenderer(GraphicCache graphicCache, JLabel thumbnail) {
			super(graphicCache, thumbnail);
		}
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// With no filter, or for values that aren't project locations, the enabled state from
			// the base renderer is left as it is.
			if (acceptedExtension != null && value instanceof K12ShareProjectLocation) {
				K12ShareProjectLocation loc = (K12ShareProjectLocation)value;
				// For example, with filter "txt", an extension ending in "txt" stays enabled and
				// one ending in "doc" is greyed out.
				label.setEnabled(loc.getExtension().endsWith(acceptedExtension));
			}
			return label;
		}
	}
}
