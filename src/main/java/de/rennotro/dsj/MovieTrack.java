package de.rennotro.dsj;

import de.rennotro.dsj.edit.CuePoint;
import de.rennotro.dsj.edit.EffectDescription;
import de.rennotro.dsj.edit.TrackEffect;

import java.util.TimerTask;
import java.util.Vector;

/**
 * One edit track of a DSMovie. Holds cached timeline and media times plus effect state, and
 * forwards every change to the native graph using the movie's ID and this track's trackId.
 */
public class MovieTrack
{
	private boolean invalid;
	
	public static final int SM_STRETCH				= 0;
	public static final int SM_CROP	 				= 1;		
	public static final int SM_PRESERVEASPECT	 	= 2;
	public static final int SM_PA_NOLETTERBOX	 	= 3;

	private DSMovie		movie;
	private int 		offset,
						duration,
						sourceOffset,
						sourceDuration;
	private boolean 	enabled, 
						locked;
	private int 		trackId,
						mediaType;
	private String 		mediaPath;
	private String 		trackName;
	private Vector 		effects;
	private long 		lastVolumeTime;
	private VolumeTask	pendingVolumeTask;
	
	MovieTrack()
	{}

	MovieTrack(long movieID, int offset, int duration, int srcOffset, int srcDuration)
	{
		this.offset = offset;
		this.duration = duration;
		this.sourceOffset = srcOffset;
		this.sourceDuration = srcDuration;
		
		movie = (DSMovie)DSEnvironment.getGraph(movieID);
	}

	void setMediaType(int majorType)
	{
		mediaType = majorType;
	}

	public int getMediaMajorType()
	{
		return mediaType;
	}

	/**
	 * @return timeline time at which the MovieTrack starts
	 */
	public int getOffset() { return offset; }

	/**
	 * Set timeline offset time for this track.
	 * @param t value in ms
	 */
	public void  setOffset( int t)
	{
		if(t < 0) throw new DSJException("illegal offset value", DSJException.E_UNKNOWN);
		
		// Shift applied to the track and its effects. Moving from 1000 to 1500 gives o = 500, and
		// duration (the timeline out point) moves by the same amount so the length stays the same.
		int o = t - this.offset;

		// if we have effects that are placed in track, shift them along
		Vector outv = new Vector();
		int ecount = getEffectCount();
		// Effect offsets and durations are saved before the native call, because nativeSetTime may
		// change what refreshEffects reads back. Each row holds offset, duration and distance from
		// the track start.
		int[][] effects = new int[ecount][3];
		
		for(int i = 0; i < ecount; i++)
		{
			TrackEffect effect = getIndTrackEffect(i);
			effects[i][0] = effect.getOffset(); effects[i][1] = effect.getDuration();
			effects[i][2] = effect.getOffset() - getOffset();
			
			for(int j = 0; j < effect.getCuePoints().size(); j++)
			{
				CuePoint cp = (CuePoint)effect.getCuePoints().get(j);
				// Cue point times are absolute timeline times, so they move by the same shift o.
				cp.setTime(cp.getTime() + o);
			}
		}
		
		duration += o;
		offset = t;

		int r;
		// Slot 2 selects the operation (0 timeline in, 1 timeline out, 2 media in, 3 media out),
		// matching the note above nativeSetTime.
		if((r = nativeSetTime(movie.getID(), new int[] {mediaType, trackId, 0, offset, duration})) < 0) throw new DSJException("cant set offset", r);
		if(ecount > 0)
		{
			// Effects are placed again after the track has moved, so their start never falls
			// before the new offset, which setEffectStartStop clamps to.
			for(int i = 0; i < ecount; i++)
				setEffectStartStop(getIndTrackEffect(i), effects[i][0] + o, effects[i][1] + o);

			refreshEffects();
		}

		movie.graphChanged();
		// Posts a GRAPH_CHANGED event to the movie after the timeline has changed.
		movie.firePropEventSimple(-1, DSFiltergraph.GRAPH_CHANGED);
	}

	/**
	 * @return timeline time at which the MovieTrack stops
	 */
	public int getDuration() { return duration; }

