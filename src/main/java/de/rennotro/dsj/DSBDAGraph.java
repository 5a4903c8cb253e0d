/*
 * Drives a native BDA digital-TV tuner graph for DVB-T, DVB-S, DVB-C or ATSC networks and exposes
 * tuning, scanning, transport-stream capture and EPG access. A constructor checks for a BDA device
 * and a valid network, then setupGraph resolves decoders from dsj.xml, builds the native graph and
 * starts it in the configured render mode. A channel-list XML document, whose path comes from
 * dsj.xml, is held in xmlDocument. The lookup helpers read it, and persistToXML and
 * saveLastChannel write it back. setChannel tunes the native device and records the last channel,
 * which loadLastChannel restores on the next start. EPG data comes either from a native query or,
 * after dumpSITables with AUTO_PARSE, from demultiplexer sections that TableListener hands to
 * parseEpgSample.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.sink.TSNetworkSink;
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;
import de.rennotro.dsj.util.MPEGSource;
import de.rennotro.dsj.xml.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**DSJ supported BDA TV network */
public class DSBDAGraph extends DSFiltergraph implements MPEGSource {
	/**
	 * Status returned by the native setup call; setupGraph reads a negative value as failure, and
	 * otherwise tests it for the value 1 and for the bits 2 and 8.
	 */
	private int result;
	/**
	 * Network codes double as indexes into networkNames, so the constructors reject anything
	 * outside 0 to 3 before indexing.
	 */
	public static final int DVBT = 0, DVBS = 1, DVBC = 2, ATSC = 3;
	
	/** Network type PAL */
	public static final int BDA_MT_PAL = 1;
	/** Network type NTSC */
	public static final int BDA_MT_NTSC = 2;
	/** Network type PAL narrow band */
	public static final int BDA_MT_PAL_NARROW = 2;
	/** Network type NTSC narrow band */
	public static final int BDA_MT_NTSC_NARROW = 4;
	/** Network type custom */
	public static final int BDA_MT_CUSTOM = 5;
	
	/** Flag to auto-parse information from MPEG sections. */
	public static int AUTO_PARSE = 0x10;
	
	/**
	 * Index order must match DVBT to ATSC; the names select network elements in the channel list
	 * and are written as the network attribute of saved last-channel records.
	 */
	private static final String[] networkNames = {"DVBT", "DVBS", "DVBC", "ATSC"};
	
	/**
	 * Native tuner device pointer fetched only after a successful setup; setChannel and
	 * performChannelScan refuse to run while it is negative.
	 */
	private long devicePointer;
	/**
	 * scannedChannels is reused and cleared by each scan; epgEntries either receives native EPG
	 * results or accumulates entries from parsed sections while sitParsing is on.
	 */
	private Vector scannedChannels, epgEntries;
	private int networkType;
	/**
	 * Number of ints per frequency record in scan configuration arrays; buildScanParams uses it as
	 * its stride, and scanChannel builds a single record of the same length.
	 */
	private int fieldCount = 8;
	private String networkName;
	/**
	 * Static, so the satellite chosen by setSatellite applies to every graph; getFrequenciesNode
	 * uses it to pick among several DVBS frequencies elements.
	 */
	private static String satelliteName = "";
	private BDAChannelInfo[] channels;
	/**
	 * Reused by signalStrengthNotify for every notification, so listeners receive the same array
	 * object each time and its values are overwritten by the next notification.
	 */
	private int[] signalStrength = new int[4];
	/**
	 * Static tuning parameters passed to setupBDAGraph for each new graph. Slots 0 to 2 take the
	 * DVBS oscillator and LNBSwitch values from the channel list, slots 8 to 10 are set by
	 * setMPEGType, and any slot not written keeps its initial -1.
	 */
	private static int[] tuneParams = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	
	/**
	 * Replaced by saveLastChannel after each successful tune; getCurrentChannel may swap it for
	 * the matching channel-list entry.
	 */
	private BDAChannelInfo currentChannel;
	/**
	 * Parsed channel list read by every XML helper and saved back to channelListPath. It stays
	 * null when loading fails, and the helpers then throw or return null.
	 */
	private Document xmlDocument;
	private String channelListPath;
	private ByteBuffer dumpBuffer;
	/**
	 * dumpInserted and dumpActive hold the dump connection state for dumpTransportStream;
	 * sitParsing switches getEPG to the entries built by parseEpgSample.
	 */
	private boolean dumpInserted, dumpActive, sitParsing;
	/**
	 * Set only at the end of a constructor, after the graph has been built and the channel list
	 * and last channel have been loaded.
	 */
	boolean ready;
	/**
	 * Created by the first broadcast call and reconfigured by later ones; setChannel stops it when
	 * the new channel is on another transport stream.
	 */
	private TSNetworkSink networkSink;
	/**
	 * Created by dumpSITables for EIT parsing; parseEpgSample reads section header fields through
	 * it.
	 */
	private BitstreamParser bitstreamParser;
	
	/** 
	    constructor, using the decoders configured in dsj.xml.
	    
	    @param net	Network type (DVBT, DVBS, DVBC or ATSC)
	    @param flags	optional configuration flags
	    @param l	PropertyChangeListener receiving built in event messages
	 */
	public DSBDAGraph(int net, int flags, PropertyChangeListener l) {
		// The device check runs first, so no native graph is created when no BDA filter is
		// present.
		if(getBDADevices().length == 0) { throw new DSJException("No BDA devices found", DSJException.E_FILTER_NOT_FOUND);}
		// Registering the listener before setupGraph lets it receive events fired during setup,
		// such as the missing-audio-filter notice.
		if(l != null) addPropertyChangeListener(l);
		networkType = net;
		// The range check must precede the array lookup below; otherwise a bad value would raise
		// an ArrayIndexOutOfBoundsException instead of a DSJException.
		if(networkType < DVBT || networkType > ATSC) throw new DSJException("Invalid network type", DSJException.E_INVALID_ARG);
		networkName = networkNames[networkType];
		// Null decoders make setupGraph take both from the DSBDAGraph section of dsj.xml.
		setupGraph(flags, networkName, null, null);
		// Failures while loading the channel list or the last channel are swallowed, so the graph
		// stays usable and channels may remain null. Setting flag bit 0x200 skips retuning to the
		// saved channel.
		try {
			channels = getChannelsFromXML(networkType);
			if((flags & 0x200) == 0) loadLastChannel();
		} catch (Exception e) {}
		ready = true;
	}
	
	/** 
	    constructor
	 * allows to specify decoders by passing DSFilterInfo for video and audio decoder
	    @param net	Network type (DVBT, DVBS, DVBC or ATSC)
	    @param flags	optional configuration flags
	    @param v		MPEG2 Video Decoder (filter)
	    @param a		MPEG2 Audio Decoder (filter)
	    @param l	PropertyChangeListener receiving built in event messages
	 */
	public DSBDAGraph(int net, int flags, DSFilterInfo v, DSFilterInfo a, PropertyChangeListener l) {
		// Same sequence as the other constructor; if either v or a is null, setupGraph fills only
		// that decoder from dsj.xml.
		if(getBDADevices().length == 0) {throw new DSJException("No BDA devices found", DSJException.E_FILTER_NOT_FOUND);}
		if(l != null) addPropertyChangeListener(l);
		networkType = net;
		if(networkType < DVBT || networkType > ATSC) throw new DSJException("Invalid network type", DSJException.E_INVALID_ARG);
		networkName = networkNames[networkType];
		setupGraph(flags, networkName, v, a);
		try {
			channels = getChannelsFromXML(networkType);
			if((flags & 0x200) == 0) loadLastChannel();
		} catch (Exception e) {}
		ready = true;
	}
	
