/*
 * Picks a concrete header parser for a format code and gives those parsers shared bit-level
 * helpers. createForType maps a format code to a new parser object, and callers then use the query
 * methods (getHeader, parseInt, getIntValues and the rest) with the header and property codes
 * defined here. In this class those query methods return null, -1 or their input unchanged, and
 * the shorter overloads forward to the full (type, data, offset, length) forms. The static helpers
 * read big-endian bit fields, count zero bits, decode unsigned Exp-Golomb codes, test for a 00 00
 * 01 start code and format 100-nanosecond time values. Each instance holds a type and a parser
 * mode.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;

/**
 * 
 * <p>Title: BitstreamParser </p>
 * <p>Description: Parser class for various header formats <br></p>
 * 
 * <p>Most importantly the binary formats of MPEG1/2 and MP3 and TCP/IP header types such as ASF and RTP</p> 
 * 
 */

public class BitstreamParser {
	
	/**
	 * Format codes for createForType. JPEG (15) has no case there, so passing it throws a
	 * DSJException, as any other value without a case does.
	 */
	public final static int MPEG1 	= 1;
	public final static int MPEG2 	= 2;
	public final static int MPA 	= 3;
	public final static int MPEG4 	= 4;
	public final static int AAC 	= 5;
	public final static int QT 		= 6;
	public final static int ASF 	= 7;
	public final static int AVC 	= 8;
	public final static int H264 	= 9;
	public final static int AMF_2 	= 10;
	public final static int AMR 	= 11;
	public final static int FLV 	= 12;
	public final static int JPEG 	= 15;
	public final static int RIFF 	= 20;

	
	/**
	 * RTP shares the value 32 with MPA_PAYLOAD_HDR and MPEG_PACKET below, so a small code's value
	 * alone does not tell which group it belongs to.
	 */
	public final static int RTP 	= 32;
	public final static int DVB_EIT = 48;
	
	
	/**
	 * Type codes for all supported substream parsing/header detection types
	 */
	public final static int MPEG_ES_A 		= 0xc0;
	public final static int MPEG_ES_V 		= 0xe0;
	public final static int MPEG_ECM 		= 0xf0;
	public final static int MPEG_ES_PID 	= 0;
	
	public final static int ES_STR_ID		= 650;
	public final static int ES_LENGTH		= 651;

	
	/**
	 * Type codes for audio header in substream parsing/header detection
	 */
	public final static int MPA_HEADER 		= 30;
	public final static int MPA_HEADER_NC 	= 31;
	public final static int MPA_PAYLOAD_HDR = 32;

	public final static int TS_PKT_LENGTH 	= 40;

	/**
	 * The codes of 500 and above in this class fall in ranges kept for one format each (1000s for
	 * sequence fields, 3000s here, 7100s for ASF and so on), and no two of them share a value. The
	 * small codes below 500 do repeat across groups.
	 */
	public final static int MPA_VERSION		= 3000;
	public final static int MPA_LAYER 		= 3001;
	public final static int MPA_BITRATE		= 3004;
	public final static int MPA_BITRATE_IX 	= 3005;
	public final static int MPA_SAMPLERATE	= 3006;
	public final static int MPA_SAMPLERATE_IX= 3007;
	public final static int MPA_CHANNELS    = 3008;
	public final static int MPA_NUM_CH  	= 3009;
	public final static int MPA_PAD    		= 3010;
	public final static int MPA_FRAMESIZE   = 3011;
	public final static int MPA_MODE_EXT	= 3012;
	public final static int MPA_COPYRIGHT	= 3013;
	public final static int MPA_ORIGINAL	= 3014;
	public final static int MPA_EMPHASIS	= 3015;
	
	
	/**
	 * Type codes for video header in MPEG or demultiplexed MPEG2 TS or PS format 
	 */
	public final static int MPEG_PIC 		= 1;
	/**
	 * These are distinct single bits (1 to 32), so any set of them can be ORed into one int and
	 * each member can still be tested on its own.
	 */
	public final static int MPEG_SEQ 		= 2;
	public final static int MPEG_EXT 		= 4;
	public final static int MPEG_SEQEND 	= 8;
	public final static int MPEG_GOP 		= 16;
	public final static int MPEG_PACKET		= 32;
	
