package de.rennotro.dsj.sink.announce;

import de.rennotro.dsj.DSJUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

final class SapAnnouncement extends StreamAnnouncement {

	InetAddress address;
	int port;
	byte[] packet;
	boolean stopped;
	private DatagramSocket socket;
	
	private String content;	
	
	
	SapAnnouncement(String props) throws UnknownHostException {
		type = SAP;
		if(props == null) props = "224.2.127.254:9875";
		
		address = InetAddress.getByName(DSJUtils.parseURL(props, 1,"224.2.127.254"));
		port = Integer.parseInt(DSJUtils.parseURL(props, 2,"9875"));
	}
	
	public final void createAnnouncement(String sdp) {
		content = sdp;
		try {			
			byte[] contentBytes = content.getBytes();
			// Bytes 2-3 hold a random 16-bit value, 4-7 the local host address, 8-22 the 15 bytes
			// of "application/sdp", and 23 a zero. Any exception here means no thread is started.
			packet = new byte[24 + contentBytes.length];
			packet[0] = 32;
			packet[1] = 0x00;
			DSJUtils.writeShort((short)(Math.random()*65536.0), packet, 2);
			System.arraycopy(InetAddress.getLocalHost().getAddress(), 0, packet, 4, 4);
			String contentType = "application/sdp";
			System.arraycopy(contentType.getBytes(), 0, packet, 8, contentType.length());
			packet[23] = 0x00;
			System.arraycopy(contentBytes, 0, packet, 24, contentBytes.length);
			
			new Thread(new Sender()).start();
		} catch(Exception ex) {
		}
	}
	
	public final void close() {
		// Closing the socket makes the next send throw, which ends the loop; the trace is then
		// printed.
		stopped = true;
		try {
			socket.close();
		} catch(Exception ex) {}
	}
	
	
	private final class Sender extends Thread {
		public Sender() {
			super();
		}
		
		public final void run() {
			try {
				socket = new DatagramSocket();
				DatagramPacket pack = new DatagramPacket(packet, packet.length, address, port);
				
				while(!stopped) {
					socket.send(pack);
					try {
						Thread.sleep(3000);
					} catch(InterruptedException ie) {}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}		
		}
	}
}
