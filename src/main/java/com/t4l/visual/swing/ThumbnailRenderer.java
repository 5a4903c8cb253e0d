/*
 * Renders every list cell by reconfiguring one VisualThumbnailComponent kept on the VCGList, not a
 * new component per cell. The constructor installs that shared component, so it must run before
 * any cell is painted; each call then loads the node, selection and focus and returns the same
 * instance.
 */
package com.t4l.visual.swing;

import com.t4l.awt.EmptyIcon;
import com.t4l.doc.DocumentManager;
import com.t4l.tree.DocumentNode;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
   Class to render the cell
*/
class ThumbnailRenderer implements ListCellRenderer {
	private final VCGList list;
	Icon emptyIcon = new EmptyIcon(1, 1);

	public ThumbnailRenderer(DocumentManager docManager, VCGList list) {
		this.list = list;
		this.list.rendererComponent = new VisualThumbnailComponent(docManager, this.list);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object obj, int index, boolean isSelected, boolean hasFocus) {
		// The cast requires every list element to be a DocumentNode; any other type throws
		// ClassCastException.
		DocumentNode node = (DocumentNode) obj;
		this.list.rendererComponent.setObject(node);
		this.list.rendererComponent.setSelected(isSelected);
		this.list.rendererComponent.setFocused(hasFocus);
		this.list.rendererComponent.setPreferredSize(new Dimension(20, 20));
		this.list.rendererComponent.setOpaque(true);
		this.list.rendererComponent.setBackground(list.getBackground());

		return this.list.rendererComponent;
	}
}