	/**
	 * Steps run in a fixed order: flags to mode, decoder resolution, channel document, DVBS LNB
	 * values, native initialisation, status checks, audio set-up and then a start path chosen by
	 * render mode. The channel document must load before the DVBS block because getFrequenciesNode
	 * reads xmlDocument.
	 */
	private void setupGraph(int flags, String network, DSFilterInfo v, DSFilterInfo a) {
		// setFlags turns the caller flags into the graph mode; outFlags starts as that mode and
		// may have its audio bit toggled below.
		int graphMode = setFlags(flags);
		type = 6;
		outFlags = graphMode;
		// Only decoders the caller did not supply are looked up; any lookup failure or unknown
		// name falls back to DSFilterInfo.doNotRender().
		if(v == null || a == null) {
			Node classNode = DSEnvironment.getClassNode("DSBDAGraph", xmlSetup);
			if(v == null) {
				try { v = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(classNode, "mpegdecoder", null, false).getAttribute("name"));
				} catch (Exception e) {v = DSFilterInfo.doNotRender();}
				if(v == null) v = DSFilterInfo.doNotRender();
			}
			if(a == null) {
				try { a = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(classNode, "audiodecoder", null, false).getAttribute("name"));
				} catch (Exception e) {a = DSFilterInfo.doNotRender();}
				if(a == null) a = DSFilterInfo.doNotRender();
			}
		}
		
		// On failure xmlDocument stays null, and the channel helpers called later then fail.
		try { xmlDocument = loadChannelDocument(); } catch (Exception e) { }
		
		// For satellite, oscillator and switch values come from the selected frequencies element;
		// missing or non-numeric attributes leave the earlier tuneParams values in place.
		if(networkType == DVBS) {
			try {
				Element elm = (Element)getFrequenciesNode("DVBS");
				tuneParams[0] = Integer.parseInt(elm.getAttribute("lowOscillator"));
				tuneParams[1] = Integer.parseInt(elm.getAttribute("highOscillator"));
				tuneParams[2] = Integer.parseInt(elm.getAttribute("LNBSwitch"));
			} catch (Exception e) { }
		}
		
		try {
			// Any exception from native initialisation marks the graph failed and is replaced by a
			// generic DSJException.
			graphHandle = initInstance(6);
			setName(String.valueOf(graphHandle));
			initializeGraph(graphHandle, DSEnvironment.getStoredDebugLevel());
			result = setupBDAGraph(graphHandle, graphMode, network, networkType, v, a, tuneParams);
			if(result >= 0) {
				// On failure the pointer is not fetched, and the block below throws.
				devicePointer = getNativeDevicePointer(graphHandle, 0);
			}
		} catch (Exception e) { failed = true; throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN); }
		
		// Negative results are errors. Values below -1000 are printed as hex HRESULTs, while small
		// codes such as -5 are printed as "-5".
		if(result < 0) {
			failed = true;
			if(result < -1000) throw new DSJException("DSBDAGraph, constructor failed, errorCode: " + DSJException.hresultToHexString(result), result);
			else throw new DSJException("DSBDAGraph, constructor failed, errorCode: " + result, result);
		}
		
		// Bit value 2 in the result turns off audio delivery and toggles the same bit in outFlags.
		if((result & 2) != 0) {
			deliverAudio = false;
			outFlags = graphMode ^ 2;
		}
		// Bit value 8 also turns off audio and fires E_NO_AUDIO_FILTER as a GRAPH_ERROR event.
		if((result & 8) != 0) {
			deliverAudio = false;
			firePropEventSimple(DSJException.E_NO_AUDIO_FILTER, GRAPH_ERROR);
		}
		// If audio delivery is still on after these checks, it needs a DSAudioStream; failing to
		// create one throws.
		if(deliverAudio) {
			try { audioStream = new DSAudioStream();
			} catch (Exception e) { deliverAudio = false; throw new DSJException("error in dll, can't deliver audio.", DSJException.E_CANT_PUMP_AUDIO); }
		}
		// A result of exactly 1 is handled as audio-only: no video surface, a fixed width of 400
		// and height 0.
		if(result == 1) {
			audioOnly = true;
			videoWidth = 400;
			videoHeight = 0;
			getMovieInfo(graphHandle, movieInfo);
			startGraph(graphHandle);
			active = true;
		} else if(headlessMode) {
			getMovieInfo(graphHandle, movieInfo);
			startGraph(graphHandle);
			active = true;
		} else if(vmr7Mode || vmr9Mode || evrMode) {
			readFormat();
			getMovieInfo(graphHandle, movieInfo);
			initVideoSurface();
			startGraph(graphHandle);
			active = true;
		} else {
			// Other modes poll every 50 ms until the native buffer size is non-zero, so readFormat
			// sees a real frame size; the loop keeps waiting as long as the size stays zero.
			try {
				while(getBufferSize(graphHandle) == 0) {
					Thread.currentThread().sleep(50);
				}
			} catch (Exception e) { }
			readFormat();
			getMovieInfo(graphHandle, movieInfo);
			initVideoSurface();
			startGraph(graphHandle);
			active = true;
			// Only the auto-draw, GDI and poll modes need the repaint thread.
			if(autoDrawMode || gdiMode || pollMode) startRepaintThread();
		}
	}
	
	/**
	 * Package-level accessors for the native graph handle; -1 marks a cleared handle.
	 */
	final void clearGraphHandle() {
		graphHandle = -1;
	}
	
	final long getGraphHandle() {
		return graphHandle;
	}
	
	/** 
	    set the MPEG type handed to the native graph setup.
	    The two further values are only used for types above 3.
	 */
	public static void setMPEGType(int format, int clip_depth, int clip_order) {
		// Writes into the static tuneParams, so it only affects graphs set up after the call.
		// Example: setMPEGType(2, 5, 6) sets slot 8 to 2 and leaves slots 9 and 10 as they were;
		// setMPEGType(4, 5, 6) also sets them to 5 and 6.
		tuneParams[8] = format;
		if(format > 3) {
			tuneParams[9] = clip_depth;
			tuneParams[10] = clip_order;
		}
	}
	
	/** 
	    query BDA devices available on the system
	    @return DSFilterInfo objects describing all available
	 */
	public static DSFilterInfo[] getBDADevices() {
		// Both constructors throw when this returns an empty array.
		return DSEnvironment.getFilters(23);
	}
	
	/** 
	    lock on to a given channel.
	    @param bdaInfo	BDAChannelInfo of the channel to tune to.
	    @return		true, if tuning succeeded.
	    @throws DSJException 	When graph is not in an active state.
	 */
	public boolean setChannel(BDAChannelInfo bdaInfo) {
		boolean result;
		// Both guards apply: the graph must be active and the device pointer non-negative.
		if(!active || devicePointer < 0) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// A negative SID, or a channel equal to the current one by BDAChannelInfo.equals, returns
		// false without touching the tuner.
		if(bdaInfo.getSID() < 0 || (currentChannel != null && bdaInfo.equals(currentChannel))) return false;
		// The network sink is stopped only when the transport stream changes. With no channel
		// set yet there is nothing to compare, so the sink keeps running.
		if(networkSink != null && currentChannel != null && bdaInfo.getTSID() != currentChannel.getTSID()) networkSink.stop(false);
		// On success saveLastChannel both records currentChannel and writes it to the channel
		// list; a failed tune throws, so true is the only value returned after tuning.
		if((result = tuneToChannel(devicePointer, bdaInfo))) saveLastChannel(bdaInfo);
		else throw new DSJException("DSBDA - can't get channel", DSJException.E_NO_STREAM);
		return result;
	}
	
	/** 
	 * sends the transport stream to the network via a TSNetworkSink,
	 * or reconfigures the sink if it is already running.
	 * 
	 * @param ip target address
	 * @param progs programs to send
	 * @param format sample format, also used to intercept the transport stream
	 */
	public void broadcast(String ip, MPEGProgram[] progs, int format) {
		// The first call creates the sink and starts transport-stream interception with the same
		// format; later calls only reconfigure. Errors are printed, not thrown.
		try {
			if(networkSink == null) {
				networkSink = new TSNetworkSink(this, ip, progs, format);
				interceptTransportStream(format);
			} else {
				networkSink.reconfigure(ip, progs, format);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	    scan for available channels. Performs a scan of the given network by applying all frequency/technical parameter combinations stored in the channel list.
	    Cancel scanning by calling interruptScan()
	    @param method	DSFiltergraph CHANNEL_SCAN_xyz technical modes.
	    @return		Array of BDAChannelInfo for each channel found
	    @throws DSJException 	When graph is not in an active state.
	 */
	public BDAChannelInfo[] performChannelScan(int method) {
		// Same activity guard as setChannel.
		if(!active || devicePointer < 0) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		if(scannedChannels == null) scannedChannels = new Vector();
		// Cleared so that results of an earlier scan are not mixed in; the native call appends
		// into this vector.
		scannedChannels.removeAllElements();
		
		// One record of fieldCount ints per frequency element of the current network.
		int[] networkCfg = buildScanParams();
		
		getChannels(devicePointer, method, scannedChannels, networkCfg, networkCfg.length);
		
		// Iterating backwards lets remove(i) drop entries with SID -1 without shifting entries not
		// yet visited.
		for(int i = scannedChannels.size()-1; i >= 0; i--) {
			BDAChannelInfo bdac = (BDAChannelInfo)scannedChannels.get(i);
			
			if(bdac.getSID() == -1) scannedChannels.remove(i);
		}
		
		BDAChannelInfo[] ci = new BDAChannelInfo[scannedChannels.size()];
		scannedChannels.toArray(ci);
		
		return ci;
	}
	
	/** 
	    explicitly enable parsing of network EPG
	 * @param flag	set to true, enable EPG parsing
	 */
	public void enableEPG(boolean flag) {
		// Sends parameter code 1 with value 1 or 0 to the native side for this graph's ID.
		nativeSetParameter(getID(), -1, 1, flag ? 1 : 0);
	}
	
	/**
	 * The progress status is always fired; the scanned-frequency count is fired only when
	 * positive.
	 */
	void channelScanNotify(int total, int status) {
		firePropEventSimple(status, BDA_SCAN_PROGRESS);
		if(total > 0) firePropEventSimple(total, BDA_SCANNED_FREQ);
	}
	
	/**
	 * With the top bit set, the rest is split into fields. Example: 0x80123401 becomes 0x00123401,
	 * giving slot 0 = 0x12 (18), slot 1 = 0x34 (52), slot 2 = bit 1 = 0 and slot 3 = bit 0 = 1.
	 */
	void signalStrengthNotify(int states) {
		for(int i = 0; i < signalStrength.length; i++) signalStrength[i] = 0;
		if((states & 0x80000000) != 0) {
			states ^= 0x80000000;
			signalStrength[0] = (states >> 16) & 0xffff;
			signalStrength[1] = (states >> 8) & 0xff;
			signalStrength[2] = (states >> 1) & 0x01;
			signalStrength[3] = states & 0x01;
		} else {
			// Without the top bit the whole value goes to slot 1 and the other slots stay 0.
			signalStrength[1] = states;
		}
		fireObjectEvent(signalStrength, BDA_SIG_REC, SWING);
	}
	
	/**
	    scan for single channel. Performs a channel scan with the given technical parameters and only returns a single channel when successful
	    @param method	DSFiltergraph CHANNEL_SCAN_xyz technical modes.
	    @return		BDAChannelInfo of the channel found or null, if scan failed.
	 */
	public BDAChannelInfo scanChannel(int frequencyRange, int frequency, int TSID, int method) {
		// No activity check here, unlike performChannelScan. A single 8-int record holds
		// frequencyRange, frequency and TSID in slots 0 to 2, followed by zeros; the first channel
		// found is returned, or null when none is found.
		if(scannedChannels == null) scannedChannels = new Vector();
		scannedChannels.removeAllElements();
		
		int[] networkCfg = new int[] { frequencyRange, frequency, TSID, 0, 0, 0, 0, 0 };
		
		getChannels(devicePointer, method, scannedChannels, networkCfg, networkCfg.length);
		
		if(scannedChannels.size() == 0) return null;
		
		BDAChannelInfo[] ci = new BDAChannelInfo[scannedChannels.size()];
		scannedChannels.toArray(ci);
		
		// With both frequencyRange and frequency at -1, the first result gets an extra stream
		// added with all arguments 0.
		if(frequencyRange == -1 && frequency == -1) ci[0].addStream(0, 0, 0);
		return ci[0];
	}
	
	/** 
	    interrupt channel scanning if scan with either method does not return in reasonable time.
	 */
	public void interruptScan() {
		// Parameter code 5 sent to the native side stops a running scan.
		nativeSetParameter(getID(), -1, 5, 0);
	}
	
	/**
	 * Reads the channellist file attribute from the DSBDAGraph section of dsj.xml and parses that
	 * file.
	 */
	private Document loadChannelDocument() {
		Node classNode = DSEnvironment.getClassNode("DSBDAGraph", DSEnvironment.getXMLSetup());
		
		Element channelList = XMLUtils.getElement(classNode, "channellist", -1, true);
		String cfgFile = channelList.getAttribute("file");
		// DOM getAttribute returns an empty string for a missing attribute, so this check also
		// catches an absent file attribute.
		if(cfgFile == null || cfgFile.length() == 0) throw new DSJException("Path to channel list is empty in dsj.xml", DSJException.E_INVALID_LIST);
		
		Document myDocument = null;
		try {
			// The absolute path is kept because persistToXML and saveLastChannel save back to it.
			channelListPath = new File(cfgFile).getAbsolutePath();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off before the builder is
			// created, so the parser does not pull entity content from outside files.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			myDocument = builder.parse(new File(cfgFile).getAbsoluteFile());
		} catch (SAXParseException spe) {
		      spe.printStackTrace();
		} catch (Exception ge) {
			ge.printStackTrace();
		}
		return myDocument;
	}
	
	/**
	 * Merges channels into the frequency and stream elements of the given network and then saves
	 * the whole channel list.
	 */
	public void persistToXML(int netType, BDAChannelInfo[] chans) {
		Node netNode = getFrequenciesNode(networkNames[netType]);
		Node frequencynode;
		NodeList frequencynodes = ((Element)netNode).getElementsByTagName("frequency");
		
		for(int i = 0; i < chans.length; i++) {
			BDAChannelInfo bdaChi = chans[i];
			frequencynode = null;
			
			for(int j = 0; j < frequencynodes.getLength(); j++) {
				try {
					// The khz attribute text is compared case-insensitively with the decimal
					// frequency, so "474000" matches frequency 474000 but "474000 " would not.
					if(((Element)frequencynodes.item(j)).getAttribute("khz").equalsIgnoreCase(String.valueOf(bdaChi.getFrequency()))) {
						frequencynode = frequencynodes.item(j);
						break;
					}
				} catch (Exception e) {}
			}
			
			// A frequency not yet listed gets a new element carrying its khz.
			if(frequencynode == null) {
				frequencynode = XMLUtils.createElement(netNode, "frequency");
				((Element)frequencynode).setAttribute("khz", String.valueOf(bdaChi.getFrequency()));
			}
			// Existing values are kept; only missing ChID, provider, PID and TSID attributes are
			// filled.
			if(!((Element)frequencynode).hasAttribute("ChID")) ((Element)frequencynode).setAttribute("ChID", String.valueOf(bdaChi.getChannelNumber()));
			if(!((Element)frequencynode).hasAttribute("provider")) ((Element)frequencynode).setAttribute("provider", bdaChi.getProvider());
			if(!((Element)frequencynode).hasAttribute("PID")) ((Element)frequencynode).setAttribute("PID", String.valueOf(bdaChi.getPID()));
			if(!((Element)frequencynode).hasAttribute("TSID")) ((Element)frequencynode).setAttribute("TSID", String.valueOf(bdaChi.getTSID()));
			
			NodeList streamNodes = ((Element)frequencynode).getElementsByTagName("stream");
			Node streamNode = null;
			
			for(int k = 0; k < streamNodes.getLength(); k++) {
				try {
					if(((Element)streamNodes.item(k)).getAttribute("SID").equalsIgnoreCase(String.valueOf(bdaChi.getSID()))) {
						streamNode = streamNodes.item(k);
						break;
					}
				} catch (Exception e) {}
			}
			// Streams are matched by SID and created when absent; name and SID are only filled
			// when missing, while type is always overwritten.
			if(streamNode == null) streamNode = XMLUtils.createElement(frequencynode, "stream");
			if(!((Element)streamNode).hasAttribute("name")) ((Element)streamNode).setAttribute("name", bdaChi.getProgramName());
			if(!((Element)streamNode).hasAttribute("SID")) ((Element)streamNode).setAttribute("SID", String.valueOf(bdaChi.getSID()));
			((Element)streamNode).setAttribute("type", String.valueOf(bdaChi.getServiceType()));
			
			try {
				// One attribute per stream, named by its type name and holding its PID; two
				// streams with the same type name leave the later PID. A null stream list ends the
				// loop through the caught NullPointerException.
				for(int j = 0; j < bdaChi.getStreams().size(); j++) {
					BDAChannelInfo.StreamInfo si = (BDAChannelInfo.StreamInfo)bdaChi.getStreams().get(j);
					((Element)streamNode).setAttribute(si.getTypeName(), String.valueOf(si.pid));
				}
			} catch (NullPointerException ne) {}
		}
		
		// Saved once after all channels have been merged.
		XMLUtils.saveDocument(xmlDocument, channelListPath);
	}
	
	/**
	 * currentChannel is updated before the XML work, so it changes even when saving fails. The
	 * record goes into a last element at position networkType under lastChannel, both looked up
	 * with the create flag set.
	 */
	public void saveLastChannel(BDAChannelInfo bdac) {
		Element lastChannelList;
		
		try {
			currentChannel = bdac;
			lastChannelList = XMLUtils.getElement(xmlDocument.getDocumentElement(), "lastChannel", -1, true);
			Element last = XMLUtils.getElement(lastChannelList, "last", networkType, true);
			
			last.setAttribute("khz", String.valueOf(bdac.getFrequency()));
			last.setAttribute("SID", String.valueOf(bdac.getSID()));
			last.setAttribute("network", networkName);
			
			XMLUtils.saveDocument(xmlDocument, channelListPath);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("DSBDAGraph: Could not save channel");
		}
	}
	
	/**
	 * First moves khz, SID and network attributes stored directly on lastChannel into a last child
	 * at position networkType and strips them from lastChannel.
	 */
	public void loadLastChannel() {
		try {
			Element lastChannelList = XMLUtils.getElement(xmlDocument.getDocumentElement(), "lastChannel", -1, false);
			if(lastChannelList.hasAttribute("network")) {
				Element last = XMLUtils.createElement(lastChannelList, "last", networkType);
				last.setAttribute("khz", lastChannelList.getAttribute("khz"));
				last.setAttribute("SID", lastChannelList.getAttribute("SID"));
				last.setAttribute("network", lastChannelList.getAttribute("network"));
				
				try {
					lastChannelList.removeAttribute("network");
					lastChannelList.removeAttribute("SID");
					lastChannelList.removeAttribute("khz");
				} catch (Exception e) {}
			}
			// The first last element whose network matches this graph's network name is used.
			NodeList nl = lastChannelList.getElementsByTagName("last");
			Element last = null;
			for(int i = 0; i < nl.getLength(); i++) {
				if(((Element)nl.item(i)).getAttribute("network").equalsIgnoreCase(networkName)) {
					last = (Element)nl.item(i);
					break;
				}
			}
			if(last != null) {
				// The channel is rebuilt from the saved frequency and SID plus attributes of the
				// matching frequency element in the channel list.
				BDAChannelInfo bdac = new BDAChannelInfo();
				bdac.freq = XMLUtils.getAttValue_int(last, "khz");
				bdac.SID = XMLUtils.getAttValue_int(last, "SID");
				String netName = null;
				
				if((netName = last.getAttribute("network")).equalsIgnoreCase(networkName)) {
					bdac.TSID = getChannelIntAttribute(netName, bdac.freq, "TSID");
					// DVBT and ATSC read bandwidth; the other networks read symbolrate.
					if(netName.equalsIgnoreCase("DVBT") || netName.equalsIgnoreCase("ATSC"))
						bdac.bandwidth = getChannelIntAttribute(netName, bdac.freq, "bandwidth");
					else
						bdac.symbolrate = getChannelIntAttribute(netName, bdac.freq, "symbolrate");
					
					if(netName.equalsIgnoreCase("ATSC")) bdac.network = ATSC;
					if(netName.equalsIgnoreCase("DVBS")) {
						bdac.network = DVBS;
						bdac.TSID = getChannelIntAttribute(netName, bdac.freq, "TSID");
						bdac.FEC = getChannelIntAttribute(netName, bdac.freq, "FEC");
						bdac.polarization = getChannelIntAttribute(netName, bdac.freq, "polarization");
					} else if(netName.equalsIgnoreCase("DVBC")) bdac.network = DVBC;
					bdac.name = getChannelStringAttribute(netName, bdac.freq, "name", bdac.SID);
					bdac.provider = getChannelStringAttribute(netName, bdac.freq, "provider", bdac.SID);
					// Video, Audio and Data PIDs are added with stream types 0, 1 and 3;
					// getStreamIntAttribute gives 0 when the attribute is missing.
					try { bdac.addStream(0, getStreamIntAttribute(netName, bdac.freq, "Video", bdac.SID), 0); } catch (Exception e) {}
					try { bdac.addStream(1, getStreamIntAttribute(netName, bdac.freq, "Audio", bdac.SID), 0); } catch (Exception e) {}
					try { bdac.addStream(3, getStreamIntAttribute(netName, bdac.freq, "Data", bdac.SID), 0); } catch (Exception e) {}
					DSJUtils.logln(2, "loading last channel: " + bdac);
					// setChannel throws when the graph is inactive or tuning fails; the outer
					// catch swallows that, so the constructor goes on.
					setChannel(bdac);
				}
			}
		} catch (Exception e) {}
	}
	
	public BDAChannelInfo getCurrentChannel() {
		if(currentChannel == null) return null;
		else if(currentChannel.getProgramName() == null && channels != null) {
			for(int i = 0; i < channels.length; i++) {
				if(currentChannel.getSID() == channels[i].getSID()) {
					currentChannel = channels[i];
					break;
				}
			}
		}
		return currentChannel;
	}
	
	/**
	 * Flattens the frequency elements of the current network into records of fieldCount ints for
	 * the native scan.
	 */
	private int[] buildScanParams() {
		Node freqNode = getFrequenciesNode(networkName);
		NodeList frequencies = ((Element)freqNode).getElementsByTagName("frequency");
		// Example: three frequency elements give 24 ints; the third element's khz is at index 16,
		// its SID at 17 and its TSID at 18.
		int[] netConfig = new int[fieldCount * frequencies.getLength()];
		
		for(int i = 0; i < frequencies.getLength(); i++) {
			netConfig[i * fieldCount] = XMLUtils.getAttValue_int((Element)frequencies.item(i), "khz");
			
			if(networkType == DVBT) {
				netConfig[(i * fieldCount) + 1] = XMLUtils.getAttValue_int((Element)frequencies.item(i), "bandwidth");
			} else if(networkType == DVBS) {
				netConfig[(i * fieldCount) + 3] = XMLUtils.getAttValue_int((Element)frequencies.item(i), "FEC");
				netConfig[(i * fieldCount) + 4] = XMLUtils.getAttValue_int((Element)frequencies.item(i), "symbolrate");
				netConfig[(i * fieldCount) + 5] = XMLUtils.getAttValue_int((Element)frequencies.item(i), "polarization");
			} else if(networkType == DVBC) {
				netConfig[(i * fieldCount) + 4] = XMLUtils.getAttValue_int((Element)frequencies.item(i), "symbolrate");
				netConfig[(i * fieldCount) + 6] = XMLUtils.getAttValue_int((Element)frequencies.item(i), "modulation");
			}
			// SID and TSID are written for every network after the network-specific branch.
			netConfig[(i * fieldCount) + 1] = XMLUtils.getAttValue_int((Element)frequencies.item(i), "SID");
			netConfig[(i * fieldCount) + 2] = XMLUtils.getAttValue_int((Element)frequencies.item(i), "TSID");
		}
		return netConfig;
	}
	
	/**
	 * The parameter shadows the field, so the list is built for the requested network, not
	 * necessarily this graph's.
	 */
	public BDAChannelInfo[] getChannelsFromXML(int networkType) {
		Vector al = new Vector();
		Node netNode = getNetworkNode(networkNames[networkType]);
		// Null only when getNetworkNode fails, for example with no document or no networks
		// element; a missing network element is created instead.
		if(netNode == null) return null;
		
		Node freqNode = getFrequenciesNode(networkNames[networkType]);
		NodeList frequencies = ((Element)freqNode).getElementsByTagName("frequency");
		// With no frequency elements, the file of the first ini element is imported; the result is
		// null if there is no ini element or nothing was imported.
		if(frequencies.getLength() == 0) {
			NodeList iniNodes = ((Element)freqNode).getElementsByTagName("ini");
			if(iniNodes == null || iniNodes.getLength() == 0) return null;
			frequencies = loadFrequenciesFromIni(((Element)iniNodes.item(0)).getAttribute("file"), freqNode);
			if(frequencies == null || frequencies.getLength() == 0) return null;
		}
		
		// One BDAChannelInfo per stream element, each repeating the attributes of its frequency
		// element.
		for(int i = 0; i < frequencies.getLength(); i++) {
			Element elm = (Element)frequencies.item(i);
			NodeList streams2 = elm.getElementsByTagName("stream");
			for(int j = 0; j < streams2.getLength(); j++) {
				Element stream2 = (Element)streams2.item(j);
				int bw = -1, pol = -1, qam = -1;
				
				// Network-specific fields; ATSC (3) leaves bw, pol and qam at -1.
				if(networkType == 0) {
					bw = XMLUtils.getAttValue_int(elm, "bandwidth");
				} else if(networkType == 1) {
					bw = XMLUtils.getAttValue_int(elm, "symbolrate");
					pol = XMLUtils.getAttValue_int(elm, "polarization");
					qam = XMLUtils.getAttValue_int(elm, "qam");
				} else if(networkType == 2) {
					bw = XMLUtils.getAttValue_int(elm, "symbolrate");
					qam = XMLUtils.getAttValue_int(elm, "qam");
				}
				
				// The int array order is ChID, khz, SID, TSID, FEC, bandwidth or symbol rate,
				// polarisation, qam, network, as the inline notes mark.
				BDAChannelInfo bci = new BDAChannelInfo(stream2.getAttribute("name"), 
				elm.getAttribute("provider"), //provider
				new int[] { XMLUtils.getAttValue_int(elm, "ChID"), //channel
					XMLUtils.getAttValue_int(elm, "khz"), //freq.
					XMLUtils.getAttValue_int(stream2, "SID"), //SID
					XMLUtils.getAttValue_int(elm, "TSID"), //TSID
					XMLUtils.getAttValue_int(elm, "FEC"), //FEC
					bw, //bandwidth or symbol rate
					pol, //polarisation
					qam, //qam
					networkType });
				
				al.add(bci);
			}
		}
		
		BDAChannelInfo[] temp = new BDAChannelInfo[al.size()];
		al.toArray(temp);
		
		return temp;
	}
	
	/**
	 * With several frequencies elements, DVBS picks the one whose name matches satelliteName and
	 * otherwise the first; other networks always take the first.
	 */
	private Node getFrequenciesNode(String network) {
		Node netNode = getNetworkNode(network);
		NodeList frequenciesNl = ((Element)netNode).getElementsByTagName("frequencies");
		if(frequenciesNl.getLength() > 1) {
			if(network.equalsIgnoreCase("DVBS")) {
				for(int i = 0; i < frequenciesNl.getLength(); i++) {
					if(((Element)frequenciesNl.item(i)).getAttribute("name").equalsIgnoreCase(satelliteName))
						return frequenciesNl.item(i);
				}
				return frequenciesNl.item(0);
			} else { return frequenciesNl.item(0); }
		} else if(frequenciesNl.getLength() == 1) {
			return frequenciesNl.item(0);
		} else {
			// When none exists, an empty one is created so callers always get an element to read
			// or extend.
			return XMLUtils.createElement(netNode, "frequencies");
		}
	}
	
	/**
	 * Returns the network element with the given name from the first networks element, creating it
	 * when absent; any exception, such as a null document, yields null.
	 */
	private Node getNetworkNode(String net) {
		Node l = null;
		
		try {
			Element xmlRoot = xmlDocument.getDocumentElement();
			Element cl = (Element)xmlRoot.getElementsByTagName("networks").item(0);
			NodeList networks = cl.getElementsByTagName("network");
			
			for(int nodeIndex = 0; nodeIndex < networks.getLength(); nodeIndex++) {
				if(((Element)networks.item(nodeIndex)).getAttribute("name").equalsIgnoreCase(net)) {
					l = networks.item(nodeIndex);
					break;
				}
			}
			
			// A new network element is created with the requested name, so later lookups extend
			// the document.
			if(l == null) {
				l = XMLUtils.createElement(cl, "network");
				((Element)l).setAttribute("name", net);
			}
		} catch (Exception e) {}
		
		return l;
	}
	
	/**
	 * Returns the attribute of the first frequency element whose khz equals freq, or -1 when none
	 * matches; the getNetworkNode call may create the network element.
	 */
	private int getChannelIntAttribute(String net, int freq, String attr) {
		getNetworkNode(net);
		Node freqNode = getFrequenciesNode(net);
		NodeList frequencies = ((Element)freqNode).getElementsByTagName("frequency");
		Element elm;
		int i, p = -1;
		
		for(i = 0; i < frequencies.getLength(); i++) {
			if(XMLUtils.getAttValue_int(elm = (Element)frequencies.item(i), "khz") == freq) {
				p = XMLUtils.getAttValue_int(elm, attr);
				break;
			}
		}
		return p;
	}
	
	/**
	 * Unlike the int lookup, this does not stop at the first matching frequency, so the last one
	 * with that khz decides. "name" comes from the stream with the given SID, other attributes
	 * from the frequency element; null when nothing matches.
	 */
	private String getChannelStringAttribute(String net, int freq, String attr, int sid) {
		getNetworkNode(net);
		Node freqNode = getFrequenciesNode(net);
		NodeList frequencies = ((Element)freqNode).getElementsByTagName("frequency");
		Element elm;
		String p = null;
		
		for(int i = 0; i < frequencies.getLength(); i++) {
			if(XMLUtils.getAttValue_int(elm = (Element)frequencies.item(i), "khz") == freq) {
				if(attr.equalsIgnoreCase("name")) {
					NodeList streams2 = elm.getElementsByTagName("stream");
					for(int j = 0; j < streams2.getLength(); j++) {
						if(XMLUtils.getAttValue_int((Element)streams2.item(j), "SID") == sid) {
							p = ((Element)streams2.item(j)).getAttribute(attr);
							break;
						}
					}
				} else
					p = elm.getAttribute(attr);
			}
		}
		return p;
	}
	
	/**
	 * Gives 0 when no frequency or stream matches or the attribute is not an integer; the last
	 * matching frequency decides.
	 */
	private int getStreamIntAttribute(String net, int freq, String attr, int sid) {
		getNetworkNode(net);
		Node freqNode = getFrequenciesNode(net);
		NodeList frequencies = ((Element)freqNode).getElementsByTagName("frequency");
		Element elm;
		int i, p = 0;
		
		for(i = 0; i < frequencies.getLength(); i++) {
			if(XMLUtils.getAttValue_int(elm = (Element)frequencies.item(i), "khz") == freq) {
				NodeList streams = elm.getElementsByTagName("stream");
				for(int j = 0; j < streams.getLength(); j++) {
					if(XMLUtils.getAttValue_int((Element)streams.item(j), "SID") == sid) {
						try { p = Integer.valueOf(((Element)streams.item(j)).getAttribute(attr)).intValue(); } catch (Exception e) {}
						break;
					}
				}
			}
		}
		return p;
	}
	
	/**
	 * Imports satellite frequencies from an ini file's [DVB] section as frequency elements under
	 * parentNode and returns them, or null on any error.
	 */
	private static NodeList loadFrequenciesFromIni(String file, Node parentNode) {
		try {
			FileInputStream fis = new FileInputStream(new File(file).getAbsoluteFile());
			byte[] b = new byte[fis.available()];
			fis.read(b, 0, fis.available());
			String ini = new String(b);
			// The entry count is read from the "0=" line after [DVB]; scanning stops at the first
			// byte below a space, which ends that line.
			int start = ini.indexOf("[DVB]");
			start = ini.indexOf("0=", start)+2;
			int stop = start;
			while((b[stop++]&0xFF) >= ' ');
			int chNr = Integer.parseInt(ini.substring(start, stop).trim());
			int cmp = stop;
			for(int i = 0; i < chNr; i++) {
				String freq = null;
				// Each entry spans from "n=" to "n+1=", searched from cmp; for the last entry the
				// second indexOf gives -1, substring throws, and the rest of the text is taken.
				try { freq = ini.substring(ini.indexOf(String.valueOf(i+1) + "=", cmp), ini.indexOf(String.valueOf(i+2) + "=", cmp)); }
				catch (Exception e) { freq = ini.substring(ini.indexOf(String.valueOf(i+1) + "=", cmp)); }
				// Moves the search start past the entry just read so the next "n=" is found after
				// it.
				cmp += freq.length()-1;
				try {
					// Example: "1=11739,V,27500,34" gives khz "11739000", polarization "1" (only
					// "H" gives "0"), symbolrate "27500", and FEC from the fourth field; entries
					// with fewer fields are skipped by the catch.
					String[] pars = freq.split(",");
					Element fe = XMLUtils.createElement(parentNode, "frequency", -1);
					fe.setAttribute("khz", pars[0].substring(pars[0].indexOf("=")+1) + "000");
					fe.setAttribute("polarization", ((pars[1].equalsIgnoreCase("H")) ? "0" : "1"));
					fe.setAttribute("symbolrate", pars[2]);
					fe.setAttribute("FEC", pars[3]);
				} catch (Exception e) {}
			}
			// The ini element is removed, so a later lookup finds the imported frequency elements
			// instead of importing again.
			XMLUtils.removeElement(parentNode, "ini", -1, false);
			DSEnvironment.saveXMLSetup();
			return ((Element)parentNode).getElementsByTagName("frequency");
		} catch (Exception e) { e.printStackTrace(); }
		return null;
	}
	
	/** 
	    set satellite for scan.
	 * names of satellites have to match the frequencies names given in the channel list
	 * @param s	satellite name
	 * @param lowOscillator	lowOscillator (not used)
	 * @param highOscillator	highOscillator (not used)
	 */
	public static void setSatellite(String s, int lowOscillator, int highOscillator) {
		// The oscillator arguments are ignored; only the name is stored, in the static field
		// shared by every graph.
		satelliteName = s;
	}
	
	/** 
	    returns the EPG for any transport stream playing. EPG is currently returned for all channels.
	 */
	public EPGData[] getEPG() {
		EPGData[] epgd = null;
		if(!sitParsing) {
			if(epgEntries == null) epgEntries = new Vector();
			// In native mode the entries for all channels are fetched, copied into the array and
			// then cleared from the vector.
			nativeGetEPG(getNativeDevicePointer(graphHandle, 0), epgEntries);
		} else {
			// In section-parsing mode the accumulated entries are returned without clearing; the
			// result is null if nothing has been parsed yet.
			if(epgEntries == null) return null;
		}
		
		epgd = new EPGData[epgEntries.size()];
		epgEntries.toArray(epgd);
		
		if(!sitParsing) {
			epgEntries.removeAllElements();
			try {
				if(channels != null) {
					for(int i = 0; i < epgd.length; i++) {
						try {
							// TSID comes from the second colon-separated field of program and SID
							// from the third of descID; entries that fail to parse keep their own
							// name.
							int tsid = (new Integer(epgd[i].program.split(":")[1]));
							int sid = (new Integer(epgd[i].descID.split(":")[2]));
							
							for(int j = 0; j < channels.length; j++) {
								if(channels[j].getTSID() == tsid && channels[j].getSID() == sid) {
									epgd[i].setProgramName(channels[j].getProgramName());
									break;
								}
							}
						} catch (Exception e) {}
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		return epgd;
	}
	
	/** 
	    returns the EPG for the current channel, sorted by start time.
	 */
	public EPGData[] getCurrentChannelEPG() {
		EPGData[] epgd = getEPG();
		// getCurrentChannel must return a channel here; this line is outside the try.
		int myChId = getCurrentChannel().getSID();
		
		Vector temp = new Vector();
		try {
			for(int i = 0; i < epgd.length; i++) {
				try {
					// Natively fetched entries are filtered by SID only; parsed entries are all
					// kept, since parseEpgSample only stores sections of the current channel.
					if(!sitParsing) {
						int tsid = (new Integer(epgd[i].program.split(":")[1])).intValue();
						int sid = (new Integer(epgd[i].descID.split(":")[2])).intValue();
						if(sid == myChId) temp.add(epgd[i]);
					} else temp.add(epgd[i]);
				} catch (Exception e) {}
			}
			
			EPGData[] finalEpgd = new EPGData[temp.size()];
			long gps = Long.MAX_VALUE;
			int pos = 0;
			
			// Each pass looks for an entry whose gpsStart is below gps, the lowest value met so
			// far, and moves the chosen entry (index 0 when none is lower) into the next slot of
			// finalEpgd.
			while(!temp.isEmpty()) {
				int del = 0;
				for(int i = 0; i < temp.size(); i++) {
					if(((EPGData)temp.get(i)).gpsStart < gps) {
						del = i; gps = ((EPGData)temp.get(i)).gpsStart;
					}
				}
				finalEpgd[pos++] = (EPGData)temp.remove(del);
			}
			return finalEpgd;
		} catch (Exception e) { e.printStackTrace(); }
		
		return null;
	}
	
	/**
	 * The first call inserts the dump with the given file and marks it active; later calls only
	 * switch, start or stop the output file, and any non-zero native status throws.
	 */
	public boolean dumpTransportStream(String file, boolean genMpeg2PTS) {
		int res;
		
		if(!dumpInserted) {
			if((res =nativeInsertDump(graphHandle, file, genMpeg2PTS)) == 0) {
				dumpInserted = true;
				dumpActive = true;
				return true;
			} else throw new DSJException("cant insert dump connection point", res);
		}
		
		if(dumpActive) {
			if(file != null) {
				// While active, a new file is set by first writing "none" and then the file; null
				// only writes "none" and marks the dump inactive.
				if((res = nativeSetStringParam(graphHandle, 0, 0, "none")) == 0) res = nativeSetStringParam(graphHandle, 0, 0, file);
			} else {
				if((res = nativeSetStringParam(graphHandle, 0, 0, "none")) == 0) dumpActive = false;
			}
		} else {
			// Inactive with null has nothing to do and reports success.
			if(file == null) res = 0;
			else {
				res = nativeSetStringParam(graphHandle, 0, 0, file);
				dumpActive = (res == 0);
			}
		}
		
		if(res == 0) return true;
		else throw new DSJException("cant (dis)connect dump", res);
	}
	
	public DSSampleBuffer interceptTransportStream(int mode) {
		int bs;
		// A negative return is an error code; otherwise it is the buffer size in bytes. Bit 0 of
		// mode selects genMpeg2PTS.
		if((bs = nativeInsertDump(graphHandle, "none", ((mode & 1) != 0))) < 0)
			throw new DSJException("BDA: can't insert dump: " + bs, bs);
		
		if(sampleBuffers == null) sampleBuffers = new Vector();
		
		DSFilter[] filters = listFilters();
		long pointer=0;
		// Pointer of the dsj_Dump filter; it stays 0 if no such filter is listed.
		for(int i = 0; i < filters.length; i++) {
			if(filters[i].getName().equalsIgnoreCase("dsj_Dump")) {
				pointer = filters[i].filterPointer;
				break;
			}
		}
		
		DSFilter dump = new DSFilter(this, "dsj_Dump");
		dump.filterPointer = pointer;
		cacheFilter(dump);
		
		// A direct buffer, whose memory native code can address; setTSBuffer's return identifies
		// it inside the DSSampleBuffer, which is also kept in sampleBuffers.
		dumpBuffer = ByteBuffer.allocateDirect(bs);
		long bid = setTSBuffer(graphHandle, dumpBuffer, bs);
		DSSampleBuffer sb = new DSSampleBuffer(graphHandle, dumpBuffer, bid, pointer, bs, mode);
		sampleBuffers.add(sb);
		
		return sb;
	}
	
	/** 
	    insert SI table parsing.
	 * 
	 * tables can be accessed by adding a PropertyChangeListener that
	 * receives events on TABLE_RECEIVED; the PropertyChangeEvent contains a DSSampleBuffer encapsulating the raw MPEG2 section
	 * bytes prepended by the MPEG2 section header.
	 * 
	 * @param table	MPEG2 Section table id, values above 18 are ignored
	 * @param flags {AUTO_PARSE}
	 */
	public void dumpSITables(int table, int flags) {
		// Tables above 18 are ignored. AUTO_PARSE only takes effect for table 18, where it turns
		// on sitParsing, adds a TableListener and creates an EIT parser.
		if(table > 18) return;
		if(table == 18 && (flags & AUTO_PARSE) != 0) {
			sitParsing = true;
			addPropertyChangeListener(new TableListener(this));
			switch(table) {
				case 18:
					bitstreamParser = BitstreamParser.createForType(BitstreamParser.DVB_EIT);
					break;
			}
		}
		// For every accepted table, the table id ORed with 0x8000 configures a sample access
		// filter on the MPEG-2 Demultiplexer.
		insertSampleAccessFilter(findFilterByName("MPEG-2 Demultiplexer"), null, null, 0x8000 | table);
	}
	
	public int getNetworkType() { return networkType; }
	
	/**
	 * Program number -1 is what the PMT, PID and stream-type getters pass.
	 */
	private MPEGProgram getProgramInfo(int progNum) {
		return nativeGetProgramInfo(getNativeDevicePointer(graphHandle, 0), progNum);
	}
	
	public int getPMT_PID() {
		return getProgramInfo(-1).getPMT_PID();
	}
	
	/**
	 * @return PIDs of the first program found.
	 */
	public int[] getProgramPIDs() {
		// Row 0 of getStreams holds PIDs and row 1 stream types.
		return getProgramInfo(-1).getStreams()[0];
	}
	
	/**
	 * @return stream types of the first program found.
	 */
	public int[] getStreamTypes() {
		return getProgramInfo(-1).getStreams()[1];
	}
	
	/**
	 * @return available MPEG2 programs.
	 */
	public MPEGProgram[] getPrograms() {
		MPEGProgram[] progs = null;
		// The native side reports program numbers; null is passed through as null.
		int[] streams = nativeGetStreamInfo(getNativeDevicePointer(graphHandle, 0));
		
		if(streams == null) return null;
		progs = new MPEGProgram[streams.length];
		
		for(int i = 0; i < streams.length; i++) {
			progs[i] = getProgramInfo(streams[i]);
			// When the native side has no info, or a positively numbered program has no streams,
			// the program is rebuilt from currentChannel's SID, PID and stream list, so
			// currentChannel must be set.
			if(progs[i] == null || (progs[i].getProgramNr() > 0 && progs[i].getStreams() == null)) {
				progs[i] = new MPEGProgram(currentChannel.getSID(), currentChannel.getPID());
				int[] pids = new int[currentChannel.getStreams().size()];
				int[] types = new int[currentChannel.getStreams().size()];
				for(int j = 0; j < currentChannel.getStreams().size(); j++) {
					BDAChannelInfo.StreamInfo si = (BDAChannelInfo.StreamInfo)currentChannel.getStreams().get(j);
					pids[j] = si.pid;
					types[j] = si.streamType;
				}
				progs[i].setStreams(pids, types);
			}
		}
		return progs;
	}
	
	/**
	 * setupBDAGraph returns the status decoded in setupGraph, getChannels appends results into the
	 * given vector, and nativeInsertDump returns a status code or buffer size.
	 */
	native int setupBDAGraph(long handle, int mode, String network, int netType, DSFilterInfo video, DSFilterInfo audio, int[] tuneParams);
	native int getChannels(long handle, int type, Vector al, int[] networkCfg, int size);
	native boolean tuneToChannel(long handle, BDAChannelInfo cha);
	native int nativeInsertDump(long handle, String file, boolean genMpeg2PTS);
	native int setTSBuffer(long handle, ByteBuffer buffer, int size);
	native int nativeGetEPG(long handle, Vector epg);
	native int[] nativeGetStreamInfo(long handle);
	native MPEGProgram nativeGetProgramInfo(long handle, int programNr);
	
	/**
	 * Turns one received EIT section into an EPGData entry for the current channel and fires an
	 * EPG event.
	 */
	static void parseEpgSample(DSBDAGraph g, DSSampleBuffer buffer) {
		if(g.epgEntries == null) g.epgEntries = new Vector();
		
		byte[] b =buffer.getSample();
		byte[] h;
		// Sections for which bitstreamParser gives no header are ignored.
		if((h = g.bitstreamParser.getHeader(14000, b)) != null) {
			int len = g.bitstreamParser.parseInt(14000, h, 0, h.length, 14100);
			int sid = g.bitstreamParser.parseInt(14000, h, 0, h.length, 14101);
			int tsid = g.bitstreamParser.parseInt(14000, h, 0, h.length, 14105);
			BDAChannelInfo bci = g.getCurrentChannel();
			
			// Only sections of the current channel are used; getCurrentChannel must return a
			// channel here.
			if(tsid != bci.getTSID() || sid != bci.getSID()) return;
			
			int unID = g.bitstreamParser.parseInt(14000, h, 0, h.length, 14110);
			
			// An entry whose version equals unID ends the call, since that section is already
			// stored; entries whose eventId or tableId differ from the current TSID and SID are
			// removed.
			for(int i = 0; i < g.epgEntries.size(); i++) {
				try {
					EPGData ed = (EPGData)g.epgEntries.get(i);
					if(ed.getVersion() == unID) return;
					if(ed.getEventId() != bci.getTSID() || ed.getTableId() != bci.getSID()) g.epgEntries.remove(i);
				} catch (Exception e) { e.printStackTrace(); }
			}
			
			try {
				// Times start at offset 18: start and end are each three bytes rendered with
				// DSJUtils.hex and joined by colons, followed by two skipped bytes.
				int offset = 16;
				offset += 2;
				
				String startTime = DSJUtils.hex(b[offset++]&0xFF) + ":" + DSJUtils.hex(b[offset++]&0xFF) + ":" + DSJUtils.hex(b[offset++]&0xFF);
				String endTime = DSJUtils.hex(b[offset++]&0xFF) + ":" + DSJUtils.hex(b[offset++]&0xFF) + ":" + DSJUtils.hex(b[offset++]&0xFF);
				
				offset += 2;
				
				EPGData epg = null;
				
				int tag, len0;
				// The loop is bounded by the header length and the buffer length; each descriptor
				// begins with a tag byte and a length byte.
				while(offset < len && offset < b.length) {
					tag = b[offset++]&0xff;
					len0 = b[offset++]&0xff;
					
					if(tag == 0x4d) { //short event descriptor
						// Layout read here: a 3-byte language code, then a length-prefixed name
						// and a length-prefixed description.
						String langCode = new String(b, offset, 3);
						offset += 3;
						int nl = b[offset++]&0xff;
						String programName = new String(b, offset, nl).trim();
						offset += nl;
						int dl = b[offset++]&0xff;
						String description = new String(b, offset, dl).trim();
						offset += dl;
						
						epg = new EPGData(tsid, sid, unID, startTime, endTime, programName, description);
					} else if(tag == 0x4e)  { //extended event descriptor
						// Values here are read only to advance the offset; none of them is stored.
						offset++;
						String langCode = new String(b, offset, 3);
						offset += 3;
						DSJUtils.logln("ext: " + langCode);
						int itemsLength = b[offset++]&0xff;
						for(int i = 0; i < itemsLength; i++) {
							int l0 = b[offset++]&0xff;
							String item = new String(b, offset, l0).trim();
							offset += l0;
							
							l0 = b[offset++]&0xff;
							String itemSpec = new String(b, offset, l0).trim();
							offset += l0;
						}
						int textLength = b[offset++]&0xff;
						String text = new String(b, offset, textLength).trim();
						
						offset += textLength;
					} else if(tag == 0x50)  {
						// Three bytes are skipped before a 3-byte text field.
						offset++;
						offset++;
						offset++;
						String provider = new String(b, offset, 3);
						offset += 3;
						// The service name is taken as len0 minus the 6 bytes read before it, and
						// the offset then moves forward by that same amount.
						String service_name = new String(b, offset, len0-6).trim();
						offset += len0-6;
					}
					// The loop stops at the first descriptor that produced an EPGData.
					if(epg != null) break;
				}
				if(epg != null) {
					// The program name comes from the channel-list entry matching TSID and SID, so
					// channels must be non-null; the entry is then stored and an EPG event fired
					// with value -1.
					for(int j = 0; j < g.channels.length; j++) {
						if(g.channels[j].getTSID() == tsid && g.channels[j].getSID() == sid) {
							epg.setProgramName(g.channels[j].getProgramName());
							break;
						}
					}
					g.epgEntries.add(epg);
					g.firePropEventSimple(-1, EPG);
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Wraps an anonymous listener in a PropertyChangeListenerProxy named TABLE_RECEIVED;
	 * dumpSITables registers it, and it hands each section buffer, carried as the event's old
	 * value, to parseEpgSample for its graph.
	 */
	private final class TableListener extends PropertyChangeListenerProxy {
		TableListener(final DSBDAGraph g) {
			super("TABLE_RECEIVED", new PropertyChangeListener() {
				// The graph whose sections this listener parses, captured from the constructor
				// argument.
				private final DSBDAGraph graph = g;
				
				public final void propertyChange(PropertyChangeEvent e) {
					// Only TABLE_RECEIVED carries a section sample. Parse errors are ignored so
					// that the listener keeps running.
					if(DSJUtils.getEventType(e) != TABLE_RECEIVED) return;
					try { parseEpgSample(graph, (DSSampleBuffer)e.getOldValue());
					} catch (Exception ex) { }
				}
			});
		}
	}
}
