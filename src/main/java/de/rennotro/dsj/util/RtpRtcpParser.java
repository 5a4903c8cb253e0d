/*
 * Detects RTP and RTCP packets, either bare or inside '$'-prefixed interleaved frames whose 4-byte
 * prefix is dropped, and decodes their fixed header fields. getHeader copies a 12-byte RTP header
 * or a whole RTCP packet. RTCP detection needs the type byte to hold 72..76 after masking the top
 * bit, and bare RTP needs it not to. parseInt returns fields as ints and parseLong gives 32-bit
 * RTCP fields unsigned; each stops at the requested field and logs on negative codes.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

import java.util.Date;

final class RtpRtcpParser extends BitstreamParser {

	RtpRtcpParser() {
		super();
		type = 32;
	}

	public final byte[] getHeader(int kind, byte[] data) {
		byte[] hdr = null;

		switch (kind) {
		// Interleaved form: byte 0 is '$', byte 1 is a channel below 16, and the packet starts at
		// byte 4, so its type byte is data[5].
		case 2: //RTCP
			boolean isRTCP = 
				data[0] == '$' && //interleaved frame marker
				(data[1] >> 4) == 0 && //channel id...
				 (data[4] & 0xF0) == 0x80 && //version 2
				!isSafePayloadType(data[5] & 0x7F);

			if (isRTCP) {
				// The length field counts 32-bit words minus one, so the size is (length + 1) * 4;
				// for example, length 6 gives 28 bytes. The bound keeps the copy inside the data
				// after the 4-byte prefix.
				int len = (DSJUtils.readInt(data, 6, 2) + 1) * 4;
				if (len >= 0 && len <= data.length - 4) {
					hdr = new byte[len];
					System.arraycopy(data, 4, hdr, 0, len);
				}
			} else {
				// Bare form: only the top bit of the version is tested, and byte 1 must carry an
				// RTCP type.
				isRTCP = 
					(data[0] & 0x80) != 0 && //version 2
					!isSafePayloadType(data[1] & 0x7F);

				if (isRTCP) {
					int len = (DSJUtils.readInt(data, 2, 2) + 1) * 4;
					if (len >= 0 && len <= data.length) {
						hdr = new byte[len];
						System.arraycopy(data, 0, hdr, 0, len);
					}
				}
			}
			break;
		// Interleaved RTP accepts any payload type; only the bare form below rejects RTCP types.
		case 32: //RTP
			boolean isRTP = 
				data[0] == '$' && //interleaved frame marker
				(data[1] >> 4) == 0 && //channel id...
				 (data[4] & 0xF0) == 0x80; //version 2

			if (isRTP) {
				// Only the fixed 12 bytes are copied, so CSRC entries are left out.
				hdr = new byte[12];
				System.arraycopy(data, 4, hdr, 0, 12);
			} else {
				isRTP = 
					(data[0] & 0x80) != 0 && //version 2
						isSafePayloadType(data[1] & 0x7F);

				if (isRTP) {
					hdr = new byte[12];
					System.arraycopy(data, 0, hdr, 0, 12);
				}
			}
			break;
		}

		return hdr;
	}

	/**
	 * Example: RTCP type 200 is 0xC8, and 0xC8 & 0x7F is 72, so it fails here, while payload type
	 * 96 passes.
	 */
	private static boolean isSafePayloadType(int pt) {
		//false for 72..76, the RTCP packet types 200..204 without the top bit
		return !(pt >= 72 && pt <= 76);
	}

	public final int parseInt(int hKind, byte[] bsAux, int offset, int size, int fKind) {
		switch (hKind) {
		case 2: //RTCP
            // RTCP fields sit at fixed offsets: type at +1, length +2, SSRC +4, NTP seconds +8 and
            // fraction +12, RTP time +16, packet count +20 and byte count +24. They are read
            // whatever the packet type.
            int rtcp_type = bsAux[offset+ 1] & 0xFF;
            if(fKind == 32007) return rtcp_type;
            
            int rtcp_length = DSJUtils.readInt(bsAux, offset+ 2, 2);
            if(fKind == 32008) return rtcp_length;
            
            int rtcp_ssrc = DSJUtils.readInt(bsAux, offset+ 4, 4);
            if(fKind == 32009) return rtcp_ssrc;
            
            int rtcp_ntp_M_I = DSJUtils.readInt(bsAux, offset+ 8, 4);
            if(fKind == 32010) return rtcp_ntp_M_I;
            
            int rtcp_ntp_L_I = DSJUtils.readInt(bsAux, offset+ 12, 4);
            if(fKind == 32011) return rtcp_ntp_L_I;
            
            int rtcp_rtpTime = DSJUtils.readInt(bsAux, offset+ 16, 4);
            if(fKind == 32012) return rtcp_rtpTime;
            
            int rtcp_packet_count = DSJUtils.readInt(bsAux, offset+ 20, 4);
            if(fKind == 32013) return rtcp_packet_count;
            
            int rtcp_byte_count = DSJUtils.readInt(bsAux, offset+ 24, 4);
            if(fKind == 32014) return rtcp_byte_count;
            
			if(fKind < 0) {
				DSJUtils.dump("RTCP:\n", bsAux, 0, size);
				DSJUtils.logln("    rtcp_type: " + rtcp_type);
				DSJUtils.logln("    rtcp_length: " + rtcp_length);
				DSJUtils.logln("    rtcp_ssrc: " + rtcp_ssrc);
				DSJUtils.logln("    rtcp_ntp_M_I: " + rtcp_ntp_M_I);
				DSJUtils.logln("    rtcp_ntp_L_I: " + rtcp_ntp_L_I);
				DSJUtils.logln("    rtcp_rtpTime: " + rtcp_rtpTime);						
				DSJUtils.logln("    rtcp_packet_count: " + rtcp_packet_count);
				DSJUtils.logln("    rtcp_byte_count: " + rtcp_byte_count);
			}
			break;
            
        case 1: //RTP
        	// Byte 0 holds the padding flag 0x20 and the CSRC count in its low four bits; byte 1
        	// holds the marker 0x80 and a 7-bit payload type. Example: 80 E0 gives no padding, no
        	// CSRCs, marker set and type 96.
        	boolean rtp_padded = (bsAux[offset] & 0x20) != 0;
        	if(fKind == 32000) return rtp_padded ? 1 : 0;
        	
        	int rtp_contr_src = bsAux[offset] & 0x0F;
            if(fKind == 32001) return rtp_contr_src;
            
        	boolean rtp_marker_set = (bsAux[offset + 1] & 0x80) != 0;
        	if(fKind == 32002) return rtp_marker_set ? 1 : 0;
        	
        	int rtp_payload_type = bsAux[offset + 1] & 0xFF & 0x7F;
            if(fKind == 32003) return rtp_payload_type;
            
            int rtp_seq_number = (bsAux[offset + 2] & 0xFF) << 8 | bsAux[offset + 3] & 0xFF;
            if(fKind == 32004) return rtp_seq_number;
            
            // The value is assembled big-endian into an int, so values of 2^31 and above come out
            // negative.
            int rtp_timeStamp = ((bsAux[offset + 4] & 0xFF) << 24
									 | (bsAux[offset + 5] & 0xFF) << 16
                					 | (bsAux[offset + 6] & 0xFF) << 8
                					 | bsAux[offset + 7] & 0xFF);
            if(fKind == 32005) return rtp_timeStamp;
            
            int rtp_ssrc = ((bsAux[offset + 8] & 0xFF) << 24
                				|(bsAux[offset + 9] & 0xFF) << 16
								|(bsAux[offset + 10] & 0xFF) << 8
								|bsAux[offset + 11] & 0xFF);
            if(fKind == 32006) return rtp_ssrc;
            
			if(fKind < 0) {
				DSJUtils.dump("RTP header: ", bsAux, 0, 12);
	            DSJUtils.logln("    rtp_padded: " + rtp_padded);
	            DSJUtils.logln("    rtp_contr_src: " + rtp_contr_src);
	            DSJUtils.logln("    rtp_marker_set: " + rtp_marker_set);
	            DSJUtils.logln("    rtp_seq_number: " + rtp_seq_number);
	            DSJUtils.logln("    rtp_timeStamp: " + rtp_timeStamp);
	            DSJUtils.logln("    rtp_ssrc: " + rtp_ssrc);
			}
			break;
		}

		return -1;
	}

	public final long parseLong(int hKind, byte[] bsAux, int offset, int length, int fKind) {
		switch (hKind) {
		case 2: //RTCP
				// The mask keeps the result in the unsigned range 0..4294967295.
				long rtcp_ssrc = DSJUtils.readLong(bsAux, offset+ 4, 4) & 0xFFFFFFFFL;
				if(fKind == 32015) return rtcp_ssrc;

				long rtcp_ntp_M_I = DSJUtils.readLong(bsAux, offset+ 8, 4) & 0xFFFFFFFFL;
				if(fKind == 32016) return rtcp_ntp_M_I;

				long rtcp_ntp_L_I = DSJUtils.readLong(bsAux, offset+ 12, 4) & 0xFFFFFFFFL;
				if(fKind == 32017) return rtcp_ntp_L_I;

				long rtcp_rtpTime = DSJUtils.readLong(bsAux, offset+ 16, 4) & 0xFFFFFFFFL;
				if(fKind == 32018) return rtcp_rtpTime;
				
				if(fKind < 0) {
					DSJUtils.dump("RTCP:\n", bsAux, 0, length);
					DSJUtils.logln("    rtcp_ssrc_L: " + rtcp_ssrc);
					DSJUtils.logln("    rtcp_ntp_M_L: " + rtcp_ntp_M_I);
					DSJUtils.logln("    rtcp_ntp_L_L: " + rtcp_ntp_L_I);
					//NTP seconds since 1900 to Java milliseconds since 1970
					Date d = new Date((rtcp_ntp_M_I - 2208988800L) * 1000L);
					DSJUtils.logln("    " + d.toString());
					DSJUtils.logln("    rtcp_rtpTime_L: " + rtcp_rtpTime);

				}
				
			break;
		}

		return -1L;
	}
}