	public final static int SEQ_WIDTH 		= 1000;
	public final static int SEQ_HEIGHT		= 1001;
	public final static int SEQ_AR			= 1002;
	public final static int SEQ_AR_IX 		= 1003;
	public final static int SEQ_FR			= 1004;
	public final static int SEQ_FR_IX		= 1005;
	
	
	
	/**
	 * Type codes for transport stream packets
	 */
	public final static int TS_PKT      = 50;
	public final static int TS_PAT      = 51;
	public final static int TS_PMT      = 52;
	public final static int TS_CA       = 53;
	public final static int TS_SDT      = 54;
	public final static int TS_PES 		= 55;
	
	public final static int TS_SYNC_WIDTH		= 500;
	public final static int TS_PMT_PID 			= 501;
	public final static int TS_PES_PIDS 		= 502;
	public final static int TS_PES_TYPES 		= 503;
	public final static int TS_CRC_32 			= 504;
	public final static int TS_CRC_32_GEN 		= 505;
	
	public final static int TS_PKT_PID 			= 508;
	public final static int TS_PKT_PRG_NR 		= 509;
	public final static int TS_PKT_CLK_REF 		= 510;
	public final static int TS_PMT_PIDS			= 511;
	public final static int TS_PMT_PRG_NRS 		= 512;
	public final static int TS_PMT_CLK_REF 		= 513;
	public final static int TS_ES_PID 			= 520;
	public final static int TS_ES_STREAMTYPE 	= 521;
	public final static int TS_ES_CLK_REF 		= 523;
	
	
	/**
	 * Type codes for MPEG2 program streams
	 */
	public final static int PS_PACK      	= 60;
	public final static int PS_SYS      	= 61;
	public final static int PS_MAP      	= 62;
	
	public final static int PS_MAP_LENGTH		= 620;
	public final static int PS_MAP_CURRNEXT		= 621;
	public final static int PS_MAP_VERSION		= 622;
	public final static int PS_MAP_INFOLENGTH	= 623;
	public final static int PS_MAP_ESMAPSTART	= 624;
	public final static int PS_MAP_ESMAPLENGTH	= 625;
	public final static int PS_MAP_PID			= 626;
	public final static int PS_MAP_STREAMTYPE	= 627;
	
	
	/**
	 * Type codes for entries returned by MPEG4 video header parser
	 */
	public final static int MPEG4_VOSS 		= 1;
	/**
	 * Like the MPEG video codes, these are single bits, from 1 to 128, so any combination fits in
	 * one byte without overlap.
	 */
	public final static int MPEG4_VOSE 		= 2;
	public final static int MPEG4_UD 		= 4;
	public final static int MPEG4_GOV 		= 8;
	public final static int MPEG4_VOL 		= 16;
	public final static int MPEG4_VOP 		= 32;
	public final static int MPEG4_VOS 		= 64;
	public final static int MPEG4_VOSL 		= 128;
	
	public final static int VIDEO_OBJECT_LAYER_ID			= 4300;
	public final static int RANDOM_ACCESSIBLE_VOL			= 4301;
	public final static int VIDEO_OBJECT_TYPE_INDICATION	= 4302;
	public final static int IS_OBJECT_LAYER_IDENTIFIER		= 4303;
	public final static int ASPECT_RATIO_INFO				= 4306;
	public final static int VOL_CONTROL_PARAMETERS			= 4307;
	public final static int VOL_SHAPE						= 4317;
	public final static int VOP_TIME_INCREMENT_RESOLUTION	= 4318;
	
	public final static int FIXED_VOP_RATE					= 4319;
	public final static int FIXED_VOP_TIME_INCREMENT		= 4320;

	public final static int VOL_WIDTH						= 4321;
	public final static int VOL_HEIGHT						= 4322;
	public final static int VOL_LENGTH						= 4323;
	
	public final static int VOP_CODING_TYPE					= 4400;
	public final static int MODULO_TIME_BASE				= 4401;
	public final static int VOP_TIME_INCREMENT				= 4402;

	
	/**
	 * Type codes for entries returned by AAC stream parser
	 */
	public final static int AAC_RTP_AU 		= 1;
	public final static int AAC_ASC 		= 2;
	public final static int AAC_ADTS 		= 3;
	public final static int AU_HL 			= 5100;
	
	public final static int ASC_OBJECT_TYPE 	= 5200;
	public final static int ASC_SAMPLE_RATE_IX 	= 5201;
	public final static int ASC_SAMPLE_RATE		= 5202;
	public final static int ASC_CH_CFG 			= 5203;
	
