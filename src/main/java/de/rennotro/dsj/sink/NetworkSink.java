/*
 * Holds the settings for a network streaming sink: encoders, multiplexer, stream writer, path and
 * connection details. fromXML finds a named module in the XML setup and builds a sink with major
 * and subtype 1, taking each filter from the clsid attribute of an optional child element. start
 * and close do nothing here. toString lists the path and the names of the filters that are set.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Sink for network streaming.
 */
public class NetworkSink extends Sink {
    DSFiltergraph dsfg;
    String localAddress, pushServerURL, userName, passWord;
    int maxClients=5, port;
    DSFilterInfo wmProfile;

    /**
     * fromXML passes 1 as the major type, the value of WM_PUSH.
     */
    public static final int WM_NET  = 0;
    public static final int WM_PUSH = 1;
    public static final int DSHOW   = 2;

	/**
	 * Constructor for programmatic instantiation.
	 * 
	 * @param type major type of the sink
	 */
	public NetworkSink(int type) {
		majorType = type;	
	}
    
    public void start() {
    }
    
    public void close() {
    }
    
    
    /**
     * Returns the local address.
     * 
     * @return local address
     */
    public String getLocalAddress() {
    	return localAddress;
    }
    
    
    /**
     * Returns the port.
     * 
     * @return port
     */
    public int getPort() {
    	return port;
    }
    
    
    /*
     * Retrieves (network)sink parameters stored in XML-document.
     */
	public static NetworkSink fromXML(String name, String path) {
		Element em = null;
		
		//check if named module exists in xml doc
		Element  module=(Element)DSEnvironment.getXMLSetup().getDocumentElement().getElementsByTagName("modules").item(0);
		NodeList nl = ((Element)module.getElementsByTagName("sinkmodules").item(0)).getElementsByTagName("module");
		for(int i= 0; i < nl.getLength(); i++) {
			// Names match ignoring case, and the first matching module wins.
			if((((Element)nl.item(i)).getAttribute("name")).equalsIgnoreCase(name)) {
				em = (Element)nl.item(i);
				break;
			}
		}
		// No module with this name gives null instead of a sink.
		if(em == null) {
			return null;
		}
		
		NetworkSink nSink = new NetworkSink(1);
		nSink.path = path;
		nSink.subType = 1;
		
		Element tmp;
		// Each child element is optional and only its first occurrence is read; a missing one
		// leaves that filter unset.
		if((tmp = (Element)em.getElementsByTagName("audioencoder").item(0))!=null) {
			nSink.setAudioEncoder(DSFilterInfo.filterInfoForCLSID(tmp.getAttribute("clsid")));
		}
		
		if((tmp = (Element)em.getElementsByTagName("videoencoder").item(0))!=null) {
			nSink.setVideoEncoder(DSFilterInfo.filterInfoForCLSID(tmp.getAttribute("clsid")));
		}
		
		if((tmp = (Element)em.getElementsByTagName("muxer").item(0))!=null) {
			nSink.setMultiplexer(DSFilterInfo.filterInfoForCLSID(tmp.getAttribute("clsid")));
		}
		
		if((tmp = (Element)em.getElementsByTagName("filewriter").item(0))!=null) {
			// The filewriter element provides the stream writer.
			nSink.setStreamWriter(DSFilterInfo.filterInfoForCLSID(tmp.getAttribute("clsid")));
		}

		return nSink;
	}
    
	/**
 	* Sets the StreamWriter to use.
 	*
 	* @param   dsfi  valid DSFilterInfo; null selects DSFilterInfo.doNotRender()
 	*
 	*/
	public void setStreamWriter(DSFilterInfo dsfi) {
 		this.writer = (dsfi == null) ? DSFilterInfo.doNotRender() : dsfi;
	}
	
 	public DSFilterInfo getStreamWriterInfo() {
 		return writer;
 	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("NetworkSink: ");
		sb.append(path);
		sb.append("\n");
		// Each name gets its own try, so an unset filter is skipped while the rest are still
		// listed; the writer name ends without a newline.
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
