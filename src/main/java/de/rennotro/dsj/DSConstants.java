package de.rennotro.dsj;

/** Various static constants used throughout DSJ.
 */
public class DSConstants {

	/** Stream type. */
	public static final int VIDEO = 0,
	/** Stream type. */
							AUDIO = 1;

	// DirectShow NotificationCodes
	/** Event code. Delivered when playback or processing has reached its end per default settings */
	public final static int EC_COMPLETE = 1,
	/** Event code. Delivered when playback or processing was stopped as result of some user interaction. */
							EC_USERABORT = EC_COMPLETE+1,
	/** Event code. Delivered when playback or processing was stopped due to some error. */
							EC_ERRORABORT = EC_USERABORT+1,
							EC_TIME = EC_ERRORABORT+1,
	/** Event code. Delivered when playback or processing requires the output to be repainted. */
							EC_REPAINT = EC_TIME+1,	
							EC_STREAM_ERROR_STOPPED = EC_REPAINT+1,
							EC_STREAM_ERROR_STILLPLAYING = EC_STREAM_ERROR_STOPPED+1,
							EC_ERROR_STILLPLAYING = EC_STREAM_ERROR_STILLPLAYING+1,
							EC_PALETTE_CHANGED = EC_ERROR_STILLPLAYING+1,
							EC_VIDEO_SIZE_CHANGED = EC_PALETTE_CHANGED+1,
							EC_QUALITY_CHANGE = EC_VIDEO_SIZE_CHANGED+1,	
							EC_SHUTTING_DOWN = EC_QUALITY_CHANGE+1,
							EC_CLOCK_CHANGED = EC_SHUTTING_DOWN+1,
							EC_PAUSED = EC_CLOCK_CHANGED+1,
							EC_OPENING_FILE = EC_PAUSED+2,
							EC_BUFFERING_DATA = EC_OPENING_FILE+1,
	/** Event code. Delivered when the fullscreen display mode has been lost.*/
							EC_FULLSCREEN_LOST = EC_BUFFERING_DATA+1,
							EC_ACTIVATE = EC_FULLSCREEN_LOST+1,
							EC_NEED_RESTART = EC_ACTIVATE+1,
							EC_WINDOW_DESTROYED = EC_NEED_RESTART+1,
							EC_DISPLAY_CHANGED = EC_WINDOW_DESTROYED+1,
							EC_STARVATION 	 = EC_DISPLAY_CHANGED +1,
							EC_OLE_EVENT 	 = EC_STARVATION +1,
							EC_NOTIFY_WINDOW = EC_OLE_EVENT +1,
							EC_STREAM_CONTROL_STOPPED = EC_NOTIFY_WINDOW +1,
							EC_STREAM_CONTROL_STARTED = EC_STREAM_CONTROL_STOPPED +1,
							EC_END_OF_SEGMENT = EC_STREAM_CONTROL_STARTED +1,
							EC_SEGMENT_STARTED = EC_END_OF_SEGMENT +1,
							EC_LENGTH_CHANGED = EC_SEGMENT_STARTED +1,
							EC_DEVICE_LOST = EC_LENGTH_CHANGED +1,
							EC_STEP_COMPLETE = EC_DEVICE_LOST +5,
							EC_TIMECODE_AVAILABLE = EC_STEP_COMPLETE +12,
							EC_EXTDEVICE_MODE_CHANGE = EC_TIMECODE_AVAILABLE +1,
							EC_GRAPH_CHANGED =  EC_EXTDEVICE_MODE_CHANGE  +31,
							EC_CLOCK_UNSET = EC_GRAPH_CHANGED +1,
							EC_VMR_RENDERDEVICE_SET = EC_CLOCK_UNSET +2,
							EC_VMR_SURFACE_FLIPPED = EC_VMR_RENDERDEVICE_SET +1,
							EC_VMR_RECONNECTION_FAILED = EC_VMR_SURFACE_FLIPPED +1,
							EC_PREPROCESS_COMPLETE = EC_VMR_RECONNECTION_FAILED +1,

							STREAMBUFFER_EC_TIMEHOLE = 806, 
							STREAMBUFFER_EC_STALE_DATA_READ	= STREAMBUFFER_EC_TIMEHOLE + 1,
							STREAMBUFFER_EC_STALE_FILE_DELETED = STREAMBUFFER_EC_STALE_DATA_READ +1,
							STREAMBUFFER_EC_CONTENT_BECOMING_STALE = STREAMBUFFER_EC_STALE_FILE_DELETED +1,
							STREAMBUFFER_EC_WRITE_FAILURE = STREAMBUFFER_EC_CONTENT_BECOMING_STALE +1,
							STREAMBUFFER_EC_READ_FAILURE = STREAMBUFFER_EC_WRITE_FAILURE +1,
							STREAMBUFFER_EC_RATE_CHANGED = STREAMBUFFER_EC_READ_FAILURE  +1,
							