	/**
	 * Set timeline out time for this track.
	 */
	public void  setDuration( int t)
	{
		int o;
		duration = t;
		if((o = nativeSetTime(movie.getID(), new int[] {mediaType, trackId, 1, offset, duration})) < 0) throw new DSJException("cant set duration", o);
		movie.graphChanged();
	}
	
	void setTimelineTimes(int in, int out)
	{
		offset = in;
		duration = out;
	}
	
	void setMediaTimes(int in, int out)
	{
		sourceOffset = in;
		sourceDuration = out;
	}

	public int getSourceOffset() { return sourceOffset; }

	public void setSourceOffset(int t)
	{
		if(t < 0) throw new DSJException("illegal offset value", DSJException.E_UNKNOWN);
		int o = t - sourceOffset;
		sourceOffset = t;
		// Moving the media in point moves the media out point by the same amount, so the media
		// length stays the same.
		sourceDuration += o;
		int i;
		if((i = nativeSetTime(movie.getID(), new int[] {mediaType, trackId, 2, sourceOffset, sourceDuration})) < 0) throw new DSJException("cant set srcOffset", i);
	}

	public int getSourceDuration() { return sourceDuration; }

	public void setSourceDuration( int t)
	{
		sourceDuration = t;
		int i;
		if((i = nativeSetTime(movie.getID(), new int[] {mediaType, trackId, 3, sourceOffset, sourceDuration})) < 0) throw new DSJException("cant set src duration", i);
	}

	void setMediaPath(String mp)
	{
		mediaPath = mp;
	}

	void setDllName(String dllName)
	{
		trackName = dllName;
	}
	
	void setDllParam(int parameter, int value)
	{
		switch(parameter)
		{
			case 0:
				// The native flag is inverted, so 0 means enabled. setEnabled writes 0 for true to
				// keep this mapping.
				enabled = (value==0);
			break;
		}
	}

	public String getMediaPath() { return mediaPath; }

	void setAppID( int i) { trackId = i; }

	/**
	 * @return trackID
	 */
	public int		getID() { return trackId;}

	/**
	 * Turn track on/off for playback.
	 * @param b
	 */
	public void 	setEnabled( boolean b)
	{
		enabled = b;
		movie.nativeSetParameter(movie.getID(), trackId, 0, enabled ? 0 : 1);
	}

	/**
	 * @return enabled state
	 */
	public boolean 	getEnabled() { return enabled;}

	/**
	 * Lock/unlock the track so it can't be altered.
	 * @param b
	 */
	public void 	lockTrack( boolean b) {
		locked = b;

		movie.nativeSetParameter(movie.getID(), trackId, 1, locked ? 1: 0);
	}

	/**
	 * @return lock status
	 */
	public boolean  getLocked() { return locked; }

	/**
	 * Returns the name of this track.
	 * @return name
	 */
	public String  	getName() { return trackName;}

	/**
	 * Sets the name of this movie track.
	 */
	public void  	setName( String tn)
	{
		trackName = tn;
		int i;
		if((i = movie.nativeSetStringParam(movie.getID(), trackId, 0, trackName)) < 0) throw new DSJException("cant set trackname", i);
	}

	/**
	 * Setting the layer of the track will bring it to the front
	 * or move it back. Layer 0 is the front layer, 1 is one layer
	 * "below" etc.
	 * @param layer int
	 */
	public void 	setLayer(int layer)
	{
		if(getMediaMajorType() == 1) return;	// ignore audio tracks

		// Layers above the highest index are clamped to the last video track, and negative layers
		// to 0 below.
		if(layer >= movie.getTrackCount(0)) layer = movie.getTrackCount(0) - 1;
		int i;
		if((i = movie.nativeSetParameter(movie.getID(), trackId, 2, layer < 0 ? 0 : layer)) < 0) throw new DSJException("cant set layer", i);

		// Parameter -1 with value 0 asks the native side to refresh after the layer change.
		movie.nativeSetParameter(movie.getID(), trackId, -1, 0); // refresh
	}
	
	/**
	 * Return the layer on which this track is
	 * @return layer
	 */
	public int getLayer()
	{
		return movie.nativeGetParameter(movie.getID(), trackId, 2);
	}

