package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

/**
 * Creates session description protocol headers
 */
final class SdpBuilder {
	
	private StringBuffer sdpBuffer = new StringBuffer();
	private String ttl = "15";
	private String sessionName;
	private String[] addresses;
	private boolean multicast, sharedAddress;
	private int[] ports;
	/**
	 * `trackIndex` counts `mediaDescription` calls and sets each block's trackID, so call order
	 * decides the numbering.
	 */
	private int trackIndex, trackCount, streamCount;
	
	SdpBuilder(String[] url, String sessionNamer, int num) {
		addresses = new String[url.length];
		ports = new int[url.length];
		for(int i = 0; i < url.length; i++) {
			addresses[i] = DSJUtils.parseURL(url[i], 1, "235.0.0.1");
			// Default ports step by two per URL: index 0 gets 5032, index 1 gets 5034.
			String defPort = String.valueOf(5032+(i<<1));
			// `Integer.parseInt` throws `NumberFormatException` if the port part is not numeric.
			ports[i] =  Integer.parseInt(DSJUtils.parseURL(url[i], 2, defPort));
		}
		
		// At least one URL is required, or `addresses[0]` throws.
		multicast = DSJUtils.isMulticast(addresses[0]);
		// One URL for two streams makes the address shared, so later lines reuse `addresses[0]`.
		sharedAddress = addresses.length < num;
		this.sessionName = sessionNamer;
		streamCount = num;
	}
	
	private int portFor(int i) {
		// With a single port, audio sits two above the first port only if there is more than one
		// stream; for example 5032 gives 5034, or 5032 again when `streamCount` is 1. A port of
		// zero or less falls back to 5032 or 5034. Indexes other than 0 and 1 give 0.
		if(ports == null) return 5032+(i<<1);
		switch(i) {
			case 0:
				return ports[0] > 0 ? ports[0] : 5032;
			case 1:
				if(ports.length > 1)
					return ports[1] > 0 ? ports[1] : 5034;
				else
					return portFor(0)+(streamCount > 1 ? 2 : 0);
		}
		return 0;
	}
	
	final String sessionHeader(int duration, int trackCount) {
		sdpBuffer.setLength(0);
		sdpBuffer.append("v=0\r\n");
		this.trackCount = trackCount;
		// A single track writes 0 as the session id; several tracks repeat the session name in
		// both fields.
		if(trackCount <= 1) sdpBuffer.append("o=- 0 "+this.sessionName+" IN IP4 127.0.0.1"+"\r\n");
			else sdpBuffer.append("o=- "+this.sessionName+" "+this.sessionName+" IN IP4 127.0.0.1"+"\r\n");
		
		sdpBuffer.append("s=dsj_RTPSink (dsj "+DSEnvironment.getJarVersion()+")"+"\r\n");	

		// The connection line goes at session level only when the address is shared or there are
		// several tracks; otherwise each media block writes its own.
		if(sharedAddress || trackCount > 1)
			sdpBuffer.append("c=IN IP4 "+addresses[0]+"\r\n");

		sdpBuffer.append("t=0 0\r\n");
		// `duration` is in milliseconds: 90500 gives `a=range:npt=0-90.5`, and zero or less marks
		// an open-ended live range.
		if(duration <= 0)
			sdpBuffer.append("a=range:npt=now-\r\n");
		else
			sdpBuffer.append("a=range:npt=0-"+String.valueOf(duration/1000f)+"\r\n");

		return sdpBuffer.toString();
	}
	