							// DVD events
							EC_DVD_DOMAIN_CHANGE			 	= 257,
							EC_DVD_TITLE_CHANGE				 	= EC_DVD_DOMAIN_CHANGE			 +1,
							EC_DVD_CHAPTER_START			 	= EC_DVD_TITLE_CHANGE			 +1,
							EC_DVD_AUDIO_STREAM_CHANGE		 	= EC_DVD_CHAPTER_START			 +1,
							EC_DVD_SUBPICTURE_STREAM_CHANGE	 	= EC_DVD_AUDIO_STREAM_CHANGE		 +1,
							EC_DVD_ANGLE_CHANGE				= EC_DVD_SUBPICTURE_STREAM_CHANGE	+1,
							EC_DVD_BUTTON_CHANGE			 	= EC_DVD_ANGLE_CHANGE				+1,
							EC_DVD_VALID_UOPS_CHANGE		 	= EC_DVD_BUTTON_CHANGE			 +1,
							EC_DVD_STILL_ON					= EC_DVD_VALID_UOPS_CHANGE		 +1,
							EC_DVD_STILL_OFF				 	= EC_DVD_STILL_ON					+1,
							EC_DVD_CURRENT_TIME				 = EC_DVD_STILL_OFF				 	+1,
							EC_DVD_ERROR					 	= EC_DVD_CURRENT_TIME			 	+1,
							EC_DVD_WARNING					 	= EC_DVD_ERROR					 	+1,
							EC_DVD_CHAPTER_AUTOSTOP			= EC_DVD_WARNING					+1,
							EC_DVD_NO_FP_PGC					= EC_DVD_CHAPTER_AUTOSTOP			+1,
							EC_DVD_PLAYBACK_RATE_CHANGE		= EC_DVD_NO_FP_PGC					+1,
							EC_DVD_PARENTAL_LEVEL_CHANGE		= EC_DVD_PLAYBACK_RATE_CHANGE		+1,
							EC_DVD_PLAYBACK_STOPPED			= EC_DVD_PARENTAL_LEVEL_CHANGE	+1,
							EC_DVD_ANGLES_AVAILABLE			= EC_DVD_PLAYBACK_STOPPED			+1,
							EC_DVD_PLAYPERIOD_AUTOSTOP		= EC_DVD_ANGLES_AVAILABLE			+1,
							EC_DVD_BUTTON_AUTO_ACTIVATED		= EC_DVD_PLAYPERIOD_AUTOSTOP		+1,
							EC_DVD_CMD_START				= EC_DVD_BUTTON_AUTO_ACTIVATED	+1,	
							EC_DVD_CMD_END					= EC_DVD_CMD_START				 	+1,
							EC_DVD_DISC_EJECTED				= EC_DVD_CMD_END					+1,
							EC_DVD_DISC_INSERTED			 	= EC_DVD_DISC_EJECTED				+1,
							EC_DVD_CURRENT_HMSF_TIME			= EC_DVD_DISC_INSERTED			 	+1,
							EC_DVD_KARAOKE_MODE				= EC_DVD_CURRENT_HMSF_TIME		+1,
							
							EC_SNDDEV_IN_ERROR                = 512,
							EC_SNDDEV_OUT_ERROR               = EC_SNDDEV_IN_ERROR + 1,
							
							// WMT Event Types
							EC_WMT_EVENT_BASE                    = 0x0251,
							EC_WMT_INDEX_EVENT	=	0x251 ,
							EC_WMT_EVENT	=	0x252 , 
							// Graph builder events
							EC_BUILT                     = 0x300,
							EC_UNBUILT                   = EC_BUILT + 1;

	
	
	/** Seeking capabilities. Bitmask field. Can seek to an absolute position within the stream.
	<br> {@link DSConstants AM_SEEKING}._CanSeekAbsolute */
	public static final int AM_SEEKING_CanSeekAbsolute = 	0x00000001,
	/** Seeking capabilities. Bitmask field. Can seek forwards. <br> {@link DSConstants AM_SEEKING}._CanSeekForwards */
							AM_SEEKING_CanSeekForwards =	0x00000002,
	/** Seeking capabilities. Bitmask field. Can seek backwards. <br> {@link DSConstants AM_SEEKING}._CanSeekBackwards */
							AM_SEEKING_CanSeekBackwards =	0x00000004,
	/** Seeking capabilities. Bitmask field. Provides current position information. <br> {@link DSConstants AM_SEEKING}._CanGetCurrentPos */
							AM_SEEKING_CanGetCurrentPos =	0x00000008,
	/** Seeking capabilities. Bitmask field. Provides stop position information. <br> {@link DSConstants AM_SEEKING}._CanGetStopPos */
							AM_SEEKING_CanGetStopPos =		0x00000010,
	/** Seeking capabilities. Bitmask field. Provides duration information. <br> {@link DSConstants AM_SEEKING}._CanGetDuration */
							AM_SEEKING_CanGetDuration =	0x00000020;
	/** Seeking capabilities. Bitmask field. Can play backwards. <br> {@link DSConstants AM_SEEKING}._CanPlayBackwards */
	public static final int AM_SEEKING_CanPlayBackwards =	0x00000040,
	/** Seeking capabilities. Bitmask field. Can do segments. <br> {@link DSConstants AM_SEEKING}._CanDoSegments */
							AM_SEEKING_CanDoSegments =	0x00000080;
	
