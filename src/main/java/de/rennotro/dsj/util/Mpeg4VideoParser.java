/*
 * Locates and decodes MPEG-4 Part 2 video headers in a byte buffer. getHeader and
 * getNextHeaderStart scan for start codes and either copy a chunk or return its index, while
 * parseInt decodes one field, chosen by a numeric wanted id, from a video object layer (stream
 * type 16) or a video object plane (type 32). Parsing a VOL stores the time increment resolution
 * and bit width in static fields shared by every instance. A VOP can be decoded only after some
 * VOL has got that far, and until then VOP parsing returns -1. Negative wanted values log decoded
 * fields instead of returning one.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * Mpeg4 (part 2) processor
 *
 */
final class Mpeg4VideoParser extends BitstreamParser {
	
	/**
	 * -1 means no VOL header has reached the resolution field yet; parseInt checks it before
	 * decoding any VOP.
	 */
	private static int vopTimeIncrementResolution = -1;
	/**
	 * Width in bits of vop_time_increment, derived from the resolution in parseVolHeader and
	 * needed to step past that field in a VOP.
	 */
	private static int timeIncrementBits = 0;
	/**
	 * Indexed by the 2-bit vop_coding_type, so every value 0..3 has a name.
	 */
	private static String[] codingTypeNames = new String[] { "intra-coded (I)", "predictive-coded (P)", "bidirectionally-predictive-coded (B)", "sprite (S)" };
	
	/* constructor */
	Mpeg4VideoParser() {
		type = 4;
	}
	
	public final byte[] getHeader(int type, byte[] data) {
		return getHeader(type, data, 0, data.length);
	}
	
	public final byte[] getHeader(int type, byte[] data, int offset, int length) {
	  	 
		// Only the VOL branch starts scanning at offset; the other header kinds are searched from
		// index 0 up to length, and any type not listed returns null.
		switch(type) {
			case 0x20:
			case -1:/* video object plane header */
				return findStartCode(data, 0xB6, length);
		  	case 0x10:/* vol header */
		  		for(int i = offset; i < length && i <= data.length - 4; i++) {
		  			if(hasStartCode(data, i)) {	
		  				// VOL start code bytes are 0x20..0xAF, so the test excludes 0x1F and 0xB0.
		  				if(((int)data[i + 3] & 0xFF) > 0x1f && ((int)data[i + 3] & 0xFF) < 0xb0) {
		  					
		  					
		  					/* create chunk starting at possible vol header, 
		  					   with size of distance to next 188 header
		  					*/
		  					int toNext188 = (((i / 188) + 1) * 188) - i;
		  					// The chunk ends at the next multiple of 188: for i = 200 it is ((200
		  					// / 188) + 1) * 188 - 200 = 176 bytes, and the min keeps the copy
		  					// inside data.
		  					if(toNext188 > data.length) toNext188 = data.length - i;
		  					toNext188 = Math.min(toNext188, data.length - i);
		  					
		  					byte[] volHeader = new byte[toNext188];
		  					System.arraycopy(data, i, volHeader, 0, toNext188);
		  					return volHeader;
		  				}
		  			}
		  		}
		  		
		  		return null;
		  	case 0x01:/* visual object sequence header */
		  		return findStartCode(data, 0xB0, length);
		  	case 0x40:/* start of visual object */ 
		  		return findStartCode(data, 0xb5, length); 
		}	
		
		return null;
	}
	
	/**
	 * Returns a copy from the first start code whose code byte equals wanted up to the next start
	 * code, or 16 bytes if none follows before data.length - 4. Returns null if no match. Stopping
	 * 16 bytes before the end keeps that 16-byte fallback copy in bounds.
	 */
	private byte[] findStartCode(byte[] data, int wanted, int length) {
		
		for(int i = 0; i < length && i < data.length - 16; i++) {
 			if(hasStartCode(data, i)) {
 				if(((int)data[i + 3] & 0xFF) == wanted) {
 					
 					int chunkSize = 16 ;
 					// The search for the chunk end begins at i + 4 so the matched code itself is
 					// not found again.
 					for(int n = i + 4; n < data.length - 4; n++) {
 						if(hasStartCode(data, n)) {
 							chunkSize = n - i;
 							break;
 						}
 					}
 					
 					byte[] startCode = new byte[chunkSize];
 					System.arraycopy(data, i, startCode, 0, chunkSize);
 					return startCode;
 		   		}
 			}
 		}
 		
 		return null;
	}

