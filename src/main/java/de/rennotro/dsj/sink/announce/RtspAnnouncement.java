/*
 * Publishes a stream to an RTSP server. The SDP goes out in an ANNOUNCE, then one SETUP per media
 * track on interleaved TCP channels, then PLAY, all on one socket. createAnnouncement sends the
 * ANNOUNCE and hands over to processResponse, a recursive state machine whose phase names the
 * reply it expects: 1 checks ANNOUNCE and sends SETUP, 2 goes back to 1 until all tracks are set
 * up and then sends PLAY, and 3 checks PLAY. A 401 reply switches to the challenge path, which
 * stores realm and nonce, gets credentials and returns -1 so the ANNOUNCE is resent with an
 * Authorization header.
 */
package de.rennotro.dsj.sink.announce;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.src.NetworkSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

final class RtspAnnouncement extends StreamAnnouncement {
	
	private int port;
	
	/**
	 * Every request takes the current value and increments it, so the first request carries CSeq
	 * 1.
	 */
	private int cseq = 1;
	/**
	 * Number of media sections in the SDP. trackIndex counts the SETUP requests already sent, and
	 * comparing the two decides between another SETUP and PLAY.
	 */
	private int trackCount;
	private int trackIndex;
	
	private InetAddress host;
	private String sdp;
	private String response;
	private String realm;
	private String nonce;
	private String scheme;
	private String username;
	private String password;
	private String url;
	private String sdpPath = "/dsj_RTPSink.sdp";
	
	/**
	 * Set once credentials are known. From then on the resent ANNOUNCE, SETUP and PLAY carry an
	 * Authorization header.
	 */
	private boolean authorized;
	private boolean basicAuth;
	/**
	 * Set by phase 2 so that the next phase 1 reuses the SETUP reply already held in response
	 * instead of reading the socket again.
	 */
	private boolean skipRead;
	
	private byte[] buffer;
	private StringBuffer request;
	
	private Socket socket;
	private InputStream input;
	private OutputStream output;

	
	RtspAnnouncement(String props) throws UnknownHostException {
		buffer = new byte[1500];
		request = new StringBuffer();		
		type = DARWIN_PUSH;
		
		if(props == null) props = "127.0.0.1:554";
		host = InetAddress.getByName(DSJUtils.parseURL(props, 1, "127.0.0.1"));
		port = Integer.parseInt(DSJUtils.parseURL(props, 2, "554"));
		sdpPath = new StringBuffer().append("/").append(DSJUtils.parseURL(props, 3, "dsj_RTPSink.sdp")).toString();
	}
	
	/**
	 * The given socket is used by createAnnouncement instead of opening a new connection.
	 * Exceptions while fetching its streams are ignored.
	 */
	public final void setSocket(Socket s) {
		try {
			socket = s;
			input = socket.getInputStream();
			output = socket.getOutputStream();			
		} catch (Exception e) {
		}
	}
	
	/**
	 * 
	 * @param name String - attribute description. Additional freeform parameters for derived clases 
	 * @param opt String - attribute value 
	 */
	public final void setParameter(String name, String opt) 
	{
		// Credentials set here are used without a dialog when the server answers 401. Other names
		// go to the base class, which turns known ones into SDP attributes.
		if(name.trim().equalsIgnoreCase("username")) {			
			username = opt.trim();
			return;
		}
		if(name.trim().equalsIgnoreCase("password")) {
			password = opt.trim();
			return;
		}
		// The SDP name becomes the path of the announce URL and the digest uri, so it must be set
		// before createAnnouncement.
		if(name.trim().equalsIgnoreCase("sdpname")) {			
			sdpPath = new StringBuffer().append("/").append(opt.trim()).toString();
			return;
		}	
		super.setParameter(name, opt);
	}	
		