	// media recording modes
	/** Recording mode. No interleaving.<br>
	* {@link DSConstants }.INTERLEAVE_NONE.
	*/
	public static final int INTERLEAVE_NONE = 0x00000000,
	/** Recording mode. Capture interleaving.<br>
	* {@link DSConstants }.INTERLEAVE_CAPTURE.
	*/
							INTERLEAVE_CAPTURE = 0x00000001,
	/**	 Recording mode. Full interleaving. <br>
	* {@link DSConstants }.INTERLEAVE_FULL
	*/
							INTERLEAVE_FULL = 0x00000002,
	/**	 Recording mode. No interleaving, buffered. <br>
	* {@link DSConstants }.INTERLEAVE_NONE_BUFFERED
	*/
							INTERLEAVE_NONE_BUFFERED = 0x00000003;

	
	
	// Constants used to describe media
	
	/** Media type identifier. Unknown media type. <br>
	*/
	public static final int UNKNOWN = 000,
	/** Media type identifier. RGB8 image (256 color map). <br>
	*/
							RGB8 			= 0x00000001,
	/** Media type identifier. RGB565 image. <br>
	*/
							RGB565 		= 0x00000002,
	/** Media type identifier. RGB555 image. <br>
	*/
							RGB555 		= 0x00000003,
	/** Media type identifier. RGB24 image.<br>
	*/
							RGB24 			= 0x00000004,
	/** Media type identifier. RGB32 image. <br>
	*/
							RGB32 			= 0x00000005,
	/** Media type identifier. A: Alpha RGB32.<br>
	*/
							ARGB32 			= 0x00000006,
	/** Media type identifier. AYUV image. <br>
	*/
							AYUV			= 0x00000007,
	/** Media type identifier. UYVY image. <br>
	*/
							UYVY 			= 0x00000008,
	/** Media type identifier. Y411 image. <br>
	*/
							Y411 			= 0x00000009,
	/** Media type identifier. Y41P image. <br>
	*/
							Y41P 			= 0x0000000a,
	/** Media type identifier. Y211 image. <br>
	*/
							Y211 			= 0x0000000b,
	/** Media type identifier. YUY2 image. <br>
	*/
							YUY2 			= 0x0000000c,
	/** Media type identifier. YVYU image. <br>
	*/
							YVYU 			= 0x0000000d,
	/** Media type identifier. YUYV image. <br>
	*/
							YUYV 			= 0x0000000e,
	/** Media type identifier. DV format. <br>*/
							dvsl 			= 0x0000000f,
	/** Media type identifier. DV standard format. <br>*/
							dvsd 			= 0x00000010,
	/** Media type identifier. DV high definition format. <br>*/
							dvhd 			= 0x00000011,
	/** Media type identifier. DV format (25MBPS). <br>
	*/
							dv25 			= 0x00000012,
	/** Media type identifier. DV format (50MBPS). <br>
	*/
							dv50 			= 0x00000013,
	/** Media type identifier. DV format. <br>
	*/
							dvh1 			= 0x00000014,
	/** Media type identifier. Audio Video Interleaved. <br> */
							AVI 			= 0x00000015,
	/** Media type identifier. Advanced system format.<br> */
							ASF 			= 0x00000016,
	/** Media type identifier. Motion JPEG image.<br>
	*/
							MJPG 			= 0x00000019,
	/** Media type identifier. I420 image.<br>
	*/
							I420 			= 0x0000001e,
	/** Media type identifier. MPEG1 system stream.<br>
	*/
							MPEG1System	= 0x00000028,
	/** Media type identifier. MPEG1 VideoCD stream.<br>
	*/
							MPEG1VideoCD	= 0x00000029,
	/** Media type identifier. MPEG1 packet.<br>
	*/
							MPEG1Packet 	= 0x0000002a,
	/** Media type identifier. MPEG1 payload.<br>
	*/
							MPEG1Payload 	= 0x0000002b,
	/** Media type identifier. MPEG1 video.<br>
	*/
							MPEG1Video 		= 0x0000002c,
	/** Media type identifier. MPEG1 audio.<br>
	*/
							MPEG1Audio 		= 0x0000002d,
	/** Media type identifier. MPEG1 audio payload.<br>
	*/
							MPEG1AudioPayload = 0x0000002e,
	/** Media type identifier. MPEG2 video.<br>
	*/
							MPEG2_VIDEO 	= 0x0000003c,
	/** Media type identifier. Dolby AC3 audio.<br>
	*/
							DOLBY_AC3=0x0000003d,
	/** Media type identifier. Audio Mpeg2 .<br>
	*/
							MPEG2_AUDIO 	= 0x0000003e,
	/** Media type identifier. DVD LPCM audio.<br>
	*/
							DVD_LPCM_AUDIO	= 0x0000003f,
	/** Media type identifier. PCM audio.<br>
	*/
							PCM 			= 0x00000064,
							PCMAudioObsolete = 0x00000065,
							MPEG1_Audio_packet=0x00000066,
							MPEG1_Audio_Payload=0x00000067,
							MPEG2_audio_data 	=0x00000068,
							DVD_audio_data = 0x00000069,
							DRM_Audio = 0x0000006b,
							DOLBY_AC3_SPDIF=0x0000006e,
							RAW_SPORT=0x0000006f,
							SPDIF_TAG_241h=0x00000070,
							MPEG2Video= 0x00000078,
							ATSC_SI= 0x00000079,
							DVB_SI= 0x0000007a,
							MPEG2_PROGRAM= 0x0000007c,
							MPEG2_TRANSPORT= 0x0000007d,
							MPEG2_SECTIONS= 0x0000007e,
							MPEG2_PES= 0x0000007f ,
							MPEG2_DATA = 0x00000080,
							BDA_MPEG2_TS = 0x00000082,
							NONE = 0x0000008c,
							WM_MPEG2Video = 0x00000096,
							WM_Script	=	0x00000097,
							WM_VideoInfo	=	0x00000098,
							WM_WaveFormatEx	=	0x00000099,
							WM_WebStream	=	0x0000009a,
							WM_ACELPnet	=	0x0000009b,
							WM_Base	=	0x0000009c,
							WM_DRM=	0x0000009d,
							WM_MP3=	0x0000009e,
							WM_MP43= 0x0000009f,
							WM_MP4S= 0x000000a0,
							WM_M4S2= 0x000000a1,
							WM_P422= 0x000000a2,
							WM_MPEG2_VIDEO= 0x000000a3,
							WM_MSS1= 0x000000a4,
							WM_MSS2= 0x000000a5,
							WM_PCM=0x000000a6,
							WM_WMAudio_Lossless=0x000000a8,
							WM_WMAudioV2=0x000000a9,
							WM_WMAudioV7=0x000000aa,
							WM_WMAudioV8=0x000000ab,
							WM_WMAudioV9=0x000000ac,
							WM_WMSP1=0x000000ad,
							WM_WMV1=0x000000ae,
							WM_WMV2=0x000000af,
							WM_WMV3=0x000000b0,
							WM_WMVA=0x000000b1,
							WM_WMVP=0x000000b2,
							WM_WVP2=0x000000b3,
							WMMEDIATYPE_Audio=0x000000b4,
							WMMEDIATYPE_FileTransfer=0x000000b5,
							WMMEDIATYPE_Image=0x000000b6,
							WMMEDIATYPE_Script=0x000000b7,
							WMMEDIATYPE_Text=0x000000b8,
							WMMEDIATYPE_Video=0x000000b9,
							WMSCRIPTTYPE_TwoStrings=0x000000ba,
						
							
							ogg = 0x000000fa,
							theora = 0x000000fb,
							vorbis = 0x000000fc,
							AAC	= 0x000000ff,
							MP4A=0x00000100,
							mp4V=0x00000104,
							RV40=0x00000109,
							XVID=0x0000010a,
							FLV=0x0000010b;
	
