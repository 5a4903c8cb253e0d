/*
 * Base for profile-driven network sinks: it exposes the stored address, port and profile, and
 * builds a default profile from a text resource chosen by the media the graph carries; start and
 * close do nothing here.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class WMSink extends NetworkSink {
	
	public WMSink(int subtype) {
		super(subtype);
	}

	public void start() {
		
	}
	
	public void close() {
		
	}
	
	/**
	 * Get address of sink location.
	 * @return local IP address
	 */
	public String getLocalAddress() {
		return localAddress;
	}
	
	/**
	 * Get transmission port.
	 * @return port num
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * Get profile.
	 * @return profile
	 */
	public DSFilterInfo getProfile() {
		return wmProfile;
	}
	
	final DSFilterInfo defaultProfile() {
		String profileString = "";
		// Without type 0 media the audio profile is read, otherwise without type 1 the video
		// profile; with both present doNotRender is returned.
		if(!dsfg.hasMediaOfType(0))
			profileString = readProfileResource("img/audio.prx");
		else if(!dsfg.hasMediaOfType(1))
			profileString = readProfileResource("img/video.prx");
		else return DSFilterInfo.doNotRender();
		
		return DSFilterInfo.filterInfoForProfile(profileString);
	}
	
	private String readProfileResource(String name) {
		String ret = null;
		try {
			InputStream is = getClass().getResourceAsStream("/" + name);
			byte[] ba = new byte[is.available()];
			
			for(int p = 0; p < ba.length; ) {
				int num = 0;
				if((num = is.read(ba, p, is.available())) < 0) break;
				p += num;
			}
			
			StringBuffer sb = new StringBuffer();	
			byte last = (byte)0xFF;
			for(int i = 0; i < ba.length; i++) {
				// Drops bytes below 32 or from 126 up, including line breaks and, as bytes are
				// signed, every byte above 127, and collapses space runs, so "a\n  b" becomes "a
				// b".
				if(ba[i] < 32 || ba[i] >= 126 || (ba[i] == ' ' && last == ' ')) continue;		
				sb.append(new String(new byte[] {ba[i]}));
				last = ba[i];
			}
			
			ret = sb.toString();
		}
		catch(Exception e) {
			// Any failure above, such as a missing resource, falls back to the same path as a file
			// under the working directory with the same filter; null is returned if that fails
			// too.
			try {
				StringBuffer sb = new StringBuffer();
				FileInputStream fis = new FileInputStream(new File(name).getAbsoluteFile());
				int rs = 0;
				int last = 0xFF;
				while((rs = fis.read()) >= 0) {
					if(rs < 32 || rs >= 126 || (rs == ' ' && last == ' ')) continue; 
					sb.append(new String(new byte[] {(byte)rs}));
					last = rs;
				}
				
				ret = new String(sb.toString());
			}
			catch(Exception ee) {
					ee.printStackTrace();
			}
		}
	
		return ret;
	}
}
