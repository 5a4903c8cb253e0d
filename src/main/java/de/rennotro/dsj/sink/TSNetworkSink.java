package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Vector;

/**
* Network sink for MPEG TS to UDP.
*/
public class TSNetworkSink extends JSink {
	private Vector pendingDestinations = new Vector();
	private IPDestination[] destinations;
	private IPDestination baseDestination;

	private byte[] sample;
	private MPEGProgram[] programs;
	private BitstreamParser parser;

	/**
	* Construct a new TSNetworkSink.
	* <p>Either baseIP or a MPEGProgram array has to be passed. If baseIP is <code>null</code>, a program array must be passed.<p>
	* @param dsfg DSFiltergraph instance
	* @param baseIP IP and port for baseline multicast in format udp://<ip>:<port> - null if not required
	* @param prgs Array of MPEG programs each related to one multicast
	* @param outFlags Output flags
	*/
	public TSNetworkSink(DSFiltergraph dsfg, String baseIP, MPEGProgram[] prgs, int outFlags) throws UnknownHostException {
		super(1, dsfg, outFlags);
		setup(baseIP, prgs);		
	}
	
	/**
	 * Construct a new TSNetworkSink with specific video and audio input and multiplexer. 
	 * @param dsfg DSFiltergraph instance
	 * @param baseIP IP and port for baseline multicast in format udp://<ip>:<port>
	 * @param vSrc video input filter 
	 * @param aSrc audio input filter 
	 * @param muxer multiplexer filter
	 * @param outFlags output flags
	 */
	public TSNetworkSink(DSFiltergraph dsfg, String baseIP, DSFilterInfo vSrc, DSFilterInfo aSrc, DSFilterInfo muxer, int outFlags) throws Exception {
		super(1, dsfg, vSrc, aSrc, muxer, outFlags);
		setup(baseIP, programs);		
	}
	
	/**
	* Construct a new TSNetworkSink with specific multiplexer.
	* @param dsfg DSFiltergraph instance
	* @param baseIP IP and port for baseline multicast in format udp://<ip>:<port>
	* @param muxer Multiplexer filter
	* @param outFlags Output flags
	*/
	public TSNetworkSink(DSFiltergraph dsfg, String baseIP, DSFilterInfo muxer, int outFlags) throws Exception {
		super(1, dsfg, muxer, outFlags);
		setup(baseIP, null);		
	}
	
	/**
	 * Reconfigure destinations during playback. 
	 * @param baseIP IP and port for baseline multicast in format udp://<ip>:<port> - null if not required
	 * @param prgs Array of MPEG programs each related to one multicast
	 * @param outFlags output flags, not evaluated
	 */
	public synchronized void reconfigure(String baseIP, MPEGProgram[] prgs, int outFlags) throws UnknownHostException {
		// PID tables are cleared first so setup can rebuild them from the new programs without
		// keeping stale entries.
		for(int i = 0; i < destinations.length; i++) {
			if(destinations[i] == null) continue;
			
			IPDestination.resetPids(destinations[i]);
		}
		
		if(prgs != null) {
			for(int i = 0; i < prgs.length; i++) {
				if(prgs[i].getIPDestinations() == null) continue;
				
				InetAddress address = InetAddress.getByName(DSJUtils.parseURL(prgs[i].getIPDestinations()[0], 1, "127.0.0.1"));
				int port = Integer.valueOf(DSJUtils.parseURL(prgs[i].getIPDestinations()[0], 2, "1234"));
				// A destination whose address and port reappear in the new programs keeps its
				// socket: it is moved to the pending list and nulled here so the close loop below
				// skips it.
				for(int k = 0; k < destinations.length; k++) {
					if(destinations[k] == null) continue;
					if(IPDestination.getAddress(destinations[k]).equals(address) && IPDestination.getPort(destinations[k]) == port) {
						pendingDestinations.add(destinations[k]);
						destinations[k] = null; 
					}
				}
			}
			// destroy all but baseDestination
			for(int i = 1; i < destinations.length; i++) {
				if(destinations[i] == null) continue;
				IPDestination.close(destinations[i], true);
			}
		}
		
		if(baseIP != null && baseDestination != null) {
			// make sure not to create a new socket if base address doesn't change
			InetAddress address = InetAddress.getByName(DSJUtils.parseURL(baseIP, 1, "127.0.0.1"));
			
			// Same address and port: setting baseIP to null stops setup from opening a second
			// socket, and the old base destination is reused instead.
			if(address.equals(IPDestination.getAddress(baseDestination)) && Integer.valueOf(DSJUtils.parseURL(baseIP, 2, "1234")).intValue() == IPDestination.getPort(baseDestination)) {
				baseIP = null;
				pendingDestinations.add(baseDestination);
			} else {
				IPDestination.close(baseDestination, true);
			}
		}
		
		setup(baseIP, prgs);	
	}
	