	// MPEG recording profiles
	public static final int MPEG2Profile_Simple = 1;
	/**
	 * The profile values run 1 to 5 in ascending order and are plain ordinals, not bit flags, so
	 * they are passed one at a time and never combined with OR.
	 */
	public static final int MPEG2Profile_Main = 2;
	public static final int MPEG2Profile_SNRScalable = 3;
	public static final int MPEG2Profile_SpatiallyScalable = 4;
	public static final int MPEG2Profile_High = 5;
	
	// MPEG recording levels
	public static final int MPEG2Level_Low = 1;
	/**
	 * The level values are ordinals from 1 to 4 like the profiles above. Keep them distinct from
	 * each other, but they may share numbers with the profile values because the two are never
	 * mixed in one field.
	 */
	public static final int MPEG2Level_Main = 2;
	public static final int MPEG2Level_High1440 = 3;
	public static final int MPEG2Level_High = 4;
	
	// MPEG point capture mask
	public static final int DoPanScan = 0x00000001;
	/**
	 * The point capture values are single bits from 0x1 up to 0x200, so several can be combined
	 * with OR in one mask and tested with AND. A new entry must take a bit not already used here.
	 */
	public static final int DVDLine21Field1 = 0x00000002;
	public static final int DVDLine21Field2 = 0x00000004;
	public static final int SourceIsLetterboxed = 0x00000008;
	public static final int FilmCameraMode = 0x00000010;
	public static final int LetterboxAnalogOut = 0x00000020;
	public static final int DSS_UserData = 0x00000040;
	public static final int DVB_UserData = 0x00000080;
	public static final int FL_27MhzTimebase = 0x00000100;
	public static final int WidescreenAnalogOut = 0x00000200;
	
	// MPEG source type mask
	public static final int USED = 0x00000001;
	/**
	 * The source type values are single bits (0x1, 0x2, 0x4) and can be combined with OR into one
	 * mask.
	 */
	public static final int PAD_TO_4x3 = 0x00000002;
	public static final int PAD_TO_16x9 = 0x00000004;
	
