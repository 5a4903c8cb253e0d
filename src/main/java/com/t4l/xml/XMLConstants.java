/*
 * Names the XML tags, keys and type strings used when documents are written and read, plus integer
 * encoding codes for value types. In the wrapper, DOCUMENT encloses the serialized tree. CREATOR,
 * CREATOR_VERSION, SAVEPATH and INTERNAL_VERSION are header keys set on the document node, and KEY
 * is matched when searching for the internal version. Lookups such as getInternalVersion compare
 * with equals, so the exact spelling and case of each value matter.
 */
package com.t4l.xml;

/**
 * Only static final constants are declared, so every member is read as XMLConstants.NAME without
 * creating an instance.
 */
public class XMLConstants {
	
	/**
	 * getInternalVersion accepts the version either as a tag named INTERNAL_VERSION or as a KEY
	 * tag whose value is that name; the tag right after such a KEY tag supplies the number.
	 */
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String TYPE = "type";
	public static final String PROPERTY = "property";
	public static final String CHILD = "child";
	/**
	 * outputXML names this in the DOCTYPE line and writes it as the element that encloses the
	 * whole serialized object, indented one tab deeper.
	 */
	public static final String DOCUMENT = "document";
	public static final String ATTRIBUTE_PREFIX = "attr_";
	public static final String RUN = "run";
	public static final String START = "start";
	public static final String END = "end";
	public static final String PAINT = "paint";
	public static final String LINK = "link";
	public static final String LINKCOLOR = "linkcolor";
	
	// Global Header Info
	public static final String SAVEPATH = "save_path";
	/**
	 * The wrapper constructor stores 0.1 under this key; getInternalVersion parses it with
	 * Float.parseFloat and returns 0.0 if the lookup or parsing throws.
	 */
	public static final String INTERNAL_VERSION = "internal_version";
	/**
	 * Set to the application name, a space and its minor version, while CREATOR_VERSION receives
	 * the application version as a Float.
	 */
	public static final String CREATOR = "creator";
	public static final String CREATOR_VERSION = "creator_version";
	public static final String DATE = "date";
	public static final String CHECKSUM = "checksum";
	public static final String UNDEFINED = "undefined";
	
	// Document Types
	public static final String MOVIE = "movie";
	public static final String CHAPTER = "chapter";
	public static final String CANVAS = "canvas";
	
	public static final String SHAPE = "shape";
	public static final String TABLE = "table";
	public static final String GROUP = "group";
	public static final String IMAGE = "image";
	public static final String IMAGE_WITH_SELECTION = "imagewithselection";
	public static final String TEXT = "text";
	public static final String BOX = "box";
	public static final String SCROLL = "scroll";
	public static final String BUTTON = "button";
	/**
	 * Holds a MIME type with a slash rather than a single word like its neighbours.
	 */
	public static final String TEXT_HTML = "text/html";
	public static final String NETCAST = "netcast";
	public static final String ANIMATION = "animation";
	public static final String BUBBLE = "bubble";
	public static final String NETCAST_CHANNEL = "netcast_channel";
	public static final String NETCAST_EPISODE = "netcast_episode";
	public static final String SWF = "swf";
	/**
	 * Unlike the other names this one contains a space, which an XML element name cannot hold.
	 */
	public static final String ORIGINAL_FILE = "original file";
	public static final String TRANSITION_CANVAS = "transitionCanvas";
	
	// Types
	public static final String ORIGINAL_FILENAME = "original_filename";
	public static final String ORIGINAL_URL = "original_url";
	public static final String RESOURCE = "resource";
	public static final String RECTANGLE = "rectangle";
	public static final String NUMBER = "number";
	/**
	 * NUMBER and NUMBERS are separate types with separate codes, 1012 and 1013.
	 */
	public static final String NUMBERS = "numbers";
	public static final String INSETS = "insets";
	public static final String STRING = "string";
	public static final String BOOLEAN = "boolean";
	public static final String TRANSFORM = "transform";
	public static final String COLOR = "color";
	public static final String POINT = "point";
	public static final String FILE = "file";
	public static final String URL = "url";
	public static final String EXTENDED_URL = "extended-url";
	
        /** XML Resource that points to a source file relative to the document */
        public static final String SOURCE_FILE = "sourcefile";
        /** XML Resource that points to a source url used in visual objects to store a URL to the internet as the source */
        public static final String SOURCE_URL = "sourceurl";
	/** Resource writer for URL resources */
	public static final String URLRESOURCE = "urlresource";
	public static final String GUIDES = "guides";
	public static final String DIMENSION = "dimension";
	/**
	 * The four-letter text null, distinct from a Java null reference.
	 */
	public static final String NULL = "null";
	public static final String UNKNOWN = "unknown";
	public static final String CPATTERN = "cpattern";
	public static final String PATTERN = "pattern";
	public static final String GRADIENT = "gradient";
	public static final String STROKE = "stroke";
	public static final String BASICPAINTEDSTROKE = "basicpaintedstroke";
	
	public static final String ID = "id";
	public static final String SOURCE_CONTEXT = "sourcecontext";
	public static final String AUDIO = "audio";
	public static final String AUDIOTRACK = "audiotrack";
	public static final String TTS = "tts.entry";
	public static final String FILTER = "filter";
	public static final String LOOK = "look";
	
	public static final String OBJECT_ANIMATION_SEQUENCE = "objectanimationsequence";
	
	public static final String SLIDE_SHOW_SETTINGS = "slideshowsettings";
	
	public static final String PIXIE3 = "pixie3"; 
	
	
	// Encodings, completely different numbering system.
	public static final int AUDIO_ENCODING = 1001;
	/**
	 * Codes run from 1001 to 1026 with no gaps, one per type; up to URLRESOURCE they follow the
	 * alphabetical order of the names, and LOOK takes the next free number at the end.
	 */
	public static final int BOOLEAN_ENCODING = 1002;
	public static final int COLOR_ENCODING = 1003;
	public static final int CPATTERN_ENCODING = 1004;
	public static final int DIMENSION_ENCODING = 1005;
	public static final int FILE_ENCODING = 1006;
	public static final int FILTER_ENCODING = 1007;
	public static final int GRADIENT_ENCODING = 1008;
	public static final int GUIDES_ENCODING = 1009;
	public static final int ID_ENCODING = 1010;
	public static final int NULL_ENCODING = 1011;
	public static final int NUMBER_ENCODING = 1012;
	public static final int NUMBERS_ENCODING = 1013;
	public static final int PATTERN_ENCODING = 1014;
	public static final int POINT_ENCODING = 1015;
	public static final int RECTANGLE_ENCODING = 1016;
	public static final int RESOURCE_ENCODING = 1017;
	public static final int SHAPE_ENCODING = 1018;
	public static final int STRING_ENCODING = 1019;
	public static final int STROKE_ENCODING = 1020;
	public static final int TRANSFORM_ENCODING = 1021;
	public static final int TTS_ENCODING = 1022;
	public static final int UNKNOWN_ENCODING = 1023;
	public static final int URL_ENCODING = 1024;
    public static final int URLRESOURCE_ENCODING = 1025;
	public static final int LOOK_ENCODING = 1026;

	
	// Attributes
	public static final String HYPERLINK = "hyperlink";
	public static final String MASTER = "master";
	public static final String LOCATION = "location";
	
	/**
	 * Pattern types
	 */
	
	public static final String CIRCULAR = "circular";
	public static final String ANGULAR = "angular";
	public static final String LINEAR = "linear";
	public static final String RADIAL = "radial";
	
}
