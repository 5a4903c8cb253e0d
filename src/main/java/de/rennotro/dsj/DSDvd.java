package de.rennotro.dsj;

import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Node;

/**
 * Native DVD <b>filtergraph</b> implementation.
 */
public class DSDvd extends DSFiltergraph {
	/**
	 * Holds the last native setup result.
	 */
	private int status;

	/**
	 * Select the current button. Typically paired with a call to {@link #navigate(int)}
	 */
	public final static int NAV_SELECT = 2;
	/**
	 * Move to left option. Typically paired with a call to {@link #navigate(int)}
	 */
	public final static int NAV_LEFT = 3;
	/**
	 * Move to right option. Typically paired with a call to {@link #navigate(int)}
	 */
	public final static int NAV_RIGHT = 4;
	/**
	 * Move to upper option. Typically paired with a call to {@link #navigate(int)}
	 */
	public final static int NAV_UP = 5;
	/**
	 * Move to lower option. Typically paired with a call to {@link #navigate(int)}
	 */
	public final static int NAV_DOWN = 6;
	/**
	 * Go to title menu. Typically paired with a call to {@link #navigate(int)}
	 */
	public final static int NAV_TITLE_MENU = 7;
	/**
	 * Go to root menu. Typically paired with a call to {@link #navigate(int)}
	 */
	public final static int NAV_ROOT = 8;
	
	public final static int DVD_MENU_Title = 2;
	public final static int DVD_MENU_Root = 3;
	public final static int DVD_MENU_Subpicture = 4;
	public final static int DVD_MENU_Audio = 5;
	public final static int DVD_MENU_Angle = 6;
	public final static int DVD_MENU_Chapter = 7;
	
	private int aspectWidth;
	private int aspectHeight;
	   
	// dvd system message definitions
	/**DVD initialization failure*/
	public final static int InvalidDVD1_0Disc = 1;
	/**Video format not supported*/
	public final static int FormatNotSupported = 2;
	/** Current DVD State not valid for operation*/
	public final static int IllegalNavCommand = 3;
	/**DVD source change failed*/
	public final static int Open = 4;
	public final static int Seek = 5;	
	public final static int Read = 6;
	
	//  Constructor

	/**
	 * Constructs a <i>playback</i> DVD graph using the decoders configured for DSDvd.
	 * 
	 * @param dvdRenderer Renderer to be used for video playback
	 * @param flags Setup flags
	 * @param pcl Listener to be registered, may be <code>null</code>
	 * 
	 * @throws DSJException Thrown if creating graph object fails.
	 */
	public DSDvd(int dvdRenderer, int flags, PropertyChangeListener pcl) {
		super();
		if(pcl != null) addPropertyChangeListener(pcl);
			
		setupDvd(dvdRenderer, flags, null, null);
	}
	
