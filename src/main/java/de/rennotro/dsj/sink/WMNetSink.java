/*
 * Network-serving sink whose port, profile, authentication flag and client limit are stored on
 * construction, while access-list and client queries go to native code keyed by the graph's ID.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.net.InetAddress;

public class WMNetSink extends WMSink {
	
	public WMNetSink(DSFiltergraph dsfg, int port, DSFilterInfo profile, boolean allowUnauthenticatedUser) {
		super(0);		
		this.subType = 0;
		this.dsfg = dsfg;
		super.port = port;
		// dsfg must be set before this line, since defaultProfile queries the graph's media when
		// no profile is given.
		if(profile == null) super.wmProfile = defaultProfile();
		else super.wmProfile = profile;
		
		if(allowUnauthenticatedUser)
			flags |= 1;
	
	}

	public void setMaxClients(int max) {
		// Accepts 1 to 50 clients inclusive; any other value throws.
		if(max < 1 || max > 50) {
			throw(new DSJException("WMNetSink: Illegal number of clients", DSJException.E_UNKNOWN));
		}
		this.maxClients = max;
	}
	
	public void addAccessEntry(boolean ok, java.net.InetAddress addr, java.net.InetAddress mask) {
		// Bit 0 marks an allowing entry and bit 1 an address longer than four bytes, so allowing
		// an IPv4 address passes 1 and denying an IPv6 one passes 2.
		boolean v6 = addr.getAddress().length > 4;
		
		if(!nativeAddAccessEntry(dsfg.getID(), (ok ? 0x01 : 0) | (v6 ? 0x02 : 0), addr.getHostAddress(), mask.getHostAddress())) {
			throw(new DSJException("WMNetSink: can't set access entry", DSJException.E_UNKNOWN));
		}
	}

	public void clearAccessControlList() {
		if(!nativeAddAccessEntry(dsfg.getID(), -1, null, null)) {
			throw(new DSJException("WMNetSink: can't clear access list", DSJException.E_UNKNOWN));
		}
	}

	public int getClientCount() {
		return nativeGetClientCount(dsfg.getID());
	}
	
	public String getClientAddress(int i) {
		String addr = nativeGetClientAddress(dsfg.getID(), i);
		StringBuffer dotAddr = new StringBuffer();
		try {
			String[] parts = addr.split(":");
			long adr = new Long(parts[0]);		
			dotAddr.append(((adr >> 24) & 0xFF) + ".");
			dotAddr.append(((adr >> 16) & 0xFF) + ".");
			dotAddr.append(((adr >> 8) & 0xFF) + ".");
			dotAddr.append((adr) & 0xFF);
			dotAddr.append(":");
			dotAddr.append(parts[1]);
		} catch (Exception ex) {
			return null;
		}
		return dotAddr.toString();
	}

	
	native boolean nativeAddAccessEntry(long id, int ok, String location, String mask);
	native int nativeGetClientCount(long id);
	native String nativeGetClientAddress(long id, int clientNr);
}
