/*
 * Pixie's effects list panel: it builds the effect actions on the frame's EffectsActions object
 * when they are missing, wraps each in a label and refills the list model with those labels. The
 * ApplicationFrame passed in must be a PixieFrame, because prepForFilter and getActions cast it.
 * Sounds are stopped before the base class prepares a filter.
 */
package com.t4l.ib.pixie;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.EffectsActions;
import com.t4l.ib.ImageBlenderEffectsPanel;

import java.util.Vector;

/**
 * Effects panel for the Pixie application.
 */
public class PixieEffectsPanel extends ImageBlenderEffectsPanel
{
	/**
	 * Kept as ApplicationFrame, but cast to PixieFrame in two methods, so any other frame type
	 * fails with ClassCastException there.
	 */
	ApplicationFrame af;
	DocumentManager doc;
	SelectionModel selectionModel;
	EffectsActions actions;
	
	
	public PixieEffectsPanel(ApplicationFrame af, DocumentManager doc, SelectionModel selectionModel)
	{
		super(af);
		this.af = af;
		this.doc = doc;
		this.selectionModel = selectionModel;
		// Fields are assigned before init(), so overrides reached from it already see af, doc and
		// selectionModel set.
		init();
	}
	
	@Override
	protected void prepForFilter()
	{
		// Stop any playing sounds before filtering
		((PixieFrame) af).stopSounds();
		// Sounds are stopped first, then the base preparation runs.
		super.prepForFilter();
	}
	
	@Override
	protected EffectsActions getActions()
	{
		// The actions live on the frame, so every panel built on the same frame uses the same
		// EffectsActions instance.
		return ((PixieFrame) af).effects;
	}

	protected void initActions()
	{
		actions = getActions();
		// fxMosaic being null is taken to mean none of the 17 actions exist yet; on later calls
		// the existing Action objects are reused instead of being rebuilt.
		if (actions.fxMosaic==null)
		{
			actions.fxMosaic = actions.makeAction("fxMosaic", "ib/pixie/resources/effect_icons/fxMosaic.png");
			actions.fxOilPaint = actions.makeAction("fxOilPaint", "ib/pixie/resources/effect_icons/fxOilPaint.png");
			actions.fxCool3D = actions.makeAction("fxCool3D", "ib/pixie/resources/effect_icons/fxCool3D.png");
			actions.fxCoolEdge = actions.makeAction("fxCoolEdge", "ib/pixie/resources/effect_icons/fxCoolEdge.png");
			actions.fxExplode = actions.makeAction("fxExplode", "ib/pixie/resources/effect_icons/fxExplode.png");
			actions.fxPageCurl = actions.makeAction("fxPageCurl", "ib/pixie/resources/effect_icons/fxPageCurl.png");
			actions.fxPinch = actions.makeAction("fxPinch", "ib/pixie/resources/effect_icons/fxPinch.png");
			actions.fxRipple = actions.makeAction("fxRipple", "ib/pixie/resources/effect_icons/fxRipple.png");
			actions.fxSwirl = actions.makeAction("fxSwirl", "ib/pixie/resources/effect_icons/fxSwirl.png");
			actions.fxBlur = actions.makeAction("fxBlur", "ib/pixie/resources/effect_icons/fxBlur.png");
			actions.fxBrightness = actions.makeAction("fxBrightness", "ib/pixie/resources/effect_icons/fxBrightness.png");
			// The HSL action uses the hue icon and is wrapped by the fxHue label.
			actions.fxHSL = actions.makeAction("fxHSL", "ib/pixie/resources/effect_icons/fxHue.png");
			actions.fxGrayscale = actions.makeAction("fxGrayscale", "ib/pixie/resources/effect_icons/fxGrayscale.png");
			actions.fxLensFlare = actions.makeAction("fxLensFlare", "ib/pixie/resources/effect_icons/fxLensFlare.png");
			actions.fxMotionBlur = actions.makeAction("fxMotionBlur", "ib/pixie/resources/effect_icons/fxMotionBlur.png");
			actions.fxRedEyeReduction = actions.makeAction("fxRedEyeReduction", "ib/pixie/resources/effect_icons/fxRedEye.png");
			actions.fxSepia = actions.makeAction("fxSepia", "ib/pixie/resources/effect_icons/fxSepia.png");
		}
		fxMosaic = createLabel(actions.fxMosaic);
		fxOilPaint = createLabel(actions.fxOilPaint);
		fxCool3D = createLabel(actions.fxCool3D);
		fxCoolEdge = createLabel(actions.fxCoolEdge);
		fxExplode = createLabel(actions.fxExplode);
		fxPageCurl = createLabel(actions.fxPageCurl);
		fxPinch = createLabel(actions.fxPinch);
		fxRipple = createLabel(actions.fxRipple);
		fxSwirl = createLabel(actions.fxSwirl);
		fxBrightness = createLabel(actions.fxBrightness);
		fxHue = createLabel(actions.fxHSL);
		fxBlur = createLabel(actions.fxBlur);
		fxGrayscale = createLabel(actions.fxGrayscale);
		fxLensFlare = createLabel(actions.fxLensFlare);
		fxMotionBlur = createLabel(actions.fxMotionBlur);
		fxRedEyeReduction = createLabel(actions.fxRedEyeReduction);
		fxSepia = createLabel(actions.fxSepia);
		// Passing null fills the list and leaves currentDirectory null.
		updateLabel(null);
	}

	
    public boolean showNavigationControls()
    {
        return false;
    }
	
	protected void updateLabel(String cd)
	{
		try
		{
			// This order sets the order shown in the list; it differs from the creation order
			// above, for example Brightness comes before Blur.
			Vector<Object> list = new Vector<Object>();
			list.add(fxMosaic);
			list.add(fxOilPaint);
			list.add(fxCool3D);
			list.add(fxCoolEdge);
			list.add(fxExplode);
			list.add(fxPageCurl);
			list.add(fxPinch);
			list.add(fxRipple);
			list.add(fxSwirl);
			list.add(fxBrightness);
			list.add(fxHue);
			list.add(fxBlur);
			list.add(fxGrayscale);
			list.add(fxLensFlare);
			list.add(fxMotionBlur);
			list.add(fxRedEyeReduction);
			list.add(fxSepia);
		
			// Clearing first keeps repeated calls from adding each label twice.
			model.removeAllElements();
			model.addAll(list.toArray());
		}
		catch (Exception e)
		{
			// A failure is only printed, so the icon size and directory are still set below.
			e.printStackTrace();
		}
		setListIconSize(DEFAULT_ICON_SIZE);
		currentDirectory = cd;
	}
}