	public final static int ADTS_OBJECT_TYPE	= 5210;
	public final static int ADTS_ID 			= 5211;
	public final static int ADTS_LAYER 			= 5212;
	public final static int ADTS_PROTECTION		= 5213;
	public final static int ADTS_PROFILE		= 5214;
	public final static int ADTS_SAMPLE_RATE_IX	= 5215;
	public final static int ADTS_SAMPLE_RATE 	= 5216;
	public final static int ADTS_CH_CFG 		= 5217;
	public final static int ADTS_HL 			= 5220;
	
	public final static int LATM_HL 			= 5230;



	
	/**
	 * Type codes for entries returned by ASF parser
	 */
	public final static int ASF_RTP 			= 8;
	public final static int ASF_RTP_EXT 		= 9;
	public final static int ASF_HEADER_OBJECT 	= 10;
	public final static int ASF_HEADER_EXT 		= 11;
	public final static int ASF_FILE_PROPS 		= 12;
	public final static int ASF_CONTENT_DESC 	= 13;
	public final static int ASF_EXT_CONTENT_DESC= 14;
	public final static int ASF_STREAM_PROPS 	= 15;
	public final static int ASF_EXT_STREAM_PROPS= 16;
	public final static int ASF_STREAM_BITRATE 	= 17;
	public final static int ASF_CODEC_LIST 		= 18;
	public final static int ASF_SCRIPT_CMD 		= 19;
	public final static int ASF_MARKER 			= 20;
	public final static int ASF_BITRATE_MUTUAL_EXCL= 21;
	public final static int ASF_ERROR_CORRECTION= 22;
	public final static int ASF_CONTENT_BRANDING= 23;
	public final static int ASF_CONTENT_ENCRYPTION= 24;
	public final static int ASF_EXT_CONTENT_ENC	= 25;
	public final static int ASF_DIGITAL_SIGNATURE= 26;
	public final static int ASF_PADDING 		= 27;
	public final static int ASF_DATA_OBJECT 	= 28;
	
	public final static int ASF_RTP_P			= 7100;
	public final static int ASF_RTP_F			= 7101;
	public final static int ASF_RTP_G			= 7102;
	public final static int ASF_RTP_C			= 7103;
	public final static int ASF_RTP_OBJ_ID		= 7104;
	public final static int ASF_RTP_DPT			= 7105;
	public final static int ASF_RTP_PT			= 7106;
	public final static int ASF_RTP_OIO			= 7107;
	public final static int ASF_RTP_OS			= 7108;

	public final static int ASF_FILE_SIZE 		= 7120;
	public final static int ASF_CR_DATE 		= 7121;
	public final static int ASF_PKT_COUNT 		= 7122;
	public final static int ASF_PLAY_DUR 		= 7123;
	public final static int ASF_SEND_DUR 		= 7124;
	public final static int ASF_PREROLL 		= 7125;
	public final static int ASF_BROADCAST 		= 7126;
	public final static int ASF_CAN_SEEK 		= 7127;
	public final static int ASF_MIN_PKT_SIZE	= 7128;
	public final static int ASF_MAX_PKT_SIZE	= 7129;
	public final static int ASF_MAX_BITRATE		= 7130;
	
	public final static int ASF_TITLE 			= 7140;
	public final static int ASF_AUTHOR 			= 7141;
	public final static int ASF_COPYRIGHT 		= 7142;
	public final static int ASF_DESC 			= 7143;
	public final static int ASF_RATING 			= 7144;
	
	public final static int ASF_STREAM_TYPE 	= 7150;
	public final static int ASF_ERR_CORRECT_TYPE= 7151;
	public final static int ASF_TIME_OFFSET 	= 7152;
	public final static int ASF_TYPE_SPEC_L 	= 7153;
	public final static int ASF_ERR_CORRECT_L 	= 7154;
	public final static int ASF_STREAM_NR 		= 7155;
	public final static int ASF_ENCRYPT_CONT 	= 7156;
	
