package de.rennotro.dsj.src;

import de.rennotro.dsj.DSJUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

/**
 * UDP socket to listen for SAP messages from which SDP info can be retrieved.
 * Keeps the SDP message of the most recent announce.
 */
final class SapListener{
	/** Multicast socket */
	private MulticastSocket socket;
	
	private InetAddress group;
	private int port = 9875;
	
	private boolean stopped;
	private String sessionDescription = null;
	
	
	/** Instantiates a SAP listener for the given url */
	SapListener(String url) throws UnknownHostException{
		// A null or very short url falls back to the default group and port 9875.
		if(url == null || url.length() <= 3)
			group = InetAddress.getByName("224.2.127.254");
		else{
			group = InetAddress.getByName(DSJUtils.parseURL(url, 1, "224.2.127.254"));
			// A port text that is not numeric throws NumberFormatException out of the constructor.
			port = Integer.parseInt(DSJUtils.parseURL(url, 2, String.valueOf(port)));
		}

	}
	
	/**
	 * Returns the SDP message from the current SAP announce.
	 * @return the current SDP message, <Code>null</code> if nothing has been received
	 */
	final String getSessionDescription(){ return sessionDescription; }
	
	/**
	 * Ends listening for SAP announces and closes socket.
	 */
	final void stop(){
		stopped = true;
		// The socket is null until SapReceiver has run. The catch also covers that case.
		try{ socket.close(); }catch(Exception e){}
	}
	
	
	final class SapReceiver extends Thread{
		public final void run(){
			
			try{
				socket = new MulticastSocket(port);
				socket.joinGroup(group);
				DatagramPacket packet;
				// Datagrams longer than 1516 bytes are cut to the buffer size.
				byte[] buffer = new byte[1516];
				packet = new DatagramPacket(buffer, buffer.length);
				
				while(!stopped){
					socket.receive(packet);
					DSJUtils.dump(6, "SAP receive", packet.getData(), 0, packet.getLength());
					
					try{
						String s = new String(packet.getData(),0, packet.getLength());
						// Everything before "v=" is dropped. A packet without "v=" throws here and
						// keeps the previous description.
						sessionDescription = s.substring(s.indexOf("v="));
					}catch(Exception e){}
				}
			}catch(Exception e){
				// Closing the socket in stop() makes receive throw "Socket closed". That ends the
				// thread without logging.
				if(e.toString().indexOf("closed") != -1) stop();
				else
					DSJUtils.logln(1, "SAPListener: "+e.toString());
			} 
		}
	}
}