	/**
	 * Builds the destination array from the pending list. Each distinct address and port gets one
	 * IPDestination, and several programs may share it. Throws when both baseIP and prgs are null
	 * and no destination is reused.
	 */
	private void setup(String baseIP, MPEGProgram[] prgs) throws UnknownHostException {		
		parser = BitstreamParser.createForType(BitstreamParser.MPEG2);
		
		this.programs = prgs;
		if(baseIP != null) {
			baseDestination = new IPDestination(0, InetAddress.getByName(DSJUtils.parseURL(baseIP, 1, "127.0.0.1")), Integer.valueOf(DSJUtils.parseURL(baseIP, 2, "1234")).intValue());
			pendingDestinations.add(baseDestination);
		} else if(prgs == null && pendingDestinations.isEmpty()) {
			throw new DSJException("baseIP and prgs can not both be null", DSJException.E_INVALID_ARG);
		}

		if(prgs != null) {
			for(int i = 0; i < prgs.length; i++) {

				if(prgs[i].getIPDestinations() != null) {

					for(int j = 0; j < prgs[i].getIPDestinations().length; j++) {

						InetAddress address = InetAddress.getByName(DSJUtils.parseURL(prgs[i].getIPDestinations()[j], 1, "127.0.0.1"));
						int port = Integer.valueOf(DSJUtils.parseURL(prgs[i].getIPDestinations()[j], 2, "1234"));
						boolean found = false;
						
						for(int k = 0; k < pendingDestinations.size(); k++) { 
							 IPDestination candidate = (IPDestination)pendingDestinations.get(k);
							 if(IPDestination.getAddress(candidate).equals(address) && IPDestination.getPort(candidate) == port) {
								 found = true;
								 IPDestination.addProgram(candidate, prgs[i]);
								 break;
								 }
						}

						if(!found) {
							IPDestination newDest = new IPDestination(pendingDestinations.size(), address, port);
							IPDestination.addProgram(newDest, prgs[i]);
							pendingDestinations.add(newDest);
						}
					}

				} else if(baseDestination != null) {
						IPDestination.addProgram(baseDestination, prgs[i]);
				}
			}
		}
		
		// The pending list is emptied after copying so the next reconfigure starts from only the
		// reused destinations.
		destinations = new IPDestination[pendingDestinations.size()];
		pendingDestinations.copyInto(destinations);
		pendingDestinations.removeAllElements();
		
		for(int i = 0; i < destinations.length; i++) {
			DSJUtils.logln(2, destinations[i].toString());
		}
		
		graph.addPropertyChangeListener(this);
		fireState(1);
		
		// Flag 0x200 in the graph's out flags suppresses automatic playback.
		if((graph.getOutFlags() & 0x200) == 0)  {			
			graph.play();
		}

	}
	
	public void stop(boolean gc) {
		for(int i = 0; i < destinations.length; i++) IPDestination.close(destinations[i], gc);		
	}
	
	public void propertyChange(PropertyChangeEvent pce) {
		if(DSJUtils.getEventType(pce) == DSFiltergraph.CLOSING) {
			stop(true);
		}
	}
	
	public void sampleReceived(SampleBuffer sb) {
		processSample(sb);	
	}
	
	/**
	 * Synchronized so a reconfigure-driven setup and sample delivery do not interleave writes into
	 * the per-destination buffers.
	 */
	private synchronized void processSample(SampleBuffer sb) {
		
		try {
		if(destinations == null) return;

		sample = sb.getSample();

		if(programs == null) {
			// Without programs the stream is forwarded unfiltered in chunks of 1316 bytes, seven
			// 188-byte TS packets, matching one datagram.
			for(int i = 0; i < sb.getSampleLength(); i += 1316) {
				IPDestination.writeData(destinations[0], sample, i, 1316, -1);
			}				    
		} else {
			// With programs, each packet goes only to the destinations that list its PID, so one
			// packet may be copied to several destinations.
			for(int i = 0; i < sb.getSampleLength(); i += 188) {
				// The PID is the 13-bit field spanning the low bits of byte 1 and all of byte 2 of
				// each 188-byte TS packet; PID 0 is the PAT.
				int pid = ((sample[i + 1] & 0x1F) << 8) | (sample[i + 2] & 0xFF);
				for(int s = 0; s < destinations.length; s++) {
					if(IPDestination.hasPid(destinations[s], pid)) 
						IPDestination.writeData(destinations[s], sample, i, 188, pid);
				}

			}
		}
		
		} catch(Exception e) { e.printStackTrace();}
	}
	