	public final static int ASF_START_TIME 		= 7160;
	public final static int ASF_END_TIME 		= 7161;
	public final static int ASF_BITRATE 		= 7162;
	public final static int ASF_BUFFER_SIZE 	= 7163;
	public final static int ASF_INIT_FULL 		= 7164;
	public final static int ASF_ALT_BITRATE 	= 7165;
	public final static int ASF_ALT_BUFFER_SIZE	= 7166;
	public final static int ASF_ALT_INIT_FULL	= 7167;
	public final static int ASF_MAX_OBJ_SIZE	= 7168;
	public final static int ASF_RELIABLE		= 7169;
	public final static int ASF_SEEKABLE		= 7170;
	public final static int ASF_NO_CLEAN_POINTS	= 7171;
	public final static int ASF_RESEND_LIVE		= 7172;
	
	public final static int ASF_EXT_STREAM_NR	= 7173;
	public final static int ASF_STREAM_LANG		= 7174;
	public final static int ASF_FRAME_TIME		= 7175;
	public final static int ASF_STREAM_NAME_CNT	= 7176;
	public final static int ASF_PAYLOAD_EXT_SYS_CNT= 7177;
	
	public final static int ASF_HEADER_EXT_DATA	= 7200;
	public final static int ASF_STREAM_PROPS_TSD= 7201;
	public final static int ASF_STREAM_PROPS_ECD= 7202;
	
	
	/**
	 * Type codes for entries returned by QuickTime RTP header parser 
	 */
	public final static int QT_RTP 						= 8;
	public final static int QT_RTP_PAYLOAD_DESC 		= 9;
	public final static int QT_RTP_TLV 					= 10;
	public final static int QT_RTP_SSINFO 				= 11;
	
	public final static int QT_RTP_VER 					= 6800;
	public final static int QT_RTP_PCK 					= 6801;
	public final static int QT_RTP_S 					= 6802;
	public final static int QT_RTP_Q 					= 6803;
	public final static int QT_RTP_L 					= 6804;
	public final static int QT_RTP_D 					= 6805;
	public final static int QT_RTP_PAYLOAD_ID 			= 6806;
	public final static int QT_RTP_K 					= 6807;
	public final static int QT_RTP_F 					= 6808;
	public final static int QT_RTP_A 					= 6809;
	public final static int QT_RTP_Z 					= 6810;
	public final static int QT_RTP_PAYLOAD_DL 			= 6811;
	public final static int QT_RTP_TLV_LENGTH	 		= 6812;
	public final static int QT_RTP_SSINFO_LENGTH 		= 6813;
	
	public final static int QT_RTP_PL_FCC 				= 6900;
	public final static int QT_RTP_PL_TSC 				= 6901;
	
	public final static int QT_RTP_TR_FCC 				= 6910;
	public final static int QT_RTP_TR_ID 				= 6920;
	public final static int QT_RTP_VTR_WIDTH 			= 6921;
	public final static int QT_RTP_VTR_HEIGHT 			= 6922;
	
	public final static int QT_RTP_ATR_CH 				= 6930;
	public final static int QT_RTP_ATR_SIZE 			= 6931;
	public final static int QT_RTP_ATR_RATE 			= 6932;

	/**
	 * Type codes for H.264 NAL unit types
	 */

	public final static int AVC_NAL_NON_IDR 		= 0x01;
	/**
	 * These hold raw NAL unit type numbers rather than codes from a private range. In decimal,
	 * 0x18, 0x19 and 0x1c are 24, 25 and 28.
	 */
	public final static int AVC_NAL_IDR 			= 0x05;
	public final static int AVC_NAL_SEI 			= 0x06;
	public final static int AVC_NAL_SPS 			= 0x07;
	public final static int AVC_NAL_PPS 			= 0x08;
	public final static int AVC_NAL_STAP_A 			= 0x18;
	public final static int AVC_NAL_STAP_B 			= 0x19;
	public final static int AVC_NAL_FU_A 			= 0x1c;
	
	/**
	 * Header selectors for H.264 in the 100s, kept apart from the raw NAL type numbers above so
	 * the two sets never share a value.
	 */
	public final static int AVC_C 					= 101;
	public final static int AVC_NAL_HEADER 			= 102;
	public final static int AVC_NAL_UNIT 			= 103;
	public final static int AVC_SPS 				= 104;
	public final static int AVC_SPS_PPS 			= 105;
	public final static int AVC_SPS_PPS_LP 			= 106;
	public final static int AVC_SPS_PPS_LPC 		= 107;
	