	/**
	 * Constructs a <i>playback</i> DVD graph with explicitly selected decoders.
	 * 
	 * @param dvdRenderer Renderer to be used for video playback
	 * @param flags Setup flags
	 * @param videoDecoder DSFilterInfo object pointing to the to be used MPEG-2 decoder
	 * @param audioDecoder DSFilterInfo object pointing to the AC3 decoder
	 * @param pcl Listener to be registered, may be <code>null</code>
	 * 
	 * @throws DSJException Thrown if creating graph object fails.
	 */
	public DSDvd(int dvdRenderer, int flags, DSFilterInfo videoDecoder, DSFilterInfo audioDecoder, PropertyChangeListener pcl) {
		super();
		if(pcl != null) addPropertyChangeListener(pcl);
		setupDvd(dvdRenderer, flags, videoDecoder, audioDecoder);
	}	

	
	/**
	 * Sets up the graph and initializes the DVD. 
	 */	
	private void setupDvd(int dvdRenderer, int flags, DSFilterInfo videoDecoder, DSFilterInfo audioDecoder) {
		int setupFlags = setFlags(flags);

        // Missing decoders are looked up in the "DSDvd" setup node by the name attribute of
        // mpegdecoder or ac3decoder. Any failure falls back to DSFilterInfo.doNotRender().
        if(videoDecoder == null || audioDecoder == null) {
        	Node classNode = DSEnvironment.getClassNode("DSDvd", xmlSetup);
	        if(videoDecoder == null) {
		        try {
		        	videoDecoder = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(classNode, "mpegdecoder", null, false).getAttribute("name")); 
		        } catch(Exception e) {videoDecoder = DSFilterInfo.doNotRender();}
	        }
	    
	        if(audioDecoder == null) {
			    try {
			    	audioDecoder = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(classNode, "ac3decoder", null, false).getAttribute("name"));
			    } catch(Exception e) {audioDecoder = DSFilterInfo.doNotRender();}
	        }
	    }
		
		// Render flags depend only on autoDrawMode: 32 with it, 70 without.
		renderFlags = autoDrawMode ? 32 : 70;
        
        type = 1;
		// Graph kind 1; type and initInstance must agree.
		graphHandle = initInstance(1);

        setName(String.valueOf(graphHandle));

        int debugLevel = DSEnvironment.getStoredDebugLevel(); 
        initializeGraph(graphHandle, debugLevel);
		
		setBackground(Color.black);
		
		try {
		    status = setupDSDvd(graphHandle, dvdRenderer, setupFlags, videoDecoder, audioDecoder);
		} catch(Exception e) {
			this.failed = true;
            throw(new DSJException("DSDvd, unknown error in dll: " + e.toString(), DSJException.E_UNKNOWN));
        }
		// Codes -1 and -10 throw without dispose(); -150 and all other negatives dispose the graph
		// first.
		if(status < 0) {
			failed = true;

			if(status == -1) {
                throw(new DSJException("DSDvd, unknown error in dll", DSJException.E_UNKNOWN));
            } else if(status == -10) {
				throw(new DSJException("DSDvd, could not build DVD Graph. No decoder found.", DSJException.E_FILTER_NOT_FOUND));
			} else if(status == -150) {
				dispose();
				throw(new DSJException("DSDvd, no disc.", DSJException.E_NO_DISC));
			} else {
				dispose();
				throw(new DSJException("DSDvd, failed to build DVD Graph: " + DSJException.hresultToHexString(status), status));	
            }
		}
		

		// Fixed 3.5 s pause between building the graph and initDvd, so construction always takes
		// at least that long.
		try{Thread.currentThread().sleep(3500);}catch(Exception e){}
		status = initDvd(graphHandle, mouseEnabled);
		
		if(status < 0) {
			failed = true;
            throw(new DSJException("DSDvd, unknown error in dll: "+ status, status));
        }
			
		if(deliverAudio) {
			try { audioStream = new DSAudioStream();
			} catch(Exception e) {
				throw(new DSJException("error in dll, can't deliver audio.", DSJException.E_CANT_PUMP_AUDIO));
			}
		}
		
		if(headlessMode) {
			getMovieInfo(graphHandle, movieInfo);
		
			startGraph(graphHandle);
	
			active = true;
			return;
		}

		// Renderer modes use absolute values because formatInfo[1] and formatInfo[0] may be
		// negative. Mouse handlers are added here regardless of mouseEnabled.
		if(vmr7Mode || vmr9Mode || evrMode) {
			getFormatInfo(graphHandle, formatInfo);
			videoHeight = Math.abs(formatInfo[1]);
			// When formatInfo[5] is 16, width is derived from height and aspect with integer
			// division first. For example, 576/9*16 = 1024, but 480/9*16 = 848. A zero
			// formatInfo[6] throws ArithmeticException.
			if(formatInfo[5] == 16) videoWidth = Math.abs(formatInfo[1])/formatInfo[6]*formatInfo[5];
            // Falls back to the reported width when the 16-wide branch did not run.
            if(videoWidth == 0) videoWidth = Math.abs(formatInfo[0]);
			displayWidth = videoWidth;
			displayHeight = videoHeight;
			aspectWidth = formatInfo[5];
			aspectHeight = formatInfo[6];
			getMovieInfo(graphHandle, movieInfo);
			initVideoSurface();
            addMouseHandlers();
			startGraph(graphHandle);
	
			active = true;
			return;	
		}
		
		// The windowed path takes formatInfo values as they are, without abs.
		getFormatInfo(graphHandle, formatInfo);
		videoHeight = formatInfo[1];
		if(formatInfo[5] == 16) videoWidth = formatInfo[1]/formatInfo[6]*formatInfo[5];
        if(videoWidth == 0) videoWidth = formatInfo[0];
		
		displayWidth = videoWidth;
		displayHeight = videoHeight;
		aspectWidth = formatInfo[5];
		aspectHeight = formatInfo[6];
		
		getMovieInfo(graphHandle, movieInfo);
		
		initVideoSurface();
		
		if(mouseEnabled) addMouseHandlers();

		startGraph(graphHandle);

		active = true;

		if(!headlessMode && (autoDrawMode||gdiMode||pollMode)) startRepaintThread();
	}	
	
	final void clearInstance() {
		graphHandle = -1;
	}
	
	public String getInfo() {
		return "DVD "+"\n"+
				"width: "+videoWidth+", "+"height: "+videoHeight+"\n"+
				"aspect: "+aspectWidth+":"+aspectHeight+"\n"+
				"bitDepth: "+formatInfo[2]+"\n"+
				"duration: "+movieInfo[0];
	}
	
	/**
	 * Shows DVD menu of specified type.
	 * 
	 * <code>DVD_MENU_Title = 2;
	 * <br/>DVD_MENU_Root = 3;
	 * <br/>DVD_MENU_Subpicture = 4;
	 * <br/>DVD_MENU_Audio = 5;
	 * <br/>DVD_MENU_Angle = 6;
	 * <br/>DVD_MENU_Chapter = 7;</code>
	 * @param menuType Menu to switch to
	 */
	public void showMenu(int menuType) {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		int error;
		if((error = nativeSetParameter(graphHandle, 0, 0, menuType)) < 0) {
			throw(new DSJException("can't go to menu: " + DSJException.hresultToHexString(error), error));
		}
	}

	public void chapterStep(int nSteps) {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		transportCommand = 0x08;
		transportArgs[4] = nSteps;

		// The native result is ignored here.
		handleMovieTransport(graphHandle, transportArgs, transportCommand);
	}
	
	public int gotoTitle(int title) {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		transportCommand = 0x10;
		transportArgs[4] = title;
		
		int error;
		if((error = handleMovieTransport(graphHandle, transportArgs, transportCommand)) < 0) {
			throw(new DSJException("go to title failed: " + DSJException.hresultToHexString(error), error));
		}
		// Returns transportArgs[4] after the native call, which may have rewritten it.
		return transportArgs[4];
	}
	
	public int getNumChapters() {
		// Counts come from movieInfo read at setup and are not refreshed.
		return (int)movieInfo[1];
	}
	
	public int getNumTitles() {
		return (int)movieInfo[2];
	}

	public void playChapter(int chapterNumber) {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		transportCommand = 0x08;
		// Takes a zero-based chapter and sends it one-based, so chapter 0 is sent as 1.
		// chapterStep uses the same command with its count unchanged.
		transportArgs[4] = chapterNumber+1;
		int error;
		if((error = handleMovieTransport(graphHandle, transportArgs, transportCommand)) < 0) {
			throw(new DSJException("play chapter failed: " + DSJException.hresultToHexString(error), error));
		}
	}
	
	native void dvdFormatChange(long graphHandle);

	/**
	 * Forwards mouse movement and left button presses on the video component to DVD navigation.
	 */
	private void addMouseHandlers(){
		// Mouse moves send command 0 and left presses command 1, both with component coordinates.
		// Exceptions are dropped so navigation errors never reach the event thread.
		final Component c = asComponent();
		    c.addMouseMotionListener(new MouseMotionAdapter() {
		        public final void mouseMoved(MouseEvent e) {
		            try { 
					    navigateChecked(0, e.getX(), e.getY());
					} catch(Exception ex) {}
		        }
		    });

		c.addMouseListener(new MouseAdapter() {
			public final void mousePressed(MouseEvent e) {
				if(e.getButton() != MouseEvent.BUTTON1) return;
				
				try {
				    navigateChecked(1, e.getX(), e.getY());
				} catch(Exception ex) {}
			}
		});
		c.addMouseListener(new MouseAdapter() {
			public final void mouseReleased(MouseEvent e) {
			}
		});
	}	
	
	/**
	 * Sends a DVD navigation command.
	 * 
	 * @param cmd NAV_... command to execute
	 */
	public void navigate(int cmd) {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		int error;
		// Menu commands are sent with coordinates 0, 0.
		if((error = navigateChecked(cmd, 0, 0)) < 0) {
			throw(new DSJException("DVD navigation failed: " + DSJException.hresultToHexString(error), error));
		}
	}
	
	/**
	 * Throws on a negative native result, so callers only ever get non-negative values back.
	 */
	final int navigateChecked(int cmd, int x, int y) {
		int error;
		if((error = navigate(graphHandle, cmd, x, y)) < 0) {
			throw(new DSJException("DVD navigation failed: " + DSJException.hresultToHexString(error), error));
		}
		return error;
	}

	native int setupDSDvd(long graphHandle, int dvdRenderer, int flags, DSFilterInfo videoDecoder, DSFilterInfo audioDecoder);
	
    native int initDvd(long graphHandle, boolean mouseEnabled);
	
	/**
	 * Overloads the public navigate(int); the leading long handle selects this native variant.
	 */
	native int navigate(long graphHandle, int cmd, int x, int y);

	final long getHandle() {
		return graphHandle;
	}
}