	// MPEG field pattern mask
	public static final int IsInterlaced = 0x00000001;
	/**
	 * IsInterlaced, OneFieldPerSample and Field1First are independent single bits (0x1, 0x2, 0x4).
	 * The entries below are not; they are multi-bit fields packed into the same mask.
	 */
	public static final int OneFieldPerSample = 0x00000002;
	public static final int Field1First = 0x00000004;
	/**
	 * The FieldPat values form a two-bit field in bits 4 and 5 (0x00, 0x10, 0x20, 0x30). Read it
	 * with (mask & 0x30) and compare for equality. A plain AND test cannot detect Field1Only,
	 * because its value is 0, and it would also treat BothIrregular (0x30) as matching both 0x10
	 * and 0x20.
	 */
	public static final int FieldPatField1Only = 0x00000000;
	public static final int FieldPatField2Only = 0x00000010;
	public static final int FieldPatBothRegular = 0x00000020;
	public static final int FieldPatBothIrregular = 0x00000030;
	/**
	 * The DisplayMode values form a second two-bit field in bits 6 and 7 (0x00, 0x40, 0x80). Read
	 * it with (mask & 0xC0). BobOnly is 0, so it is the result whenever neither bit is set.
	 */
	public static final int DisplayModeBobOnly = 0x00000000;
	public static final int DisplayModeWeaveOnly = 0x00000040;
	public static final int DisplayModeBobOrWeave = 0x00000080;

	// MPEG analog video standard
	public static final int ATV_None = 0x00000000;
	/**
	 * Each analog standard is a single bit, so one mask can list several supported standards
	 * joined with OR. ATV_None is 0 and means an empty mask, so test for it with equality rather
	 * than AND.
	 */
	public static final int ATV_NTSC_M = 0x00000001;
	public static final int ATV_NTSC_M_J = 0x00000002;
	public static final int ATV_NTSC_433 = 0x00000004;
	public static final int ATV_PAL_B = 0x00000010;
	public static final int ATV_PAL_D = 0x00000020;
	public static final int ATV_PAL_H = 0x00000080;
	public static final int ATV_PAL_I = 0x00000100;
	public static final int ATV_PAL_M = 0x00000200;
	public static final int ATV_PAL_N = 0x00000400;
	public static final int ATV_PAL_60 = 0x00000800;
	public static final int ATV_SECAM_B = 0x00001000;
	public static final int ATV_SECAM_D = 0x00002000;
	public static final int ATV_SECAM_G = 0x00004000;
	public static final int ATV_SECAM_H = 0x00008000;
	public static final int ATV_SECAM_K = 0x00010000;
	public static final int ATV_SECAM_K1 = 0x00020000;
	public static final int ATV_SECAM_L = 0x00040000;
	public static final int ATV_SECAM_L1 = 0x00080000;
	public static final int ATV_PAL_N_COMBO = 0x00100000;
	
	
	
	// FORMAT type specifiers
	