	/**
	 * Type codes for H.264 NAL unit parsing / generation
	 */
	public final static int AVC_NAL_NRI 					= 8000;
	public final static int AVC_NAL_TYPE 					= 8001;
	public final static int AVC_NAL_POS 					= 8002;
	
	public final static int AVC_C_VERSION 					= 8010;
	public final static int AVC_C_PROFILE 					= 8011;
	public final static int AVC_C_PR_COMP 					= 8012;
	public final static int AVC_C_LEVEL 					= 8013;
	public final static int AVC_C_NALU_LS 					= 8014;
	public final static int EMUL_PREV_BIT					= 8020;
	
	public final static int AVC_WIDTH_MBS 					= 8035;
	public final static int AVC_HEIGHT_MBS 					= 8036;
	public final static int AVC_FRAME_MBS_ONLY 				= 8037;
	public final static int AVC_SAR_WIDTH					= 8038;
	public final static int AVC_SAR_HEIGHT 					= 8039;
	public final static int AVC_UNITS_TICK 					= 8043;
	public final static int AVC_TIME_SCALE 					= 8044;
	public final static int AVC_FRAME_RATE 					= 8045;
	public final static int AVC_MAX_KBPS 					= 8050;
	public final static int AVC_AVG_KBPS					= 8051;
	public final static int AVC_VUI_ASP_IDC					= 8060;

	
	/**
	 * Type codes for RTP and RTCP header parser
	 */
	public final static int RTP_HEADER 					= 1;
	public final static int RTCP 						= 2;
	
	public final static int RTP_PAD 					= 32000;
	public final static int RTP_CC 						= 32001;
	public final static int RTP_MARKER 					= 32002;
	public final static int RTP_PAYLOAD 				= 32003;
	public final static int RTP_SEQ_NR 					= 32004;
	public final static int RTP_TIME 					= 32005;
	public final static int RTP_SSRC 					= 32006;
	public final static int RTCP_TYPE 					= 32007;
	public final static int RTCP_LENGTH 				= 32008;
	public final static int RTCP_SSRC_I 				= 32009;
	public final static int RTCP_NTP_M_I 				= 32010;
	public final static int RTCP_NTP_L_I 				= 32011;
	public final static int RTCP_RTP_TIME_I 			= 32012;
	public final static int RTCP_PCNT 					= 32013;
	public final static int RTCP_BCNT 					= 32014;
	
	public final static int RTCP_SSRC_L 				= 32015;
	public final static int RTCP_NTP_M_L 				= 32016;
	public final static int RTCP_NTP_L_L 				= 32017;
	public final static int RTCP_RTP_TIME_L 			= 32018;
	
	/**
	 * Type codes for AMR NB/WB header parser
	 */
	public final static int AMR_CMR_H 					= 10;
	public final static int AMR_TOC		 				= 11;
	
	public final static int AMR_CMR_V 					= 10000;
	public final static int AMR_F		 				= 10001;
	public final static int AMR_FT						= 10002;
	public final static int AMR_Q						= 10003;
	
	/**
	 * Type codes for FLV body header parser
	 */
	public final static int FLV_HEADER 					= 12;
	public final static int FLV_TAG 					= 13;
	public final static int FLV_DATA 					= 14;
	
	public final static int FLV_HEADER_VERSION 			= 12000;
	public final static int FLV_HEADER_AUDIO		 	= 12001;
	public final static int FLV_HEADER_VIDEO			= 12002;
	public final static int FLV_HEADER_OFFSET			= 12003;
	
	public final static int FLV_TAG_TYPE				= 12010;
	public final static int FLV_TAG_SIZE				= 12011;
	public final static int FLV_TAG_TIME				= 12012;
	public final static int FLV_TAG_EXT_TIME			= 12013;
	public final static int FLV_TAG_STR_ID				= 12014;
	
	public final static int FLV_DATA_PREV_TAG_SIZE		= 12020;

	/**
	 * SWF_DATE has the value 11, the same as AMR and AMR_TOC.
	 */
	public final static int SWF_DATE		 			= 11;
	public final static int AMF_OBJ_LENGTH				= 12030;
	
	/**
	 * Type codes for RIFF container file header parser
	 */
	public final static int RIFF_LIST  					= 13000;
	public final static int AVI_AVIH	 				= 13002;
	public final static int AVI_STRH	 				= 13003;
	public final static int AVI_STRF	 				= 13004;
	public final static int AVI_STRD	 				= 13005;
	public final static int AVI_INFO 					= 13006;
	public final static int AVI_JUNK  					= 13007;
	