	/**
	 * Wanted ids 4400, 4401 and 4402 return VOP fields; any other id, and any stream type other
	 * than 16 or 32, ends with -1.
	 */
	public final int parseInt(int streamType, byte[] data, int offset, int length, int wanted) {
		switch(streamType) {
			case 16:
				return parseVolHeader(data, offset, wanted);
			case 32:
				
				if(vopTimeIncrementResolution == -1) return -1;
				
				/* interpret vop header */
				int pos = (offset << 3) + 32;
				
				/* vop_coding_type */
				int vop_coding_type = getBits(data, pos, 2);
				// pos is a bit index: offset * 8 plus 32 skips the 4-byte start code, so
				// vop_coding_type is read from the two bits right after it.
				if(wanted == 4400) return vop_coding_type;
				pos += 2;
				
				/* modulo_time_base */
				int modulo_time_base = 0;
				// Each 1 bit doubles the value, and the first shift of 0 is bumped to 1. Ones
				// counts 0, 1, 2 and 3 therefore give 0, 1, 2 and 4.
				while(getBits(data, pos, 1) != 0) {
					++pos;
					if((modulo_time_base <<= 1) == 0) {
						++modulo_time_base;
					}
				}
				if(wanted == 4401) return modulo_time_base;
				// Steps past the 0 bit that ends the run of ones.
				++pos;
				
				// A bad marker bit is only logged; decoding goes on with the same bit positions.
				if(getBits(data, pos, 1) != 1) {
					DSJUtils.logln("   error - markerBit not 1 after modulo_time_base ");;
				}
				++pos;
				
				/* vop_time_increment */
				int vop_time_increment = getBits(data, pos, timeIncrementBits);
				if(wanted == 4402) return vop_time_increment;
				
				// Advancing by timeIncrementBits relies on the width stored by the last VOL parse.
				pos += timeIncrementBits;
				
				if(getBits(data, pos, 1) != 1) {
					DSJUtils.logln("   error - markerBit not 1 after time increment");;
				}
			
				/* print results */
				if(wanted < 0) {
					DSJUtils.log("VOP: ");
					// The debug dump prints the first 16 bytes of the whole buffer, not those at
					// offset.
					for(int i = 0; i < 16; i++) {
						DSJUtils.log(DSJUtils.hex(data[i]) + " ");
					}
					DSJUtils.logln("");
					
					DSJUtils.logln("   vop_coding_type: " + vop_coding_type + " - " + codingTypeNames[vop_coding_type]);
					DSJUtils.logln("   modulo_time_base: " + modulo_time_base);
					DSJUtils.logln("   vop_time_increment: " + vop_time_increment);
				}
			}

		return -1;
	}
	
