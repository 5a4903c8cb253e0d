package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PlayoutSink extends Sink {

	public PlayoutSink() {
		// Major type 3 with no subtype.
		majorType = 3;
		subType = -1;
	}
	
    /*
     * Retrieves encoder parameters stored in XML-document.
     */
	public static PlayoutSink fromXML(String name, String path) {
		Element em = null;
		
		//check if named module exists in xml doc
		Element  module=(Element)DSEnvironment.getXMLSetup().getDocumentElement().getElementsByTagName("modules").item(0);
		NodeList nl = ((Element)module.getElementsByTagName("sinkmodules").item(0)).getElementsByTagName("module");
		for(int i= 0; i < nl.getLength(); i++) {
			if((((Element)nl.item(i)).getAttribute("name")).equalsIgnoreCase(name)) {
				em = (Element)nl.item(i);
				break;
			}
		}
		if(em == null) {
			return null;
		}
		
		PlayoutSink pls = new PlayoutSink();
		
		Element tmp;
		if((tmp = (Element)em.getElementsByTagName("audioencoder").item(0))!=null) {
			pls.setAudioEncoder(DSFilterInfo.filterInfoForCLSID(tmp.getAttribute("clsid")));
		} 
		// in case encoder is referenced by CLSID, 
		// check for a valid identity by name reference and set that instead
		if(tmp!=null &&(pls.getAudioEncoderInfo().getName().equalsIgnoreCase("none") ||
						pls.getAudioEncoderInfo().getName().equalsIgnoreCase("ACM Wrapper")
		)) { pls.setAudioEncoder(DSFilterInfo.filterInfoForName(tmp.getAttribute("name")));
		}
		
		if((tmp = (Element)em.getElementsByTagName("videoencoder").item(0))!=null) 
			pls.setVideoEncoder(DSFilterInfo.filterInfoForCLSID(tmp.getAttribute("clsid")));
		// in case encoder is referenced by CLSID, 
		// check for a valid identity by name reference and set that instead
		if(tmp!=null &&(pls.getVideoEncoderInfo().getName().equalsIgnoreCase("none") ||
						pls.getVideoEncoderInfo().getName().equalsIgnoreCase("ICM Wrapper")
		)) pls.setVideoEncoder(DSFilterInfo.filterInfoForName(tmp.getAttribute("name")));
		
		
		if((tmp = (Element)em.getElementsByTagName("muxer").item(0))!=null) 
			pls.setMultiplexer(DSFilterInfo.filterInfoForCLSID(tmp.getAttribute("clsid")));
		
		// The filewriter entry sets the hardware output filter, stored in the same writer field
		// that other sinks use for stream writers.
		if((tmp = (Element)em.getElementsByTagName("filewriter").item(0))!=null) 
			pls.setHardwareOutputFilter(DSFilterInfo.filterInfoForCLSID(tmp.getAttribute("clsid")));
		
		return pls;
	}
	
	
	/**
	 * Sets the hardware output filter.
	 *
	 * @param hwOut 	valid DSFilterInfo; null selects DSFilterInfo.doNotRender()
	 *
	 */
	public void setHardwareOutputFilter(DSFilterInfo hwOut) {
		// A null argument stores doNotRender instead of null.
		writer = hwOut==null ? DSFilterInfo.doNotRender() : hwOut;
	}
	
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("PlayoutSink, output path: ");
		sb.append(path);
		sb.append("\nflags: ");
		sb.append(String.valueOf(flags));
		sb.append("\n");
		try {
			sb.append(audioEncoder.getName());
			sb.append("\n");
		} catch(NullPointerException npe) { }
		
		try {
			sb.append(videoEncoder.getName());
			sb.append("\n");
		} catch(NullPointerException npe) { }
		
		try {
			sb.append(muxer.getName());
			sb.append("\n");
		} catch(NullPointerException npe) { }
		
		try {
			sb.append(writer.getName());
		} catch(NullPointerException npe) { }
		
		return sb.toString();
	}
}