	public final static int AVI_MSEC_FR  				= 13010;
	public final static int AVI_MAX_BYTES 				= 13011;
	public final static int AVI_FLAGS	 				= 13012;
	public final static int AVI_TOTAL_FR 				= 13013;
	public final static int AVI_INIT_FR 				= 13014;
	public final static int AVI_NUM_STREAMS 			= 13015;
	public final static int AVI_BUF_SIZE 				= 13016;
	public final static int AVI_WIDTH 					= 13017;
	public final static int AVI_HEIGHT 					= 13018;
	
	public final static int AVI_SCALE 					= 13019;
	public final static int AVI_RATE 					= 13020;
	public final static int AVI_START 					= 13021;
	public final static int AVI_LENGTH 					= 13022;
	public final static int AVI_FCC_TYPE 				= 13023;
	public final static int AVI_FCC_HANDLER 			= 13024;
	public final static int AVI_QUALITY 				= 13025;
	public final static int AVI_SAMPLE_SIZE 			= 13026;

	
	public final static int PM_STREAM 					= 0;
	public final static int PM_PACKET 					= 1;
	
	/**
	 * Type codes for EIT parser
	 */
	public final static int EIT_ATS_NN 					= 14000;
	public final static int EIT_OTS_NN 					= 14001;
	public final static int EIT_ATS_ESI 				= 14002;
	public final static int EIT_OTS_ESI 				= 14003;
	
	public final static int EIT_SECT_LENGTH				= 14100;
	public final static int EIT_SERVICE_ID				= 14101;
	public final static int EIT_VER_NR					= 14102;
	public final static int EIT_CN_IND					= 14103;
	public final static int EIT_TSID					= 14105;
	public final static int EIT_ONID					= 14106;
	public final static int EIT_EVENT_ID				= 14110;
	
	
	/**
	 * Variables
	 */
	int type;
	/**
	 * Per-instance state. Nothing in this class assigns type, so getType returns 0 unless a
	 * subclass sets it. parserMode starts at 0, equal to PM_STREAM, until setParserMode changes
	 * it.
	 */
	int parserMode;
	
	/**
	 * Package-private, so only code in this package can create or extend this class directly.
	 * Outside code gets its instances from createForType.
	 */
	BitstreamParser () {}
	
	/**
	 * Static Constructor
	 * @param type int
	 * @return BitstreamParser
	 */
	public static BitstreamParser createForType(int type) {
		// Some codes share one parser: MPEG1 and MPEG2 both get a TransportStreamParser, and AVC
		// and H264 both get an H264HeaderParser. AMF_2 gets a NullHeaderParser. Each call builds a
		// new object, so two callers never share parser state through this method.
		switch (type) {
			case MPEG1:
			case MPEG2:
				return new TransportStreamParser();
			case MPA:
				return new MpegAudioParser();
			case MPEG4:
				return new Mpeg4VideoParser();
			case AAC:
				return new AacParser();
			case QT:
				return new QtRtpParser();
			case RTP:
				return new RtpRtcpParser();
			case ASF:
				return new AsfHeaderParser();
			case AVC:
			case H264:
				return new H264HeaderParser();
			case AMF_2:
				return new NullHeaderParser();
			case DVB_EIT:
				return new DvbEitParser();
			case AMR:
				return new AmrParser();
			case FLV:
				return new FlvParser();
			case RIFF:
				return new AviHeaderParser();
			default:
				// Thrown with no throws clause, so DSJException must be unchecked. An unknown code
				// fails here at once and never yields null.
				throw new DSJException("BitstreamParser - undefined type", DSJException.E_UNDEFINED);
		}
	}
	
