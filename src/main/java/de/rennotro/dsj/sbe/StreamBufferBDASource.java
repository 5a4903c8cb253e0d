package de.rennotro.dsj.sbe;

import de.rennotro.dsj.BDAChannelInfo;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.xml.XMLUtils;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * <p>
 * Representation of a BDA tuner used as a stream buffer source.
 * <br><br>
 * Channels are described by BDAChannelInfo structures and can be read from
 * the XML channel list whose path is configured in dsj.xml.
 * 
 * @see de.rennotro.dsj.BDAChannelInfo
 */
public class StreamBufferBDASource extends StreamBufferSource{
	/** type of BDA source */
	private int srcFlags;
	
	/** last channel as read from the channel list */
	private BDAChannelInfo lastChannel;
	
	/** name of the satellite frequency list to use, empty by default */
	private static String satelliteName = "";
	/**
	 * Sixteen slots passed as source parameters; -1 marks an unset value. Slots 0-2 hold
	 * oscillator data, 8-10 the MPEG type and values, 11-13 TSID, SID and bandwidth. Static, so
	 * shared by all BDA sources.
	 */
	private static int[] parameterValues = new int[] {-1,-1,-1,-1,-1,-1,-1,-1,
												      -1,-1,-1,-1,-1,-1,-1,-1};
	/** names of networks denoted by supported constants */
	private static final String[] networkTypes = {"DVBT", "DVBS", "DVBC", "ATSC"};
	
	/**
	 * Creates a new StreamBufferBDASource encapsulation of the specified device
	 * and of the specified network type.
	 * 
	 * @param info filter info of the tuner device
	 * @param flags network type, only the lower 4 bits are used
	 */
	public StreamBufferBDASource(DSFilterInfo info, int flags){
		this.info = info;
		this.type = SB_SRC_BDA;
		// Keeps only the low 4 bits, so 0x13 becomes 3. The value indexes networkTypes, which only
		// has entries 0 to 3.
		this.srcFlags = flags & 0x0f;
	}	
	
	/**
	 * Tunes the device to the given channel.
	 * 
	 * @param ci (struct from Java side)
	 */
	public boolean setChannel(BDAChannelInfo ci){
		// devicePointer stays 0 until notifySource, so this check rejects unset and negative pointers.
		if(devicePointer <= 0)
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		return tuneToChannel(devicePointer, ci);
	}

	
	/**
	 * Tunes to the last channel read from the channel list. Does nothing if
	 * no last channel is known.
	 */
	public void loadLastChannel(){
		if(lastChannel == null) return;
		DSJUtils.logln(3, "loading last channel: "+lastChannel);
		setChannel(lastChannel);
	}
	
	/**
	 * Extracts channel data for the specified network technology and the current
	 * XML data base. 
	 * 
	 * @param nwID index of the network type (DVBT, DVBS, DVBC, ATSC)
	 */
	public BDAChannelInfo[] getChannelsFromXML(int nwID){
		int i, j;		
		Vector<BDAChannelInfo> iv = new Vector<BDAChannelInfo>();
		Node n, f;
		// nwID indexes networkTypes directly; values outside 0 to 3 throw
		// ArrayIndexOutOfBoundsException. Loading the document here also refreshes lastChannel.
		if((n = findNetwork(networkTypes[nwID])) == null) return null;
		Element e = (Element)(f = findFrequencies(networkTypes[nwID]));
		NodeList frfl = e.getElementsByTagName("frequency");
		Element fre_e, str_e;
		for (i = 0; i < frfl.getLength(); i++) {
			NodeList st_sl = (fre_e = (Element)frfl.item(i)).getElementsByTagName("stream");
			for (j = 0; j < st_sl.getLength(); j++) {
				str_e = (Element)st_sl.item(j);
				int bandwidth 	= -1;
				int polarisation = -1;
				int modulation 	= -1;
				// The bandwidth slot is reused: DVBT stores bandwidth, DVBS and DVBC store the
				// symbol rate. ATSC leaves bandwidth, polarisation and modulation at -1.
				if(nwID == 0){
					bandwidth = XMLUtils.getAttValue_int(fre_e, "bandwidth");
			  	}else if(nwID == 1){
					bandwidth = XMLUtils.getAttValue_int(fre_e, "symbolrate");
					polarisation = XMLUtils.getAttValue_int(fre_e, "polarization");
					modulation = XMLUtils.getAttValue_int(fre_e, "qam");
				}else if(nwID == 2){
					bandwidth = XMLUtils.getAttValue_int(fre_e, "symbolrate");
					modulation = XMLUtils.getAttValue_int(fre_e, "qam");
				}
				// Values are in the order ChID, khz, SID, TSID, FEC, bandwidth, polarisation,
				// modulation, network index; one entry per stream, so a frequency with three
				// streams gives three channels.
				iv.add(new BDAChannelInfo(
					str_e.getAttribute("name"), fre_e.getAttribute("provider"), 
					new int[]{XMLUtils.getAttValue_int(fre_e, "ChID"), 
							XMLUtils.getAttValue_int(fre_e, "khz"),
							XMLUtils.getAttValue_int(str_e, "SID"),	
							XMLUtils.getAttValue_int(fre_e, "TSID"),
							XMLUtils.getAttValue_int(fre_e, "FEC"), bandwidth, polarisation, modulation, nwID}));
			}
		}
		BDAChannelInfo[] cla = new BDAChannelInfo[iv.size()];
		iv.toArray(cla);
		return cla;
	}
	
