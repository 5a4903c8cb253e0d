/*
 * Models an effect or transition on a MovieTrack: its CLSID, priority, major type, timing and a
 * vector of CuePoints. During construction nameForClsid sets both the display name and subType.
 * For a CLSID outside the five built-ins it falls back to the filter lists of EffectDescription.
 * Cue points arrive through addCuePoint, which skips duplicates, or insertCuePoint, which checks
 * times and keeps them in time order. getCuePointAtTime and clearCuePoints then find or remove
 * points by time and by ids from CuePoint.parameterId.
 */
package de.rennotro.dsj.edit;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.MovieTrack;

import java.util.Vector;

public class TrackEffect {
	
	/**
	 * Null when built with the three-argument constructor; insertCuePoint then skips its range
	 * check.
	 */
	private MovieTrack track;
	private String name;
	private String clsid;
	private int priority;
	private int subType = -1;
	private int majorType;
	private int offset;
	/**
	 * updateParameters stores a stop time here, and toString prints this field as Stop.
	 */
	private int duration;	
	public static final int EFFECT = 0;
	public static final int TRANSITION = 1;
	
	public static final int JUMP = 0;
	public static final int LINEAR = 1;	
	
	private Vector cuePoints = new Vector();
	
	
	TrackEffect(MovieTrack track, String clsid, int priority, int majorType, int offset, int duration) {
		this.track = track;
		this.clsid = clsid;
		// nameForClsid also sets subType as a side effect.
		this.name = nameForClsid(clsid);
		this.priority = priority;
		this.majorType = majorType;
		this.offset = offset;
		this.duration = duration;
	}
	
	TrackEffect(String clsid, int priority, int majorType) {
		this.clsid = clsid;
		this.name = nameForClsid(clsid);
		this.priority = priority;
		this.majorType = majorType;
	}
	
	/**
	 * Appends unless a point already has the same name ignoring case, the same time and an exactly
	 * equal float value. It never sorts, so the order follows the calls.
	 */
	void addCuePoint(CuePoint cp) {
		for(int i = 0; i < cuePoints.size(); i++) {
			CuePoint ocp = (CuePoint)cuePoints.get(i);
			if(cp.getParameterName().equalsIgnoreCase(ocp.getParameterName()) && cp.getTime() == ocp.getTime() && cp.getValue() == ocp.getValue()) return;
		}
		cuePoints.add(cp);		
	}
	
	/**
	 * Only major type 0 changes the timing; any other value leaves offset and duration unchanged.
	 */
	void updateParameters(int majorType, int startTime, int stopTime) {
		switch(majorType) {
			case 0:
				offset = startTime;
				duration = stopTime;
				break;
		}
	}
	
	/**
	 * The upper bound is the track's getDuration value itself. A point goes before the first point
	 * with a strictly later time, so equal times go after existing ones: inserting a second 100
	 * into 0, 100 gives 0, 100, new 100.
	 */
	public void insertCuePoint(CuePoint cp) {
		if(this.track != null && (cp.getTime() < this.track.getOffset() || cp.getTime() > this.track.getDuration())) {
			throw new DSJException("CuePoint time ("+cp.getTime()+") must be within track times ("+this.track.getOffset()+"  "+this.track.getDuration()+")", DSJException.E_INVALID_TIMES);
		}		
		for(int i = 0; i < cuePoints.size(); i++) {
			CuePoint ocp = (CuePoint)cuePoints.get(i);
			if(cp.getTime() < ocp.getTime()) {
				cuePoints.insertElementAt(cp, i);
				return;
			}
		}
		cuePoints.add(cp);
	}
	
	/**
	 * Scans in vector order, so the result is meaningful only while times ascend, as
	 * insertCuePoint keeps them.
	 */
	public CuePoint getCuePointAtTime(int time, int parameterId) {
		for(int i = 0; i < cuePoints.size(); i++) {
			CuePoint ocp = (CuePoint)cuePoints.get(i);

			// Index 0 is never the hit, and the id test applies to the predecessor and to an exact hit. A negative id
			// matches any parameter. With times 0, 100, 200: a time of 150 returns the point at
			// 100, 100 returns the point at 100, and 250 returns null.
			if(time <= ocp.getTime() && i > 0 && (parameterId < 0 || ((CuePoint)cuePoints.get(i-1)).getParameterID() == parameterId)) {
				if(time == ocp.getTime() && (parameterId < 0 || ocp.getParameterID() == parameterId)) return ocp;

				// Reached when the time lies between two points, or when it equals a later point
				// whose id does not match.
				return (CuePoint)cuePoints.get(i-1);
			}
		}
		return null;
	}
	