	/**
	 *  Reads len bits (most significant first) starting at bit position offset
	 */
	static int getBits2(byte[] in, int offset, int len) {
		try {
			// This is the index of the byte holding the first wanted bit. Its bits before offset %
			// 8 are dropped later by the shift.
			int bidx = offset / 8;
			// tb is the number of bytes read: (offset%8 + len)/8, rounded up. For offset 3 and
			// len 4 that is 1 byte; for offset 8 and len 16 it is 2 bytes.
			int tb = (offset % 8 + len + 7) / 8;
			
			int data = 0;
			// Packs the tb bytes big-endian, so the first byte goes highest. With tb = 2 the
			// result is in[bidx] << 8 | in[bidx+1]. The & 0xff stops bytes of 0x80 and up from
			// sign-extending over the higher bits. The shifts stay below 32 only while offset % 8
			// + len is at most 32.
			for (int i = 0, j = tb-1; i < tb; i++, j--) {
				data = data | ((((int)in[bidx + i]) & 0xff) << (j << 3));
			}
			// Drops the bits after the field. Example: byte 0xB6 (10110110), offset 3, len 4 gives
			// tb = 1, and the shift is 8 - 7 = 1, so 182 >> 1 = 91 (1011011).
			data = data >> (8 * tb - (len + (offset % 8)));
			// Builds a mask of the len lowest bits. For len 4 that is 15, so 91 & 15 = 11 (1011),
			// which is bits 3 to 6 of 10110110 counted from the most significant bit. For len 0
			// the mask is 0 and the result is 0.
			int mask = 0;
			for (int i = 0; i < len; i++) {
				mask = mask | (1 << i);
			}
			return data & mask;
		} catch (Exception e) {
			// Reading past the array, or with a negative offset, ends up here. For len below 32
			// the masked result is never negative, so -1 marks this failure.
			System.err.println("getBits(..), attempt to read beyond array length");
			return -1;
		}
	}
	
	/**
	 *  Counts the number of leading zeros in binary data
	 *  @param data the binary data
	 *  @param offset start bit offset
	 */
	final int countLeadingZeros (byte[] data, int offset) {
		// Reads one bit at a time through getBits2 and counts zeros until a bit is not 0.
		int ctr = 0;
		int bit = getBits2(data, offset++, 1);

		// The loop also ends when getBits2 returns -1 at the end of the array. So an all-zero tail
		// yields the number of zeros left, after one error line on stderr.
		while (bit == 0) {
			ctr++;
			bit = getBits2(data, offset++, 1);
		}
		return ctr;
	}
	
	final int readExpGolomb (byte[] data, int offset) {
		// Example: bits 00101 give zeros = 2, then the 2 bits after the 1 bit read as 01 = 1, so
		// the result is 3 + 1 = 4. With zeros = 0, getBits2 is called with len 0 and its zero mask
		// gives 0, so a lone 1 bit decodes to 0.
		int zeros = countLeadingZeros(data, offset);
		int bits = getBits2(data, offset + zeros + 1, zeros);
		
		return ((1 << zeros) - 1) + bits;
	}

	
	/**
	 * Returns a header of specified type from an array containing a stream header
	 * @param type int
	 * @param data byte[] data to parse
	 * @param offset int start point
	 * @param length int length of block to search through
	 * @return byte[]
	 */
	public byte[] getHeader(int type, byte[] data, int offset, int length) { return null; }
	
	/**
	 * @see #getHeader(int, byte[], int, int)
	 * @param type int
	 * @param data byte[]
	 * @param offset int
	 * @return byte[]
	 */
	public byte[] getHeader(int type, byte[] data, int offset) {
		// Passes data.length as the length, not data.length - offset, so the length argument
		// always covers the whole array. A null data array throws a NullPointerException here.
		return getHeader(type, data, offset, data.length);
	}
	
	/**
	 * @see #getHeader(int, byte[], int, int)
	 * @param type int
	 * @param data byte[]
	 * @return byte[]
	 */
	public byte[] getHeader(int type, byte[] data) { return getHeader(type, data, 0); }
	
	
	/**
	 * In this class, getHeaders, getNextHeaderStart and the parse methods below return null or -1.
	 * The objects from createForType are subclasses, so they can override these.
	 */
	public byte[][] getHeaders(int type, byte[] data) { return null; }
	
	public int getNextHeaderStart(int type, final byte[] data, int from, int length) { return -1; }
	
	
	/**
	 * Short form: an offset of 0 and the whole array's length.
	 */
	public int parseInt(int type, byte[] data, int property) { return parseInt(type, data, 0, data.length, property); }
	
	public int parseInt(int type, byte[] data, int offset, int length, int property) { return -1; }
	
	public long parseLong(int type, byte[] data, int offset, int length, int property) { return -1; }
	
	public String parseString(int type, byte[] data, int offset, int length, int property) { return null; }