	/** RFC indices: Specified in RFC 1890 */
	public static final int PCMU = 0,
							G721 = 2,
							GSM = 3,
							G723 = 4,
							DVI4 = 5,
							DVI4_16 = 6,
							LPC = 7,
							PCMA = 8,
							G722 = 9,
							L16_S = 10,
							L16_M = 11,
							QCELP = 12,
							CN = 13,
							MPA = 14,
							G728 = 15,
							DVI4_11 = 16,
							DVI4_22 = 17,
							G729 = 18,
							CellB = 25,
							JPEG = 26,
							nv = 28,
							H261 = 31,
							MPV = 32,
							MP2T = 33,
							H263 = 34;
	
	
	/** Wave format tags */
	public static final int WF_UNKNOWN = 0x0000,
							ADPCM = 0x0002,
							IEEE_FLOAT = 0x0003,
							VSELP = 0x0004,
							IBM_CVSD = 0x0005,
							ALAW = 0x0006,
							MULAW = 0x0007,
							DTS = 0x0008,
							DRM = 0x0009,
							OKI_ADPCM = 0x0010,
							DVI_ADPCM = 0x0011,
							IMA_ADPCM = DVI_ADPCM,
							MEDIASPACE_ADPCM = 0x0012,
							SIERRA_ADPCM = 0x0013,
							G723_ADPCM = 0x0014,
							DIGISTD = 0x0015,
							DIGIFIX = 0x0016,
							DIALOGIC_OKI_ADPCM = 0x0017,
							YAMAHA_ADPCM = 0x0020,
							SONARC = 0x0021,
							DSPGROUP_TRUESPEECH = 0x0022,
							ECHOSC1 = 0x0023,
							AUDIOFILE_AF36 = 0x0024,
							APTX = 0x0025,
							AUDIOFILE_AF10 = 0x0026,
							PROSODY_1612 = 0x0027,
							LRC = 0x0028,
							DOLBY_AC2 = 0x0030,
							GSM610 = 0x0031,
							ANTEX_ADPCME = 0x0033,
							CONTROL_RES_VQLPC = 0x0034,
							DIGIREAL = 0x0035,
							DIGIADPCM = 0x0036,
							CONTROL_RES_CR10 = 0x0037,
							NMS_VBXADPCM = 0x0038,
							CS_IMAADPCM = 0x0039,
							ECHOSC3 = 0x003A,
							ROCKWELL_ADPCM = 0x003B,
							ROCKWELL_DIGITALK = 0x003C,
							XEBEC = 0x003D,
							G728_CELP = 0x0041,
							MSG723 = 0x0042,
							G721_ADPCM = 0x0040,
							MPEG = 0x0050,
							RT24 = 0x0052,
							PAC = 0x0053,
							MPEGLAYER3 = 0x0055,
							LUCENT_G723 = 0x0059,
							CIRRUS = 0x0060,
							ESPCM = 0x0061,
							VOXWARE = 0x0062,
							CANOPUS_ATRAC = 0x0063,
							G726_ADPCM = 0x0064,
							G722_ADPCM = 0x0065,
							DSAT_DISPLAY = 0x0067,
							VOXWARE_BYTE_ALIGNED = 0x0069,
							VOXWARE_AC8 = 0x0070,
							VOXWARE_AC10 = 0x0071,
							VOXWARE_AC16 = 0x0072,
							VOXWARE_AC20 = 0x0073,
							VOXWARE_RT24 = 0x0074,
							VOXWARE_RT29 = 0x0075,
							VOXWARE_RT29HW = 0x0076,
							VOXWARE_VR12 = 0x0077,
							VOXWARE_VR18 = 0x0078,
							VOXWARE_TQ40 = 0x0079,
							SOFTSOUND = 0x0080,
							VOXWARE_TQ60 = 0x0081,
							MSRT24 = 0x0082,
							G729A = 0x0083,
							MVI_MVI2 = 0x0084,
							DF_G726 = 0x0085,
							DF_GSM610 = 0x0086,
							ISIAUDIO = 0x0088,
							ONLIVE = 0x0089,
							SBC24 = 0x0091,
							WF_DOLBY_AC3_SPDIF = 0x0092,
							MEDIASONIC_G723 = 0x0093,
							PROSODY_8KBPS = 0x0094,
							ZYXEL_ADPCM = 0x0097,
							PHILIPS_LPCBB = 0x0098,
							PACKED = 0x0099,
							MALDEN_PHONYTALK = 0x00A0,
							RHETOREX_ADPCM = 0x0100,
							IRAT = 0x0101,
							VIVO_G723 = 0x0111,
							VIVO_SIREN = 0x0112,
							DIGITAL_G723 = 0x0123,
							SANYO_LD_ADPCM = 0x0125,
							SIPROLAB_ACEPLNET = 0x0130,
							SIPROLAB_ACELP4800 = 0x0131,
							SIPROLAB_ACELP8V3 = 0x0132,
							SIPROLAB_G729 = 0x0133,
							SIPROLAB_G729A = 0x0134,
							SIPROLAB_KELVIN = 0x0135,
							G726ADPCM = 0x0140,
							QUALCOMM_PUREVOICE = 0x0150,
							QUALCOMM_HALFRATE = 0x0151,
							TUBGSM = 0x0155,
							MSAUDIO1 = 0x0160,
							UNISYS_NAP_ADPCM = 0x0170,
							UNISYS_NAP_ULAW = 0x0171,
							UNISYS_NAP_ALAW = 0x0172,
							UNISYS_NAP_16K = 0x0173,
							CREATIVE_ADPCM = 0x0200,
							CREATIVE_FASTSPEECH8 = 0x0202,
							CREATIVE_FASTSPEECH10 = 0x0203,
							UHER_ADPCM = 0x0210,
							QUARTERDECK = 0x0220,
							ILINK_VC = 0x0230,
							WF_RAW_SPORT = 0x0240,
							ESST_AC3 = 0x0241,
							IPI_HSX = 0x0250,
							IPI_RPELP = 0x0251,
							CS2 = 0x0260,
							SONY_SCX = 0x0270,
							FM_TOWNS_SND = 0x0300,
							BTV_DIGITAL = 0x0400,
							QDESIGN_MUSIC = 0x0450,
							VME_VMPCM = 0x0680,
							TPC = 0x0681,
							OLIGSM = 0x1000,
							OLIADPCM = 0x1001,
							OLICELP = 0x1002,
							OLISBC = 0x1003,
							OLIOPR = 0x1004,
							LH_CODEC = 0x1100,
							NORRIS = 0x1400,
							SOUNDSPACE_MUSICOMPRESS = 0x1500,
							AC3 = 0x2000;