	public final void createAnnouncement(String sdp) throws IOException {
		this.sdp = sdp;
		// Each media section starts with "m=", so an SDP with an audio and a video section splits
		// into 3 pieces, giving 2 tracks.
		trackCount = this.sdp.split("m=").length - 1;
		url = new StringBuffer().append("rtsp://").append(host.getHostAddress()).append(":554").append(sdpPath).toString(); 		
		
		// A socket given through setSocket is reused; otherwise a connection to host and port is
		// opened here.
		if(socket == null) {
			socket = new Socket(host.getHostAddress(), port);
			input = socket.getInputStream();
			output = socket.getOutputStream();
		}
		
		request.append(new StringBuffer().append("ANNOUNCE ").append(url).append(" RTSP/1.0").append("\r\n").toString());
		request.append(new StringBuffer().append("CSeq: ").append(cseq++).append("\r\n").toString());
		request.append("Content-Type: application/sdp\r\n");

		if(attributes == null) {
			request.append(new StringBuffer().append("Content-Length: ").append(String.valueOf(this.sdp.getBytes().length)).append("\r\n").append("\r\n").toString());
			request.append(this.sdp);
		} else {
			// Attributes go after the session part and before the first "m=", so they apply to the
			// whole session. The remaining pieces are rejoined with their "m=" restored.
			String[] streamDesc = this.sdp.split("m=");
			this.sdp = new StringBuffer().append(streamDesc[0]).append(attributes).toString();			
			for(int i = 1; i<streamDesc.length; i++)
				this.sdp = new StringBuffer().append(this.sdp).append("m=").append(streamDesc[i]).toString();
			request.append(new StringBuffer().append("Content-Length: ").append(String.valueOf(this.sdp.getBytes().length)).append("\r\n").append("\r\n").toString());
			request.append(this.sdp);
		}
		
		DSJUtils.logln(2, ">> - to server ");
		DSJUtils.logln(2, new StringBuffer().append(request.toString()).append("\r\n").toString());
		output.write(request.toString().getBytes());
		
		// processResponse(1) runs the whole ANNOUNCE, SETUP and PLAY exchange. It returns 0 on
		// success, -1 when authorization was demanded, or -2, -3 or -4 when ANNOUNCE, SETUP or
		// PLAY failed.
		int r = -1;
		if((r=processResponse(1)) == -1) {
			// Only one retry is made, with a new CSeq and the header from the stored challenge, so
			// a second 401 ends with -1.
			request.setLength(0);
			request.append(new StringBuffer().append("ANNOUNCE ").append(url).append(" RTSP/1.0").append("\r\n").toString());
			request.append(new StringBuffer().append("CSeq: ").append(cseq++).append("\r\n").toString());
			request.append(new StringBuffer().append(authHeader("ANNOUNCE")).append("\r\n").toString());
			request.append("Content-Type: application/sdp\r\n");
			
			request.append(new StringBuffer().append("Content-Length: ").append(String.valueOf(this.sdp.getBytes().length)).append("\r\n").append("\r\n").toString());                  
			request.append(this.sdp);

			// Only the logged copy is masked; the bytes sent keep the credentials.
			DSJUtils.logln(2, new StringBuffer().append(">> - to server\n").append(maskAuth(request.toString())).toString());
			output.write(request.toString().getBytes());

			r = processResponse(1);
		}
		// Any negative code becomes a DSJException carrying the last server reply.
		if(r < 0) throw new DSJException(response, r);
	}
	
	public final void close() {
		try {
			socket.close();
		} catch(Exception ex) {}
	}	
	
	/**
	 * Before any 401 this is empty. The uri passed is sdpPath, not the full rtsp URL, and the
	 * result has no line break.
	 */
	private String authHeader(String header) {
		if(!authorized) return "";
		return digestAuth(header, username, password, nonce, realm, sdpPath, basicAuth);
	}	

	// hides credentials of the 'Authorization:' header in logged requests
	private static String maskAuth(String req) {
		return req.replaceAll("Authorization: [^\r\n]*", "Authorization: ***");
	}

