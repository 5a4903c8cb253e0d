package de.rennotro.dsj.src;

import de.rennotro.dsj.DSJUtils;

/**
 * Maps stream ids to media subtypes.
 */
final class SubtypeMapper{
 
	 /**
	  * Common subtype mapping by different elementary stream sources.
	  * @param mediatype Major type code
	  * @param streamId  Stream id byte holding the codec code
	 */
	static int mapSubtype(int mediatype, int streamId){
		if(mediatype == 1){
			// Audio takes the codec code from the high nibble, e.g. 0x2F gives 2, which maps to
			// 0x55.
			int stid = (streamId & 240) >> 4;
			switch(stid){
				case 0: return 100;
				case 1: return 101;
				case 2: return 0x55;
				case 5: return 1280066894;
				case 6: return 1280066894;
				case 0xa: return 0xff;
				case 0xe: return 0x55;
			}
		}else{
			// Video uses the low nibble instead, e.g. 0x17 gives 7, which maps to "AVC1". Unlisted
			// codes return -1.
			switch(streamId & 15){
				case  2: return DSJUtils.subTypeFromFCC("FLV1");
				case  3: return DSJUtils.subTypeFromFCC("FPS1");
				case  4: return DSJUtils.subTypeFromFCC("FLV4");
				case  5: return DSJUtils.subTypeFromFCC("VP62");
				case  7: return DSJUtils.subTypeFromFCC("AVC1");
			}
		}
		return -1;
	}
}
