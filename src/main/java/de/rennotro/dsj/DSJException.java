package de.rennotro.dsj;

/**
 * Exception subclass enumerating dsj exceptions and error codes
 */
public class DSJException extends RuntimeException {

	// General errors
	/** Unknown, unspecified error */
	public static final int E_UNKNOWN = -1;
	/** Method invoked on uninitialised object */
	public static final int E_NOT_ACTIVE = -2;
	/** Invalid 'null' pointer attached to C++ struct */
	public static final int E_NULL = -3;
	/** Feature or operation not supported */
	public static final int E_UNSUPPORTED = -4;
	/** Parameter not defined */
	public static final int E_UNDEFINED = -5;
	/** Unable to show dialog */
	public static final int E_CANT_SHOW_DLG = -6;

	// errors 7, 8 don't exist

	/** Specified file not found */
	public static final int E_FILE_NOT_FOUND = -9;
	/** Filter not found */
	public static final int E_FILTER_NOT_FOUND = -10;
	/** Unable to add source file to graph */
	public static final int E_CANT_ADD_SRC = -11;
	/** Unable to add filter to graph */
	public static final int E_CANT_ADD_FILTER = -12;
	/** Filter pin not found */
	public static final int E_PIN_NOT_FOUND = -13;
	/** Unable to connect pin to video renderer */
	public static final int E_SINK_CONNECT = -14;
	/** No audio filter/renderer is in the graph */
	public static final int E_NO_AUDIO_FILTER = -15;
	/** Unable to connect filters */
	public static final int E_CANT_CONNECT = -16;
	/** Unable to get embedded source from .asx file */
	public static final int E_ASX = -17;
	/** No video renderer */
	public static final int E_NO_RENDERER = -18;
	/** No entry point found for filter */
	public static final int E_NO_ENTRY_POINT = -19;
	/** Unable to add audio pump filter */
	public static final int E_CANT_PUMP_AUDIO = -20;
	/** Unable to apply stream format to filter */
	public static final int E_STREAM_FORMAT = -21;

	// errors 22 to 28 don't exist

	/** No NIO buffer available */
	public static final int E_NO_NIO_BUFFER = -29;
	/** No image buffer available */
	public static final int E_NO_IMG_BUFFER = -30;
	/** Wrong image buffer size */
	public static final int E_WRONG_SIZE = -31;
	/** Can't render video */
	public static final int E_RENDER_VIDEO = -32;
	/** Can't render audio */
	public static final int E_RENDER_AUDIO = -33;
	/** No YUV video format available at output */
	public static final int E_NO_YUV_FORMAT = -34;

	// errors 35 to 38 don't exist

	/** Argument not accepted */
	public static final int E_INVALID_ARG = -39;
	/** File not valid for current operation */
	public static final int E_INVALID_FILE = -40;
	/** XML document not valid for current operation */
	public static final int E_INVALID_XML = -41;
	/** Type not valid for current operation */
	public static final int E_INVALID_TYPE = -42;

	//errors  43 to 47 don't exist

	/** No access to system registry */
	public static final int E_REG_NO_ACCESS  = -48;

	/** Source document for IDSEditor empty */
	public static final int E_NO_EDITS = -50;
	/** Invalid FG state for this operation */
	public static final int E_WRONG_STATE = -51;
	/** Requested audio/video track not found */
	public static final int E_TRACK_NOT_FOUND = -52;
	/** One ore more tracks cant be compressed via ACM*/
	public static final int E_TRACK_LOCKED = -53;

	/** Couldn't open filter */
	public static final int E_CANT_OPEN = -100;
	/** HRESULT returned from method */
	public static final int E_BAD_RETURN = -101;

	/** Couldn't open stream */
	public static final int E_NO_STREAM = -103;
	/** Couldn't get protocol references for this URL */
	public static final int E_NO_PROTOCOL_PREF  = -104;
	/** WMA file is DRM protected */
	public static final int E_DRM = -105;
	/** Unable to export DV */
	public static final int E_EXP_FAILED = -106;
	/** DV saving failed */
	public static final int E_SAVE_FAILED = -107;

	/** Invalid playback rate */
	public static final int E_INVALID_PB_RATE = -110;

	/** Format mismatch */
	public static final int E_FORMAT_MISMATCH = -120;
	/** Invalid frame/time markers */
	public static final int E_INVALID_TIMES= -121;

	// disc errors
	public static final int E_NO_DISC = -150;
	/**
	 * Negative codes grouped by subsystem. Gaps in the numbering carry no meaning.
	 */
	public static final int E_DEVICE_BUSY = -200;
	/** Export cancelled on error **/
	public static final int E_CANCELLED = -210;

