/*
 * Writes the SDP to outputPath, first inserting the base class attributes before the first "m=".
 * Each call replaces the file, and failures are ignored.
 */
package de.rennotro.dsj.sink.announce;

import java.io.FileOutputStream;

final class SdpFileAnnouncement extends StreamAnnouncement {
	
	private String outputPath;

	SdpFileAnnouncement(String outputPath) {
		type = SDP;
		this.outputPath = outputPath;		
	}
	
	public final void createAnnouncement(String sdp) {
		if(attributes != null) {
			try {
				String[] streamDesc = sdp.split("m=");
				sdp = new StringBuffer().append(streamDesc[0]).append(attributes).toString();			
				for(int i = 1; i<streamDesc.length; i++)
					sdp = new StringBuffer().append(sdp).append("m=").append(streamDesc[i]).toString();
			} catch(Exception ex) {}
		}
		
		try {
			FileOutputStream fos = new FileOutputStream(outputPath);
			fos.write(sdp.getBytes());
			fos.flush();
			fos.close();
		}catch(Exception ex) {
		}
	}
}