	/**
	 * Stretchmode is an int constant (SM_STRETCH, SM_CROP, SM_PRESERVEASPECT,
	 * SM_PA_NOLETTERBOX) that controls the way video media files of any
	 * dimension are sized when rendered on this track. Ignored for audio tracks.
	 */
	public void  	setStretchMode(int stretchMode)
	{
		if(getMediaMajorType() == 1) return;	// ignore audio tracks

		movie.nativeSetParameter(movie.getID(), trackId, 3, stretchMode);
	}

	/**
	 * Set volume for the current track if it is an audio track.
	 * Not to be used together with setVolume(float, int, int, int);
	 * @param value 0 - 1
	 */
	public void setVolume(float value)
	{
		// Any earlier deferred volume change is dropped first. On the first call pendingVolumeTask
		// is null and the exception is swallowed.
		try{pendingVolumeTask.cancel();} catch(Exception e) {}
		if(getLocked()) throw new DSJException("Track is locked", DSJException.E_WRONG_STATE);	
		
		// Calls less than 200 ms apart are coalesced into one deferred task, so a slider drag does
		// not rebuild the cue list on every step.
		if(System.currentTimeMillis() - lastVolumeTime < 200) 
		{
			pendingVolumeTask = new VolumeTask( this, value);
			DSEnvironment.schedule(pendingVolumeTask, 200, -1);
		} else setVolume(value, getOffset(), getDuration(), 0);
		
		lastVolumeTime = System.currentTimeMillis();
	}
	

