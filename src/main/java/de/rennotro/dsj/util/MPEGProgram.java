package de.rennotro.dsj.util;

/** Represents a MPEG program in a transport stream
 *  
 */
public class MPEGProgram {
	
	/* program number */
	private int programNr;
	/* PID of PMT (program mapping table) */
	private int pmtPid;
	/* pids and types of streams */
	private int[][] streams;
	
	private String ipDestinations;
	
	/** Creates a MPEGProgram with specified program number and program mapping pid
	 * @param programNr program number
	 * @param pmtPid PMT PID
	 */
	public MPEGProgram(int programNr, int pmtPid) {
		this.programNr = programNr;
		this.pmtPid = pmtPid;
	}
	
	/** set pids and types
	 * @param pids
	 * @param types 
	 */
	public void setStreams(int[] pids, int[] types) {
		// Row 0 holds the pids and row 1 the types, index for index; types longer than pids
		// throws, shorter leaves trailing types at 0.
		streams = new int[2][pids.length];
		System.arraycopy(pids, 0, streams[0], 0, pids.length);
		System.arraycopy(types, 0, streams[1], 0, types.length);
	}
	
	/** gets program number
	 * @return program number
	 */
	public int getProgramNr() {
		return programNr;
	}
	
	/** gets PMT pid
	 * @return pmt pid
	 */
	public int getPMT_PID() {
		return pmtPid;
	}
	
	/**
	 * returns a int array containing all streams with format: [0][x] - pids, [1][x] - types
	 * @return 2 dimensional array with all streams in this program
	 */
	public int[][] getStreams() {
		// Returns the internal array itself, so changes by the caller show up here; null until
		// setStreams or setTableData has run.
		return streams;
	}
	
	/* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
       String str = new String("MPEGProgram" + "\n" +
                               "   prg.nr.:" + programNr + "\n" +
                               "   pmt pid.:" + pmtPid + "\n");
       if(streams == null)
    	   return str;
       
       // Assumes both rows are the same length, which setStreams guarantees.
       for(int i = 0; i < streams[0].length; i++) {
    	   str += "      stream " + i + ", pid: " + streams[0][i] + ", type: " + streams[1][i] + "\n"; 
       }
       	
       return str;
    }

	/**
	 * Destinations are kept as one comma-joined string, so a destination containing a comma comes
	 * back split into two entries.
	 */
	public void addIPDestination(String string) {
		if(ipDestinations == null) {
			ipDestinations = string;
			return;
		}
		
		ipDestinations += "," + string;
	}
	
	public String[] getIPDestinations() {
		// Null rather than an empty array when no destination was ever added.
		return ipDestinations == null ? null : ipDestinations.split(",");
	}
	
	/**
	 * Changes the caller's array in place: bytes 1..4 are swapped in pairs before parsing, so data
	 * must hold at least 5 bytes.
	 */
	void setTableData(int table_id, byte[] data) {
		/* swap bytes 1/2 and 3/4 */
		byte swap = data[1];
		data[1] = data[2];
		data[2] = swap;
		swap = data[3];
		data[3] = data[4];
		data[4] = swap;
		
		/* add fake packet header */
		byte[] tmp = new byte[data.length + 4];
		// Prepends a 4 byte transport-packet-like header with the PMT pid, so the section can be
		// handed to the parser as if it came in a packet.
		tmp[0] = 0x47;
	
		
		tmp[1] = (byte)(pmtPid >> 8);
		tmp[2] = (byte)(pmtPid);
		tmp[3] = 0;
		
		System.arraycopy(data, 0, tmp, 4, data.length);
		
		data = tmp;
		
		/* get pmt data */
	    BitstreamParser parser = BitstreamParser.createForType(BitstreamParser.MPEG2);
	    // Overwrites the program number given to the constructor with the one found in the table.
	    programNr = parser.parseInt(52, data, 0, data.length, 509);
	    int[] streamPids = parser.getIntValues(52, data, 0, data.length, 502);
	    int[] streamTypes = parser.getIntValues(52, data, 0, data.length, 503);
	    setStreams(streamPids, streamTypes);
	}
}