	/**
	 * One UDP target that batches TS packets into a 1316-byte datagram and forwards only its own
	 * PIDs. A PID value of 0 ends the pid table, so the PID lists are zero-terminated.
	 */
	private final class IPDestination {
		private final TSNetworkSink sink = TSNetworkSink.this;

		/**
		 * Capacity limits: up to 64 PIDs and 8 programs per destination; exceeding them throws
		 * ArrayIndexOutOfBoundsException in addProgram.
		 */
		private int[] pids = new int[64];
		private int[] pmtPids = new int[8];
		private int[] pmtNumbers = new int[8];
		
		private DatagramSocket socket;
		private DatagramPacket packet;
		
		private InetAddress address;
		private int port;
		
		private byte[] buffer = new byte[1316];
		private int offset;

		private boolean tablesFound;
		private boolean pmtWritten;
		private byte[] pmtPacket = new byte[188];

		IPDestination(int id, InetAddress address, int port) {
			this(id, address, port, (byte)0);
		}
		
		private IPDestination(int id, InetAddress address, int port, byte dummy) {
			this.address = address;
			this.port = port;

			this.packet = new DatagramPacket(buffer, buffer.length, address, port);
			openSocket();
		}
		
		private void openSocket() {
			try {
				socket = new DatagramSocket();
				socket.setReuseAddress(true);
			} catch (Exception ioe) {
				DSJUtils.logln(ioe.toString() + " " + address + ":" + port); 
			}

		}

		public final String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("IPDestination: ");
			sb.append(address);
			sb.append(":");
			sb.append(port);
			sb.append("\nPIDs: \n");
			for(int i = 0, pid = pids[i]; pid > 0; i++, pid = pids[i]) {
				sb.append("   " + pids[i] + "\n");
			}
			
			return sb.toString();
		}
		
		static void resetPids(IPDestination dst) {
			for(int i = -1; i++ < dst.pids.length - 1; ) dst.pids[i] = 0;
			for(int i = -1; i++ < dst.pmtPids.length - 1; ) dst.pmtPids[i] = 0;
			for(int i = -1; i++ < dst.pmtNumbers.length - 1; ) dst.pmtNumbers[i] = 0;
			dst.tablesFound = false;
			dst.pmtWritten = false;
		}

		static InetAddress getAddress(IPDestination iPDestination) {
			return iPDestination.address;
		}

		static int getPort(IPDestination iPDestination) {
			return iPDestination.port;
		}

		static void close(IPDestination dst, boolean collect) {
			dst.pmtWritten = false;
			
			if(collect) {			
				DSJUtils.logln(3, "TSSink, closing " + dst.address);
				try { dst.socket.close(); } 
				catch (Exception e) {e.printStackTrace();}
			}
		}
		
		static void addProgram(IPDestination dst, MPEGProgram prog) {
			int i = 0, k = 0;	
			while(dst.pids[i] > 0) i++; 
			while(dst.pmtPids[k] > 0) k++; 
			
			// The PMT PID is stored both as a forwarded PID and as a program entry, which the PAT
			// rewrite uses.
			dst.pids[i++] = prog.getPMT_PID();
			dst.pmtPids[k] = prog.getPMT_PID();
			if(prog.getStreams() == null) {
				DSJUtils.logln(1, "error: stream info is null");
				// Missing stream info switches the whole sink into unfiltered mode.
				dst.sink.programs = null;
				return;
			}
			for(int a = 0; a < prog.getStreams()[0].length; a++) {			
				if(prog.getStreams()[0][a] > 0) dst.pids[i++] = prog.getStreams()[0][a];
			}
		}
		
