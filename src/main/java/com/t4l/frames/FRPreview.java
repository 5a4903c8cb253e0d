package com.t4l.frames;

import java.awt.AlphaComposite;
import java.awt.Composite;

/**
 * The preview of the Frames application. The tree uses its onion skin: earlier frames are drawn
 * half transparent under the current one.
 */
public class FRPreview {
	/**
	 * SRC_OVER at alpha 0.5, so an earlier frame shows at half strength over what lies below it.
	 */
	public static final Composite onionSkinComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

	private FRPreview() {
	}
}
