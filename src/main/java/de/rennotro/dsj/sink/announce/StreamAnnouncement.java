package de.rennotro.dsj.sink.announce;

import de.rennotro.dsj.DSJUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Vector;

/**
 * <p>StreamAnnouncement: base class for stream announcements.</p>
 * <p>For SAP, SDP (filewrite) and 'PUSH SETUP' to Servers implementing the Apple (ect) 'Darwin' rtsp protocol.</p>
 * <p>Other types are looked up in a registry of announcements.</p>
 * 
 */
public class StreamAnnouncement {
	public static final int SDP = 0;
	public static final int SAP = 1;
	public static final int DARWIN_PUSH = 2;
	
	int type;
	/**
	 * Null until the first known attribute is set, then a run of CRLF-terminated "a=" lines.
	 */
	String attributes;
	

	private static Vector registry = new Vector();
	
	StreamAnnouncement() {	
	}
	
	public static StreamAnnouncement createForType(int type, String props) throws UnknownHostException {
		switch(type) {
		case SDP :			
			return new SdpFileAnnouncement(props);
		case SAP :			
			return new SapAnnouncement(props);
		case DARWIN_PUSH :			
			return new RtspAnnouncement(props);
		}
		// For other types the same registered object is returned on every call and props is
		// unused. With no match the result is null.
		for(int i = 0; i<registry.size(); i++) {
			if(((StreamAnnouncement)registry.get(i)).getType() == type) 
				return (StreamAnnouncement)registry.get(i);
		}
		return null;
	}
	
	public int getType() {
		return type;
	}
	
	public void close() {	
	}
	
	/**
	 * 
	 * @param name String - attribute description. Additional freeform parameters for derived clases 
	 * @param opt String - attribute value 
	 */
	public void setParameter(String name, String opt) {
		// Names match after trimming and ignoring case, and unknown names are ignored. Each call
		// appends a line, so a repeated name adds a second line; title "Demo" appends
		// "a=x-qt-text-nam:Demo\r\n".
		if(name.trim().equalsIgnoreCase("title")) {
			appendAttribute(0, opt.trim());
			return;
		}
		if(name.trim().equalsIgnoreCase("author")) {
			appendAttribute(1, opt.trim());
			return;
		}
		if(name.trim().equalsIgnoreCase("copyright")) {
			appendAttribute(2, opt.trim());
			return;
		}
		if(name.trim().equalsIgnoreCase("info")) {
			appendAttribute(3, opt.trim());
			return;
		}
		if(name.trim().equalsIgnoreCase("comment")) {
			appendAttribute(4, opt.trim());
			return;
		}
	}
	
	private void appendAttribute(int type, String val) {
		if(attributes == null) attributes = new String("");
		switch(type) {
		case 0 :
			attributes = new StringBuffer().append(attributes).append("a=x-qt-text-nam:").append(val).append("\r\n").toString();
			break;
		case 1 :
			attributes = new StringBuffer().append(attributes).append("a=x-qt-text-aut:").append(val).append("\r\n").toString();
			break;
		case 2 :
			attributes = new StringBuffer().append(attributes).append("a=x-qt-text-cpy:").append(val).append("\r\n").toString();
			break;
		case 3 :
			attributes = new StringBuffer().append(attributes).append("a=x-qt-text-inf:").append(val).append("\r\n").toString();
			break;
		case 4 :
			attributes = new StringBuffer().append(attributes).append("a=x-qt-text-cmt:").append(val).append("\r\n").toString();
			break;
		}
	}
	
	public void setSocket(Socket s) {		
	}
	
	public void createAnnouncement(String sdp) throws IOException {		
	}
	
	
	/**
	 * 
	 * @param method String - header method 
	 * @param username String
	 * @param password String
	 * @param nonce String
	 * @param realm String
	 * @param uri String
	 * @param basic boolean - use basic (instead of md5) 
	 * @return String - the 'Authorization:' - header for a subsequent response 
	 */
	static String digestAuth(String method, String username, String password, String nonce, String realm, String uri, boolean basic) {
		// Basic sends username:password in base64; nonce, realm, uri and method are not used.
		if(basic) {
			String b64UserPass = new String(DSJUtils.base64encode(new StringBuffer().append(username).append(":").append(password).toString().getBytes()));
			return new StringBuffer().append("Authorization: Basic ").append(b64UserPass).toString();				
		}
		
		try	{
			MessageDigest an = MessageDigest.getInstance("MD5"); // response
			MessageDigest pw = MessageDigest.getInstance("MD5"); // H(A1), then H(A2)

			StringBuffer sb = new StringBuffer();		
			byte[] ha1 =  pw.digest(new String(new StringBuffer().append(username).append(":").append(realm).append(":").append(password).toString()).getBytes());
			// Each byte becomes two lowercase hex digits: a "0" is prefixed and the last two
			// characters kept, so 0x0a gives "0a" and 0xff gives "ff".
			for(int j = 0; j<ha1.length; j++){
				String bi = new StringBuffer().append("0").append(Integer.toHexString(ha1[j] & 0xFF)).toString();
				sb.append(bi.substring(bi.length()-2));
			}
			ha1 = null;
			String ha1s = sb.toString();
			sb.setLength(0);
			pw.reset();
			byte[] ha2 = pw.digest(new String(new StringBuffer().append(method).append(":").append(uri).toString()).getBytes());
			for(int j = 0; j<ha2.length; j++){
				String bi = new StringBuffer().append("0").append(Integer.toHexString(ha2[j] & 0xFF)).toString();
				sb.append(bi.substring(bi.length()-2));
			}
			String ha2s = sb.toString();

			// The digest is fed H(A1), ":nonce:" and H(A2) in that order, and no qop or cnonce is
			// added to the header.
			an.update(ha1s.getBytes());
			an.update(new String(new StringBuffer().append(":").append(nonce).append(":").toString()).getBytes()); 
			ha1 = an.digest(ha2s.getBytes()); // H(H(A1):nonce:H(A2))
			sb.setLength(0);
			
			for(int j = 0; j<ha1.length; j++)	{
				String bi = new StringBuffer().append("0").append(Integer.toHexString(ha1[j] & 0xFF)).toString();
				sb.append(bi.substring(bi.length()-2));
			}
			ha1s = sb.toString();		
			// Returned without a trailing CRLF; the caller adds it.
			return new StringBuffer().append("Authorization: Digest username=\"").append(username).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", response=\"").append(ha1s).append("\"").toString();				
		}		
		catch(Exception e) {
			// If MD5 cannot be obtained, the trace is printed and an empty string is returned.
			e.printStackTrace();
		}
		return "";
	}	
}