	/** Slow motion range playback without video renderer / decoder */
	public static final int E_INVALID_RATE = -250;

	// Various DX errors
	public static final int E_DD_SURFACELOST  = -260;

	// 3D rendering
	public static final int E_D3D_YUV = -265;

	/** No HDV device found */
	public static final int E_NO_DEVICE = -300;
	/** DV hardware already busy */
	public static final int E_DV_BUSY = -303;
	/** DV device in VCR mode without tape */
	public static final int E_NO_TAPE = -305;

	/** Feature not available */
	public static final int E_NOT_AVAILABLE = -400;
	/** Value out of range */
	public static final int E_OUT_OF_RANGE= -401;
	/** File type/extension does not match file */
	public static final int E_INVALID_FILE_TYPE= -402;
	public static final int E_PREVIEW_VIA_TEE = -403;
	/** Unsupported file type/extension for this operation */
	public static final int E_UNSUPPRTED_FILE_TYPE  = -404;

	/** Couldn't lock file during capture initialization */
	public static final int E_CANT_LOCK = -500;
	/** Unable to set capture feed */
	public static final int E_CANT_SET_SINK = -501;
	/** Requested mode not supported by device */
	public static final int E_NO_RECORDER = -502;
	/** No external transport control */
	public static final int E_NO_REC_CTRL = -503;

	/** no external control available for selected track */
	public static final int E_CTRL_NOT_SUPPORTED = -505;

	/** Error in XML property list */
	public static final int E_INVALID_LIST = -605;

	/** Pin disconnect error */
	public static final int E_DES_DISCONNECT = -702;
	/** Frontend not connected */
	public static final int E_DES_FRONTEND = -703;
	/** Video renderer not found */
	public static final int E_DES_RENDER_V = -704;
	/** Audio renderer not found */
	public static final int E_DES_RENDER_A = -705;
	/** No decompression codec found */
	public static final int E_DES_NOCODEC = -706;
	/** No audio/video output requested */
	public static final int E_DES_INVALID_OUTPUT = -710;

	/** Couldn't resolving hostname to IP */
	public static final int E_CANT_RESOLVE = -900;

	// streaming related errors
	/** Connection timed out */
	public static final int E_TIMEOUT = -950;
	/** Unknown stream format */
	public static final int E_FORMAT_READ = -951;
	/** HTTP error */
	public static final int E_HTTP_ERROR = -952;
	/** File has no tracks */
	public static final int E_NO_TRACKS = -955;

	/** Wrong direction to add a pin to a filter */
	public static final int E_WRONG_PINDIR = -1005;

	/** No protocol handler for URI found */
	public static final int E_NO_HANDLER = -1100;
	/** Server redirected URL for access */
	public static final int E_REDIRECT = -1105;

	// mpeg muxer related errors
	public static final int E_MPG_NO_TS = -1200;
	public static final int E_MPG_NO_PID = -1201;
	public static final int E_MPG_NO_ST = -1202;
	public static final int E_MP4_NO_VOL = -1240;

	/**
	 * Error codes are negative, and values below -100 are often native HRESULTs.
	 */
	public static final int E_DD_ERR = -5000;

	/**
	 * Set once in the constructor and never changed afterwards.
	 */
	private int errorCode;

	/**
	 * Standard constructor.
	 *
	 * @param message String, the exception's message text
	 * @param errorCode int, a defined error code
	 */
	public DSJException(String message, int errorCode) {

		// The message and code are independent, so callers should branch on getErrorCode rather
		// than the text.
		super(message);
		this.errorCode = errorCode;

	}

	/**
	 * Returns the error code for this <i>DSJException</i>.
	 * Error codes are defined as members of <i>DSJException</i>.
	 *
	 * @return int, value defined for error
	 */
	public int getErrorCode() {

		return errorCode;

	}
	
	/**
	 * Formats a negative 32-bit HRESULT as hex without sign extension.
	 */
	public static String hresultToHexString(int hresult) {
		// An int widened to long keeps its sign. So -1 becomes "ffffffffffffffff", sixteen digits,
		// of which the top eight are sign extension.
		String hex = Long.toHexString(hresult);
		try {
			// Dropping the first eight digits leaves the 32-bit value, for example "80004005". A
			// non-negative value gives at most eight digits, the substring throws, and the
			// unshortened string is returned.
			hex = hex.substring(8, hex.length());
		} catch(Exception e) {}
		return hex;
	}

}
