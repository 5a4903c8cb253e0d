package com.t4l.visual;

import com.t4l.tree.DocumentNode;

import java.io.Serializable;

/**
 * Placeholder node of type "placeholder" that allows no children.
 */
public class VisualPlaceholder extends DocumentNode implements Serializable {

	/* (non-Javadoc)
	 * @see com.t4l.tree.DocumentNode#cloneNode()
	 */
	@Override
	public DocumentNode cloneNode() {
		// A placeholder has no state of its own, so a fresh instance is a full clone.
		return new VisualPlaceholder();
	}
	/* (non-Javadoc)
	 * @see com.t4l.tree.DocumentNode#getAllowsChildren()
	 */
	@Override
	public boolean getAllowsChildren() {
		// Placeholders are always leaves.
		return false;
	}
	/* (non-Javadoc)
	 * @see com.t4l.tree.DocumentNode#getXMLObjectType()
	 */
	@Override
	public String getXMLObjectType() {
		return "placeholder";
	}
}