	/**
	 * Finds the network node with the given name, creating it if missing
	 */
	private Node findNetwork(String network){
		Node n = null, nn;
		// Each lookup parses the channel file again, and an element created below is only added to
		// that in-memory copy.
		Node netn = loadChannelDocument().getDocumentElement().getElementsByTagName("networks").item(0);
		try{
			NodeList nl = ((Element)netn).getElementsByTagName("network");
			
			for(int i = 0; i < nl.getLength(); i++)
				if(((Element)nl.item(i)).getAttribute("name").equalsIgnoreCase(network))
					{n = nl.item(i);break;}
					
			if(n ==  null){
				n = nn = XMLUtils.createElement(netn, "network");
				((Element)nn).setAttribute("name", network); 
			}
		}catch(Exception e){}
		return n;
	}
	
	/**
	 * Finds the frequencies node of the specified network, creating it if missing.
	 * For DVBS the list matching the satellite name is preferred.
	 */
	private Node findFrequencies(String network){
		Node n = findNetwork(network);
		Element e = (Element)n;
		NodeList fl = e.getElementsByTagName("frequencies");
		
		// When there are several lists, only DVBS selects by satellite name; with no matching
		// name, or for other networks, the first list is used.
		if(fl.getLength() > 1)
			if(network.equalsIgnoreCase("DVBS")){
				for(int i = 0; i < fl.getLength(); i++)
					if(((Element)fl.item(i)).getAttribute("name").equalsIgnoreCase(satelliteName))
						return (Element)fl.item(i);
				return (Element)fl.item(0);
			}else{
				return (Element)fl.item(0);
			}
		else if(fl.getLength() == 1) return (Element)fl.item(0);
		// With no list found, an empty one is created, so callers always get an element when a
		// network node exists.
		return XMLUtils.createElement(n, "frequencies");
	}
	
	/**
	 * Loads the channel XML file into memory and reads the last channel for
	 * this source's network type.
	 * The path to the channel data base is specified by the "file" attribute of
	 * the tag named "channellist" in the DSBDAGraph class node of dsj.xml.
	 */
	private Document loadChannelDocument(){
		Node n;
		Document tree = null;
		// The final true is passed when fetching the channellist tag; the file attribute is read
		// directly from the result.
		Element chn = de.rennotro.dsj.xml.XMLUtils.getElement(n = DSEnvironment.getClassNode("DSBDAGraph", DSEnvironment.getXMLSetup()), "channellist", -1, true);
		String path = chn.getAttribute("file");
		if(path == null || path.length() == 0)
			throw new DSJException("Path to channel list is empty in dsj.xml", DSJException.E_INVALID_LIST);
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the channel list needs no external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			tree = builder.parse( new File(path).getAbsoluteFile());
		} catch (SAXParseException spe) {
			spe.printStackTrace();
		} catch (Exception sxe) {
			sxe.printStackTrace();
		}
		