	final String mediaDescription(DSMediaType mt, byte[] aac_config, String config, int aacProcCont, int rtpPayloadType) {
		sdpBuffer.setLength(0);
		try {
			switch(mt.getMajorType()) {
				case 0:
					// Video always uses `ports[0]` directly, without the defaults in `portFor`.
					sdpBuffer.append("m=video "+ports[0]+" RTP/AVP "+rtpPayloadType+"\r\n");
					if(!sharedAddress && trackCount <= 1) {
						if(multicast)
							sdpBuffer.append("c=IN IP4 "+addresses[0]+"/"+ttl+"\r\n");
						else
							sdpBuffer.append("c=IN IP4 "+addresses[0]+"\r\n");
					}
					
					if (	mt.getSubType() == -1926401589 ||
							mt.getSubType() == -1926401589 ||
							mt.getSubType() == 875967048 ||
							mt.getSubType() == 875967080 ||
							mt.getSubType() == 828601953 ||
							mt.getSubType() == 826496577
							) {
						sdpBuffer.append("a=rtpmap:"+rtpPayloadType+" H264/90000"+"\r\n");
						// With no config string, bytes 1 to 3 of `aac_config` become the
						// profile-level-id and the whole array becomes the parameter sets, so the
						// array needs at least four bytes.
						if(config==null && aac_config!= null) {
							byte[] proConId = new byte[3];
							System.arraycopy(aac_config, 1, proConId, 0, 3);
						
							sdpBuffer.append("a=fmtp:"+rtpPayloadType+" packetization-mode=1;profile-level-id="+DSJUtils.byteArrayToHexString(proConId)+";sprop-parameter-sets=");
							sdpBuffer.append(DSJUtils.byteArrayToHexString(aac_config)+"\r\n");
						} else {
							// Otherwise `aac_config` is written in hex as the profile-level-id,
							// and `config` is written as the parameter sets.
							sdpBuffer.append("a=fmtp:"+rtpPayloadType+" packetization-mode=1;profile-level-id=");
							sdpBuffer.append(DSJUtils.byteArrayToHexString(aac_config));
							sdpBuffer.append(";sprop-parameter-sets=");
							sdpBuffer.append(config+"\r\n");
						}
					} else if (
							mt.getSubType() == DSJUtils.subTypeFromFCC("MP4V") ||
							mt.getSubType() == DSJUtils.subTypeFromFCC("mp4v") ||
							mt.getSubType() == DSJUtils.subTypeFromFCC("XVID") ||
							mt.getSubType() == DSJUtils.subTypeFromFCC("xvid") ||
							mt.getSubType() == 0x10a ||
							mt.getSubType() == DSJUtils.subTypeFromFCC("DIVX") ||
							mt.getSubType() == DSJUtils.subTypeFromFCC("divx") ||
							mt.getSubType() == DSJUtils.subTypeFromFCC("3IVX") ||
							mt.getSubType() == DSJUtils.subTypeFromFCC("3ivx")
							) {
						sdpBuffer.append("a=rtpmap:"+rtpPayloadType+" MP4V-ES/90000"+"\r\n");
						sdpBuffer.append("a=fmtp:"+rtpPayloadType+" profile-level-id=1;");
						if(config==null && aac_config!= null)
							sdpBuffer.append("config="+DSJUtils.byteArrayToHexString(aac_config)+"\r\n");
						else
							sdpBuffer.append("config="+config+"\r\n");
					}
					// The cliprect puts height before width, while framesize uses width-height.
					sdpBuffer.append("a=cliprect:0,0,"+String.valueOf(mt.getHeight())+","+String.valueOf(mt.getWidth())+"\r\n");
					sdpBuffer.append("a=framesize:"+rtpPayloadType+" "+String.valueOf(mt.getWidth())+"-"+String.valueOf(mt.getHeight())+"\r\n");
					if(trackCount > 1)
						sdpBuffer.append("a=control:trackID="+(trackIndex+1)+"\r\n");
					
					break;
				case 1:
					// This subtype is always announced with static payload type 14, whatever
					// `rtpPayloadType` was passed.
					if(mt.getSubType() == 85) {
						sdpBuffer.append("m=audio "+portFor(1)+" RTP/AVP 14"+"\r\n");
						
						if(!sharedAddress) {
							// `Math.min(1, length-1)` picks the second address when there is one,
							// else the first.
							if(multicast)
								sdpBuffer.append("c=IN IP4 "+addresses[Math.min(1, addresses.length-1)]+"/"+ttl+"\r\n");
							else
								sdpBuffer.append("c=IN IP4 "+addresses[Math.min(1, addresses.length-1)]+"\r\n");
						}
					} else if(mt.getSubType() == 1919770995) {
						sdpBuffer.append("m=audio "+portFor(1)+" RTP/AVP "+rtpPayloadType+""+"\r\n");
						if(!sharedAddress) {
							if(multicast)
								sdpBuffer.append("c=IN IP4 "+addresses[Math.min(1, addresses.length-1)]+"/"+ttl+"\r\n");
							else
								sdpBuffer.append("c=IN IP4 "+addresses[Math.min(1, addresses.length-1)]+"\r\n");
						}
						sdpBuffer.append("a=3GPP-Adaptation-Support:1"+"\r\n");
						sdpBuffer.append("a=rtpmap:"+rtpPayloadType+" AMR/"+mt.getSampleRate()+"/"+mt.getNumChannels()+"\r\n");
						sdpBuffer.append("a=fmtp:"+rtpPayloadType+" octet-align=1"+"\r\n");
					}
					else if(mt.getSubType() == 255 || mt.getSubType() == 256) {
						if(trackCount > 1)
							sdpBuffer.append("m=audio "+portFor(1)+" RTP/AVP "+rtpPayloadType+"\r\n");
						else {
							if(sharedAddress)
								sdpBuffer.append("m=audio "+(ports[0]+2)+" RTP/AVP "+rtpPayloadType+"\r\n");
							else {
								sdpBuffer.append("m=audio "+portFor(1)+" RTP/AVP "+rtpPayloadType+"\r\n");
								if(multicast)
									sdpBuffer.append("c=IN IP4 "+addresses[Math.min(1, addresses.length-1)]+"/"+ttl+"\r\n");
								else
									sdpBuffer.append("c=IN IP4 "+addresses[Math.min(1, addresses.length-1)]+"\r\n");
							}
						}
						// bit 0x100 selects LATM packetization
						if((aacProcCont & 0x100) == 0) {
							sdpBuffer.append("a=rtpmap:"+rtpPayloadType+" mpeg4-generic/"+ mt.getSampleRate()+"/"+mt.getNumChannels()+"\r\n");
							sdpBuffer.append("a=fmtp:"+rtpPayloadType+" profile-level-id=15;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;");
							// The config here is only the first two bytes of `aac_config`, so the
							// array must hold at least two.
							sdpBuffer.append("config="+DSJUtils.hex(aac_config[0])+DSJUtils.hex(aac_config[1])+"\r\n");
						} else {
							sdpBuffer.append("a=rtpmap:"+rtpPayloadType+" MP4A-LATM/"+ mt.getSampleRate()+"/"+mt.getNumChannels()+"\r\n");
							sdpBuffer.append("a=fmtp:"+rtpPayloadType+" profile-level-id=1;object=0;cpresent=0;config=");
							sdpBuffer.append(DSJUtils.byteArrayToHexString(aac_config)+"\r\n");
						}
					}
					if(trackCount > 1)
						sdpBuffer.append("a=control:trackID="+(trackIndex+1)+"\r\n");
					break;
			}
		}  catch(Exception e) {
			// An exception is only printed, and the partly built block is still returned.
			e.printStackTrace();
		}
		// The index advances even after an exception, so later track IDs keep their sequence.
		trackIndex++;
		return sdpBuffer.toString();
	}
}
