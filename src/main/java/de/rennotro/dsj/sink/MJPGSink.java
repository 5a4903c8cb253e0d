/*
 * Serves a filtergraph's video frames over HTTP as a multipart/x-mixed-replace stream of JPEG
 * images. A background acceptor thread takes connections, answers matching requests with the
 * stream header and adds each one to a shared client list. Every video sample that arrives through
 * sampleReceived is written out to all listed clients, either compressed here to JPEG (mode 1) or
 * passed on unchanged (mode 0). The server must be started before samples flow, and close() stops
 * the acceptor by closing the server socket.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSSampleBuffer;
import de.rennotro.dsj.SampleBuffer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * DSJ-internal class for "MJPG" streaming.
 */

public class MJPGSink extends JSink {
	private ServerSocket serverSocket;
	private boolean running;
	/**
	 * Shared by the acceptor thread (adds), sampleReceived (reads) and the send methods and
	 * close() (remove); Vector synchronizes each single call.
	 */
	private Vector clients = new Vector();
	private ByteArrayOutputStream buffer;
	/**
	 * A frame is sent once count reaches rate, then count restarts at zero; with rate 1 every
	 * video sample is sent.
	 */
	private int rowLength, rate=1, count;
	private BufferedImage bi;
	/**
	 * Backing array of bi, so bytes copied here change the image that ImageIO encodes.
	 */
	private byte[] b;
	/**
	 * mode 1 encodes JPEG in this class, mode 0 forwards the samples as they come; pixLen is width
	 * times height.
	 */
	private int mode, pixLen;
	
    /**
     * Constructor using internal JPEG compression of the received samples.
     *
     * @param dsfg DSFilterGraph
     * @param port     Port for server socket to listen on
     * @param bufferMode  buffer mode passed on to the sink
     *
     * @throws Exception 
     */
    public MJPGSink(DSFiltergraph dsfg, int port, int bufferMode) throws Exception {
    	super(4, dsfg, DSFilterInfo.doNotRender(), DSFilterInfo.doNotRender(), DSFilterInfo.doNotRender(), bufferMode);
    	mode = 1;
    	// TYPE_3BYTE_BGR stores three bytes per pixel, which the row copy in sampleReceived relies
    	// on.
    	bi = new BufferedImage((int)dsfg.getMediaDimension().getWidth(), (int)dsfg.getMediaDimension().getHeight(), BufferedImage.TYPE_3BYTE_BGR);
    	b = ((DataBufferByte)bi.getWritableTile(bi.getWidth(), bi.getHeight()).getDataBuffer()).getData();
    	// Bytes per row: width times bit depth divided by 8, or times 3 when the graph reports no
    	// positive bit depth; for 640 pixels at 24 bits that is 1920.
    	rowLength = bi.getWidth()*(dsfg.getBitDepth() > 0 ? dsfg.getBitDepth()/8 : 3);
    	pixLen = (int)dsfg.getMediaDimension().getWidth()*(int)dsfg.getMediaDimension().getHeight();
		// Width times height only sets the initial capacity; the stream grows as needed.
		buffer = new ByteArrayOutputStream(pixLen);
		startServer(port);
		addCloseListener(dsfg);
    }
    
	
    /**
     * Constructor passing the received samples on to the clients as they are.
     *
     * @param dsfg DSFilterGraph
     * @param port          Server socket port
     * @param encoderInfo   Video encoder
     * @param streamWriter  StreamWriter to use
     * @param bufferMode  buffer mode passed on to the sink
     *
     * @throws Exception 
     */
    public MJPGSink(DSFiltergraph dsfg, int port, DSFilterInfo encoderInfo, DSFilterInfo streamWriter, int bufferMode) throws Exception {
    	super(4, dsfg, encoderInfo, streamWriter, DSFilterInfo.doNotRender(), bufferMode);
    	mode = 0;
    	pixLen = (int)dsfg.getMediaDimension().getWidth()*(int)dsfg.getMediaDimension().getHeight();
		startServer(port);
		addCloseListener(dsfg);
    }
    
