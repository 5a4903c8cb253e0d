/*
 * Holds one keyframe for an effect parameter: its name, a time, a float value and an interpolation
 * type. It also keeps a numeric parameter id, which the constructors work out from the name
 * through the static parameterId lookup. TrackEffect uses the same lookup to tag points and to
 * search them by id. No setter exists for the name, so the cached id always matches it.
 */
package de.rennotro.dsj.edit;

public class CuePoint {
	
	private String parameterName;
	private int time;
	private float value;
	private int curve;
	/**
	 * The ids repeat across effects: vol, BorderColor, Width and Hue are all 0. An id therefore
	 * tells parameters apart only within one effect.
	 */
	private int parameterID;
	
	/**
	* Creates a new CuePoint.
	* @param parameterName Name of the parameter - valid names for the various track effects are included with the EffectDescription class
	* @param time Time value within the track
	* @param value Float value
	* @param curve Interpolation type
	*/
	public CuePoint(String parameterName, int time, float value, int curve) {	
		this.parameterName = parameterName;
		this.time = time;
		this.value = value;
		this.curve = curve;
		parameterID = parameterId(this.parameterName);
	}
	
	/**
	 * Divides the int by 1000, so 5000 becomes 5.0f. EffectDescription.addParameter passes value *
	 * 1000, which means an int of 5 comes back out as 5.0f.
	 */
	CuePoint(String parameterName, int time, int value, int curve) {	
		this.parameterName = parameterName;
		this.time = time;
		this.value = value/1000.f;
		this.curve = curve;
		parameterID = parameterId(this.parameterName);
	}

	
	public float getValue() {
		return value;
	}
	
	public int getTime() {
		return time;
	}
	
	public int getCurve() {
		return curve;
	}
	
	public void setFloatValue(float value) {
		this.value = value;
	}
	
	/**
	 * Stores the int without scaling, unlike the int constructor: setIntValue(5000) gives 5000.0f,
	 * not 5.0f.
	 */
	public void setIntValue(int value) {
		this.value = value;
	}
	
	public void setTime(int time) {
		this.time = time;
	}
	
	public void setCurve(int curve) {
		this.curve = curve;
	}
	
	public int getParameterID() {
		return parameterID;
	}
	
	public String getParameterName() {
		return parameterName;
	}
	
	public String toString() {
		return "parameter: "+parameterName+", time: "+time+", value: "+value+", interpolation: "+curve;
	}
	
	/**
	 * Compares names ignoring case against one shared table covering several effects. Any unknown
	 * name returns 0, the same id as the first parameter of each group. A null name throws
	 * NullPointerException on the first equalsIgnoreCase call.
	 */
	static int parameterId(String parameterName) {
		if(parameterName.equalsIgnoreCase("vol")) return 0;
		if(parameterName.equalsIgnoreCase("BorderColor")) return 0;
		if(parameterName.equalsIgnoreCase("BorderSoftness")) return 1;
		if(parameterName.equalsIgnoreCase("BorderWidth")) return 2;
		if(parameterName.equalsIgnoreCase("MaskName")) return 3;
		if(parameterName.equalsIgnoreCase("MaskNum")) return 4;
		if(parameterName.equalsIgnoreCase("OffsetX")) return 5;
		if(parameterName.equalsIgnoreCase("OffsetY")) return 6;
		if(parameterName.equalsIgnoreCase("ReplicateX")) return 7;
		if(parameterName.equalsIgnoreCase("ReplicateY")) return 8;
		if(parameterName.equalsIgnoreCase("ScaleX")) return 9;
		if(parameterName.equalsIgnoreCase("ScaleY")) return 10;	
		if(parameterName.equalsIgnoreCase("Width")) return 0;
		if(parameterName.equalsIgnoreCase("Height")) return 1;
		if(parameterName.equalsIgnoreCase("SrcOffsetX")) return 2;
		if(parameterName.equalsIgnoreCase("SrcOffsetY")) return 3;
		if(parameterName.equalsIgnoreCase("SrcWidth")) return 4;
		if(parameterName.equalsIgnoreCase("SrcHeight")) return 7;
		if(parameterName.equalsIgnoreCase("Hue")) return 0;
		if(parameterName.equalsIgnoreCase("Invert")) return 1;
		if(parameterName.equalsIgnoreCase("KeyType")) return 2;
		if(parameterName.equalsIgnoreCase("Luminance")) return 3;
		if(parameterName.equalsIgnoreCase("RGB")) return 4;
		if(parameterName.equalsIgnoreCase("Similiarity")) return 5;
		return 0;
	}
}
