/*
 * Holds chroma-key settings (on/off, key colour, range, YUV and global flags) and applies them by
 * configuring a MultiFilter with every other adjustment zeroed and letting it filter the image. A
 * colour component of -1 means no key colour, which turns filtering into a no-op and shortens
 * toString. toString and fromString share key names, chromaEquals compares the settings against a
 * Chromakey or a MultiFilter, and replaceChromaValues copies them from one filter list to another.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ChromakeyEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import org.apache.commons.lang.ObjectUtils;

public class Chromakey extends SourceFilter 
{
	/**
	 * -1 until getID first runs, then a random value in 0–99999 that stays fixed; distinct filters
	 * can draw the same value.
	 */
	int ID = -1; 
	public int getID() {
		if (ID == -1)
			ID = (int) (Math.random() * 100000);
		return ID;
	}
	
	public static float DEFAULT_AMOUNT = -.5f;
	/**
	 * -1 marks the key colour as unset; filterSource and toString both test for it.
	 */
	public static int DEFAULT_RED = -1;
	public static int DEFAULT_GREEN = -1;
	public static int DEFAULT_BLUE = -1;

	boolean chromaKeying = false;
	boolean globalKey = false;
	boolean chromaUseYUV = true;
	float amount;
	int red = DEFAULT_RED, green = DEFAULT_GREEN, blue = DEFAULT_BLUE;

	/**
	 * Built on the first keyed filterSource call and reconfigured on every later call.
	 */
	transient MultiFilter mf;
	transient ChromakeyEditor editor;

	@Override
	public String getName() {
		return "fxChromakey";
	}

	public Chromakey()
	{
		this(false, DEFAULT_AMOUNT, null);
	}

	public Chromakey(boolean chromaKeying, float amount, Color c)
	{
		this.chromaKeying = chromaKeying;
		this.amount = amount;
		if (c!= null)
		{
			this.red = c.getRed();
			this.green = c.getGreen();
			this.blue = c.getBlue();
		}
	}
	
	/**
	 * new Color throws IllegalArgumentException for components outside 0–255, so this throws while
	 * the colour is still unset at -1.
	 */
	public Color getChromaKeyColor() {
		return new Color(red, green, blue);
	}

	public void setChromaKeyColor(Color chromaKeyColor) {
		red = chromaKeyColor.getRed();
		green = chromaKeyColor.getGreen();
		blue = chromaKeyColor.getBlue();
	}

	public float getChromaRange() {
		return amount;
	}

	public void setChromaRange(float amount) {
		this.amount = amount;
	}

	public boolean isChromaKeying() {
		return chromaKeying;
	}

	public void setChromaKeying(boolean chromaKeying) {
		this.chromaKeying = chromaKeying;
	}
	
	public boolean isGlobalKey() {
		return globalKey;
	}
	
	public void setGlobalKey(boolean globalKey) {
		this.globalKey = globalKey;
	}
	
	public boolean isChromaUseYUV() {
		return chromaUseYUV;
	}
	
	public void setChromaUseYUV(boolean chromaUseYUV) {
		this.chromaUseYUV = chromaUseYUV;
	}
	
	/* (non-Javadoc)
	 * @see com.t4l.raster.filters.ImageFilter#previewFilter(java.awt.image.BufferedImage, java.awt.image.BufferedImage, java.awt.geom.Rectangle2D, double)
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
		synchronized (syncLock) {
			filter(preview);
		}
		return true;
	}


	public void filterSource(BufferedImage bi) {

		//if we don't have a key color defined, do nothing
		if (red < 0 || green < 0 || blue < 0) {
			return;
		}
		
		// Both checks must pass; otherwise bi is left untouched.
		if (! isChromaKeying())
			return;

		if (mf == null)
			mf = new MultiFilter();
		
		// Every other MultiFilter adjustment is forced to 0 on each call, so only the key takes
		// effect.
		mf.setBrightness(0);
		mf.setContrast(0);
		mf.setHue(0);
		mf.setLightness(0);
		mf.setSaturate(0);
		mf.setSharpen(0);
        mf.setChromaKeying(isChromaKeying());
        mf.setChromaKeyColor(getChromaKeyColor());
        mf.setChromaRange(getChromaRange());
        mf.setChromaUseYUV(isChromaUseYUV());

		mf.filter(bi);

	}

	/**
	 * Returns a new MultiFilter set up like the cached one in filterSource but independent of it;
	 * it throws while the key colour is unset.
	 */
	public MultiFilter createAsMultiFilter(){
		MultiFilter mf = new MultiFilter();
		mf.setBrightness(0);
		mf.setContrast(0);
		mf.setHue(0);
		mf.setLightness(0);
		mf.setSaturate(0);
		mf.setSharpen(0);
		mf.setChromaKeying(isChromaKeying());
		mf.setChromaKeyColor(getChromaKeyColor());
		mf.setChromaRange(getChromaRange());
		mf.setChromaUseYUV(isChromaUseYUV());
		return mf;
	}
	
    public ImageFilterEditor getEditor() {
        if (editor == null)
            editor = new ChromakeyEditor(this);
        return editor;
    }
    
    
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof ChromakeyEditor)
		{
			this.editor = (ChromakeyEditor) editor;
			editor.setImageFilter(this);
		}
		else
		{
			editor = new ChromakeyEditor(this);
		}
    }
	
	@Override
	public Object clone() {
		// Starts from the defaults and copies fields one by one; the editor and the cached
		// MultiFilter are not shared.
		Chromakey ck = new Chromakey();
		ck.chromaKeying = chromaKeying;
		ck.amount = amount;
		ck.globalKey = globalKey;
		ck.red = red;
		ck.green = green;
		ck.blue = blue;
		return ck;
	}
	
	@Override
	public String toString() {
		// Without a key colour the colour keys are left out, and fromString then keeps the colour
		// it already has.
		if (red < 0 || green < 0 || blue < 0)
			return "name="+getName()+" chromaKeying="+chromaKeying+" globalKey="+globalKey+
			" chromaRange="+amount;
		
		return "name="+getName()+" chromaKeying="+chromaKeying+" globalKey="+globalKey+
			" chromaKeyColor.red="+red+" chromaKeyColor.green="+green+" chromaKeyColor.blue="+blue+
			" chromaRange="+amount;
	}
	
	@Override
	public void fromString(String string) {
		try {
			Hashtable hash;
			hash = MiscIO.readTable(string);
			String ck = (String) hash.get("chromaKeying");
			// Only the exact text true sets a flag; any other value or a missing key clears it.
			chromaKeying = (ck!=null && ck.equals("true"));
			ck = (String) hash.get("globalKey");
			globalKey = (ck!=null && ck.equals("true"));
			// The colour is read only when the red key exists; if red parses but green or blue is
			// missing or malformed, red is already changed and the rest, including chromaRange,
			// keep their old values.
			if (hash.get("chromaKeyColor.red") != null) {
				red = Integer.parseInt((String) hash.get("chromaKeyColor.red"));
				green = Integer.parseInt((String) hash.get("chromaKeyColor.green"));
				blue = Integer.parseInt((String) hash.get("chromaKeyColor.blue"));
			}
			// A missing chromaRange throws NullPointerException, which is caught, so the old range
			// stays.
			amount = Float.parseFloat((String) hash.get("chromaRange"));
		} catch (NumberFormatException | NullPointerException e) {
		}
	}
	
	/** Compares chroma key settings but ignores chromaDefaults flag
	 */
	public boolean chromaEquals(Object obj) {
		// The float range is compared with ==, so 0.0 and -0.0 match but NaN never does; the YUV
		// flag is not compared.
		if (obj instanceof Chromakey) {
			Chromakey ck = (Chromakey) obj;
			return (ck.isChromaKeying() == this.isChromaKeying()
				&& ck.getChromaKeyColor().equals(this.getChromaKeyColor())
				&& ck.getChromaRange() == this.getChromaRange()
				&& ck.isGlobalKey() == this.isGlobalKey());
		}
		else if (obj instanceof MultiFilter) {
			// ObjectUtils.equals is null-safe and treats two nulls as equal.
			MultiFilter ck = (MultiFilter) obj;
			return (ck.isChromaKeying() == this.isChromaKeying()
				&& ObjectUtils.equals(ck.getChromaKeyColor(),this.getChromaKeyColor())
				&& ck.getChromaRange() == this.getChromaRange()
				&& ck.isGlobalKey() == this.isGlobalKey());
		}
		else
			return false;
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof Chromakey) {
			// Only another Chromakey goes through chromaEquals; a MultiFilter falls to
			// super.equals even when its chroma settings match.
			return chromaEquals(obj);
		}
		return super.equals(obj);
	}
	
	/** Copies the chromakey settings of the master filters into the slave filters:
	 *  always for Chromakey slaves, and for MultiFilter slaves only if their chroma defaults are set.
	 * @param masterLayers filters to copy the settings from
	 * @param slaveLayers filters to edit
	 */
	public static void replaceChromaValues(ImageFilter[] masterLayers, ImageFilter[] slaveLayers){
		// Null lists make this a no-op; null entries fail every instanceof test and are skipped.
		if (masterLayers == null || slaveLayers == null)
			return;
		
		// Each matching master is applied in turn, so the last Chromakey or MultiFilter in
		// masterLayers decides the result; only colour, keying flag and range are copied.
		for (int f = 0; f < slaveLayers.length; ++f)
		{
			if (slaveLayers[f] instanceof MultiFilter)
			{
				MultiFilter filter = (MultiFilter) slaveLayers[f];
				// MultiFilter slaves are updated only while their chroma-defaults flag is set;
				// Chromakey slaves always are.
				if (filter.isChromaDefaults())
					for (int i = 0; i < masterLayers.length; i++) {
						if (masterLayers[i] instanceof Chromakey) {
							Chromakey c = (Chromakey) masterLayers[i];
					        filter.setChromaKeyColor(c.getChromaKeyColor());
					        filter.setChromaKeying(c.isChromaKeying());
					        filter.setChromaRange(c.getChromaRange());
						} else if (masterLayers[i] instanceof MultiFilter) {
							MultiFilter c = (MultiFilter) masterLayers[i];
					        filter.setChromaKeyColor(c.getChromaKeyColor());
					        filter.setChromaKeying(c.isChromaKeying());
					        filter.setChromaRange(c.getChromaRange());
						}
					}
			}
			else if (slaveLayers[f] instanceof Chromakey)
			{
				Chromakey filter = (Chromakey) slaveLayers[f];
				for (int i = 0; i < masterLayers.length; i++) {
					if (masterLayers[i] instanceof Chromakey) {
						Chromakey c = (Chromakey) masterLayers[i];
				        filter.setChromaKeyColor(c.getChromaKeyColor());
				        filter.setChromaKeying(c.isChromaKeying());
				        filter.setChromaRange(c.getChromaRange());
					} else if (masterLayers[i] instanceof MultiFilter) {
						MultiFilter c = (MultiFilter) masterLayers[i];
				        filter.setChromaKeyColor(c.getChromaKeyColor());
				        filter.setChromaKeying(c.isChromaKeying());
				        filter.setChromaRange(c.getChromaRange());
					}
				}

			}
		}
	}
}