	public Object parseObject(int type, byte[] data, int offset, int length, int property) { return null; }
	
	/**
	 * @param data byte[]
	 * @param property int
	 * @return int[]
	 */
	public int[] getIntValues(int type, byte[] data, int property) {
		// Like parseInt above, this forwards with offset 0 and data.length as the length.
		return getIntValues(type, data, 0, data.length, property);
	}
	
	
	public int[] getIntValues(int type, byte[] data, int offset, int length, int property) { return null; }
	
	/**
	 * @param data byte[]
	 * @param property int
	 * @return byte[]
	 */
	public byte[] getArrayField(int type, byte[] data, int property) { return null; }
	
	/**
	 * Here values comes back unchanged and save, offset and property are not read, so a caller's
	 * prefilled array survives as it was.
	 */
	public int[] fillValues(int type, byte[] data, int offset, int save, int property, final int[] values) { return values; }
	
	/**
	 * Stores the mode in parserMode, which getParserMode reads back. No other method here reads
	 * it.
	 */
	public void setParserMode(int mode) { parserMode = mode; };
	
	public int getParserMode() { return parserMode; };
	
	/**
	 * Does nothing in this class.
	 */
	public void setParserParameter(int type, int property) { }
	
	public int getType() { return type; }

	/** numBits bits from the bit offset on, the most significant bit of each byte first. */
	static int getBits(byte[] data, int bitOffset, int numBits) {
		// Same bit order as getBits2, but delegates to DSJUtils.getBits. The *2 helpers above and
		// these static helpers form two separate reading paths.
		return DSJUtils.getBits(data, bitOffset, numBits);
	}

	/** The number of 0 bits from the bit offset up to the next 1 bit. */
	static int leadingZeros(byte[] data, int bitOffset) {
		// Stops only when getBits returns something other than 0. What happens past the array's
		// end depends on DSJUtils.getBits.
		int n = 0;
		while (getBits(data, bitOffset + n, 1) == 0) {
			n++;
		}
		return n;
	}

	/**
	 * An unsigned Exp-Golomb code at the bit offset: n leading 0 bits, a 1 bit, then n bits of
	 * value; the code takes 2n + 1 bits and stands for 2^n - 1 + value.
	 */
	static int readUE(byte[] data, int bitOffset) {
		int n = leadingZeros(data, bitOffset);
		// The n == 0 branch skips the value read, so a lone 1 bit gives 0 without calling getBits.
		// Example: bits 00101 give n = 2 and value 01 = 1, so (1 << 2) - 1 + 1 = 4. Unlike
		// readExpGolomb, this is static and reads through DSJUtils.
		return (1 << n) - 1 + (n == 0 ? 0 : getBits(data, bitOffset + n + 1, n));
	}

	static boolean hasStartCode(byte[] data, int here) {
		// Three bytes must fit from here on. For an array of length 5, here = 2 checks bytes 2 to
		// 4, while here = 3 returns false without reading. A negative here also returns false.
		if ((here < 0) || (here > data.length-3)) return false;
		// Any of the three bytes failing its check (0, 0, then 1) rejects the position.
		if ((data[here] != 0) || (data[here+1] != 0) || (data[here+2] != 1)) return false; 
		return true;
	}
	
	/**
	 * Returns a formatted HH:MM:SS:MSSuSSu string from a time value in <i>REFERENCE TIME</i>
	 * @param dur
	 * @return formatted string
	 */
	static String formatTimestamp(final long dur) {
		// t is in milliseconds, since dividing dur by 10000 and then by 3600000 gives hours. So
		// dur counts 100-nanosecond units.
		long t = dur / 10000;
		int h = (int)(t / 3600000);
		int m = (int)((t / 60000) % 60);
		int s = (int)((t%60000)/1000);
		// This takes the part below one second, still in 100-nanosecond units (0 to 9999999), not
		// milliseconds. The long widens to float, so Math.round returns an int.
		int ms = Math.round(dur%10000000);
		
		// Example: dur 37512345678 gives t = 3751234, h = 1, m = 62 % 60 = 2, s = 31234 / 1000 =
		// 31 and ms = 2345678, so the result is "1:2:31:2345678". Fields are not zero-padded, and
		// a negative dur gives negative fields.
		return new StringBuffer().append(h).append(":").append(m).append(":").append(s).append(":").append(ms).toString();
	}
}