	/**
	 * Unknown names resolve to 0, never to a negative id, so this overload never matches all
	 * parameters.
	 */
	public CuePoint getCuePointAtTime(int time, String parameterName) {
		return getCuePointAtTime(time, parameterIdForName(parameterName));
	}
	
	/**
	 * Walks backwards so each removal shifts only indices already visited. Both bounds are
	 * inclusive, and a negative id clears every parameter: clearing 100..200 with id -1 drops
	 * points at 100, 150 and 200.
	 */
	public void clearCuePoints(int startTime, int stopTime, int parameterID) {	
		for(int i = cuePoints.size() -1 ; i >= 0 ; i--) { 
			CuePoint cp;
			if(	(cp = (CuePoint)cuePoints.get(i)).getTime() >= startTime && cp.getTime() <= stopTime && 
				(parameterID < 0 || ((CuePoint)cuePoints.get(i)).getParameterID() == parameterID)) {
					
				cuePoints.removeElementAt(i);
			}
		}
	}
	
	public String getName() {
		return name;
	}
	
	public String getCLSID() {
		return clsid;
	}	
	
	public int getOffset() {
		return offset;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public int getMajorType() {
		return majorType;
	}

	public int getSubType() {
		return subType;
	}

	public int getPriority() {
		return priority;
	}
	
	public Vector getCuePoints() {
		return cuePoints;
	}
	
	public static int parameterIdForName(String parameterName) {
		return CuePoint.parameterId(parameterName);
	}
	
	/**
	 * For the five built-ins, subType takes the matching EffectDescription constant: 5, 0, 1, 2 or
	 * 3. Otherwise it is -1 and the CLSID is compared against each filter's subGUID, not its
	 * CLSID. If nothing matches, the name is the CLSID followed by " - unknown effect".
	 */
	private String nameForClsid(String clsid) {
		if(clsid.equalsIgnoreCase("{036A9790-C153-11D2-9EF7-006008039E37}")) {
			this.subType = 5;
			return "Volume Envelope";
		}
		if(clsid.equalsIgnoreCase("{DE75D012-7A65-11D2-8CEA-00A0C9441E20}")) {
			this.subType = 0;
			return "SMPTE Wipe";
		}
		if(clsid.equalsIgnoreCase("{BB44391D-6ABD-422f-9E2E-385C9DFF51FC}")) {
			this.subType = 1;
			return "Compositor";
		}
		if(clsid.equalsIgnoreCase("{C5B19592-145E-11D3-9F04-006008039E37}")) {
			this.subType = 2;
			return "Key";			
		}
		if(clsid.equalsIgnoreCase("{506D89AE-909A-44f7-9444-ABD575896E35}")) {
			this.subType = 3;
			return "Alpha";
		}
		
		this.subType = -1;
		EffectDescription[] effs = null;
		// Picks the effects list for EFFECT and the transitions list for any other major type.
		if(getMajorType() == EFFECT) effs = EffectDescription.getAvailableVideoEffects();
		else effs = EffectDescription.getAvailableVideoTransitions();
		
		for(int i = 0; i < effs.length; i++) {
			if(clsid.equalsIgnoreCase(effs[i].getSubGUID())) return effs[i].getName();
		}
		return clsid+" - unknown effect";
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("TrackEffect: "+this.name+"\n");
		sb.append("Type: "+(this.majorType == EFFECT ? "Effect" : "Transition")+"\n");
		sb.append("Priority: "+this.priority+"\n");
		sb.append("Start; "+this.offset+", Stop: "+this.duration+"\n");
		sb.append("Nr. of cuepoints: "+cuePoints.size()+"\n");
		for(int i = 0; i < cuePoints.size(); i++) {
			CuePoint cp = (CuePoint)cuePoints.get(i);
			sb.append("   "+cp.toString()+"\n");
		}		
		return sb.toString();
	}
}