		static void writeData(IPDestination dst, byte[] buf, int off, int len, int pid) {	
			int k = off;
			
			if(dst.socket == null) return; 

			try {
				// The PAT is built once per destination and cached in pmtPacket; later PAT packets
				// resend the cached copy until close or resetPids clears pmtWritten.
				if(pid == 0x00) {
					// PAT packets are rewritten once to list only the programs sent to this destination
					byte[] tmp = dst.pmtPacket;
					if(!dst.pmtWritten) {
						int offset = 0;
						int[] programs = null;
						int[] pmtPids = null;	

						if(!dst.tablesFound) {				
							programs = dst.sink.parser.getIntValues(51, buf, k, k + 188, 511);
							pmtPids = dst.sink.parser.getIntValues(51, buf, k, k + 188, 512);
							dst.tablesFound = (programs != null && pmtPids != null);
							
							if(dst.tablesFound) {
								for(int q = 0; q < dst.pmtPids.length; q++) 
									for(int r = 0; r < programs.length; r++) if(programs[r] == dst.pmtPids[q])  dst.pmtNumbers[q] = pmtPids[r];
							}
						}

						Arrays.fill(dst.pmtPacket, (byte)0xFF);
						if((buf[k] & 0xFF) == 'G') {
							offset += 4;
							// An adaptation_field_control value above 1 means an adaptation field
							// is present; its length byte plus the byte itself is skipped.
							if(((buf[k + 3] & 0x30) >> 4) > 1) {
								offset += 1 + (buf[k + 4] & 0xFF);
							}
						}

						// Skips the pointer field and the bytes it counts, so offset lands on the
						// table_id.
						offset += (buf[k + offset] & 0xFF) + 1;	
						// This copies the header up to the 8 fixed section bytes, through
						// last_section_number; the program loop is then written after them.
						System.arraycopy(buf, k, dst.pmtPacket, 0, offset + 8);

						int i = 0;
						while(dst.pmtPids[i] > 0) {
							dst.pmtPacket[offset + 8 + (i << 2) + 0] = (byte)(dst.pmtNumbers[i] >> 8);
							dst.pmtPacket[offset + 8 + (i << 2) + 1] = (byte)dst.pmtNumbers[i];
							// 0xE0 sets the three reserved bits above the 13-bit PMT PID.
							dst.pmtPacket[offset + 8 + (i << 2) + 2] = (byte)(0xE0 | dst.pmtPids[i] >> 8);
							dst.pmtPacket[offset + 8 + (i << 2) + 3] = (byte)dst.pmtPids[i];
							i++;
						}

						// Each program takes 4 bytes, plus 4 for the CRC and 5 for the header
						// fields after the length. Example: 2 programs give 2*4+4+5 = 17.
						int sectionLength = ((i + 1) << 2) + 5;
						i = (offset + 8) + (i << 2);
						dst.pmtPacket[offset + 1] = (byte)(0x80 | ((sectionLength >> 8) & 0x03));
						dst.pmtPacket[offset + 2] = (byte)sectionLength;

						long crc = dst.sink.parser.parseInt(51, dst.pmtPacket, 0, 188, 505);	
						k = i; 
						for(int s = 3; s >= 0; s--) {
							dst.pmtPacket[k++] = (byte)((crc >> (s << 3)) & 0xFF);
						}
						tmp = dst.pmtPacket;
						dst.pmtWritten = true;
					}

					System.arraycopy(tmp, 0, dst.buffer, dst.offset, len);	
				} else {
					System.arraycopy(buf, k, dst.buffer, dst.offset, len);
				}
				dst.offset += len;
			} catch(Exception e){e.printStackTrace();}
			// The datagram goes out only when a full 1316 bytes have been collected; a partial
			// tail stays buffered until more data arrives.
			if(dst.offset >= dst.buffer.length) {
				try {
					dst.socket.send(dst.packet);
				} catch(IOException ioe) {
					// A socket closed by stop() is reopened here, so a destination can start
					// sending again after a close.
					if(ioe.toString().indexOf("closed") != -1) {
						dst.openSocket();
					} else {ioe.printStackTrace();}
				}
				
				dst.offset = 0;
			}
		}
		
		static boolean hasPid(IPDestination dst, int pid) {
			// PID 0, the PAT, is forwarded to any destination that has at least one program.
			if(pid == 0x00 && dst.pids[0] > 0) return true;
			
			int i = 0;
			while(dst.pids[i] > 0) if(dst.pids[i++] == pid) 
					return true;
			
			return false;
		}
	}
}
