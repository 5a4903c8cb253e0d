/*
 * Holds the tuning and service data of one digital broadcast channel: channel number, frequency,
 * service and transport ids, names and per-network tuning values. An instance is filled either at
 * once from a nine-element int array or one key/value pair at a time through setAttribute, with
 * addStream appending elementary streams. toString formats all of this, and equals and
 * equalBroadcast compare two channels by their ids.
 */
package de.rennotro.dsj;

import java.util.Vector;

public class BDAChannelInfo {
	String name, provider, descID;
	/**
	 * SID, PID, TSID and NIT start at -1 until a value is set; FEC starts at 34.
	 */
	int network, SID = -1, PID = -1, TSID = -1, NIT = -1, FEC = 34, ChID, freq, bandwidth, symbolrate, qam, polarization;
	private int serviceType;
	private Vector streams;
	
	BDAChannelInfo() { }
	
	BDAChannelInfo(int networkType) {
		network = networkType;
	}
	
	/**
	 * ii needs at least nine entries: [0] channel, [1] frequency, [2] SID, [3] TSID, [4] FEC, [5]
	 * bandwidth or symbol rate, [6] polarization, [7] qam, [8] network type. Network 0 keeps
	 * bandwidth, 1 keeps symbol rate, polarization and qam, 2 keeps symbol rate and qam, and any
	 * other type leaves them at 0.
	 */
	public BDAChannelInfo(String name, String provider, int[] ii) {
		this.name = name;
		this.provider = provider;
		this.ChID = ii[0];
		this.freq = ii[1];
		this.SID = ii[2];
		this.TSID = ii[3];
		this.FEC = ii[4];
		
		network = ii[8];
		switch(network) {
			case 0: bandwidth = ii[5]; break;
			case 1: symbolrate = ii[5]; polarization = ii[6]; qam = ii[7]; break;
			case 2: symbolrate = ii[5]; qam = ii[7]; break;
		}
	}
	
	void setAttribute(String name, String val) {
		String [] sa;
		// A name with a space after its first character keeps only the text from that space on, so
		// "X Description.Name" becomes "Description.Name" after the trim below.
		if(name.indexOf(" ") > 0)
			name = name.substring(name.indexOf(" "), name.length());
		String key = DSJUtils.normalize(name.trim());
		String value = DSJUtils.normalize(val.trim());
		value = value.replace('?', ' ');
		if (key.equalsIgnoreCase("Description.ID")) {
			descID = value;
			// Expects "NIT:TSID:SID", so "1:1019:10301" gives NIT 1, TSID 1019 and SID 10301;
			// fewer than three parts or non-numeric parts throw.
			sa = value.split(":");
			NIT = Integer.valueOf(sa[0]).intValue();
			TSID = Integer.valueOf(sa[1]).intValue();
			SID = Integer.valueOf(sa[2]).intValue();
		} else if (key.equalsIgnoreCase("Description.Name")) {
			this.name = value;
		} else if (key.equalsIgnoreCase("Provider.Name")) {
			provider = value;
		} else if (key.equalsIgnoreCase("ID")) {
			// Expects "channel,frequency".
			sa = value.split(",");
			ChID = Integer.valueOf(sa[0]).intValue();
			freq = Integer.valueOf(sa[1]).intValue();
		} else if (key.equalsIgnoreCase("Provider.NetworkName")) {
			// network name is not stored
		} else if (key.equalsIgnoreCase("Description.ServiceType")) {
			serviceType = Integer.parseInt(value);
		}
	}
	
	void addStream(int stype, int pid, int cid) {
		// The list is created on the first stream, so getStreams returns null until addStream has
		// run.
		if(streams == null)
			streams = new Vector();
		streams.add(new StreamInfo(stype, pid));
	}
	
	public String getProgramName() {
		return name;
	}
	
	public String getProvider() {
		return provider;
	}
	
	public int getChannelNumber() {
		return ChID;
	}
	
	public int getFrequency() {
		return freq;
	}
	
	public int getBandWidth() {
		return bandwidth;
	}
	
	
	public int getSID() {
		return SID;
	}
	
	public int getPID() {
		return PID;
	}
	
	public int getTSID() {
		return TSID;
	}
	
	public int getQAM() {
		return qam;
	}
	
	public int getServiceType() {
		return serviceType;
	}
	
	final Vector getStreams() {
		return streams;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ChannelNr: "+ChID+", frequency: "+freq+"\n");
		sb.append("Program name: "+name+"\n");
		sb.append("Provider: "+provider+"\n");
		sb.append("TSID: "+TSID+"\n");
		sb.append("SID: "+SID+"\n");
		// network types 0 and 3 report bandwidth, the others a symbol rate
		if(network == 0 || network == 3)
			sb.append("bandwidth: "+bandwidth+"\n");
		else 
			sb.append("symbolrate: "+symbolrate+"\n");
		if(network == 1) {
			sb.append("FEC: "+FEC+"\n");
			sb.append("polarization: "+polarization+"\n");
		}
		if (streams != null && streams.size() > 0) {
			for (int i = 0; i< streams.size(); i++) {
				BDAChannelInfo.StreamInfo si = (BDAChannelInfo.StreamInfo) streams.get(i);
				sb.append("  "+si.getTypeName()+", PID: "+si.pid+"\n");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Takes a BDAChannelInfo, so it overloads rather than overrides equals(Object); channels match
	 * when frequency, SID and TSID are all equal.
	 */
	public boolean equals(BDAChannelInfo bi) {
		if(getFrequency() == bi.getFrequency() && getSID() == bi.getSID() && getTSID() == bi.getTSID())
			return true;
		return false;
	}
	
	/** Compare transport stream id only. */
	public boolean equalBroadcast(BDAChannelInfo bi) {
		if(getTSID() == bi.getTSID())
			return true;
		return false;
	}
	
	/** Elementary stream type and PID. */
	final class StreamInfo {
		int streamType, pid;
		
		StreamInfo(int streamType, int pid) {
			this.streamType = streamType;
			this.pid = pid;
		}
		
		/**
		 * Maps the type codes -1 to 4 to names; any other code gives "unknown".
		 */
		final String getTypeName() {
			String sType;
			switch(streamType) {
			case -1:
				sType = "NotSet";
				break;
			case 0:
				sType = "Video";
				break;
			case 1:
				sType = "Audio";
				break;
			case 2:
				sType = "Text";
				break;
			case 3:
				sType = "Data";
				break;
			case 4:
				sType = "Other";
				break;
			default:
				sType = "unknown";
			}
			return sType;
		}
	}
}
