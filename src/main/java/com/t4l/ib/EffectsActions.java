/*
 * Holds one public AbstractAction field per image effect, grouped by category comments: artistic,
 * distort, enhance, stylize and texturize. Every field is declared null here, and the class adds
 * no methods of its own. The constructor passes the listener to ActionList unchanged, and this
 * class keeps no reference to it.
 */
package com.t4l.ib;

import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

/**
* Users actions for Image Effects filters
*/
public class EffectsActions extends ActionList
{

	public EffectsActions(ActionListener actionListener)
	{
		super(actionListener);
	}

	// ARTISTIC
	public AbstractAction fxColoredPencil = null;
	/**
	 * Fields are public and non-final, so any holder can replace or clear an action; code reading
	 * them should allow for null.
	 */
	public AbstractAction fxCrosshatch = null;
	public AbstractAction fxGraphicPen = null;
	public AbstractAction fxMosaic = null;
	public AbstractAction fxOilPaint = null;
	public AbstractAction fxPastels = null;
	public AbstractAction fxStainedGlass = null;
	public AbstractAction fxStipple = null;
	public AbstractAction fxScribble = null;
	public AbstractAction fxWaterColor = null;

	// DISTORT
	public AbstractAction fxBevel = null;
	/**
	 * Fields within a group are neither ordered nor tied to a category by type; only the comments
	 * above each group record it.
	 */
	public AbstractAction fxCool3D = null;
	public AbstractAction fxCoolEdge = null;
	public AbstractAction fxExplode = null;
	public AbstractAction fxJumble = null;
	public AbstractAction fxPageCurl = null;
	public AbstractAction fxPinch = null;
	public AbstractAction fxRipple = null;
	public AbstractAction fxScatter = null;
	public AbstractAction fxSwirl = null;
	
	// ENHANCE
	public AbstractAction fxAutoEnhance = null;
	public AbstractAction fxBrightness = null;
	public AbstractAction fxHSL = null;
	public AbstractAction fxLevels = null;
	public AbstractAction fxRemoveNoise = null;
	public AbstractAction fxSharpen = null;
	public AbstractAction fxSoften = null;

	// STYLIZE
	public AbstractAction fxBlur = null;
	public AbstractAction fxDuotone = null;
	public AbstractAction fxGrayscale = null;
	public AbstractAction fxLensFlare = null;
	public AbstractAction fxMotionBlur = null;
	public AbstractAction fxNegative = null;
	public AbstractAction fxRedEyeReduction = null;
	public AbstractAction fxSepia = null;
	public AbstractAction fxSolarize = null;

	// TEXTURIZE
	public AbstractAction fxBlockPrint = null;
	/**
	 * fxEdge belongs to texturize and is a separate field from fxCoolEdge under distort.
	 */
	public AbstractAction fxEdge = null;
	public AbstractAction fxEmboss = null;
	public AbstractAction fxNoise = null;
	public AbstractAction fxSeamless = null;
	public AbstractAction fxTexture = null;
	public AbstractAction fxThreshold = null;
}