	/**
	 * Set the volume cue points to create volume automation. Note that a second call overwrites volume changes
	 * set by earlier calls. Not to be used together with setVolume(float);
	 * @param value0 0 - 1
	 * @param start0 time at which the new volume should begin
	 * @param end0 time at which the new volume should end, must be greater than start0
	 * @param curve curve at which the volume should be applied.
	 */
	public void setVolume(float value0, int start0, int end0, int curve)
	{
		// Only audio tracks (media type 1) take volume. For other tracks the call returns
		// silently.
		if(mediaType != 1) return; 
		// Start and end times outside the track are reset to the full track range, so the cue
		// points never fall outside it.
		if(start0 <= getOffset() || start0 > getDuration()) start0 = getOffset();
		if(end0 > getDuration() - 1 || end0 < getOffset()) end0 = getDuration();
		if(value0 < 0.0F) value0 = 0.0F; if(value0 > 1.0F) value0 = 1.0F;
		int r = -1; 
		
		try
		{
			int o = getOffset(); // cue points are relative to original offset
			TrackEffect volume;
			if((volume  = getTrackEffect(5, null)) != null) 
			{
				// The value in force at end0 is captured before clearing, so it can be restored
				// just after the new range.
				CuePoint cp0 = volume.getCuePointAtTime(end0, o);
				
				volume.clearCuePoints(start0, end0, 0);

				volume.insertCuePoint( new CuePoint("Vol", start0, value0, curve));
				volume.insertCuePoint( new CuePoint("Vol", end0, value0, curve));
				
				// A restore cue at end0 + 1 keeps the later automation from ramping toward value0.
				if(cp0 != null && end0 < getDuration())
					volume.insertCuePoint(new CuePoint("Vol", end0 + 1, cp0.getValue(), 0));

				Vector cue = volume.getCuePoints();
				// The header is 8 ints, then one (value*1000, time, curve) triple per cue. For
				// example, 3 cues need 17 ints.
				int[] cueData = new int[8 + cue.size() * 3];
				cueData[0] = 2;								// majorType
				cueData[1] = 5;								// subType
				cueData[2] = trackId;
				cueData[3] = 0;								
				cueData[4] = getDuration() - getOffset();	// cuepoints are relative to media times
				cueData[5] = 0;
				cueData[6] = 0;								// cue type volume
				cueData[7] = cue.size(); 
				
				for(int i = 0, k = 8; i < cue.size(); i++)
				{
					CuePoint cp = (CuePoint)cue.get(i);
					// Cues before the track start are skipped. cueData[7] still counts them, so
					// any unused slots stay 0.
					if(cp.getTime() - getOffset() < 0) continue;
					cueData[k++] = (int)(cp.getValue() * 1000);
					cueData[k++] = cp.getTime() - getOffset();
					cueData[k++] = cp.getCurve();
				}
				
				r = movie.nativeSetMultiParameter(movie.getID(), cueData, "none");
			}
			else 
			{
				int[] cueData = null;
				// With no volume effect yet, a start after the track offset needs a leading
				// full-volume cue at time 0 so audio before start0 is not changed.
				if(start0 != getOffset())
				{
					cueData = new int[] {
						2,				// majorType
						5,          	// subType
						trackId,
						0,				// flags
						getDuration() - getOffset(), // length
						0,				// vector
						0, 				// cue type volume
						3,				// number of cues
						1000,			// value1
						0, 				// time1, relative to media offset
						0,				// curve
						(int)(value0 * 1000),					// value
						start0 - getOffset(),  					// time
						curve,   								// curve
						(int)(value0 * 1000),					// value
						end0 - getOffset(),  					// time
						curve   								// curve   
					};
				} else
				{
					cueData = new int[] {
							2,				// majorType
							5,          	// subType
							trackId,
							0,				// flags
							getDuration() - getOffset(), // length
							0,				// vector
							0, 				// cue type volume
							2,				// number of cues
							(int)(value0 * 1000),	// value
							start0 - getOffset(),  	// time, relative to media offset
							curve,   		// curve   
							(int)(value0 * 1000),	// value
							end0 - getOffset(),  // time
							curve   		// curve   
						};
				}
				// As in the branch above, full volume is restored just after a range that ends
				// before the track does.
				if(end0 < getDuration())
				{
					int n = cueData.length;
					cueData = java.util.Arrays.copyOf(cueData, n + 3);
					cueData[7]++;
					cueData[n] = 1000;
					cueData[n + 1] = end0 + 1 - getOffset();
					cueData[n + 2] = 0;
				}
				r = movie.nativeSetMultiParameter(movie.getID(), cueData, "none");
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		if(r < 0) throw new DSJException("setVolume failed: "+Long.toHexString( r), r);
	}
			
	/**
	 * Add an effect between the start and stop time that can be
	 * set up via cuepoints.
	 * @param effect description of the effect, its major and sub type and
	 * the cuepoints defining it
	 * @param start time at which the effect begins
	 * @param end time at which the effect ends
	 */
	public void addEffect(EffectDescription effect, int start, int end)
	{
		// A negative subtype means the effect is identified by its sub GUID instead of its CLSID.
		String clsid		= effect.getSubType() < 0 ? effect.getSubGUID() : effect.getCLSID(); 
		int majorType		= effect.getMajorType();
		int subType			= effect.getSubType();
		Vector cps			= effect.getParameters();
		// The effect range is clipped to the track. The check that follows rejects ranges that
		// still do not overlap it.
		start = Math.max(start, getOffset()); end = Math.min(end, getDuration());
		
		if((end < getOffset()) || (start > getDuration())) 
			throw new DSJException("Transition must overlap track!", DSJException.E_UNKNOWN);
		// o stays -1 if no native call is made, so that case is reported as failure.
		int o = -1, i;

		if(cps != null && cps.size() != 0)
		{
			boolean allSame;
			if((allSame = allSameParameter( cps)))
			{	
				int[] cueData = new int[8 + cps.size() * 3];

				// Major type 0 maps to native code 2, and anything else maps to 3.
				cueData[0] = majorType == 0 ? 2 : 3;	// majorType
				cueData[1] = subType;					// subType
				cueData[2] = trackId;
				cueData[3] = start;
				cueData[4] = end;
				cueData[5] = 0;
				cueData[6] = ((CuePoint)cps.get(0)).getParameterID();
				cueData[7] = cps.size(); 
				
				int[] cues =buildCueData( cps, -1, -1);
				o = getOffset();
				System.arraycopy(cues, 0, cueData, 8, cues.length);
				
				o = movie.nativeSetMultiParameter(movie.getID(), cueData, clsid);
			}else
			{
				int[] cueData = new int[8];
				cueData[0] = majorType == 0 ? 2 : 3;		// majorType
				cueData[1] = subType;						// subType
				cueData[2] = trackId;
				cueData[3] = start;
				cueData[4] = end;
				cueData[5] = 0;

				// split cue points and add consecutively
				int[] parIDs = distinctParameterIds( cps);
				for(i = 0; i < parIDs.length; i++)
				{
					int[] cues =buildCueData( cps, parIDs[i], -1);
					cueData[6] = parIDs[i]; cueData[7] = cues.length/3;
					int[] tmp = new int[8 + cues.length];
					
					System.arraycopy(cueData, 0, tmp, 0, 8);
					System.arraycopy(cues, 0, tmp, 8, cues.length);
					// Calls after the first negate the major type. In the native protocol this
					// appears to mean adding to the existing effect instead of replacing it.
					if(i > 0) tmp[0] = -tmp[0];
					
					o = movie.nativeSetMultiParameter(movie.getID(), tmp, clsid);
				}
			}
		} else
		{
			int[] cueData = new int[] {
					majorType == 0 ? 2 : 3,       	// majorType, global
					subType,						// subType
					trackId,
					start,		// start
					end, // end
					0,				// vector
					0,				// cue type general
					0
				};
				o = movie.nativeSetMultiParameter(movie.getID(), cueData, clsid);
		}
		
		if(o < 0) throw new DSJException( "addTransition failed: "+Long.toHexString( o), o);
	}

	/**
	 * Change the start and stop time of a TrackEffect starting from the
	 * track's offset.
	 * @param effect the affected TrackEffect
	 * @param start
	 * @param end
	 */
	public void setEffectStartStop(TrackEffect effect, int start, int end)
	{
		if(start < getOffset()) start = getOffset();
		// Old cue points over the effect's whole span are cleared before the native call moves it.
		effect.clearCuePoints(effect.getOffset(), effect.getDuration(), -1);

		int o;
		int[] cueData = new int[8];
		cueData[0] = effect.getMajorType() == 0 ? 2 : 3;		// majorType
		cueData[1] = effect.getSubType();						// subType
		cueData[2] = trackId;
		cueData[3] = start;
		cueData[4] = end;
		if((o = movie.nativeSetMultiParameter(movie.getID(), cueData, effect.getCLSID())) < 0) 
			throw new DSJException( "setEffectStart failed: "+Long.toHexString( o), o);

		refreshEffects();
	}
	

	/**
	 * Remove an effect or transition from the track.
	 * @param effect 	Effect to remove.
	 */
	public void removeEffect(TrackEffect effect)
	{
		int[] cueData = new int[8];
		cueData[0] = effect.getMajorType() == 0 ? 2 : 3;		// majorType
		cueData[1] = effect.getSubType();						// subType
		cueData[2] = trackId;
		// Start and stop of -1 ask the native side to remove the effect.
		cueData[3] = -1;
		cueData[4] = -1;
		
		int o = movie.nativeSetMultiParameter(movie.getID(), cueData, effect.getCLSID());
		
		if(o < 0) throw new DSJException( "removeEffect failed: "+ Long.toHexString( o), o);
		// The cache is emptied so refreshEffects rebuilds it from the native state.
		effects.removeAllElements();
		
		refreshEffects();
	}
	
	/**
	 * Adds (or replaces if it already exists) audio or video automation as
	 * defined by the TrackEffect's parameter cues. Cue times are shifted
	 * by the TrackEffect's offset.
	 * @param eff
	 */
	public void updateEffectAutomation(TrackEffect eff)
	{
		Vector cps = eff.getCuePoints();
		if( cps == null || cps.size() == 0) 
			throw new DSJException("update FX - invalid cue points", DSJException.E_INVALID_ARG);
		
		int o = -1;
		boolean allSame;
		if((allSame = allSameParameter( cps)))
		{	
			int[] cueData = new int[8 + cps.size() * 3];

			cueData[0] = eff.getMajorType() == 0 ? 2 : 3;	// majorType
			cueData[1] = eff.getSubType();					// subType
			cueData[2] = trackId;
			cueData[3] = eff.getOffset();
			cueData[4] = eff.getDuration();
			cueData[5] = 0;
			cueData[6] = ((CuePoint)cps.get(0)).getParameterID();
			cueData[7] = cps.size();
			
			// Cue times are passed relative to the effect offset here. addEffect passes -1 and
			// keeps them absolute.
			int[] cues =buildCueData( cps, -1, eff.getOffset());
			
			System.arraycopy(cues, 0, cueData, 8, cues.length);
			
			o = movie.nativeSetMultiParameter(movie.getID(), cueData, eff.getCLSID());
		}else
		{
			int[] cueData = new int[8];
			cueData[0] = eff.getMajorType() == 0 ? 2 : 3;	// majorType
			cueData[1] = eff.getSubType();					// subType
			cueData[2] = trackId;
			cueData[3] = eff.getOffset();
			cueData[4] = eff.getDuration();
			cueData[5] = 0;

			// split cue points and add consecutively
			int[] parIDs = distinctParameterIds( cps);
			for(int i = 0; i < parIDs.length; i++)
			{
				int[] cues =buildCueData( cps, parIDs[i], eff.getOffset());
				cueData[6] = parIDs[i]; cueData[7] = cues.length/3;
				int[] tmp = new int[8 + cues.length];

				System.arraycopy(cueData, 0, tmp, 0, 8);
				System.arraycopy(cues, 0, tmp, 8, cues.length);
				// Same convention as addEffect: only the first parameter group is sent with a
				// positive major type.
				if(i > 0) tmp[0] = -tmp[0];

				o = movie.nativeSetMultiParameter(movie.getID(), tmp, eff.getCLSID());
			}
		}
		if(o < 0) throw new DSJException("updateEffectAutomation failed: "+ Long.toHexString( o), o);
		
		refreshEffects();
	}

	public int getEffectCount()
	{
		refreshEffects();
		return effects.size();
	}
	
	private void refreshEffects()
	{
		if(effects == null) effects = new Vector();
		// The native code fills the effects Vector in place.
		nativeGetEffects(movie.getID(), trackId, effects);
	}
	
	
	public TrackEffect getIndTrackEffect(int index)
	{
		refreshEffects();

		if(index > effects.size() - 1) return null;
		return (TrackEffect)effects.get(index);
	}
	
	public TrackEffect getTrackEffect(int id, String clsid)
	{
		refreshEffects();
		for(int i = 0; i < effects.size(); i++)
		{
			// A subtype match (id != -1) is tested before the CLSID for each effect. The first
			// effect that matches either test is returned.
			if(id != -1 && ( ((TrackEffect)effects.get(i)).getSubType() == id)) return ((TrackEffect)effects.get(i));
			else
				if(clsid != null && (((TrackEffect)effects.get(i)).getCLSID().equalsIgnoreCase(clsid))) return ((TrackEffect)effects.get(i));
		}
		return null;	
	}

	boolean hasEffect(String id)
	{
		// hasEffect and getEffect read the cache as it is and do not refresh it. getEffect throws
		// if the cache was never created.
		if(effects == null || effects.size() == 0) return false;
		
		for(int i = 0; i < effects.size(); i++)
		if((((TrackEffect)effects.get(i)).getCLSID().equalsIgnoreCase(id)))
			return true;
		
		return false;
	}
	
	TrackEffect getEffect(String id)
	{
		for(int i = 0; i < effects.size(); i++)
		if((((TrackEffect)effects.get(i)).getCLSID().equalsIgnoreCase(id)))
			return ((TrackEffect)effects.get(i));
		
		return null;
	}
	
	private static boolean allSameParameter( Vector cps)
	{
		int o;
		for(int i = 1; i < cps.size(); i++)
		{
			if((o = ((CuePoint)cps.get(i - 1)).getParameterID()) != ((CuePoint)cps.get(i)).getParameterID()) return false;
		}
		return true;
	}
	

	private static int[] buildCueData( Vector cps, int pID, int mediaoffset)
	{
		// If pID is negative, every cue is counted once.
		int tmp = pID < 0 ? cps.size() : 0;
		for(int i = 0; i < cps.size(); i++) if(pID >= 0 && ((CuePoint)cps.get(i)).getParameterID() == pID) tmp++;
		int[] cueData = new int[tmp * 3];

		for(int i = 0, k = 0; i < cps.size(); i++)
		{
			CuePoint cp = (CuePoint)cps.get(i);
			if((pID < 0) || (cp.getParameterID() == pID))
			{
				cueData[k++] = (int)(cp.getValue() * 1000);
				cueData[k] = cp.getTime();
				// Only positive times are shifted, and the result is clamped at 0. For example,
				// time 300 with offset 500 gives 0.
				if(cueData[k] > 0 && mediaoffset != -1) cueData[k] -= mediaoffset;
				if(cueData[k] < 0) cueData[k] = 0;
				k++;
				cueData[k++] = cp.getCurve();
			}
		}
		return cueData;
	}
	
	private static int[] distinctParameterIds( Vector cps)
	{
		Vector ids = new Vector();
		int i, j, id;
		boolean oldId;

		// Parameter IDs are collected in order of first appearance, without duplicates. For
		// example, cues with IDs 3,1,3 give [3,1].
		for(i = 0; i < cps.size(); i++)
		{
			id = ((CuePoint)cps.get(i)).getParameterID();
			oldId = true;
			for(j = 0; j < ids.size(); j++)
			if(Integer.valueOf(ids.get(j).toString()).intValue() == id) {oldId = false; break;}
			if(oldId)
				ids.add(new Integer(id));
		}

		int[] r = new int[ids.size()];
		for(i = 0; i < ids.size(); i++)
			r[i] = Integer.valueOf(ids.get(i).toString()).intValue();
		return r;
	}
	
	/**
	 * Remove a part of the MovieTrack and close the resulting gap.
	 * Only works if the times given are completely within the track's timeline in/out
	 * points.
	 * @param in
	 * @param out
	 */
	public void cut(int in, int out)
	{
		// Both times must lie within the track's timeline in and out points, otherwise the call
		// fails with error -121.
		if(in < offset || out > duration) { throw new DSJException("cut track: invalid times", DSJException.E_INVALID_TIMES);}
		int o = nativeEditTrack(movie.getID(), new int[] {trackId, 0, in, out}, "none");
		if(o < 0) throw new DSJException( "cut track failed: "+Long.toHexString( o), o);
		// Re-reading the tracks refreshes the cached media times after the native edit.
		movie.getTracks(); // updates media times
	}
	
	/**
	 * Removes a part before in and after out.
	 * @param in
	 * @param out
	 */
	public void trim(int in, int out)
	{
		if(in < offset || out > duration) { throw new DSJException("trim track: invalid times", DSJException.E_INVALID_TIMES);}
		int o = nativeEditTrack(movie.getID(), new int[] {trackId, 1, in, out}, "none");
		if(o < 0) throw new DSJException( "cut track failed: "+Long.toHexString( o), o);
		movie.getTracks(); // updates media times
	}
	
	// ----------------------------------------------------------------------------

	final void setMovie(DSMovie m) { movie = m; }
	/**
	 * After invalidation the track ID is -1 and toString reports the track as no longer valid.
	 */
	final void invalidate() { trackId = -1; invalid = true; }

	public String toString()
	{
		if(invalid) return "track no longer valid";
		
		StringBuffer sb = new StringBuffer();
		sb.append("Track "+trackId);
		sb.append(", type: "+(mediaType == 0 ? "video" : "audio")+", enabled: "+enabled);
		if(trackName != null && trackName.length() > 0) sb.append(", name: "+trackName);
		
		sb.append( "\ntimeline in: " + offset); sb.append(", timeline out: "); sb.append(duration);
		sb.append("\nmedia: " + mediaPath); sb.append(", media in: " + sourceOffset); sb.append(", media out: "); sb.append(sourceDuration);
		
		return sb.toString();
	}
	
	// ----------------------------------------------------------------------------

	// media type, trackID, type (0 - timeline in, 1 - timeline out, 2 - media in, 3 - media out), in time, out time
	native int	nativeSetTime(long movieID, int[] params);
	native int	nativeEditTrack(long movieID, int[] params, String fxGUID);
	native int	nativeGetEffects(long movieID, int track, Vector v);
	
	// ----------------------------------------------------------------------------

	static DSMovie getMovie(MovieTrack track) { return track.movie; }

	// ----------------------------------------------------------------------------
	
	private final class VolumeTask extends TimerTask
	{

		private MovieTrack 	track;
		private float			volume;
		
		private VolumeTask( MovieTrack t, float v)
		{
			track = t;
			volume = v;
		}
		
		public final void run()
		{
			float r = getMovie(MovieTrack.this).getRate();  
			setVolume(volume, track.getOffset(), track.getDuration(), 0);
			// The rate is restored after the volume change, but only if the movie was playing
			// (rate not 0).
			if(r != 0)
				getMovie(MovieTrack.this).setRate(r);
		}
	}

}
