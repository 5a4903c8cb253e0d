/*
 * Describes an editing effect or transition as filter info with a major type and a vector of
 * parameter cue points. Instances come either from createForType, for five built-in kinds, or from
 * the two listing methods, which wrap each filter returned by DSEnvironment.getFilters(9).
 * addParameter stores each parameter as a CuePoint at time 0. getParameters hands out that same
 * vector, not a copy.
 */
package de.rennotro.dsj.edit;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;

import java.util.Vector;

public class EffectDescription extends DSFilterInfo {
	
	private int majorType;
	/**
	 * -1 means unset, and toString uses it to choose between subGUID and CLSID. createForType
	 * never calls setSubType, so instances from the factory keep -1 until a caller sets it.
	 */
	private int subType = -1;
	private String subGUID = "none";
	private Vector cuePoints;
	
	public static final int SMPTE_WIPE = 0;
	public static final int COMPOSITOR = 1;
	public static final int KEY = 2;
	public static final int ALPHA = 3;
	public static final int VOLUME = 5;

	private EffectDescription(String name, String clsid, String subGUID, int majorType) {
		super(name, clsid);
		isDescriptive = true;
		cuePoints = new Vector();
		this.majorType = majorType;
		this.subGUID = subGUID;

	}
	
	/**
	 * The argument is one of the constants above. Any other value, including 4, which no constant
	 * uses, falls through to default and returns null. Wipe, compositor and key get major type 1;
	 * alpha and volume get 0.
	 */
	public static EffectDescription createForType(int subType) {
		EffectDescription effect = null;
		
		switch(subType) {
			case EffectDescription.SMPTE_WIPE:
				effect = new EffectDescription("SMPTE_Wipe", "{DE75D012-7A65-11D2-8CEA-00A0C9441E20}", "none", 1);
				break;
			case EffectDescription.COMPOSITOR:
				effect = new EffectDescription("Compositor", "{BB44391D-6ABD-422f-9E2E-385C9DFF51FC}", "none", 1);
				break;
			case EffectDescription.KEY:
				effect = new EffectDescription("Key", "{C5B19592-145E-11D3-9F04-006008039E37}", "none", 1);
				break;
			case EffectDescription.ALPHA:
				effect = new EffectDescription("Alpha", "{506D89AE-909A-44f7-9444-ABD575896E35}", "none", 0);
				break;
			case EffectDescription.VOLUME:
				effect = new EffectDescription("Volume", "{036A9790-C153-11D2-9EF7-006008039E37}", "none", 0);
				break;
			default:
		}
		return effect;
	}
	
	/**
	 * Matches the CLSID ignoring case against the five CLSIDs used by createForType and builds a
	 * new array on each call. Any other CLSID yields null.
	 */
	public String[] getParameterNames() {
		if(this.getCLSID().equalsIgnoreCase("{036A9790-C153-11D2-9EF7-006008039E37}")) return new String[] {"Vol"};
		if(this.getCLSID().equalsIgnoreCase("{506D89AE-909A-44f7-9444-ABD575896E35}")) return new String[] {"Alpha", "AlphaRamp"};
		if(this.getCLSID().equalsIgnoreCase("{DE75D012-7A65-11D2-8CEA-00A0C9441E20}")) return new String[] {"BorderColor", "BorderSoftness", "BorderWidth", "MaskName", "MaskNum", "OffsetX", "OffsetY", "ReplicateX", "ReplicateY", "ScaleX", "ScaleY"};
		if(this.getCLSID().equalsIgnoreCase("{BB44391D-6ABD-422f-9E2E-385C9DFF51FC}")) return new String[] {"Width", "Height", "OffsetX", "OffsetY", "SrcOffsetX", "SrcOffsetY", "SrcWidth", "SrcHeight"};
		if(this.getCLSID().equalsIgnoreCase("{C5B19592-145E-11D3-9F04-006008039E37}")) return new String[] {"Hue", "Invert", "KeyType", "Luminance", "RGB", "Similiarity"};
		return null;
	}	

	public void setSubType(int subType) {
		this.subType = subType;
	}
	
	public String getSubGUID() {
		return subGUID;
	}
		
	/**
	 * The int is multiplied by 1000 here and divided back by CuePoint's int constructor, so 3
	 * becomes 3000 and then 3.0f. Values above 2147483 in magnitude overflow int in the
	 * multiplication. First removes entries whose name matches ignoring case; the new point sits
	 * at time 0 with curve 0.
	 */
	public void addParameter(String parameterName, int value){
		for(int i = 0; i < cuePoints.size(); i++) { 
			if(((CuePoint)cuePoints.get(i)).getParameterName().equalsIgnoreCase(parameterName)) cuePoints.remove(i);
		}
		cuePoints.add(new CuePoint(parameterName, 0, value * 1000, 0));	
	}

	public void clearParameters() {
		cuePoints.removeAllElements();
	}	
	
	public int getSubType() {
		return subType;
	}

	public int getMajorType() {
		return majorType;
	}
	
	/**
	 * Returns the internal vector itself, so a caller's changes alter this description.
	 */
	public Vector getParameters() {
		
		return cuePoints;
	}
	
	/**
	 * An instance from createForType(KEY) with subType unset prints "Key, none". After
	 * setSubType(2) it prints the name followed by the CLSID.
	 */
	public String toString() {
		return getName()+", "+(getSubType() < 0 ? getSubGUID() : getCLSID());
	}
	
	/**
	 * Copies name, CLSID and subGUID from each listed filter and gives major type 0.
	 */
	public static EffectDescription[] getAvailableVideoEffects() {
		DSFilterInfo[] tf = DSEnvironment.getFilters(9);
		EffectDescription[] veff = new EffectDescription[tf.length];

		for(int i = 0; i < veff.length; i++) {
			veff[i] = new EffectDescription(tf[i].getName(), tf[i].getCLSID(), tf[i].getSubGUID(), 0);
		}
		return veff;
	}
	
	/**
	 * Reads the same filter list as getAvailableVideoEffects, so the two arrays differ only in
	 * major type, 1 here.
	 */
	public static EffectDescription[] getAvailableVideoTransitions() {
		DSFilterInfo[] tf = DSEnvironment.getFilters(9);
		EffectDescription[] veff = new EffectDescription[tf.length];

		for(int i = 0; i < veff.length; i++) {
			veff[i] = new EffectDescription(tf[i].getName(), tf[i].getCLSID(), tf[i].getSubGUID(), 1);
		}
		return veff;
	}
}