		try{
			Element lastE = XMLUtils.getElement(tree.getDocumentElement(), "lastChannel", -1, false);
			// An older layout keeps the last channel as attributes on lastChannel itself. It is
			// moved into a child "last" element and the old attributes are removed.
			if(lastE.hasAttribute("network")){
				Element last = XMLUtils.createElement(lastE, "last", srcFlags);
				last.setAttribute("khz", lastE.getAttribute("khz"));
				last.setAttribute("SID", lastE.getAttribute("SID"));
				last.setAttribute("network", lastE.getAttribute("network"));
				try{
					lastE.removeAttribute("network"); 
					lastE.removeAttribute("SID"); 
					lastE.removeAttribute("khz");
				}catch(Exception es){}
			}
			NodeList ll = lastE.getElementsByTagName("last");
			Element last = null;
			for(int i = 0; i < ll.getLength(); i++)
				if(((Element)ll.item(i)).getAttribute("network").equalsIgnoreCase(networkTypes[srcFlags])){
					last = (Element)ll.item(i);
					break;
				}
			
			if(last != null){
				int khz = XMLUtils.getAttValue_int(last, "khz");
				int sid = XMLUtils.getAttValue_int(last, "SID");
				
				int bandwidth = 0;
				
				String[] NWIDS = {"DVBT", "DVBS", "DVBC", "ATSC"};
				NodeList networks = tree.getDocumentElement().getElementsByTagName("network");
				// Uses the first frequencies list of the network, not the satellite-specific list
				// chosen by findFrequencies.
				Element n_e = null; for(int i = 0; i < networks.getLength(); i++){ if(((Element)networks.item(i)).getAttribute("name").equalsIgnoreCase(NWIDS[srcFlags])){n_e = (Element)networks.item(i); break;}}
				NodeList freqMan = n_e.getElementsByTagName("frequencies");
				Element f_e = (Element)freqMan.item(0);
				NodeList frequencies = f_e.getElementsByTagName("frequency");
				// No break, so when several frequencies share the khz value, the last match sets
				// bandwidth.
				for(int i = 0; i < frequencies.getLength(); i++){
					Element fre = (Element)frequencies.item(i);
					if(XMLUtils.getAttValue_int(fre, "khz") != khz) continue;
					if(NWIDS[srcFlags].equalsIgnoreCase("DVBT")){
						bandwidth = XMLUtils.getAttValue_int(fre, "bandwidth");
						// A missing or zero bandwidth falls back to 8 for DVBT; symbol rates fall
						// back to 27500 for DVBS and 6900 for DVBC.
						if(bandwidth == 0) bandwidth = 8;
					}else if(NWIDS[srcFlags].equalsIgnoreCase("DVBS") || NWIDS[srcFlags].equalsIgnoreCase("DVBC")){
						bandwidth = XMLUtils.getAttValue_int(fre, "symbolrate");
						if(bandwidth == 0) bandwidth = NWIDS[srcFlags].equalsIgnoreCase("DVBS") ? 27500 : 6900;
					}else if(NWIDS[srcFlags].equalsIgnoreCase("ATSC")){
						bandwidth = XMLUtils.getAttValue_int(fre, "bandwidth");
					}
				}
				// Only khz, SID, bandwidth and the network index are known here; ChID, TSID, FEC,
				// polarisation and modulation are 0.
				this.lastChannel = new BDAChannelInfo("", "", new int[]{0, khz, sid, 0, 0, bandwidth, 0, 0, srcFlags});
			}
		}
		catch(Exception e){e.printStackTrace();}
		return tree;
	}
	
	/**
	 * Sets the name of the satellite frequency list to use for DVBS.
	 * The frequency arguments are not used.
	 */
	public static void setSatellite(String name, int LowFrequency, int HiFrequency){
		satelliteName = name;
	}
	
	/**
	 * Loads a channel.
	 * 
	 * @param devicePointer
	 * @param ci
	 * @return success
	 */
	native boolean tuneToChannel(long devicePointer, BDAChannelInfo ci);

	
	public int getSrcFlags(){
		return srcFlags;
	}
	
	/**
	 * Sets the MPEG stream type; the two further values are only stored
	 * for stream types above 4.
	 * 
	 * @param streamType
	 * @param pidA
	 * @param pidB
	 */
	public static void setMPEGType(int streamType, int pidA, int pidB){
		parameterValues[8] = streamType;
		// Slots 9 and 10 are only overwritten for stream types above 4; otherwise they keep any
		// earlier values.
		if(streamType > 4){ parameterValues[9] = pidA; parameterValues[10] = pidB; }
	}
	
	public int[] getSrcParameters(){
		// Only DVBS reads oscillator and LNB switch values. A missing or non-numeric attribute
		// leaves the earlier slot values in place.
		if(srcFlags == 1){
			try{
				Element satE = (Element)findFrequencies("DVBS");
				parameterValues[0] = Integer.parseInt(satE.getAttribute("lowOscillator"));
				parameterValues[1] = Integer.parseInt(satE.getAttribute("highOscillator"));
				parameterValues[2] = Integer.parseInt(satE.getAttribute("LNBSwitch"));
			}catch(Exception e){}
		}
		if(DSEnvironment.getOSVersion() > 6)
			try{
				// Called for its side effect of reloading the document, which refreshes
				// lastChannel; the returned channels are not used.
				getChannelsFromXML(srcFlags);
				if(lastChannel != null){
					// lastChannel built from the file has a TSID of 0.
					parameterValues[11] = lastChannel.getTSID();
					parameterValues[12] = lastChannel.getSID();
					parameterValues[13] = lastChannel.getBandWidth();
				}
			}catch(Exception e){}
		return parameterValues;
	}
}