	/* parses a video object layer header, returns the wanted field or -1 */
	private int parseVolHeader(byte[] data, int offset, int wanted) {
		// Any negative wanted logs the header start; -1 continues and logs every field, while
		// smaller values return -1 right after the layer id.
		if(wanted < 0) {
			DSJUtils.logln("VOLHeader at: " + offset);
			
			/* dump some of the data */
			for(int i = 0; i < 16; i++) {
				try {
					DSJUtils.log(DSJUtils.hex(data[i]) + " ");	
				} catch(ArrayIndexOutOfBoundsException exc) {
					break;
				}
			}
			
			DSJUtils.logln("");
			DSJUtils.loglnDecHex(1, "video_object_layer_id: ", data[offset + 3] & 0xF);
		}
		
		if(wanted < -1) return -1;
		
		if(wanted == 4300) return data[offset + 3] & 0xF;
		
		// Each field read advances pos by its width, so the reads must stay in bitstream order for
		// later fields to land correctly.
		int pos = (offset << 3) + 32;
		
		//random_accessible_vol
		int random_accessible_vol = getBits(data, pos, 1);
		if(wanted == 4301) return random_accessible_vol;
		pos += 1;
		
		//video_object_type_indication
		int video_object_type_indication = getBits(data, pos, 8);
		if(wanted == 4302) return video_object_type_indication;
		pos += 8;
		
		//is_object_layer_identifier
	   	int is_object_layer_identifier = getBits(data, pos, 1);
	   	if(wanted == 4303) return is_object_layer_identifier;
	   	
	   	// The flag bit is counted here: 1 bit when clear, 8 when set (the flag plus the seven bits
	   	// after it).
	   	if (is_object_layer_identifier != 0) {
	   		pos += 4 + 4;
	   	} else {
	   		pos += 1;
	   	}
	    
	    //aspect_ratio_info
	   	int aspect_ratio_info = getBits(data, pos, 4);
	   	if(wanted == 4306) return aspect_ratio_info;
	    pos += 4;
	   	
	   	// Value 15 is followed by two 8-bit fields that are skipped.
	   	if (aspect_ratio_info == 15) pos += /* par_width */8 + /*par_height*/8;
	    
	   	//vol_control_parameters
	   	int vol_control_parameters = getBits(data, pos, 1);
	   	if(wanted == 4307) return vol_control_parameters;
	    pos += 1;
	   	
	   	int vbvParameters = 0;
	   	
	   	// Skips 3 bits, reads the vbv flag, skips 79 bits of parameters when it is set, then steps
	   	// past the flag itself.
	   	if (vol_control_parameters != 0) {
	   		pos += 2 + 1;
	   		//vbvParameters
	   		vbvParameters = getBits(data, pos, 1) ;
	   		if(vbvParameters != 0) pos += 79;
	   		pos += 1;
	   	}
	    
	   	//video_object_layer_shape
	   	int video_object_layer_shape = getBits(data, pos, 2);
	   	if(wanted == 4317) return video_object_layer_shape;
	   	pos += 2 + /* marker */ 1;
	    
	   	// vop_time_increment_resolution
	   	vopTimeIncrementResolution = getBits(data, pos, 16); 
	   	// The resolution is stored statically whenever parsing reaches this point, even when
	   	// another field was wanted, and later VOP parses depend on it.
	   	if(wanted == 4318) return vopTimeIncrementResolution;
	   	
	   	/* number of bits up to the highest set bit of the resolution */
	   	int highbitToDetect = 16;
	   	while(highbitToDetect > 0 && ((vopTimeIncrementResolution >> highbitToDetect) & 1) == 0) highbitToDetect--;
	   	// Bit count up to the highest set bit: resolution 30000 (bit 14 highest) gives 15 bits,
	   	// while 0 or 1 gives 1 bit.
	   	timeIncrementBits = highbitToDetect + 1;
	   	
	   	pos += 16 + /* marker */ 1;
	    
	   	//fixed_vop_rate
	   	int fixed_vop_rate = getBits(data, pos, 1);
	   	if(wanted == 4319) return fixed_vop_rate;
		pos += 1;
	
	   	int fixedVopTimeIncrement = 0;
	   	// The fixed increment is timeIncrementBits wide, which is why the resolution must be
	   	// decoded first.
	   	if (fixed_vop_rate != 0) {
	   		fixedVopTimeIncrement = getBits(data, pos, timeIncrementBits) ;
	   		if(wanted == 4320) return fixedVopTimeIncrement;
	   		pos += timeIncrementBits;
	   	}
	    
	   	int vol_width = 0;
	   	int vol_height = 0;
	    
	   	//vol_width, vol_height
	   	if (video_object_layer_shape != 2 && video_object_layer_shape == 0) {
	   		pos += 1;
	   		vol_width = getBits(data, pos, 13);
	   		pos += 13 + /* marker */ 1;
	   		vol_height = getBits(data, pos, 13);
	   		pos += 13 + /* marker */ 1;
	   		
	   		if(wanted == 4321) return vol_width;
		   	if(wanted == 4322) return vol_height; 
		   	// 4323 turns the bit cursor into a byte count: pos 100 gives 100 / 8 + 4 = 16, plus 1
		   	// for the partial byte, so 17.
		   	if(wanted == 4323) return (pos / 8 + 4) + ((pos % 8 == 0) ? 0 : 1);
	   	}
	    
	   	//DEBUG
	   	if (wanted < 0) {
	   		DSJUtils.logln("   random_accessible_vol: " + random_accessible_vol);
		    DSJUtils.logln("   video_object_type_indication: " + video_object_type_indication);
		    DSJUtils.logln("   is_object_layer_identifier: " + is_object_layer_identifier);
		    DSJUtils.logln("   aspect_ratio_info: " + aspect_ratio_info);
		    DSJUtils.logln("   vol_control_parameters: " + vol_control_parameters);
		    DSJUtils.logln("   vbv_parameters: " + vbvParameters);
		    DSJUtils.logln("   video_object_layer_shape: " + video_object_layer_shape);
		    DSJUtils.logln("   vop_time_increment_resolution: " + vopTimeIncrementResolution);
		    DSJUtils.logln("   highest_time_inc_bit: " + timeIncrementBits);
		    DSJUtils.logln("   fixed_vop_rate: " + fixed_vop_rate);
		    DSJUtils.logln("   fixed_vop_time_increment: " + fixedVopTimeIncrement);
		    DSJUtils.logln("   vol_width: " + vol_width + " vol_height: " + vol_height);
		    DSJUtils.logln("   vol_length " + ((pos / 8 + 4) + ((pos % 8 == 0) ? 0 : 1)));
	   	}
	   	
	   	// The bits from here on are read or skipped without being returned; the method ends with
	   	// -1.
	   	getBits(data, pos++, 1);
		getBits(data, pos++, 1);
	 		
		boolean droppedFrame = getBits(data, pos++, 1) == 1;

		if(droppedFrame) {
	 		pos += 34;
	 		pos += 34;
	 	}

		boolean chinese = (getBits(data, pos++, 1) == 1) ? true : false;
	 	if(chinese) {
	 		pos += 4; 
	 		pos += 4; 
	 	}
	 		
	 	if(video_object_layer_shape == 2) pos += 3; 		
	 		
	 	getBits(data, pos, 1); 

	 	return -1;
	}
	
	
	/* returns the position of the next start code whose type is selected by mask, a negative mask only logs */
	public final int getNextHeaderStart(int mask, byte[] data, int offset, int length) {
			// Mask bits select 0x1 sequence start, 0x2 sequence end, 0x4 user data, 0x8 group of
			// VOP, 0x10 VOL, 0x20 VOP and 0x40 codes up to 0x1F. The first selected code found
			// from offset while i < length - 4 returns its index.
			for(int i = offset; i < length - 4; i++) {
				if(hasStartCode(data, i)) {
					int code = (int)data[i + 3] & 0xFF;
					switch(code) {
						case 0xB0: /* visual_object_sequence_start_code */
							if(mask < 0) {
								DSJUtils.logln("mpeg4 - visual object sequence start at: " + i);
							} else if((mask & 0x1) != 0) {
								return i; 
							}
							break;
						case 0xB1: /* visual_object_sequence_end_code */
							if(mask < 0) {
								DSJUtils.logln("mpeg4 - visual object sequence end at: " + i);
							} else if((mask & 0x2) != 0) {
								return i; 
							}
							break;
						case 0xB2: /* user_data_start_code */
							if(mask < 0) {
								DSJUtils.logln("mpeg4 - User data at: " + i);
							} else if((mask & 0x4) != 0) {
								return i; 
							}
							break;
						case 0xB3: /* group_of_vop_start_code */
							if(mask < 0) {
								DSJUtils.logln("mpeg4 - group of vop at: " + i);
							} else if((mask & 0x8) != 0) {
								return i; 
							}
							break;
						case 0xB6:/* vop start code */
							if(mask < 0) {
								DSJUtils.logln("mpeg4 - video object plane at: " + i);
							} else if((mask & 0x20) != 0) {
								return i; 
							}
							break;
						default:
							if(code <= 0x1F) { /* video_object_start_code */
								if(mask < 0) {
									DSJUtils.logln("mpeg4 - visual object start at: " + i);
								}
								// This test is not in an else branch, so a negative mask that has
								// bit 0x40 set, such as -1, logs and then returns i.
								if((mask & 0x40) != 0) {
									return i; 
								}
							} else if(code  > 0x1F && code < 0xB0) {
								if(mask < 0) {
									DSJUtils.logln("mpeg4 - visual object layer start at: " + i);
								} else if((mask & 0x10) != 0) {
									return i; 
								}
							}
							break;					
					}
				}		
			}
		 	
		return -1;
	}
}
