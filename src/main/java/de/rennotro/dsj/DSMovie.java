/*
 * Builds a native media graph around a movie file, URL or stream, then exposes playback,
 * selection, metadata, thumbnail and export controls, plus an editable session mode for timeline
 * editing. Both constructors normalize the path and call initGraph. initGraph creates the native
 * instance, runs setupDSMovie and reads its result: negative codes throw or fall back to a
 * playlist, while non-negative codes carry audio flag bits. It then reads the format, builds the
 * video surface, starts the graph and sets active. Editable sessions come from openEditable,
 * either at construction or later through setEditable. Editing methods require getEditable(),
 * refill the tracks cache through getTracks, then call graphChanged and fire GRAPH_CHANGED.
 * selectionStart and selectionEnd are shared by setSelection, copy, cut, clear, trim and replace.
 */
package de.rennotro.dsj;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Filtergraph that renders a single movie file or stream, with support for
 * exporting and for editable sessions.
 */
public class DSMovie extends DSFiltergraph {
	/**
	 * Last code returned by setupDSMovie or setupEditable: negative means failure, the value 1
	 * means audio only, and bits 2 and 8 switch off audio delivery.
	 */
	private int loadResult;
	/**
	 * liveSource, streamSource and progressive are set by initGraph from the path's prefix.
	 * audioExport is set by export from isAudioPath.
	 */
	private boolean audioExport, liveSource, streamSource, progressive;
	/**
	 * Written only by setSelection, after its range checks. copy, cut, clear and trim also require
	 * end to be greater than start.
	 */
	private int selectionStart, selectionEnd;
	/**
	 * Changes only when the native parameter call in setTimeFormat returns 0.
	 */
	private int timeFormat;
	private boolean playSelection;
	private boolean recueOnStop = true;
	private boolean editable;
	/**
	 * Mirrors the last value setRerendering sent to the native side. No other shown code passes it
	 * on.
	 */
	private boolean rerendering = true;
	/**
	 * Set by saveAs when adopt is true and the target is not an xtl or grf path. reopenWith clears
	 * it.
	 */
	String savePath;
	
	/**
	 * flag to be OR'ed to initialization flags. Constructs DSMovie as an editable session.
	 */
	public final static int INIT_EDITABLE = 1<<11;
	/**
	 * flag to be OR'ed to initialization flags.
	 */
	public final static int DES_SRE = 1<<13;
	
	/**
	 * Passed unchanged as the value argument of nativeSetParameter in setTimeFormat.
	 */
	public final static int TIME_FORMAT_MSEC = 0;
	public final static int TIME_FORMAT_FRAMES = 1;

	/**
	 * Lazily filled cache of MovieTrack objects from nativeGetTracks. It stays null until the
	 * first getTracks, and hasTrack treats null as "no tracks".
	 */
	private Vector tracks;

	/**
	 * Package-private constructor that builds no graph; the caller must set one up before any
	 * graph method is used.
	 */
	DSMovie(){ super(); }
	
	/**
	 * Rejects null, paths shorter than 4 characters, and paths whose last segment is "null" in any
	 * case. For example "C:\clips\NULL" ends in "NULL" and throws E_CANT_ADD_SRC. A path without
	 * "://" is made absolute and one containing "%20" is URL-decoded. The listener is registered
	 * before initGraph so that events fired during construction reach it.
	 */
	public DSMovie(String filePath, int attributes, PropertyChangeListener propListener){
		super();
		if(filePath==null || filePath.length()<4 || filePath.substring(filePath.lastIndexOf(File.separator)+1, filePath.length()).equalsIgnoreCase("null")) throw new DSJException("Invalid file, DSMovie construction failed", DSJException.E_CANT_ADD_SRC);
		try {
			if(filePath.indexOf("://")<0) filePath = new File(filePath).getAbsolutePath();
			if(filePath.indexOf("%20")!=-1) filePath = DSJUtils.urlDecode(filePath);
		} catch(Exception e) {
			 throw new DSJException("Invalid file, DSMovie construction failed", DSJException.E_INVALID_FILE);
		}
		if(propListener!=null) addPropertyChangeListener(propListener);
		initGraph(filePath, attributes, null, null);
	}
	
	/**
	 * Same checks as the three-argument constructor, but it hands the render and writer filter
	 * descriptions to the native setup. Its URL test looks for ":/" instead of "://", so a path
	 * written as "C:/clips/a.avi" is left as given rather than made absolute.
	 */
	public DSMovie(String filePath, int attributes, DSFilterInfo renderFilters, DSFilterInfo writerFilter, PropertyChangeListener propListener){
		super();
		if(filePath==null || filePath.length()<4 || filePath.substring(filePath.lastIndexOf(File.separator)+1, filePath.length()).equalsIgnoreCase("null")) throw new DSJException("Invalid file, DSMovie construction failed", DSJException.E_CANT_ADD_SRC);
		try {
			if(filePath.indexOf(":/")<0) filePath = new File(filePath).getAbsolutePath();
			if(filePath.indexOf("%20")!=-1) filePath = DSJUtils.urlDecode(filePath);
		} catch(Exception e) {
			 throw new DSJException("Invalid file, DSMovie construction failed", DSJException.E_INVALID_FILE);
		}
		if(propListener!=null) addPropertyChangeListener(propListener);
		initGraph(filePath, attributes, renderFilters, writerFilter);
	}
	