    private void startServer(int port) throws IOException {
    	// Backlog of one pending connection, bound to the local host address rather than to all
    	// interfaces.
    	serverSocket = new ServerSocket(port, 1, InetAddress.getLocalHost());     
    	// running is set before the acceptor thread starts, so a close() that comes before that
    	// thread runs ends it at once.
    	running = true;
    	new Thread(new ConnectionAcceptor()).start();
    	fireState(1);
    	graph.setRate(1.0F);
    }

    /*
     * Closes the sink when the filtergraph reports event type 22.
     */
    private void addCloseListener(DSFiltergraph dsfg) {
        try {
        	dsfg.addPropertyChangeListener(new PropertyChangeListener() {
        		public final void propertyChange(PropertyChangeEvent ev) {
        			// Registration errors are swallowed, so the sink may then stay open after the
        			// graph closes.
        			if(DSJUtils.getEventType(ev)==DSFiltergraph.CLOSING) close();
        		}
        	});
        } catch (Exception ex) {

        }
    }
    
	/**
	 * Closes the server socket.
	 */
    public void close() {
    	// Clearing the flag first stops the acceptor loop, and closing the socket below wakes a
    	// blocked accept() with a SocketException.
    	running = false;
    	
    	// Removes clients from the end one at a time until the list is empty.
    	while(clients.size()>0) {
    		try {
    			clients.remove(clients.size()-1);
    		}catch(Exception ex) {}
    	}
    	
		try {
			serverSocket.close();
			DSJUtils.logln(3, "MJPGSink - ServerSocket closed");
		} catch(Exception ex) {
			
		}
    }
    
    
    public void sampleReceived(SampleBuffer sBuffer) {
    	int p = 0, i = 0;
    	DSSampleBuffer sample = (DSSampleBuffer)sBuffer;
    	try {
    		// Only samples from the video buffer are sent; other filter IDs do nothing.
    		if(sample.getFilterID()==videoBufferId) {
    			count++;
    			if(!(count>=rate)) return;
    			
    			if(mode==1) {
    				// copy the rows in reverse order into the image buffer
    				for(p = sample.getSampleLength()-rowLength; p >= 0; p -= rowLength, i += rowLength) {
    					System.arraycopy(sample.getSample(), p, b, i, rowLength);
    				}	
    				ImageIO.write(bi, "JPG", buffer);
    				for(i = 0; i < clients.size(); i++) {
    					ClientConnection.sendFrame((ClientConnection)clients.get(i));
    				}
    				// Without the reset the next frame would be appended after this one and sent
    				// together with it.
    				buffer.reset();
    			} else {
    				for(i = 0; i < clients.size(); i++) ClientConnection.sendSample((ClientConnection)clients.get(i), sample);
    			}
    			count = 0;
    		} else {
    			long id = sample.getFilterID();
    		}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
    }
    
    
    
    /**
     * Accepts client connections on the server socket.
     */
	private final class ConnectionAcceptor extends Thread {
		private ConnectionAcceptor() { }
	
		public final void run() {
			Socket s;
			RequestReader rReader;
			String request;
			
			// Handles one connection per pass: read the request, then either answer with the
			// stream header or with 501.
			while(running) {
				try {
					s = serverSocket.accept();					
					rReader = new RequestReader(s.getInputStream());		
					rReader.readRequest();
					request = rReader.request.toString();
					DSJUtils.logln(6, s+"\n"+request);
					
					// PROPFIND and OPTIONS requests get 501; other requests must mention
					// image/jpeg or ask for a path ending in .mjpg or .mjpeg, or they are skipped
					// without a reply.
					if(request.indexOf("PROPFIND")==-1 && request.indexOf("OPTIONS")==-1) {
						if(
								request.indexOf("image/jpeg")==-1 && 
								rReader.getPath().toLowerCase().indexOf(".mjpg")==-1 && 
								rReader.getPath().toLowerCase().indexOf(".mjpeg")==-1
						) continue;
					
						s.getOutputStream().write(buildResponse(0));
						ClientConnection client = new ClientConnection(s);
						clients.add(client);
						DSJUtils.logln("Client added: "+client.toString());
					} else s.getOutputStream().write(buildResponse(-2));
				} catch(SocketException ex) {
					// The message from a closed server socket ends the thread; any other socket
					// error is printed and the loop goes on.
					if(ex.getMessage().indexOf("socket closed") !=-1) break;
					ex.printStackTrace();
				} catch(Exception ex1) {
					ex1.printStackTrace();
				}
			}
		}
		
		/**
		 * Type 0 builds the stream header whose boundary matches the one in each frame header;
		 * type -2 builds a 501 reply; any other type gives an empty array.
		 */
		private static byte[] buildResponse(int responseType) {
			String response = "";
			
			switch(responseType) {
				case 0:
					response += "HTTP/1.0 200 OK\r\n"+ 
					"Cache-Control: no-cache\r\n"+
					"Pragma: no-cache\r\n"+
					"Expires: Thu, 01 Dec 1994 16:00:00 GMT\r\n"+
					"Connection: close\r\n"+
					"Content-Type: multipart/x-mixed-replace; boundary=--myboundary\r\n\r\n";
				break;
				
				case -2:
					response= "HTTP/1.0 501 Not Implemented\r\n"+
					"Connection: close\r\n\r\n";
				break;
			}
			
			return response.getBytes();
		}
	}
	
	
	/**
	 * Reads the request of an incoming connection and extracts the requested path.
	 */
	private final class RequestReader {
		StringBuffer request = new StringBuffer(2048);
		private byte[] b = new byte[2048];
		private InputStream is;
		private String[] pathInfo;
		
		private RequestReader(InputStream is) {
			this.is = is;
		}
		
		final void readRequest() {
			int l, i;	
			request.setLength(0);
			
			try {
				// One single read of at most 2048 bytes; whatever arrives later is not part of the
				// request.
				l = is.read(b);
			} catch(IOException ex) { l = -1; ex.printStackTrace();}
			for(i = 0; i < l; i++) request.append((char)b[i]);
			
			String req = request.toString(), rraw;
			int p = req.indexOf(' ');
			
			// Needs two spaces, as in "GET /path HTTP/1.0"; otherwise pathInfo is set to null.
			if(p==-1 || (i = req.indexOf(' ', p+1))<=p) {
				pathInfo = null;
				return;
			}
			
			rraw =  req.substring(p+1, i);
			
			// For "GET /cam.mjpg?x=1 HTTP/1.0", rraw is "/cam.mjpg?x=1" and pathInfo becomes
			// {"/cam.mjpg", "x=1"}.
			if((i = rraw.indexOf("?"))<0) {
				pathInfo = new String[]{rraw};
			} else {
				pathInfo = new String[]{rraw.substring(0, i), rraw.substring(i+1, rraw.length())};
			}			
		}

		final String getPath() {
			return pathInfo[0];
		}
	}
		
	/**
	 * Connected client receiving the multipart JPEG stream.
	 */
	private final class ClientConnection {
		private OutputStream os;
		private int port;
		private InetAddress address;
		private final MJPGSink owner;
		
		private ClientConnection(Socket s) throws IOException {
			owner = MJPGSink.this;
			address = s.getInetAddress();
			port = s.getPort();
			os = s.getOutputStream();
		}
		
		public final String toString() {
			return new String("MJPGClient at "+address+", port: "+port);
		}
		
		static void sendFrame(ClientConnection client) {
			String header;
			try {
				// Content-Length is the size of the JPEG that sampleReceived has just written to
				// the owner's buffer.
				header = "--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: "+String.valueOf(client.owner.buffer.size())+"\r\n\r\n";
				client.os.write(header.getBytes());
				client.owner.buffer.writeTo(client.os);
			} catch(SocketException ex) {
				DSJUtils.logln(3, ex.getMessage()+", removing "+client.toString());
				// Only a SocketException drops the client; other errors are printed and the client
				// stays listed.
				client.owner.clients.remove(client);
			} catch(Exception ex1){
				ex1.printStackTrace();
			}
		}
		
		static void sendSample(ClientConnection client, DSSampleBuffer b) {
			String header;
			try {
				// Labels the sample as image/jpeg whatever its content, using the sample length as
				// Content-Length.
				header = "--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: "+String.valueOf(b.getSampleLength())+"\r\n\r\n";
				client.os.write(header.getBytes());
				client.os.write(b.getSample(), 0, b.getSampleLength());	
			} catch(Exception ex1){
				ex1.printStackTrace();
				client.owner.clients.remove(client);
			}
		}
	}
}