	/** Returns a readable name for an event code. */
	public static String eventToString(int event) {
		// Every case label in this switch must be a distinct compile-time constant. Because most
		// event codes are defined as a chain of +n steps from the previous one, changing one
		// offset shifts every later code in that chain. If a shifted code collides with another
		// label here, the switch stops compiling. For example, EC_PAUSED is 14, EC_OPENING_FILE is
		// 16 (a step of +2), EC_DEVICE_LOST is 31, EC_STEP_COMPLETE is 36, EC_TIMECODE_AVAILABLE
		// is 48, EC_GRAPH_CHANGED is 80 and EC_PREPROCESS_COMPLETE is 86.
		String name;
		// The ranges that do not overlap are: 1 to 86 for the core codes, then the bare literals
		// 87 and 255, then 257 to 283 for the DVD codes, 512 and 513, 593 and 594 for the WMT
		// codes, 768 and 769, and 806 to 812. EC_WMT_EVENT_BASE has no case of its own because it
		// equals EC_WMT_INDEX_EVENT (0x251, which is 593). A second label with that value would be
		// a duplicate-label compile error, so the shared value is reported under the INDEX name.
		switch (event) {
			case EC_COMPLETE: name = "COMPLETE"; break;
			case EC_USERABORT: name = "USER_ABORT"; break;
			case EC_ERRORABORT: name = "ERROR_ABORT"; break;
			case EC_TIME: name = "time"; break;
			case EC_REPAINT: name = "repaint"; break;
			case EC_STREAM_ERROR_STOPPED: name = "STREAM_ERROR_STOPPED"; break;
			case EC_STREAM_ERROR_STILLPLAYING: name = "STREAM_ERROR_STILLPLAYING"; break;
			case EC_ERROR_STILLPLAYING: name = "ERROR_STILLPLAYING"; break;
			case EC_PALETTE_CHANGED: name = "PALETTE_CHANGED"; break;
			case EC_VIDEO_SIZE_CHANGED: name = "VIDEO_SIZE_CHANGED"; break;
			case EC_QUALITY_CHANGE: name = "QUALITY_CHANGE"; break;
			case EC_SHUTTING_DOWN: name = "SHUTTING_DOWN"; break;
			case EC_CLOCK_CHANGED: name = "CLOCK_CHANGED"; break;
			case EC_PAUSED: name = "PAUSED"; break;
			case EC_OPENING_FILE: name = "OPENING_FILE"; break;
			case EC_BUFFERING_DATA: name = "BUFFERING_DATA"; break;
			case EC_FULLSCREEN_LOST: name = "FULLSCREEN_LOST"; break;
			case EC_ACTIVATE: name = "ACTIVATE"; break;
			case EC_NEED_RESTART: name = "NEED_RESTART"; break;
			case EC_WINDOW_DESTROYED: name = "WINDOW_DESTROYED"; break;
			case EC_DISPLAY_CHANGED: name = "DISPLAY_CHANGED"; break;
			case EC_STARVATION: name = "STARVATION"; break;
			case EC_OLE_EVENT: name = "OLE_EVENT"; break;
			case EC_NOTIFY_WINDOW: name = "NOTIFY_WINDOW"; break;
			case EC_STREAM_CONTROL_STOPPED: name = "STREAM_CONTROL_STOPPED"; break;
			case EC_STREAM_CONTROL_STARTED: name = "STREAM_CONTROL_STARTED"; break;
			case EC_END_OF_SEGMENT: name = "END_OF_SEGMENT"; break;
			case EC_SEGMENT_STARTED: name = "SEGMENT_STARTED"; break;
			case EC_LENGTH_CHANGED: name = "LENGTH_CHANGED"; break;
			case EC_DEVICE_LOST: name = "DEVICE_LOST"; break;
			case EC_STEP_COMPLETE: name = "STEP_COMPLETE"; break;
			case EC_TIMECODE_AVAILABLE: name = "TIMECODE_AVAILABLE"; break;
			case EC_EXTDEVICE_MODE_CHANGE: name = "EXTDEVICE_MODE_CHANGE"; break;
			case EC_GRAPH_CHANGED: name = "GRAPH_CHANGED"; break;
			case EC_CLOCK_UNSET: name = "CLOCK_UNSET"; break;
			case EC_VMR_RENDERDEVICE_SET: name = "VMRRenderDeviceSet"; break;
			case EC_VMR_SURFACE_FLIPPED: name = "VMRSurfaceFlipped "; break;
			case EC_VMR_RECONNECTION_FAILED: name = "VMRReconnectionFailed"; break;
			case EC_PREPROCESS_COMPLETE: name = "PreprocessComplete"; break;
			// codec api event, no constant defined
			case 87: name = "CodecApiEvent"; break;
			// loop event, no constant defined
			case 255: name = "LOOP"; break;
			// The DVD case labels depend on the same chain: 257 plus 26 steps of +1 ends at
			// EC_DVD_KARAOKE_MODE, which is 283. Inserting a constant in the middle of the chain
			// renumbers every DVD code after it.
			case EC_DVD_DOMAIN_CHANGE: name = "EC_DVD_DOMAIN_CHANGE"; break;
			case EC_DVD_TITLE_CHANGE: name = "EC_DVD_TITLE_CHANGE"; break;
			case EC_DVD_CHAPTER_START: name = "EC_DVD_CHAPTER_START"; break;
			case EC_DVD_AUDIO_STREAM_CHANGE: name = "EC_DVD_AUDIO_STREAM_CHANGE"; break;
			case EC_DVD_SUBPICTURE_STREAM_CHANGE: name = "EC_DVD_SUBPICTURE_STREAM_CHANGE"; break;
			case EC_DVD_ANGLE_CHANGE: name = "EC_DVD_ANGLE_CHANGE"; break;
			case EC_DVD_BUTTON_CHANGE: name = "EC_DVD_BUTTON_CHANGE"; break;
			case EC_DVD_VALID_UOPS_CHANGE: name = "EC_DVD_VALID_UOPS_CHANGE"; break;
			case EC_DVD_STILL_ON: name = "EC_DVD_STILL_ON"; break;
			case EC_DVD_STILL_OFF: name = "EC_DVD_STILL_OFF"; break;
			case EC_DVD_CURRENT_TIME: name = "EC_DVD_CURRENT_TIME"; break;
			case EC_DVD_ERROR: name = "EC_DVD_ERROR"; break;
			case EC_DVD_WARNING: name = "EC_DVD_WARNING"; break;
			case EC_DVD_CHAPTER_AUTOSTOP: name = "EC_DVD_CHAPTER_AUTOSTOP"; break;
			case EC_DVD_NO_FP_PGC: name = "EC_DVD_NO_FP_PGC"; break;
			case EC_DVD_PLAYBACK_RATE_CHANGE: name = "EC_DVD_PLAYBACK_RATE_CHANGE"; break;
			case EC_DVD_PARENTAL_LEVEL_CHANGE: name = "EC_DVD_PARENTAL_LEVEL_CHANGE"; break;
			case EC_DVD_PLAYBACK_STOPPED: name = "EC_DVD_PLAYBACK_STOPPED"; break;
			case EC_DVD_ANGLES_AVAILABLE: name = "EC_DVD_ANGLES_AVAILABLE"; break;
			case EC_DVD_PLAYPERIOD_AUTOSTOP: name = "EC_DVD_PLAYPERIOD_AUTOSTOP"; break;
			case EC_DVD_BUTTON_AUTO_ACTIVATED: name = "EC_DVD_BUTTON_AUTO_ACTIVATED"; break;
			case EC_DVD_CMD_START: name = "EC_DVD_CMD_START"; break;
			case EC_DVD_CMD_END: name = "EC_DVD_CMD_END"; break;
			case EC_DVD_DISC_EJECTED: name = "EC_DVD_DISC_EJECTED"; break;
			case EC_DVD_DISC_INSERTED: name = "EC_DVD_DISC_INSERTED"; break;
			case EC_DVD_CURRENT_HMSF_TIME: name = "EC_DVD_CURRENT_HMSF_TIME"; break;
			case EC_DVD_KARAOKE_MODE: name = "EC_DVD_KARAOKE_MODE"; break;
			case EC_SNDDEV_IN_ERROR: name = "EC_SNDDEV_IN_ERROR"; break;
			case EC_SNDDEV_OUT_ERROR: name = "EC_SNDDEV_OUT_ERROR"; break;
			// These WMT codes are fixed hex literals (0x251 is 593, 0x252 is 594), not chained
			// values. They lie between the sound device codes (512, 513) and EC_BUILT (0x300,
			// which is 768).
			case EC_WMT_INDEX_EVENT: name = "EC_WMT_INDEX_EVENT"; break;
			case EC_WMT_EVENT: name = "EC_WMT_EVENT"; break;
			case EC_BUILT: name = "EC_BUILT"; break;
			case EC_UNBUILT: name = "EC_UNBUILT"; break;
			// The stream buffer codes start at the fixed value 806 and chain by +1 up to 812. None
			// of them can collide with EC_UNBUILT (769).
			case STREAMBUFFER_EC_TIMEHOLE: name = "STREAMBUFFER_EC_TIMEHOLE"; break;
			case STREAMBUFFER_EC_STALE_DATA_READ: name = "STREAMBUFFER_EC_STALE_DATA_READ"; break;
			case STREAMBUFFER_EC_STALE_FILE_DELETED: name = "STREAMBUFFER_EC_STALE_FILE_DELETED"; break;
			case STREAMBUFFER_EC_CONTENT_BECOMING_STALE: name = "STREAMBUFFER_EC_CONTENT_BECOMING_STALE"; break;
			case STREAMBUFFER_EC_WRITE_FAILURE: name = "STREAMBUFFER_EC_WRITE_FAILURE"; break;
			case STREAMBUFFER_EC_READ_FAILURE: name = "STREAMBUFFER_EC_READ_FAILURE"; break;
			case STREAMBUFFER_EC_RATE_CHANGED: name = "STREAMBUFFER_EC_RATE_CHANGED"; break;
			// Any value with no matching case, including 0 and negative numbers, is not rejected.
			// It still produces a non-null label made of the "unknown event: " prefix followed by
			// the value rendered through DSJUtils.hex, so callers can log it without checking it
			// first.
			default: name = new StringBuffer().append("unknown event: ").append(DSJUtils.hex(event)).toString(); break;
		}
		// The returned names do not follow one style. Some are upper case without a prefix, some
		// keep the EC_ prefix, and some are mixed case, such as "time" and "VMRSurfaceFlipped "
		// with its trailing space. Code that matches on the returned string must use these exact
		// forms.
		return name;
	}

}