	private int processResponse(int phase) throws IOException
	{
		int r = 0;
		
		int bc;
		// Each reply comes from one read of at most 1500 bytes; end of stream raises a
		// DSJException.
		if(!skipRead) {
			bc = input.read(buffer);
			if(bc < 0) {
				throw new DSJException("PushAnnounce: Error, no server response", DSJException.E_UNKNOWN);
			}
			response = new String(buffer, 0, bc);

			DSJUtils.logln(2, new StringBuffer().append("<< from server:\n").append(response).toString());
			
		}
		skipRead = false;
		// A 401 overrides the expected phase, whatever request it answers.
		if(response.indexOf("RTSP/1.0 401") != -1) phase = -1;
		switch(phase) {
		
		case -1 :	
			// 17 is the length of "WWW-Authenticate:". The scheme is the word before the first
			// space, and realm and nonce are the quoted values that follow. If parsing throws, the
			// trace is printed and earlier values remain.
			String challenge = response.substring(response.indexOf("WWW-Authenticate:")+17).trim();
			try {	
				scheme = challenge.substring(0, challenge.indexOf(" ")).trim();
				basicAuth = scheme.equalsIgnoreCase("basic");
				realm = challenge.substring(challenge.indexOf("realm=\"")+7, challenge.indexOf("\"", challenge.indexOf("realm") + 8)).trim();
				nonce = challenge.substring(challenge.indexOf("nonce=\"") + 7, challenge.indexOf("\"", challenge.indexOf("nonce")+8)).trim();
				DSJUtils.logln(1, new StringBuffer().append("requires authorization: scheme: ").append(scheme).append(", realm: ").append(realm).append(", nonce: ").append(nonce).toString());
			} catch(Exception ex) {	ex.printStackTrace(); }

			// Credentials given through setParameter are used at once. Otherwise a Swing dialog
			// asks for them, with the look and feel, label, title and icon taken from
			// NetworkSource.getPasswordDialogOptions; the previous look and feel is restored
			// afterwards, and cancelling aborts with an IOException.
			if(!authorized) {
				if ((username != null) && (password != null)) {
					authorized = true;
					return -1;
				}
				LookAndFeel laf = null;
				Object[] paneDesc = NetworkSource.getPasswordDialogOptions();
				
				try {
					laf = UIManager.getLookAndFeel();
					UIManager.setLookAndFeel((String)paneDesc[0]);
				} catch(Exception ex) {}
				
				JLabel jl = new JLabel((String)paneDesc[1]);
				JTextField text = new JTextField();
				JPasswordField pwd = new JPasswordField();
				int b = JOptionPane.showConfirmDialog(null, new Object[]{jl,text,pwd}, (String)paneDesc[2], JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, (ImageIcon)paneDesc[3]);
				if(laf != null) try { UIManager.setLookAndFeel(laf); } catch(Exception ex) {}
				if (b != JOptionPane.OK_OPTION)
					throw new IOException("invalid username / password");
				password = new String(pwd.getPassword()).trim();
				username = text.getText().trim();
				
				authorized = true;				
			}
			
			// When already authorized, a further 401 also returns -1 without prompting again.
			r = -1;
			break;		
			
		case 1 :
			if(response.indexOf("RTSP/1.0 200 OK") == -1) {
				DSJUtils.logln(new StringBuffer().append("ANNOUNCE failed: ").append(response).toString());
				r = -2;
				break;
			}
			request.setLength(0);
			// Track i is addressed as trackID=i+1 and gets interleaved channels 2i and 2i+1, so
			// index 1 uses trackID=2 and channels 2-3.
			request.append(new StringBuffer().append("SETUP ").append(url).append("/trackID=").append((trackIndex + 1)).append(" RTSP/1.0").append("\r\n").toString());
			request.append(new StringBuffer().append("CSeq: ").append(cseq++).append("\r\n").toString());
			request.append(new StringBuffer().append("Transport: RTP/AVP/TCP;unicast;mode=receive;interleaved=").append((trackIndex << 1)).append("-").append((trackIndex << 1) + 1).append("\r\n").toString());
			request.append(new StringBuffer().append("UserAgent: dsj_RTPSink (dsj ").append(DSEnvironment.getJarVersion()).append(")").append("\r\n").toString());             
			
			if(authorized) request.append(new StringBuffer().append(authHeader("SETUP")).append("\r\n").toString());
			trackIndex++;
			DSJUtils.logln(2, new StringBuffer().append(">> - to server\n").append(maskAuth(request.toString())).toString());
			output.write(new StringBuffer().append(request.toString()).append("\r\n").toString().getBytes());                              
			
			r = processResponse(2);
			break;
		case 2 :
			if(response.indexOf("RTSP/1.0 200 OK") == -1) {
				DSJUtils.logln(new StringBuffer().append("SETUP failed: ").append(response).toString());
				r = -3;
				break;
			}			
			// With two tracks, the first SETUP leaves trackIndex at 1, which is below 2, so phase
			// 1 runs again. After the second SETUP it is 2, and PLAY follows.
			if(trackIndex < trackCount) {
				skipRead = true;
				r = processResponse(1);
				break;
			}
			// The rest of the Session line from the last SETUP reply, including any parameters, is
			// copied into PLAY.
			String session = response.substring(response.indexOf("Session: ") + 9, response.indexOf("\r\n", response.indexOf("Session: ")));			
			request.setLength(0);
			request.append(new StringBuffer().append("PLAY ").append(url).append(" RTSP/1.0").append("\r\n").toString());
			request.append(new StringBuffer().append("CSeq: ").append(cseq++).append("\r\n").toString());                                
			request.append(new StringBuffer().append("Session: ").append(session).append("\r\n").toString());
			request.append("Range: npt=0.000-\r\n");
			request.append(new StringBuffer().append("UserAgent: dsj_RTPSink (dsj ").append(DSEnvironment.getJarVersion()).append(")").append("\r\n").toString());
			if(authorized) request.append(new StringBuffer().append(authHeader("PLAY")).append("\r\n").toString());                
			DSJUtils.logln(2, new StringBuffer().append(">> - to server\n").append(maskAuth(request.toString())).toString());
			
			output.write(new StringBuffer().append(request.toString()).append("\r\n").toString().getBytes());                              
			
			r = processResponse(3);
			break;
		// A successful PLAY leaves r at 0, which is passed back up through every recursive call.
		case 3 :
			if(response.indexOf("RTSP/1.0 200 OK")==-1) {
				DSJUtils.logln(new StringBuffer().append("PLAY failed: ").append(response).toString());
				r = -4;
				break;
			} 

			break;
		}
		return r;
	}	
}