	/**
	 * Converts attributes into init flags, chooses the editable or the plain route, classifies the
	 * source, creates and sets up the native graph, then brings the graph up along one of four
	 * paths: audio only, headless, network or local.
	 */
	private void initGraph(String fileName, int attributes, DSFilterInfo renderFilters, DSFilterInfo writerFilter){
		int initFlags = this.setFlags(attributes);
		// Any ".xtl" found past index 0 forces an editable session. For example "cut.xtl" is sent
		// to openEditable with the same flags.
		if((initFlags&INIT_EDITABLE)!=0 || fileName.indexOf(".xtl")>0 ) {
			openEditable(fileName, initFlags);
			return;
		}
		
		if(dd7Mode){
			setIgnoreRepaint(true);
			setVisible(false);
		}
		
		// Plain playback uses native instance type 0; editable sessions use 7.
		this.type = 0;
		this.filterName = fileName;
		// Network sources: live streams (mms, icy, rtsp), progressive downloads (http) and other URLs.
		liveSource = fileName.startsWith("mms") || fileName.startsWith("icy") || fileName.startsWith("rtsp");
		progressive = fileName.startsWith("http");
		streamSource = fileName.indexOf("://") > 0 && !liveSource && !progressive;
		this.outFlags = initFlags;
		
		try {
			// The native handle must exist and initializeGraph must succeed before setupDSMovie
			// runs. Any exception here marks the instance failed and is rethrown as E_UNKNOWN.
			graphHandle = this.initInstance(type);
			DSJUtils.logln(2, "Java - inited(): "+graphHandle);
			if(!initializeGraph(graphHandle, DSEnvironment.getStoredDebugLevel())) throw new DSJException("dsj, can not initialize", DSJException.E_UNKNOWN);
			loadResult = this.setupDSMovie(graphHandle, filterName, initFlags, renderFilters, writerFilter);
		} catch(Exception e) {
			failed = true;
			 throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN);
		}
		if(loadResult < 0){ 
			failed = true;
			String errmsg = "DSMovie construction failed, errorCode: "+loadResult;
			// Codes below -10000 are shown in hex. The specific codes checked next replace this
			// message.
			if(loadResult<-10000) errmsg = "DSMovie construction failed, errorCode: "+DSJException.hresultToHexString(loadResult);
			if(loadResult==-10) errmsg = "DSMovie: can't find decoder.";
			else if(loadResult==-15) { errmsg = "DSMovie: can't find audio codec."; }
			else if(loadResult==-14) errmsg = "DSMovie: can't connect to sink, colorspace mismatch, no converter found";
			else if(loadResult==-18) errmsg = "DSMovie: can't instantiate VMR";
			else if(loadResult==-104) errmsg = "DSMovie: can't handle protocol: "+filterName;
			
			// The two listed codes, and any code below -10000 for an ".asx" name on OS version 6
			// or higher, are turned into -17 so the playlist fallback below handles them.
			if(loadResult==-1072887838 || loadResult == -1072889818  || (loadResult<-10000 && DSEnvironment.getOSVersion()>=6 && fileName.indexOf(".asx")!=-1)) {
				DSJUtils.logln(2, "DSMovie, stream not recognized: "+loadResult);
				loadResult = -17;
			}
			// Playlist fallback: wait 500 ms, read the source as text and pull out its href
			// targets. If any are found, it clears failed, fires PLAYLIST_PARSED with all of them,
			// and rebuilds the graph from the first entry by calling this method again.
			if( loadResult==-17 ) {
				// the source may be a playlist: try to open the first linked entry instead
				try { Thread.currentThread().sleep(500); } catch(InterruptedException ie) { }
				try {
					StringBuffer sb = new StringBuffer();
					URL  u = null;
					InputStream strm = null;
					
					// A string that is not a valid URL is read as a local file instead.
					try{ strm = (u = new URL(filterName)).openStream(); }
					catch(MalformedURLException iax) { strm = new FileInputStream(new File(filterName).getAbsoluteFile()); }
					// Reads only as many bytes as available() reports, in a single read call.
					byte[] raw = new byte[strm.available()];
					strm.read(raw, 0, raw.length);
					String imagePaths = new String(raw); 
					String[] imagePathArray = loadImageResource(imagePaths);
					
					// Only the first entry is opened; the others reach listeners only through the
					// PLAYLIST_PARSED event.
					if(imagePathArray.length!=0) {
						failed = false;
						fireObjectEvent(imagePathArray, PLAYLIST_PARSED, SWING);
						this.initGraph(imagePathArray[0], initFlags, renderFilters, writerFilter);
						return;
					} 
					
					errmsg = "DSMovie: can't read URLs from xml playlist";
				} catch(Exception ex) { }
			}
			// For -17 the graph is disposed and the method returns without throwing, so the
			// constructor finishes with a disposed instance. Every other code throws with the
			// chosen message.
			dispose();
			if(loadResult!=-17) throw new DSJException(errmsg, loadResult);
			else return ;
		} else {
			// Bit 2 switches off audio delivery and flips bit 2 of outFlags with XOR. For example,
			// outFlags 6 becomes 4.
			if((loadResult&2)!=0) {
				this.deliverAudio = false;
				this.outFlags ^= 2;
			}
			// Bit 8 also switches off audio delivery, and it reports E_NO_AUDIO_FILTER to
			// listeners as a GRAPH_ERROR.
			if((loadResult&8)!=0) {
				this.deliverAudio = false;
				firePropEventSimple(DSJException.E_NO_AUDIO_FILTER, GRAPH_ERROR);
			}
			// A DSAudioStream is created only while delivery is still on. If it fails, delivery is
			// switched off and E_CANT_PUMP_AUDIO is thrown.
			if(deliverAudio){
				try{ audioStream = new DSAudioStream();  }
				catch(Exception ex) { 
					deliverAudio = false;
					throw new DSJException("error in dll, can't deliver audio.", DSJException.E_CANT_PUMP_AUDIO); 
				}
			} 
		
			// Only the exact value 1 means audio only; 3, for example, carries bit 2 but takes the
			// video path. The 400x0 placeholder size is what getInfo tests to leave out the size
			// and bit-depth lines.
			if(loadResult==1) {
				audioOnly = true;
				videoWidth = 400;
				videoHeight = 0;
				getMovieInfo(graphHandle, movieInfo);
				startGraph(graphHandle);
				initVideoSurface();
				active = true;
				return;
			}
			
			// In headless mode the format is read but not copied into the size fields, and no
			// video surface is built.
			if(headlessMode) {
				readFormat();
				
				getMovieInfo(graphHandle, movieInfo);
				startGraph(graphHandle);
				active = true;
				return;
			}
			
			// Network sources skip the buffer wait below, and the surface is built before the
			// graph starts.
			if(liveSource || streamSource || progressive) {
				readFormat();
				
				videoWidth = formatInfo[0];
				videoHeight = formatInfo[1];
				mediaWidth = videoWidth;
				mediaHeight = videoHeight;
				getMovieInfo(graphHandle, movieInfo);
				initVideoSurface();
				startGraph(graphHandle);
				active = true;
				return;
			}
			
			// Local files poll every 100 ms, with no upper bound, until the renderer reports a
			// non-zero buffer size. Any exception ends the wait.
			try {
				// wait until the renderer holds a buffer before reading the video format
				while(getBufferSize(graphHandle)==0) {
					Thread.currentThread().sleep(100);
				}
			} catch(Exception iex) { }
			readFormat();
				
			videoWidth = formatInfo[0];
			videoHeight = formatInfo[1];
			mediaWidth = videoWidth;
			mediaHeight = videoHeight;
			getMovieInfo(graphHandle, movieInfo);
			initVideoSurface();
			startGraph(graphHandle);
			active = true;
			// The repaint thread runs only in dd7, gdi, autoDraw or poll mode, and the component
			// is named after the graph handle first.
			if(!dd7Mode && !gdiMode && !autoDrawMode && !pollMode) return;
			setName(String.valueOf(graphHandle));
			startRepaintThread();
		}
	}
	
	/**
	 * -1 is the same value stored after the native graph is released.
	 */
	final void clearHandle(){ graphHandle = -1; }
	
	public String getCurrentFile(){ return filterName; }
	
	/**
	 * Loads a new media file into the existing graph.
	 * 
	 * @param filePath the new media path
	 * 
	 * @return an int indicating success / failure (& specific errors).
	 */
	public int loadFile(String filePath, int deferredAsyncs) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		if(getEditable()) throw new DSJException("DSMovie: operation not supported when editable.", DSJException.E_WRONG_STATE);
		int opRes = 0;
		if(filePath.indexOf("mms")<0 && filePath.indexOf("http")<0 && !new File(filePath).exists()) throw new DSJException("DSMovie: file not found.", DSJException.E_FILE_NOT_FOUND);
		if(filePath.indexOf("mms")<0 && filePath.indexOf("http")<0) {
			try { filePath = new File(filePath).getAbsolutePath(); }
			catch(Exception ignore) { }
		} 
		
		// The native swap and the updates to movieInfo and filterName happen while one lock is
		// held, so code that synchronizes on the same lock sees them change together.
		synchronized(getSyncLock()){ 
			opRes = this.setMovieFile(graphHandle, filePath, deferredAsyncs);
			if( opRes>=0 ) {
				getMovieInfo(graphHandle, movieInfo);
				filterName = filePath;
			}
		}
		
		if(opRes< 0) {
			failed = true;
			dispose();
			throw new DSJException("DSMovie: can't load new file into existing graph.", opRes);
		}
		return opRes;	
	}
	
	public int loadFile(String uri) {
		// Passes -1 as deferredAsyncs.
		return loadFile(uri, -1);
	}
	
	/**
	 * Define start and end of a selection.
	 * 
	 * @param start selection start
	 * @param end selection end
	 * 
	 */
	public void setSelection(int start, int end) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(start > end || end > getDuration() || start < 0) throw new DSJException("DSMovie: invalid selction times (in: "+start+", out: "+end+", dur: "+getDuration()+")", DSJException.E_INVALID_TIMES);
		
		selectionStart = start; selectionEnd = end;
		nativeSetSelection(graphHandle, selectionStart, selectionEnd, getEditable()?1:0);
	}
	
	/**
	 * Get start of a selection previously defined through setSelection()
	 * 
	 * @return selection start
	 */
	public int getSelectionStart(){
		return selectionStart;
	}
	
	/**
	 * Get end of a selection previously defined through setSelection()
	 * 
	 * @return selection end
	 */
	public int getSelectionEnd(){
		return selectionEnd;
	}
	
	/**
	 * When set, makes the graph play only between start and end of the selection.
	 *
	 * @param playSelection  whether to play the selection only.
	 * 
	 */
	public void setPlaySelection(boolean playSelection) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		// Needs start strictly below end, whichever value is passed. After setSelection(500, 500),
		// even setPlaySelection(false) throws.
		if(selectionStart >= selectionEnd || selectionEnd>getDuration() || selectionStart<0) 
				throw new DSJException("DSMovie: invalid selction times", DSJException.E_INVALID_TIMES);
		
		this.playSelection = playSelection;
		nativeSetPlaySelection(graphHandle, playSelection, getEditable()?1:0);
	}
	
	public boolean getPlaySelection() {
		return playSelection;
	}
	
	/**
	 * Whether movie should rewind on stop(). By default set to true.
	 * 
	 * @param b whether DSMovie should rewind on stop
	 * 
	 */
	public void setRecueOnStop(boolean b) {
		// The field is updated before the native call and is not rolled back if that call fails.
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		recueOnStop = b;
		nativeSetRecue(graphHandle, b, getEditable()?1:0);
	}
	
	public boolean getRecueOnStop() {
		return recueOnStop;
	}
	
	/**
	 * Specifies which time format the movie is going to use.
	 * 
	 * @param format can be TIME_FORMAT_MSEC or TIME_FORMAT_FRAMES
	 * 
	 */
	public void setTimeFormat(int format) {
		// Editable sessions ignore the call silently. The native parameter call uses getID(), not
		// graphHandle.
		if(editable) return;
		
		int res;
		// On result 0, movieInfo is read again so cached values come from the graph after the
		// change, and TIME_FORMAT_CHANGED is fired on the Swing thread. Any other result throws
		// with the hex code.
		if( (res = nativeSetParameter(getID(), -1, 0, format)) ==0) {
			timeFormat = format;
			getMovieInfo(graphHandle, movieInfo);
			firePropEvent(timeFormat, TIME_FORMAT_CHANGED, SWING);
		} else
			throw new DSJException("Can't change time format "+DSJException.hresultToHexString(res), res);
	}
	
	/**
	 * Returns current media time format.
	 * See: setTimeFormat() 
	 * 
	 * @return TIME_FORMAT_MSEC or TIME_FORMAT_FRAMES 
	 */
	public int getTimeFormat() {
		return timeFormat;
	}
	
	/**
	 * Returns a thumbnail of the given width; the height follows the movie's aspect ratio.
	 */
	public BufferedImage getThumbnail(int time, int size) {
		// Height is width times the movie's aspect ratio, truncated. For a 640x360 movie and size
		// 160 it is 90, and the first buffer holds a 40-byte header plus 160*90*3 = 43200 BGR
		// bytes.
		int height = (int)((float)size * ((float)this.videoHeight / this.videoWidth ));
		byte[] iconBuffer = new byte[size * height * 3 + 40];
			
		int stride = 3 * size;
			
		// Parameters are -1, the time, the width, the height and the buffer length.
		int res = nativeGetMovieIcon(graphHandle, new int[]{-1, time, size, height, iconBuffer.length}, iconBuffer);
			
		/*
		 * A positive result is the required buffer size: query again with a buffer that large.
		 */
			if(res>0) {  
				iconBuffer = new byte[res];
				// If the size asked for differs from the expected one by more than the 40-byte
				// header, the row stride is derived from it. For example, size 150, height 100 and
				// res 45240 give a stride of (45240-40)/100 = 452, which is 2 padding bytes per
				// row.
				if(res-size*height*3!=40) stride = (res-40)/height;
				res = nativeGetMovieIcon(graphHandle, new int[]{-1, time, size, height, iconBuffer.length}, iconBuffer);	
			}
		
		if(res<0)  throw new DSJException("failed to get thumbnail: "+DSJException.hresultToHexString(res), res);
		// A positive 4-byte little-endian value at header offset 8 triggers the vertical flip
		// below.
		boolean topDown = DSJUtils.readInt_LE(iconBuffer, 8, 4)>0;
		
		BufferedImage bi = new BufferedImage(size, height, BufferedImage.TYPE_3BYTE_BGR); 
		final WritableRaster tile = bi.getWritableTile(size, height);
		final int srcHeight = height;
		final int srcStride = stride;
		final int tgtTride = 3*size;
		
				// When strides match, one copy fills the raster. Otherwise each row is copied by
				// itself, skipping the source padding.
				if(tgtTride==srcStride)
					System.arraycopy(iconBuffer, 40, ((DataBufferByte)tile.getDataBuffer()).getData(), 0, srcHeight * tgtTride);
				else {
					int srcPos = 40;
					int tgtPos = 0;
					for(int y = 0; y < srcHeight;y++){
						System.arraycopy(iconBuffer, srcPos, ((DataBufferByte)tile.getDataBuffer()).getData(), tgtPos, tgtTride);
						srcPos += srcStride;
						tgtPos += tgtTride;
					}
				}
		
		// Scaling by (1, -1) after translating by -height maps row y to height-y, which flips the
		// image vertically into a new BufferedImage.
		if(topDown) {
			AffineTransform inv;
			(inv = AffineTransform.getScaleInstance(1f, -1f)).translate(0, -height);
			return  new AffineTransformOp(inv, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(bi,  null);
		}
		return bi;
	}
	
	native int nativeGetMovieIcon(long graphHandle, int[] params, byte[] buffer);
	
	/**
	 * Rebuilds the graph as an editable session. Has no effect when already editable.
	 */
	public void setEditable(boolean editable) {
		if(this.editable) return;
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		boolean wasPlaying = getRate()!=0?true:false;
		int time = this.getTime();
		if(eventThread!=null) eventThread.clearAndWake();
		active = false;
		running = false;
			stopDS(graphHandle);
			releaseGraph(graphHandle, false, DSEnvironment.getEnvironmentFlags());
			DSEnvironment.unregisterGraph(this);
			graphHandle = -1;
			// Bit 512 is OR'ed into the flags only when the rate was 0 before the switch.
			this.outFlags |= wasPlaying ? 0 : 512;
			editable = openEditable(filterName, outFlags);
			
			if(!editable) throw new DSJException("Cant create editing session", DSJException.E_UNKNOWN);
			
			// A new event thread is started only when listeners exist and no live thread remains.
			if(propertyListeners.size()>0 && (eventThread==null || !eventThread.isAlive())) {
				eventThread = new EventDispatchThread(this);
				eventThread.start();
			}
			firePropEventSimple(-1, GRAPH_CHANGED);
			
			// The selection is replayed into the new native session only when it is non-empty.
			if(selectionStart!=selectionEnd) setSelection(selectionStart, selectionEnd);
			if(getPlaySelection()) setPlaySelection(true);
			setTimeValue(time);
	}
	
	/**
	 * Get whether this DSMovie is in an editable session.
	 * 
	 * @return whether DSMovie is in editable state
	 */
	public boolean getEditable() {
		return editable;
	}
	
	
	/**
	 * Returns the media types of the source's video & audio streams, or null if none are found.
	 * 
	 * @return the source media types
	 */
	public DSMediaType[] getSourceMediaTypes(){
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if( getEditable() ) throw new DSJException("method unsupported when editable", DSJException.E_UNSUPPORTED);
		if(videoMediaType!=null && audioMediaType!=null) return new DSMediaType[]{videoMediaType, audioMediaType};
		if(videoMediaType!=null && audioMediaType==null) return new DSMediaType[]{videoMediaType};
		if(videoMediaType==null && audioMediaType!=null) return new DSMediaType[]{audioMediaType};
			
		DSFilter[] filters = listFilters();
		Vector v = new Vector();
		for(int i = 0; i < filters.length; i++) {
			DSFilter.DSPin[] pins = filters[i].getOutputs();
			for(int j=0; j<pins.length; j++){
				DSMediaType mt;
				if(( mt = pins[j].getConnectionMediaType()).getMajorType()==DSMediaType.MT_STREAM) {
					DSFilter.DSPin[] pin2	= (pins[0].connectedTo()).getFilter().getOutputs();
					for(int k=0; k<pin2.length; k++){
						if((mt = pin2[k].getConnectionMediaType())==null) continue;
						if(mt.getMajorType()==DSMediaType.MT_VIDEO) {
							videoMediaType = mt;
						} else if(mt.getMajorType()==DSMediaType.MT_AUDIO) {
							audioMediaType = mt;
						} else continue;
						v.add(mt);
					}
					// After a stream-type pin, the remaining pins of that filter are skipped.
					break;
				} else if(mt.getMajorType()==DSMediaType.MT_VIDEO) {
				videoMediaType = mt;
				v.add(mt);
				} else if(mt.getMajorType()==DSMediaType.MT_AUDIO) {
					audioMediaType = mt;
					v.add(mt);
				} else continue;
			}
			if(v.size()>0) {
				DSMediaType[] result = new DSMediaType[v.size()];
				v.toArray(result);
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Get the video codec's name or four-character code, or "n.a." if there is none.
	 * 
	 * @return a string describing the video codec of the loaded media
	 */
    public String getVideoCodec() {
    	if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// A value of 0 or less gives "n.a.", and values 1 to 500 are looked up in the
		// environment's subtype table. Larger values are split into four bytes, lowest first, so
		// 0x44434241 becomes "ABCD".
		if (movieInfo[3] <= 0) return "n.a.";
		if (movieInfo[3] <= 500) return DSEnvironment.getMediaSubTypeString((int)movieInfo[3]);
		
		/* make compatible signed values into fcc */
		byte[] c = new byte[]{ (byte) ( movieInfo[3] & 0xff), (byte) ((movieInfo[3]>>8) & 0xff), (byte) ((movieInfo[3]>>16) & 0xff), (byte) ((movieInfo[3]>>24) & 0xff)};
		return new String( c );
    }
    
    public String getStreamType() {
    	if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
    	// movieInfo[2] holds the stream subtype; getStreamType_int returns it raw, with no active
    	// check.
    	return DSEnvironment.getMediaSubTypeString((int)movieInfo[2]);
    }
    
    public int getStreamType_int() {
    	return (int) movieInfo[2];
    }
	
	/**
	 * Get description for audio codec (if available).
	 * 
	 * @return a string describing the audiio codec of the loaded media
	 */
    public String getAudioCodec() {
    	if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
    	return DSEnvironment.getMediaSubTypeString((int)movieInfo[6]);
    }
	
	/**
	 * Get various DSMovie infos in one string.
	 * 
	 * @return info string on the DSMovie
	 * 
	 * @see de.rennotro.dsj.DSMovie#getDuration()
	 * 
	 */
	public String getInfo(){
		// Audio-only movies (400x0) leave out the size and bit-depth lines. Aspect is shown only
		// when both parts are non-zero. Sample rate, bits and channels are added to the audio
		// codec line when a codec is known, and otherwise start their own audio line.
		int[] audioProps = getAudioProperties();
		return  filterName + 
		(this.videoWidth==400 && this.videoHeight==0? "":("\nwidth: "+this.videoWidth+", height: "+this.videoHeight))+
		(formatInfo[5]!=0 && formatInfo[6]!=0? ("\naspect: "+formatInfo[5]+":"+formatInfo[6]):"")+
		(this.videoWidth==400 && this.videoHeight==0? "":("\nbitDepth: "+formatInfo[2]))+
	    "\nduration: "+movieInfo[0]+"ms ("+DSJUtils.msecToSMPTE((int)movieInfo[0], -1, false)+")"+  
	    (movieInfo[1]>0?("\nframeRate: "+getFrameRate()):"")+
		(movieInfo[2]>0?("\nstreamtype: "+ DSEnvironment.getMediaSubTypeString((int)movieInfo[2])):"")+
		(movieInfo[3]>0?("\nvideo: "+ getVideoCodec()):"")+
		(yuvMode && formatInfo[7]!=0?("\nyuv type: "+DSJUtils.toFCC(formatInfo[7])):"")+
		(movieInfo[6]>0?"\naudio: "+ DSEnvironment.getMediaSubTypeString((int)movieInfo[6]): "")+
		(audioProps!=null&&audioProps[0]!=0?((movieInfo[6]>0? ", ":"\naudio: ")+audioProps[0]+" Hz, "+audioProps[1]+" bit, "+audioProps[2]+" ch."):"");
		
	}
	
	
	/**
	 * Get various MetaData (e.g. Artist/ Title) embedded in the current media.
	 * Returns a String matrix with the names in one dimension and the 
	 * respective values in the other.
	 * 
	 * @return String matrix
	 */
	public String[][] getMetaData() {
		// Editable sessions get two null rows, not the two empty rows of the empty case. The
		// native side fills the Vector with alternating names and values. A name with '|' past
		// index 0 is cut there and not sanitized; values are sanitized and then cut. For example
		// "Title|x" becomes "Title". A pair that throws is skipped and leaves nulls.
		if(getEditable()) return new String[2][];
		Vector v = new Vector();
		nativeGetMetaData(graphHandle, v);
		
		if(v.size()==0) return new String[2][0];
		String[][] sa = new String[2][v.size()/2];
		for(int i=0; i<v.size(); i+=2){
			try{
				if(v.get(i).toString().indexOf("|")>0) sa[0][i/2] = v.get(i).toString().substring(0, v.get(i).toString().indexOf("|"));
				else sa[0][i/2] = DSJUtils.sanitize(v.get(i).toString());
				sa[1][i/2] = DSJUtils.sanitize(v.get(i+1).toString());
				if(sa[1][i/2].indexOf("|")>0) sa[1][i/2] = sa[1][i/2].substring(0, sa[1][i/2].indexOf("|"));
			} catch(Exception ex) { }
		} 
		v.removeAllElements();
		return sa;
	}
	
	
	/**
	 * Same layout and parsing as getMetaData, filled by nativeGetChapters.
	 */
	public String[][] getChapters() {
		if(getEditable()) return new String[2][];
		Vector v = new Vector();
		nativeGetChapters(graphHandle, v);
		
		if(v.size()==0) return new String[2][0];
		
		String[][] sa = new String[2][v.size()/2];
		for(int i=0; i<v.size(); i+=2){
			try{
				if(v.get(i).toString().indexOf("|")>0) sa[0][i/2] = v.get(i).toString().substring(0, v.get(i).toString().indexOf("|"));
				else sa[0][i/2] = DSJUtils.sanitize(v.get(i).toString());
				sa[1][i/2] = DSJUtils.sanitize(v.get(i+1).toString());
				if(sa[1][i/2].indexOf("|")>0) sa[1][i/2] = sa[1][i/2].substring(0, sa[1][i/2].indexOf("|"));
			} catch(Exception ex) { }
		} 
		v.removeAllElements();
		return sa;
	}
	
	
	/*
	 * Collects the quoted values of all HREF / href attributes in the given text.
	 */
	private static String[] loadImageResource(String filePath){
		int ptr = 0; int start = 0; int link = 0;
		
		Vector v = new Vector();
		while(ptr < filePath.length() ) {
			try {
				int ptr1 = filePath.indexOf("HREF", ptr);
				if(ptr1<0) ptr1 = filePath.indexOf("href", ptr);
				if(ptr1 >= 0) {
					ptr = ptr1;
					start = filePath.indexOf("\"", ptr) + 1;
					link = filePath.indexOf("\"", start);
					v.add(filePath.substring(start, link));
					ptr = link + 1;
				} else break;
			} catch(Exception ex){ break; } 
		}
		
		String[] imageThumbLabels = new String[v.size()];
		v.toArray(imageThumbLabels);
		return imageThumbLabels;
	}
	
	final long getHandle(){ return graphHandle; }
	
	
	native int doExport(long graphHandle, String filePath, DSFilterInfo render, DSFilterInfo writer);
	native boolean nativeCancelExport(long inst);
	native int setupDSMovie(long graphHandle, String filePath, int attributes, DSFilterInfo render, DSFilterInfo writer);
	native int setMovieFile(long graphHandle, String filePath, int deferredAsyncs);
	native boolean nativeGetMetaData(long graphHandle, Vector v);
	native boolean nativeGetChapters(long graphHandle, Vector v);
	native boolean nativeSetSelection(long graphHandle, int start, int end, int editable);
	native boolean nativeSetPlaySelection(long graphHandle, boolean s, int editable);
	native boolean nativeSetRecue(long graphHandle, boolean s, int editable);
		
	/**
	 * The target's parent directory must exist. A null video config becomes doNotRender. For
	 * Windows Media targets, the config is swapped for the file-type default when its name
	 * contains "none", and is resolved otherwise, while keeping the preferred format read earlier.
	 * The aspect ratio stays locked only while the native setup runs, on both outcomes. Forward
	 * slashes are sent as backslashes.
	 */
	public int export(String path2file, DSFilterInfo vidCfg, DSFilterInfo audCfg){
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		if( !(new File((new File(path2file)).getAbsoluteFile().getParent())).exists() ) throw new DSJException("Parent directory does not exist", DSJException.E_FILE_NOT_FOUND);
		
		
		if(vidCfg==null) vidCfg = DSFilterInfo.doNotRender();
		
		if(isWindowsMediaPath(path2file)) {
			int bd = vidCfg.getPreferredFormat();
			if( vidCfg==null || vidCfg.getName().indexOf("none")!=-1 ) vidCfg = getFilterInfoForFile(path2file);
			else vidCfg = resolveFilterInfo( vidCfg );
			vidCfg.setPreferredFormat( bd );
		}
		
		audioExport = isAudioPath(path2file);
		lockAspectRatio(true);
		int result;
		if((result = doExport(graphHandle, path2file.replace('/', '\\'),  (vidCfg==null)?DSFilterInfo.doNotRender():vidCfg, (audCfg==null)?DSFilterInfo.doNotRender():audCfg)) < 0) {
			lockAspectRatio(false);
			throw new DSJException("failed to setup encoding: "+result, result);
		}
		
		// exporting is set only after native setup succeeds. cancelExport and saveAs rely on this
		// flag.
		exporting = true;
		lockAspectRatio(false);
		firePropEvent(-1, EXPORT_STARTED, SWING);
		return result;
	}
							
	/**
	 * Does nothing unless exporting. The flag is cleared before the native call, so a failed
	 * cancel still leaves exporting false. A successful cancel fires EXPORT_DONE and disposes live
	 * and progressive sources.
	 */
	public void cancelExport() {
		if(!exporting) return;
		
		exporting = false;
		if(nativeCancelExport(graphHandle)) {
			firePropEvent(-1, EXPORT_DONE, SWING);
			if(liveSource || progressive) dispose();
		} else throw new DSJException("DSMovie, error on reseting export graph", DSJException.E_CANT_CONNECT);
	}
	
	
	/**
	 * Clears the low 8 bits of the flags, so 0x2A05 becomes 0x2A00. It creates a type-7 native
	 * instance and runs setupEditable, then follows the same result handling and startup paths as
	 * initGraph. Here the headless path reads no format and the local wait polls every 20 ms.
	 * Every failure throws, so the method returns only true.
	 */
	private boolean openEditable(String filePath, int attributes){
		// clear the low 8 flag bits
		attributes = (attributes>>8)<<8;
		this.setFlags(attributes);
		
		if(dd7Mode){
			setIgnoreRepaint(true);
			setVisible(false);
		}
				
		// The name is always made absolute, URLs included.
		filterName = new File(filePath).getAbsolutePath();
		this.outFlags = attributes;
		try {
			graphHandle = this.initInstance(7);
			DSJUtils.logln(2, "Java - inited: "+graphHandle);
			if(!initializeGraph(graphHandle, DSEnvironment.getStoredDebugLevel())) throw new DSJException("dsj, can not initialize", DSJException.E_UNKNOWN);
			loadResult = this.setupEditable(graphHandle, filterName, attributes);
		} catch(Exception e) {
			failed = true;
			 throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN);
		}
		type = 7;
		if(loadResult < 0){
			failed = true;
			String errMsg = "DSMovie construction failed, errorCode: "+loadResult;
			// Only codes below -10000 get the native error text appended; the specific codes below
			// then replace the whole message.
			if(loadResult<-10000) {
				errMsg = "DSMovie construction failed, errorCode: "+DSJException.hresultToHexString(loadResult);
				String nativeErr = DSEnvironment.takeNativeError(graphHandle);
				if(nativeErr!=null && nativeErr.length()>0)  {
					errMsg += (", DES errorcode: "+nativeErr);
				}
			}
			if(loadResult==-10) errMsg = "DSMovie: can't find decoder.";
			if(loadResult==-15) errMsg = "DSMovie: can't find audio codec.";
			if(loadResult==-14) errMsg = "DSMovie: can't connect to sink, colorspace mismatch, no converter found";
			dispose();
			throw new DSJException(errMsg, loadResult);
		} else {
			// editable is set before the audio and format steps, so getEditable() is already true
			// if one of them throws.
			editable = true;
			if((loadResult&2)!=0) {
				this.deliverAudio = false;
				this.outFlags ^= 2;
			}
			
			if((loadResult&8)!=0) {
				this.deliverAudio = false;
				firePropEventSimple(DSJException.E_NO_AUDIO_FILTER, GRAPH_ERROR);
			}
			if(deliverAudio){
				try{ audioStream = new DSAudioStream();  }
				catch(Exception ex) { 
					deliverAudio = false;
					throw new DSJException("error in dll, can't deliver audio.", DSJException.E_CANT_PUMP_AUDIO); 
				}
			}
			
			if(loadResult==1) {
				audioOnly = true;
				videoWidth = 400;
				videoHeight = 0;
				getMovieInfo(graphHandle, movieInfo);
				startGraph(graphHandle);
				active = true;
				return true;
			}
			
			if(headlessMode) {				
				getMovieInfo(graphHandle, movieInfo);
				startGraph(graphHandle);
				active = true;
				return true;
			}
			
			if(liveSource || streamSource || progressive) {
				readFormat();
				
				getMovieInfo(graphHandle, movieInfo);
				initVideoSurface();
				startGraph(graphHandle);
				active = true;
				return true;
			}
			
			try {
				// wait until the renderer holds a buffer before reading the video format
				while(getBufferSize(graphHandle)==0) {
					Thread.currentThread().sleep(20);
				}
			} catch(Exception iex) { }
			readFormat();
			
			videoWidth = formatInfo[0];
			videoHeight = formatInfo[1];
			mediaWidth = videoWidth;
			mediaHeight = videoHeight;
			getMovieInfo(graphHandle, movieInfo);
			initVideoSurface();
			active = true;
			startGraph(graphHandle);
			if(!dd7Mode && !gdiMode && !autoDrawMode && !pollMode) return true;
			setName(String.valueOf(graphHandle));
			startRepaintThread();
		}
		return true;
	}
	
	
	/**
	 * Requires an editable session. The native side fills the cached Vector, and each track gets a
	 * back-reference to this movie. cut and clear empty the Vector before calling; other callers
	 * pass it as it is.
	 */
	void getTracks(){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(tracks==null) tracks = new Vector();
		int mcuc;
		if( (mcuc = nativeGetTracks(graphHandle, tracks) ) < 0) throw new DSJException("error reading movie tracks", DSJException.E_UNKNOWN);
		for(int i = 0; i < tracks.size(); i++) ((MovieTrack)tracks.get(i)).setMovie(this);
	}
	
	/**
	 * Loads the cache on first use, which throws when the session is not editable.
	 */
	public int getTrackCount(){
		if(tracks==null) getTracks();
		return tracks.size();
	}
	
	/**
	 * Only types 0 and 1 are counted; anything else gives 0. It probes getIndTrackType for index
	 * 0, 1, ... until one is null. For example, with three tracks of which two have type 0, it
	 * returns 2.
	 */
	public int getTrackCount(int mType){
		if(mType!=0 && mType!=1) return 0;
		int c = 0;
		MovieTrack mt;
		for(int i=0; i<getTrackCount(); i++){
			if( (mt = getIndTrackType(mType, i))!=null ) c = i+1;
			else break;
		}
		return c;
	}
	
	/**
	 * Vector.get throws for an index outside the cache.
	 */
	public MovieTrack getIndTrack(int index){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(tracks==null) getTracks();
		return (MovieTrack)tracks.get(index);
	}
	
	/**
	 * Linear search by ID; returns null when no cached track matches.
	 */
	public MovieTrack getTrack(int ID){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(tracks==null) getTracks();
		for(int i=0; i<tracks.size(); i++){
			if(((MovieTrack)tracks.get(i)).getID()==ID) return (MovieTrack)tracks.get(i);
		}
		return null;
	}
	
	/**
	 * index counts only tracks of the given major type, so index 0 is the first track of that
	 * type.
	 */
	public MovieTrack getIndTrackType(int mType, int index){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(tracks==null) getTracks();
		int c = 0;
		for(int i=0; i<tracks.size(); i++){
			if(((MovieTrack)tracks.get(i)).getMediaMajorType()==mType) {
				if(c++ == index) return (MovieTrack)tracks.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Adds a "none" source with the given color. A result of -2 makes the session rebuild from its
	 * saved temp file; other results are ignored.
	 */
	public void createBackground(int start, int stop, int color, int mType, int cfg){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		
		int res;
		if( (res = nativeAdd(graphHandle, "none", start, stop, "none", color, mType, cfg) )==-2) rebuildFromTemp();
	}
	
	/**
	 * Builds an XTL timeline with a video group (bit depth, size, frame rate) and an audio group.
	 * The audio group carries the video frame rate when a video type is given. The timeline is
	 * written to temp.xtl in the directory from property 11 and opened as a DSMovie; the ".xtl"
	 * name makes that session editable. Any exception returns null.
	 */
	public static DSMovie createEmptyMovie(DSMediaType vidType, DSMediaType audType, PropertyChangeListener p){
		try {
			StringBuffer sb = new StringBuffer();
			if(vidType!=null){
				sb.append("<timeline framerate=\""+vidType.getFrameRate()+"\">");
				sb.append("<group type=\"video\" bitdepth=\""+vidType.getBitDepth()+"\" width=\""+vidType.getWidth()+"\" height=\""+vidType.getHeight()+"\" framerate=\""+vidType.getFrameRate()+"\"></group>");
			}
			if(audType!=null){
				if(vidType!=null) sb.append("<group type=\"audio\" framerate=\""+vidType.getFrameRate()+"\"></group>");
				else sb.append("<group type=\"audio\"></group>");
			}
			sb.append("</timeline>");
			
			// The same temp file is overwritten on each call and reused by rebuildFromTemp.
			FileOutputStream fos = new FileOutputStream(DSEnvironment.getProperty(11)+"temp.xtl");
			fos.write(sb.toString().getBytes());
			fos.flush(); 
			fos.close();
			
			return new DSMovie(DSEnvironment.getProperty(11)+"temp.xtl", 0, p);
		} catch(Exception e) { }
		return null;
	}
	
	/**
	 * Saves the session to temp.xtl, since that name contains "xtl" no SAVE_STARTED fires. It
	 * releases the native graph and reinitializes from that file, which routes to openEditable. It
	 * then restarts the event thread and fires FORMAT_CHANGED. audioOnly is reset so the new load
	 * decides it again. When filterName equals the temp path, ignoring case, saveAs throws and the
	 * catch leaves the graph as it was. The method always returns 0.
	 */
	private int rebuildFromTemp(){
		try{
			saveAs(DSEnvironment.getProperty(11)+"temp.xtl", false);
			if(eventThread!=null) eventThread.clearAndWake();
			active = false;
			running = false;
			stopDS(graphHandle);
			releaseGraph(graphHandle, false, DSEnvironment.getEnvironmentFlags());
			DSEnvironment.unregisterGraph(this);
			graphHandle = -1;
			audioOnly =  false;
			initGraph(DSEnvironment.getProperty(11)+"temp.xtl", outFlags, null, null);
			if(propertyListeners.size()>0 && (eventThread==null || !eventThread.isAlive())) {
				eventThread = new EventDispatchThread(this);
				eventThread.start();
			}
			this.graphChanged();
			firePropEventSimple(-1, FORMAT_CHANGED);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Does not load the cache, so it returns false until getTracks has run.
	 */
	boolean hasTrack(int ID){
		if(tracks==null) return false;
		if(getTrack(ID) != null) return true;
		return false;
	}
	
	/**
	 * which 0 sets timeline times and 1 sets media times; other values do nothing. Errors,
	 * including an unknown ID, go to stderr.
	 */
	void updateTrackParams(int ID, int which, int start, int end){
		try{
			MovieTrack mt = getTrack(ID);
			switch(which){
				case 0: mt.setTimelineTimes(start, end); break;
				case 1: mt.setMediaTimes(start, end); return;
			}
		} catch(Exception e) { System.err.println("updateTrack: "+e.toString()); }
	}
	
	/**
	 * Works only when num is below the cached count, and then only removes null entries. The loop
	 * stops once the non-null count reaches the current size.
	 */
	void setSourceCount(int num){
		if(tracks==null || num==tracks.size()) return;
		if(num<tracks.size()){
			int c = 0;
			for(int i=0; i<tracks.size(); i++){
				if(getIndTrack(i)==null) {
					tracks.removeElementAt(i);
					i--;
				} else c++;
				if(c>=tracks.size()) return;
			}
		}
	}
	
	/**
	 * Set master volume for the graph's audio tracks.
	 * @param mvol master volume
	 */
	public void setMasterVolume(float mvol){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		MovieTrack at = getIndTrackType(1, 0);
		if(at==null) throw new DSJException("SetMAsterVolume: no audio track", DSJException.E_TRACK_NOT_FOUND);
		
	nativeSetMultiParameter(getID(), new int[]{2, 5, -1, 0, getDuration(), 0, 0, 3, 1000, 0, 0,  (int)(mvol*(float)1000), 1, 0, 1000, getDuration(), 0}, "none");
	}
	
	/**
	 * The current editable state is passed as the selection's audio-included flag.
	 */
	public MovieSelection copy(){
		if(selectionEnd<=selectionStart) throw new DSJException("DSMovie copy: invalid selection.", DSJException.E_INVALID_TIMES);
		return new MovieSelection(this, selectionStart, selectionEnd, getEditable());
	}
	
	/**
	 * Creates a path-based selection from an absolute path; no movie instance is involved.
	 */
	public static MovieSelection copyToClipboard(String filePath, int start, int end){
		return new MovieSelection(new File(filePath).getAbsolutePath(), start, end);
	}
	
	/**
	 * When out ≤ in, out becomes the file's duration from its stats. The selection is pasted at
	 * the current time. If the movie was audio only and now has a type-0 track, the session is
	 * rebuilt. Otherwise the pasted span becomes the selection: at time 2000 with in 1000 and out
	 * 4000, it is 2000..5000. A setSelection failure is ignored.
	 */
	public void paste(MovieSelection selection){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		boolean ao = audioOnly; 	
		if(selection.getOut()<=selection.getIn()) {
			selection.setOut(DSJUtils.getBasicFileStats(selection.getPath())[0]);
			if(selection.getOut()<=selection.getIn()) throw new DSJException("DSMovie add: invalid range.", DSJException.E_INVALID_TIMES);
		}
				
		int startTime = this.getTime();
		int res;
		if( (res = nativePaste(graphHandle, selection.getPath(), selection.getIn(), selection.getOut(), selection.getName(), selection.getAudioIncluded(),  selection.getMovieId()) )==0){
			getTracks();
			if(ao && getIndTrackType(0, 0)!=null) {
				rebuildFromTemp();
				return;
			}
			this.graphChanged();
			try{ setSelection(startTime, startTime+(selection.getOut()-selection.getIn())); } catch(Exception qe) { }
			this.firePropEventSimple(-1, GRAPH_CHANGED);
		} else throw new DSJException("DSMovie paste failed! "+DSJException.hresultToHexString(res), res);
	}
	
	/**
	 * Same flow as paste, using nativeAdd with color -1 and type 1, where any result of 0 or more
	 * counts as success. In the rebuild branch setSelection is not wrapped, so an out-of-range
	 * span throws.
	 */
	public void add(MovieSelection selection){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		boolean ao = audioOnly;
		if(selection.getOut()<=selection.getIn()) {
			selection.setOut(DSJUtils.getBasicFileStats(selection.getPath())[0]);
			if(selection.getOut()<=selection.getIn()) throw new DSJException("DSMovie add: invalid range.", DSJException.E_INVALID_TIMES);
		}
				
		int startTime = getTime();
		int res;
		if( (res = nativeAdd(graphHandle, selection.getPath(), selection.getIn(), selection.getOut(), selection.getName(), -1, 1, -1)) >= 0){
			
			getTracks();
			if(ao && getIndTrackType(0, 0)!=null) {
				rebuildFromTemp();
				setSelection(startTime, startTime+(selection.getOut()-selection.getIn()));
				return;
			}
			this.graphChanged();
			try{ setSelection(startTime, startTime+(selection.getOut()-selection.getIn())); } catch(Exception qe) { }
			this.firePropEventSimple(-1, GRAPH_CHANGED);
		} else throw new DSJException("DSMovie add failed!", res);
	}
	
	public void cut(){
		removeSelection(true);
	}
	
	/**
	 * The native cut always gets true. With toClip false it returns right after the cut and does
	 * not refresh tracks; replace relies on that and refreshes through paste. Otherwise the
	 * selection collapses to its start.
	 */
	private void removeSelection(boolean toClip){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(selectionEnd<=selectionStart) throw new DSJException("DSMovie cut: invalid selection.", DSJException.E_INVALID_TIMES);
		
		int res;
		if( (res = nativeCut(graphHandle, selectionStart, selectionEnd, true)) ==0){
			if(!toClip) return;
			if(tracks!=null) tracks.removeAllElements();
			getTracks();
			
			this.graphChanged();
			try{ setSelection(selectionStart, selectionStart); } catch(Exception ignore) { }
			this.firePropEventSimple(-1, GRAPH_CHANGED);
		} else throw new DSJException("DSMovie cut failed!", res);
	}
	
	/**
	 * Like cut, but passes false to the native side; tracks are refilled and the selection
	 * collapses to its start.
	 */
	public void clear(){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(selectionEnd<=selectionStart) throw new DSJException("DSMovie clear: invalid selection.", DSJException.E_INVALID_TIMES);
		
		int res;
		if( (res = nativeCut(graphHandle, selectionStart, selectionEnd, false)) ==0){
			if(tracks!=null) tracks.removeAllElements();
			getTracks();
			
			this.graphChanged();
			try{ setSelection(selectionStart, selectionStart); } catch(Exception ignore) { }
			this.firePropEventSimple(-1, GRAPH_CHANGED);
		} else throw new DSJException("DSMovie clear failed!", res);
	}
	
	/**
	 * Seeks to the selection start and removes the selection without a refresh; removal errors,
	 * such as an empty selection, are swallowed. It seeks again and pastes, and paste refreshes
	 * the tracks.
	 */
	public void replace(MovieSelection selection){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		setTimeValue(selectionStart);
		try { removeSelection(false); } catch(DSJException e) { }
		setTimeValue(selectionStart);
		paste(selection);
	}
	
	/**
	 * On native success the selection becomes the whole movie, 0 to duration. A non-zero result is
	 * ignored without an error.
	 */
	public void trim(){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		
		if(selectionEnd<=selectionStart) throw new DSJException("DSMovie trim: invalid selection.", DSJException.E_INVALID_TIMES);
		
		int res;
		if( (res = nativeTrim(graphHandle, selectionStart, selectionEnd)) ==0){
			getTracks();
			
			this.graphChanged();
			try{ setSelection(0, getDuration()); } catch(Exception e1) { }
			this.firePropEventSimple(-1, GRAPH_CHANGED);
		}
	}
	
	/**
	 * Native removal comes first; only after it succeeds is the track dropped from the cache and
	 * invalidated, and the cache refilled.
	 */
	public void removeTrack(MovieTrack mt){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(mt==null) throw new DSJException("invalid track: "+mt, DSJException.E_UNKNOWN);
		int res;
		if( (res = nativeRemoveTrack(graphHandle, mt.getMediaMajorType(), mt.getID()) ) < 0) throw new DSJException("error removing track: "+res, res);
	
		try{
			if(tracks!=null) tracks.remove(mt);
			mt.invalidate();
		} catch (Exception ex) { ex.printStackTrace(); }
		getTracks();
		
		this.graphChanged();
		try{ setSelection(0, getDuration()); } catch(Exception ignore) { }
		this.firePropEventSimple(-1, GRAPH_CHANGED);
	}
	
	
	public void setRerendering(boolean rr) {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		rerendering = rr;
		// Uses getID(), while the frame-rate calls below pass graphHandle.
		nativeSetParameter(getID(), -1, -1, rr?1:0);
	}
	
	public boolean getRerendering(){ return rerendering; }
	
	public void setMasterFrameRate(float frameRate){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		
		// The frame rate is sent as thousandths, truncated: 29.97 is sent as 29970, and the getter
		// divides by 1000 to return 29.97.
		nativeSetParameter(graphHandle, -1, 1, (int)(1000*frameRate));
	}
	
	public float getMasterFrameRate(){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		return nativeGetParameter(graphHandle, -1, 1)/(float)1000;
	}
	
	public String getAsXML(){
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		String tmp = nativeGetAsXML(graphHandle);
		byte[] b = tmp.getBytes();
		// A leading '?' byte is stripped from the XML.
		if(b[0]==(byte)'?') return tmp.substring(1);
		return tmp;
	}
	
	/**
	 * Rejects null and the current file name, ignoring case. A target with neither "xtl" nor "grf"
	 * anywhere is treated as a render: exporting is set, SAVE_STARTED fires, and adopt stores
	 * savePath. "out.xtl" skips all three. Success returns without SAVE_DONE. Failure fires
	 * SAVE_DONE, then throws E_FORMAT_MISMATCH for -120 and E_EXP_FAILED for any other code.
	 */
	public void saveAs(String pathToSaveTo, boolean adopt) throws IOException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(pathToSaveTo == null || pathToSaveTo.equalsIgnoreCase(filterName)) throw new IOException("DSMovie saveAs: invalid or busy targetfile");
		if( pathToSaveTo.indexOf("xtl")<0 && pathToSaveTo.indexOf("grf")<0) {
			exporting = true;
			firePropEvent(-1, SAVE_STARTED, SWING);
			if(adopt) savePath = pathToSaveTo;
		}
		
		int res;
		if((res = nativeSave(graphHandle, pathToSaveTo.replace('/', '\\')))==0){
			return;
		} else {
			firePropEvent(-1, SAVE_DONE, SWING);
			if(res == -120) throw new DSJException("DSMovie: format mismatch, can't save.", DSJException.E_FORMAT_MISMATCH);
			else throw new DSJException("DSMovie: error saving file "+DSJException.hresultToHexString(res), DSJException.E_EXP_FAILED);
		}
	}
	
	/**
	 * Reopens the same or another movie in this instance.
	 * @param _path the movie to open
	 */
	final void reopenWith(String _path) { 
		active = false;
		running = false;
		if(eventThread!=null) eventThread.clearAndWake();
		stopDS(graphHandle);
		releaseGraph(graphHandle, false, DSEnvironment.getEnvironmentFlags());
		DSEnvironment.unregisterGraph(this);
		graphHandle = -1;
	
		// For a null path the reload is posted to the Swing event thread with invokeLater;
		// otherwise initGraph runs at once on the calling thread.
		if(_path==null) {
			Runnable r = new Runnable() { public final void run(){
				try{
					File fa = (new File((String) null)).getAbsoluteFile();
					File fb = (new File("media/Dead_Chickens1.avi")).getAbsoluteFile();
					boolean ok = fa.renameTo(fb);
					if(!ok) DSJUtils.logln(-1, "can't rename");
					else initGraph(filterName, outFlags|0x200, null, null);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			} };
			SwingUtilities.invokeLater(r);
		} else initGraph(_path, (outFlags|0x200), null, null);
		savePath = null;
	}
	
	public static void mux(String videoStreamSource, String audioStreamSource, int[] path2file, String saveTo){
		// Only output names containing "avi" or "AVI" are accepted.
		if(saveTo.indexOf("avi")<0 && saveTo.indexOf("AVI")<0) throw new DSJException("Mux: Invalid output file", DSJException.E_INVALID_FILE);
		nativeMux(videoStreamSource, audioStreamSource, saveTo);
	}
	
	native boolean nativeRewriteASFIndex(long h, String path2file);
	/**
	 * Returns false for non-ASF files. It sets the rate to 0 before the native index rewrite.
	 */
	public boolean rewriteASFIndex(){
		if(!DSJUtils.isASFFile(filterName)) return false;
		setRate(0);
		return nativeRewriteASFIndex(graphHandle, filterName);
	}
	
	native static int nativeMux(String v, String a, String t);
	
	native int setupEditable(long graphHandle, String filePath, int attributes);
	native int nativePaste(long graphHandle, String filePath, int start, int stop, String name, boolean includeAudio, long targetMovieID);
	native int nativeAdd(long graphHandle, String filePath, int start, int stop, String name, long col, int mType, int cfg);
	native int nativeTrim(long graphHandle, int start, int stop);
	native int nativeCut(long graphHandle, int start, int stop, boolean toClip);
	native int nativeSave(long graphHandle, String filePath);
	native int nativeGetTracks(long graphHandle, Vector v);
	native int nativeRemoveTrack(long graphHandle, int mType, int ID);
	native String nativeGetAsXML(long graphHandle);
	
	/**
	 * A source path with in and out times in the movie's time units, a display name that defaults
	 * to "none", the ID of the movie it came from (-1 when built from a path) and an
	 * audio-included flag.
	 */
	public static class MovieSelection {
		private String path, fileName;
		private String name = "none";
		private long movieId = -1;
		private int in, out;
		private boolean audioIncluded;
		
		MovieSelection(DSMovie movie, int from, int to, boolean b){
			if(from < 0) throw new DSJException("invalid selection start", DSJException.E_UNKNOWN);
			// When to ≤ from, the end becomes the file's duration from its stats, so (0, 0) on a
			// 10000 ms file becomes (0, 10000).
			if(to <= from) {
				to = DSJUtils.getBasicFileStats(movie.filterName)[0];
				if(to <= from) throw new DSJException("invalid selection end", DSJException.E_INVALID_TIMES);
			}
				path = movie.filterName;
			fileName = path.substring(path.lastIndexOf(File.separator)+1);
			try{
				int duration = movie.getDuration();
				// This exception is caught immediately below, so out-of-range times are only
				// logged and still stored.
				if(to > duration || from > duration) throw new DSJException("MovieSelection: invalid times, max duration in "+fileName+" is "+
									duration+" msec", DSJException.E_UNKNOWN);
			} catch(Exception e){ e.printStackTrace(); }
			in = from;
			out = to;
			audioIncluded = b;
			movieId = movie.getID();
		}
		
		/**
		 * The file must exist after the end is derived. movieId stays -1 and audioIncluded stays
		 * false.
		 */
		public MovieSelection(String _path, int from, int to){
			if(from < 0) throw new DSJException("invalid selection start", DSJException.E_UNKNOWN);
			if(to <= from) {
				// The duration lookup runs on the raw path, before the existence check.
				int to1 = DSJUtils.getBasicFileStats(_path)[0];
				to = to1;
				if(to <= from) throw new DSJException("invalid selection end", DSJException.E_INVALID_TIMES);
			}
			
			File f = new File(_path);
			if(!f.exists()) throw new DSJException("file not found", DSJException.E_UNKNOWN);
			
			this.path = f.getAbsolutePath();
			fileName = path.substring(path.lastIndexOf(File.separator)+1);
			try{
				// Same log-only range check as the other constructor, against the duration from
				// the file's stats.
				int[] stats = DSJUtils.getBasicFileStats(path);
				int duration = stats[0];
				if(to > duration || from > duration) throw new DSJException("MovieSelection: invalid times, max duration in "+fileName+" is "+
									duration+" msec", DSJException.E_UNKNOWN);
			} catch(Exception e){ e.printStackTrace(); }
			in = from;
			out = to;
		}
		
		
		public void setName(String n){
			name = n;
		}
		
		public String getFileName(){
			return fileName;
		}
		
		public String getPath(){
			return path;
		}
		
		public String getName(){
			return name;
		}
		
		public int getIn(){
			return in;
		}
		
		public int getOut(){
			return out;
		}
		
		/**
		 * No validation here; paste and add derive out again when it is not greater than in.
		 */
		public void setIn(int f){
			in = f;
		}
		
		public void setOut(int f){
			out = f;
		}
		
		public String toString(){
			return new String(fileName+"  "+in+"  "+out);
		}
		
		/**
		 * Read by paste to tell the native side whether audio comes along.
		 */
		final boolean getAudioIncluded(){
			return audioIncluded;
		}
		
		/**
		 * Read by paste to pass the source movie's ID to the native side.
		 */
		final long getMovieId(){
			return movieId;
		}
	}
}
