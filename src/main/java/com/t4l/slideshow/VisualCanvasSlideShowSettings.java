/*
 * Holds the playback and export settings of a slideshow: transition, slide timing, looping,
 * background sound, HTML export text and a custom output size. Values come from one of three
 * sources: an XML element (which can resolve the sound file through a resource map), roaming
 * preferences stored under a key prefix, or built-in defaults. Each setter acts only when the
 * value changes. It writes preference-backed fields back to PreferenceManager.roaming when a key
 * prefix is set, and fires a property change event unless a start/stopPropertyChanges batch is
 * open. createElement writes the attribute names that load(Element, Map) reads, and Java
 * serialization stores that XML string followed by a wrapper for the sound file.
 */
package com.t4l.slideshow;

import com.t4l.export.ExportSettings;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.SerializableFile;
import com.t4l.prefs.PreferenceManager;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.xml.DomFactory;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.ObjectUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class VisualCanvasSlideShowSettings implements Serializable, ExportSettings
{
	/**
	 * Output formats are 0 to 2 and HTML export destinations are 10 to 14; both load methods
	 * default the destination to 10, which is FILE_HTML_EXPORT_DESTINATION.
	 */
	public static final int WEB_OUTPUT_FORMAT = 0;
	public static final int FILE_OUTPUT_FORMAT = 1;
	public static final int SCREEN_OUTPUT_FORMAT = 2;
	public static final int FILE_HTML_EXPORT_DESTINATION = 10;
	public static final int FTP_HTML_EXPORT_DESTINATION = 11;
	public static final int WEBDAV_HTML_EXPORT_DESTINATION = 12;
	public static final int ZIP_HTML_EXPORT_DESTINATION = 13;
	public static final int WEBBLENDER_HTML_EXPORT_DESTINATION = 14;

	/**
	 * Each KEY_ string is used three ways: as an XML attribute name in createElement and
	 * load(Element, Map), as a suffix added to preferenceManagerKey for preference entries, and as
	 * a property change event name.
	 */
	public static final String KEY_OUTPUT_FORMAT = "OUTPUT_FORMAT";
	
	
	public static final String KEY_TRANSITION_DURATION = "TRANSITION_DURATION";
	public static final String KEY_IS_CHANGING_MANUALLY = "IS_CHANGING_MANUALLY";
	public static final String KEY_DEFAULT_SLIDE_DURATION = "DEFAULT_SLIDE_DURATION";
	/**
	 * Used only as an event name; displayMode is never written to XML or preferences, so it is
	 * lost on save and serialization.
	 */
	public static final String DISPLAY_MODE = "DISPLAY_MODE";
	public static final String IS_ORDER_RANDOM = "IS_ORDER_RANDOM";
	public static final String KEY_TRANSITION_NAME = "TRANSITION_NAME";
	public static final String KEY_TRANSITION_OPTION = "TRANSITION_OPTION";
	public static final String KEY_IS_LOOPING = "IS_LOOPING";
	public static final String IS_WAITING_FOR_SOUND = "IS_WAITING_FOR_SOUND";
	
	public static final String KEY_IS_USING_BACKGROUND_SOUND = "IS_USING_BACKGROUND_SOUND";
	/**
	 * The stored attribute and preference name is "IS_DUCKING", not the constant's own name, so
	 * existing saved data depends on this exact text.
	 */
	public static final String KEY_DUCKING = "IS_DUCKING";

	/**
	 * Root element name that createElement gives the settings element.
	 */
	private static final String SLIDESHOW_SETTINGS = "SLIDESHOW_SETTINGS";

	/**
	 * The file attribute holds an absolute path, an empty string, or a resource name; a second
	 * attribute, this name plus "Name", holds the display name.
	 */
	public static final String KEY_BACKGROUND_SOUND_FILE = "BACKGROUND_SOUND_FILE";
	public static final String KEY_BACKGROUND_SOUND_VOLUME = "BACKGROUND_SOUND_VOLUME";

	public static final String CURRENT_THEME = "CURRENT_THEME";

	public static final String KEY_HTML_EXPORT_DESTINATION = "HTML_EXPORT_DESTINATION";

	public static final String HTML_INCLUDE_TITLE_PAGE = "HTML_INCLUDE_TITLE_PAGE";
	public static final String HTML_INCLUDE_RUNNING_TEXT = "HTML_INCLUDE_RUNNING_TEXT";
	public static final String HTML_TITLE_PAGE_TEXT = "HTML_TITLE_PAGE_TEXT";
	public static final String HTML_RUNNING_TEXT = "HTML_RUNNING_TEXT";
	public static final String EXPORT_ENABLED = "EXPORT_ENABLED";

	/**
	 * Event name fired with null old and new values when the outermost property change batch ends;
	 * PropertyChangeSupport delivers events whose two values are both null.
	 */
	public static final String MULTIPLE = "MULTIPLE";

	public static final String KEY_HIDE_STUDENT_NAME = "HIDE_STUDENT_NAME";

	public static final String KEY_AUTOHIDE_CONTROL_BAR = "AUTOHIDE_CONTROL_BAR";

	/**
	 * The stored names are "CUSTOM_WIDTH" and "CUSTOM_HEIGHT", which differ from the constant
	 * names.
	 */
	public static final String KEY_WIDTH = "CUSTOM_WIDTH";
	public static final String KEY_HEIGHT = "CUSTOM_HEIGHT";

	/**
	 * Not written by writeObject, so readObject must create it again before load or any setter
	 * fires events; the fire methods also skip it when it is null.
	 */
	private PropertyChangeSupport propertyChangeSupport;

	protected boolean hideStudentName = false;
	
	/**
	 * Null means changes are never written to preferences. When set, it ends with "." and prefixes
	 * every preference key, so "Show." plus KEY_TRANSITION_DURATION reads
	 * "Show.TRANSITION_DURATION".
	 */
	protected String preferenceManagerKey;

	/**
	 * Milliseconds between slides during a transition; both load methods default it to 2000.
	 */
	protected long transitionDuration;

	protected boolean exportEnabled = true;

	protected boolean isChangingManually;
	
	/**
	 * Default duration for a slide: milliseconds. 3000 milliseconds is default.
	 */
	protected long defaultSlideDuration;

	protected DisplayMode displayMode;

	protected boolean isOrderRandom;

	protected Transition transitionName;

	protected TransitionOption transitionOption;
	
	protected boolean isLooping;

	protected boolean isWaitingForSound;

	protected boolean isUsingBackgroundSound;

	/**
	 * The display name is kept apart from the file. createElement uses it to build the resource
	 * name, so it can differ from file.getName().
	 */
	protected File backgroundSoundFile;
	protected String backgroundSoundFileName;

	/**
	 * Defaults to 1.0 in both load methods; no range is enforced here.
	 */
	protected float backgroundSoundVolume;

	protected int htmlExportDestination;

	protected boolean htmlIncludeTitlePage;

	protected boolean htmlIncludeRunningText;

	protected String htmlTitlePageText;

	protected String htmlRunningText;
	
	/**
	 * Depth of nested startPropertyChanges calls; every fire method stays silent while this is not
	 * zero.
	 */
	protected int currentPropertyChangeTransactions=0;
	protected boolean autohideControlBar;

	/**
	 * A value of -1 means no custom size; getDimensions returns null if either side is -1.
	 */
	protected int width=-1;
	protected int height=-1;

	protected boolean ducking=true;

	/**
	 * Reads every attribute with a default for a missing or empty value, since DOM getAttribute
	 * returns "" when the attribute is absent. displayMode, isOrderRandom, exportEnabled and the
	 * HTML text fields are not read here and keep their current values.
	 */
	public void load(Element settings, Map<String,?> resources){
		isUsingBackgroundSound = loadBoolean(settings, KEY_IS_USING_BACKGROUND_SOUND, true);
		isWaitingForSound = loadBoolean(settings, IS_WAITING_FOR_SOUND, false);
		transitionDuration = loadLong(settings, KEY_TRANSITION_DURATION, 2000);
		isChangingManually = loadBoolean( settings, KEY_IS_CHANGING_MANUALLY, false);
		defaultSlideDuration = loadLong( settings, KEY_DEFAULT_SLIDE_DURATION, 3000);
		// An unknown or empty name gives null, and the BLEND fallback keeps
		// transitionName.getName() below from throwing.
		transitionName = TransitionManager.Legacy.getTransitionByName(settings.getAttribute(KEY_TRANSITION_NAME));
		if (transitionName == null)
		{
			transitionName = BricTransitionRenderer.BLEND; //just to set a default
		}
		// The option is looked up within the chosen transition, so it must be resolved after the
		// transition name.
		transitionOption = TransitionManager.Legacy.getTransitionOptionByNames( transitionName.getName(), settings.getAttribute(KEY_TRANSITION_OPTION));
		isLooping = loadBoolean( settings, KEY_IS_LOOPING, false);
		htmlExportDestination = loadInt( settings, KEY_HTML_EXPORT_DESTINATION, 10);

		ducking=loadBoolean( settings, KEY_DUCKING, true);
		// With no resource map the attribute is treated as a path, as createElement(null) writes
		// it; a path that no longer exists becomes null.
		if( resources == null )
		{
			backgroundSoundFile = loadFile( settings, KEY_BACKGROUND_SOUND_FILE, null);
		}
		else
		{
			// With a map, the attribute is the resource name that ResourceManager.addResource gave
			// at save time. A URL is turned into a File and a File is used as is. An absent entry
			// leaves the field unchanged, and any other type throws.
			Object obj = resources.get( settings.getAttribute( KEY_BACKGROUND_SOUND_FILE)); 
			if( obj instanceof URL )
			{
				URL url = (URL)obj;
				backgroundSoundFile = MiscIO.getFile( url);				
			}
			else if( obj instanceof File )
			{
				backgroundSoundFile = (File)obj;
			}
			else
			{
				if( obj != null )
				{
					throw new RuntimeException( "unexpected object type: " + obj.getClass().getName() );
				}
			}
		}
		// The display name is read with no default, so a missing attribute gives "".
		backgroundSoundFileName = settings.getAttribute( KEY_BACKGROUND_SOUND_FILE + "Name");
		backgroundSoundVolume = loadFloat( settings, KEY_BACKGROUND_SOUND_VOLUME, 1.0f);

		hideStudentName = loadBoolean(settings, KEY_HIDE_STUDENT_NAME, false);
		autohideControlBar = loadBoolean(settings, KEY_AUTOHIDE_CONTROL_BAR, true);

		width = loadInt( settings, KEY_WIDTH, -1);
		height = loadInt( settings, KEY_HEIGHT, -1);
	}

	/**
	 * An empty value gives the default; any other text must parse, so "abc" throws
	 * NumberFormatException out of load.
	 */
	private int loadInt(Element element, String attributeName, int defaultValue) {
		String value = element.getAttribute( attributeName);
		if( value==null||value.equals( ""))
		{
			return defaultValue;
		}
		else
		{
			return Integer.parseInt( value);
		}
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so a stored "yes" loads as false,
	 * not as the default.
	 */
	private boolean loadBoolean(Element element, String attributeName, boolean defaultValue) {
		String value = element.getAttribute( attributeName);
		if( value==null||value.equals( ""))
		{
			return defaultValue;
		}
		else
		{
			return Boolean.parseBoolean(value);
		}
		
	}

	/**
	 * Same empty-means-default rule as loadInt; bad text throws NumberFormatException.
	 */
	private long loadLong(Element element, String attributeName, long defaultValue) {
		String value = element.getAttribute( attributeName);
		if( value==null||value.equals( ""))
		{
			return defaultValue;
		}
		else
		{
			return Long.parseLong( value);
		}
	}

	/**
	 * Same empty-means-default rule; Float.parseFloat accepts text like "0.5" and throws on bad
	 * text.
	 */
	private float loadFloat(Element element, String attributeName, float defaultValue) {
		String value = element.getAttribute( attributeName);
		if( value==null||value.equals( ""))
		{
			return defaultValue;
		}
		else
		{
			return Float.parseFloat( value);
		}
	}

	/**
	 * The default is used only for a missing or empty attribute; a path naming a file that does
	 * not exist gives null, not the default.
	 */
	private File loadFile(Element element, String attributeName, File defaultValue)
	{
		String value = element.getAttribute( attributeName);
		if( value==null||value.equals( ""))
		{
			return defaultValue;
		}
		else
		{
			File file = new File( value);
			if( !file.exists() )
			{
				return null;
			}
			return file;
		}
	}

	/**
	 * Encodes the string as UTF-8 for the parser, which closes the stream, then builds the
	 * settings through the constructor that calls load(Element, Map).
	 */
	public static VisualCanvasSlideShowSettings load(String xml, Map<String,?> resources) throws ParserConfigurationException, SAXException, IOException
	{
		Element element = parseElement( new ByteArrayInputStream( xml.getBytes( "UTF-8")), true);
		return new VisualCanvasSlideShowSettings( element, resources);
	}

	/**
	 * No defaultWriteObject call, so the stream holds only the XML string (with an absolute sound
	 * path, since no resource manager is given) and then the file wrapper or null; readObject
	 * reads these two objects in the same order.
	 */
	private void writeObject( ObjectOutputStream out) throws IOException
	{
		out.writeObject(getXML( null) );

		if( this.backgroundSoundFile != null )
		{
			SerializableFile backgroundAudio = new SerializableFile( this.backgroundSoundFile, false);
			out.writeObject( backgroundAudio);
		}
		else
		{
			out.writeObject( null);
		}	
	}
	/**
	 * Rebuilds state only from the XML and the file wrapper. Parser failures are wrapped as the
	 * cause of an IOException, so readObject keeps its declared exceptions.
	 */
	private void readObject( ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		propertyChangeSupport = new PropertyChangeSupport(this);
		try
		{
			String xml = (String)in.readObject();
			Element element = parseElement( new ByteArrayInputStream( xml.getBytes( "UTF-8")), true);
			load(element,null);
		}
		catch (ParserConfigurationException e1)
		{
			IOException e2 = new IOException();
			e2.initCause( e1);
			throw e2;
		}
		catch( SAXException e1 )
		{
			IOException e2 = new IOException();
			e2.initCause( e1);
			throw e2;
		}
		// The wrapped file replaces whatever path the XML gave, so the sound survives even if the
		// saved absolute path is gone.
		SerializableFile backgroundAudio = (SerializableFile)in.readObject();
		if( backgroundAudio != null )
		{
			// The name loaded from the XML is passed back in, so the display name is kept rather
			// than replaced by the file's own name.
			setBackgroundSoundFile( backgroundAudio.getFile(), getBackgroundSoundFileName());
		}
		else
		{
			// The one-argument setter clears the name to "" only if the XML left a file set, since
			// it returns early when the file reference is unchanged.
			setBackgroundSoundFile( null);
		}
	}
	/**
	 * Returns the document's root element. When asked, it closes the stream in finally and
	 * swallows any close failure, so a parse exception is not replaced by it.
	 */
	private static Element parseElement(InputStream is, boolean closeStreamWhenComplete) throws ParserConfigurationException, SAXException, IOException
	{
		try
		{
			Document dom = DomFactory.parse( is);
			return dom.getDocumentElement();
		}
		finally
		{
			if( closeStreamWhenComplete )
			{
				try
				{
					is.close();
				}
				catch (Throwable t )
				{							
				}				
			}
		}
		
	}
	/**
	 * Builds a new document holding only the settings element, pretty-prints it and returns the
	 * text. Checked parser and IO exceptions are rethrown as RuntimeException with the cause
	 * attached.
	 */
	public String getXML( ResourceManager resourceManager)
	{
		try
		{
			//////////////////
			// set up a DOM tree to represent the root
			//
			Document dom = DomFactory.newDocument();

			Element rootEle = createElement( dom, resourceManager);
			dom.appendChild (rootEle);

			///////////////////
			// serialize xml tree
			//
			// set indenting to true to enable pretty printing
			OutputFormat format = new OutputFormat(dom);
			format.setIndenting(true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XMLSerializer serializer = new XMLSerializer(bos, format);
			serializer.serialize(dom);
			return new String( bos.toByteArray(), "UTF-8");
		}
		catch (ParserConfigurationException e)
		{
			RuntimeException re = new RuntimeException();
			re.initCause( e);
			throw re;
		}
		catch (IOException e)
		{
			RuntimeException re = new RuntimeException();
			re.initCause( e);
			throw re;
		}
	}

	/**
	 * Writes the fields that load(Element, Map) reads, under the same attribute names.
	 * displayMode, isOrderRandom, exportEnabled and the HTML title and running text fields are not
	 * written.
	 */
	public Element createElement( Document dom, ResourceManager resourceManager)
	{
		Element settings = dom.createElement( SLIDESHOW_SETTINGS);
		settings.setAttribute( IS_WAITING_FOR_SOUND, Boolean.toString( isWaitingForSound));
		settings.setAttribute( KEY_BACKGROUND_SOUND_VOLUME,  Float.toString(backgroundSoundVolume));
		settings.setAttribute( KEY_BACKGROUND_SOUND_FILE + "Name", backgroundSoundFileName);
		if( backgroundSoundFile == null)
		{
			// An empty attribute is what load treats as no file, both with and without a resource
			// map.
			settings.setAttribute( KEY_BACKGROUND_SOUND_FILE, "");
		}
		else 
		{
			if( resourceManager == null )
			{
				// Without a resource manager the absolute path is stored, and load(Element, null)
				// reads it back as a path.
				String backgroundSoundPath = backgroundSoundFile.getAbsolutePath();
				settings.setAttribute( KEY_BACKGROUND_SOUND_FILE, backgroundSoundPath);
			}
			else
			{
				// The file is registered as a resource named from the display name, a dot, and
				// MiscIO.getSuffix of the file. The name the manager returns is stored, and load
				// must later get a map keyed by that same name.
				ResourceWriter resource = new FileResourceWriter( backgroundSoundFile);
				String name = backgroundSoundFileName + "." + MiscIO.getSuffix( backgroundSoundFile);
				String audioFileName = resourceManager.addResource( name, resource);
				settings.setAttribute( KEY_BACKGROUND_SOUND_FILE, audioFileName);		
			}	
		}
		settings.setAttribute( KEY_IS_USING_BACKGROUND_SOUND, Boolean.toString(isUsingBackgroundSound));
		settings.setAttribute( KEY_DUCKING, Boolean.toString(ducking));
		settings.setAttribute( KEY_HTML_EXPORT_DESTINATION, Integer.toString(htmlExportDestination));
		settings.setAttribute( KEY_IS_LOOPING, Boolean.toString(isLooping));
		settings.setAttribute( KEY_TRANSITION_DURATION, Long.toString(transitionDuration));	
		settings.setAttribute( KEY_IS_CHANGING_MANUALLY, Boolean.toString(isChangingManually));
		settings.setAttribute( KEY_DEFAULT_SLIDE_DURATION, Long.toString(defaultSlideDuration));
		
		// A null transition or option is stored as ""; on load, a transition that
		// getTransitionByName cannot resolve falls back to BLEND.
		String transitionNameStr = transitionName==null?"":transitionName.getName();
		settings.setAttribute(KEY_TRANSITION_NAME, transitionNameStr);
		String transitionOptionStr = transitionOption==null?"":transitionOption.getName();
		settings.setAttribute(KEY_TRANSITION_OPTION, transitionOptionStr);
		
		settings.setAttribute(KEY_HIDE_STUDENT_NAME, Boolean.toString(hideStudentName));
		settings.setAttribute(KEY_AUTOHIDE_CONTROL_BAR, Boolean.toString(autohideControlBar));

		settings.setAttribute(KEY_WIDTH, Integer.toString(width));
		settings.setAttribute(KEY_HEIGHT, Integer.toString(height));
		
		return settings;
	}

	/**
	 * Copies through the public setters, so each changed value also goes to preferences when this
	 * object has a key, and fires its own event. Wrap the call in start/stopPropertyChanges to get
	 * a single MULTIPLE event instead.
	 */
	public void assign(VisualCanvasSlideShowSettings settings)
	{
		this.setBackgroundSoundFile(settings.getBackgroundSoundFile(), settings.getBackgroundSoundFileName() );
		this.setBackgroundSoundVolume(settings.getBackgroundSoundVolume() );
		this.setChangingManually(settings.isChangingManually() );
		this.setDefaultSlideDurationInMillis(settings.getDefaultSlideDurationInMillis() );
		this.setDisplayMode(settings.getDisplayMode() );
		this.setExportEnabled(settings.isExportEnabled() );
		this.setHtmlExportDestination(settings.getHtmlExportDestination() );
		this.setHtmlIncludingRunningText(settings.isHtmlIncludingRunningText() );
		this.setHtmlIncludingTitlePage(settings.isHtmlIncludingTitlePage() );
		this.setHtmlRunningText(settings.getHtmlRunningText() );
		this.setHtmlTitlePageText(settings.getHtmlTitlePageText() );
		this.setLooping(settings.isLooping() );
		this.setOrderRandom(settings.isOrderRandom() );
		this.setTransitionDurationInMillis(settings.getTransitionDurationInMillis() );
		this.setTransitionName(settings.getTransitionName() );
		this.setTransitionOption(settings.getTransitionOption() );
		this.setUsingBackgroundSound(settings.isUsingBackgroundSound() );
		this.setWaitingForSound(settings.isWaitingForSound() );
		this.setHideStudentName(settings.isHideStudentName());
		this.setAutohideControlBar(settings.isAutohideControlBar());
		this.setDucking(settings.isDucking());
	}

	/**
	 * With a key prefix, preference-backed fields come from roaming preferences, falling back to
	 * the same defaults the else branch sets. Without one, only the defaults are used. The fields
	 * after the if/else are never persisted and are reset each time.
	 */
	protected void load()
	{
		if( preferenceManagerKey != null )
		{
			transitionDuration = PreferenceManager.roaming.getLong(preferenceManagerKey + KEY_TRANSITION_DURATION, 2000);
			isChangingManually = PreferenceManager.roaming.getBoolean(
					preferenceManagerKey + KEY_IS_CHANGING_MANUALLY,
					false );
			defaultSlideDuration = PreferenceManager.roaming.getLong(preferenceManagerKey + KEY_DEFAULT_SLIDE_DURATION, 3000);
			// A missing preference gives null, which getTransitionByName resolves before the BLEND
			// fallback below.
			transitionName = TransitionManager.Legacy.getTransitionByName(PreferenceManager.roaming.getString(preferenceManagerKey + KEY_TRANSITION_NAME, null));
			if (transitionName == null)
			{
				transitionName = BricTransitionRenderer.BLEND; //just to set a default
			}
			transitionOption = TransitionManager.Legacy.getTransitionOptionByNames(
					transitionName.getName(),
					PreferenceManager.roaming.getString(preferenceManagerKey + KEY_TRANSITION_OPTION, DefaultTransitions.NoOption.getKey() ) );
			isLooping = PreferenceManager.roaming.getBoolean(preferenceManagerKey + KEY_IS_LOOPING, false);
			htmlExportDestination = PreferenceManager.roaming.getInt(preferenceManagerKey + KEY_HTML_EXPORT_DESTINATION, 10);

			isUsingBackgroundSound = PreferenceManager.roaming.getBoolean(preferenceManagerKey + KEY_IS_USING_BACKGROUND_SOUND, false);
			backgroundSoundFile = PreferenceManager.roaming.getFile(preferenceManagerKey + KEY_BACKGROUND_SOUND_FILE, null);
			backgroundSoundFileName = PreferenceManager.roaming.getString( preferenceManagerKey + KEY_BACKGROUND_SOUND_FILE + "Name", null);
			backgroundSoundVolume = PreferenceManager.roaming.getFloat(preferenceManagerKey + KEY_BACKGROUND_SOUND_VOLUME, 1f );

			hideStudentName = PreferenceManager.roaming.getBoolean( preferenceManagerKey + KEY_HIDE_STUDENT_NAME, false);
			autohideControlBar = PreferenceManager.roaming.getBoolean( preferenceManagerKey + KEY_AUTOHIDE_CONTROL_BAR, true);

			width = PreferenceManager.roaming.getInt( preferenceManagerKey + KEY_WIDTH, -1);
			height = PreferenceManager.roaming.getInt( preferenceManagerKey + KEY_HEIGHT, -1);

			ducking = PreferenceManager.roaming.getBoolean( preferenceManagerKey + KEY_DUCKING, true);
		}
		else
		{
			transitionDuration = 2000;
			isChangingManually = false;
			defaultSlideDuration = 3000;
			transitionName = BricTransitionRenderer.BLEND; //just to set a default

			transitionOption = TransitionManager.Legacy.getTransitionOptionByNames(
					transitionName.getName(), 
					DefaultTransitions.NoOption.getKey());
			isLooping = false;
			htmlExportDestination = 10;

			isUsingBackgroundSound = false;
			ducking=true;
			backgroundSoundFile = null;
			backgroundSoundFileName = null;
			backgroundSoundVolume = 1f;

			hideStudentName = false;
			autohideControlBar = true;

			width = -1;
			height = -1;
		}

		// Reset whether or not a key is set, because these values have no preference entry.
		displayMode = null;
		isOrderRandom = false;
		isWaitingForSound = false;
		htmlIncludeTitlePage = false;
		htmlIncludeRunningText = false;
		htmlTitlePageText = "";
		htmlRunningText = "";
	}

	public boolean isHtmlIncludingTitlePage()
	{
		return this.htmlIncludeTitlePage;
	}
	/**
	 * Changes only on a real change; this flag has no preference entry, so it is not persisted.
	 */
	public void setHtmlIncludingTitlePage( boolean newValue)
	{
		if( this.htmlIncludeTitlePage != newValue)
		{
			this.htmlIncludeTitlePage = newValue;
			firePropertyChange( HTML_INCLUDE_TITLE_PAGE, !newValue, newValue);
		}
	}
	public boolean isHideStudentName()
	{
		return hideStudentName;
	}
	/**
	 * Pattern shared by the persisted setters: compare, assign, write to preferences if keyed,
	 * then fire an event.
	 */
	public void setHideStudentName(boolean newValue)
	{
		if (hideStudentName != newValue)
		{
			hideStudentName = newValue;
			if( preferenceManagerKey != null )
			{
				PreferenceManager.roaming.setBoolean(preferenceManagerKey + KEY_HIDE_STUDENT_NAME, newValue );
			}
			firePropertyChange(KEY_HIDE_STUDENT_NAME, !newValue, newValue);
		}
	}
	public boolean isAutohideControlBar() {
		return autohideControlBar;
	}
	public void setAutohideControlBar( boolean newValue) {
		if( autohideControlBar != newValue )
		{
			autohideControlBar = newValue;
			if( preferenceManagerKey != null )
			{
				PreferenceManager.roaming.setBoolean(preferenceManagerKey + KEY_AUTOHIDE_CONTROL_BAR, newValue );
			}
			firePropertyChange( KEY_AUTOHIDE_CONTROL_BAR, !newValue, newValue);
		}
	}
	/**
	 * Null clears both sides to -1. Width and height are set one at a time, so up to two separate
	 * events fire unless a batch is open.
	 */
	public void setDimensions( Dimension newValue)
	{
		if( newValue == null )
		{
			setWidth( -1);
			setHeight( -1);
		}
		else
		{
			setWidth( newValue.width);
			setHeight( newValue.height);
		}
	}
	/**
	 * Both sides must be set; for example, width 800 with height -1 returns null instead of an
	 * 800x-1 Dimension.
	 */
	public Dimension getDimensions()
	{
		int width = getWidth();
		int height = getHeight();
		if( width == -1 || height == -1 )
		{
			return null;
		}
		else
		{
			return new Dimension( width, height);
		}
	}
	/**
	 * Because int widens to long, this event goes through the long overload, so listeners receive
	 * Long values rather than Integer.
	 */
	public void setWidth( int newValue) {
		if( width != newValue)
		{
			int oldValue = width;
			width = newValue;
			if( preferenceManagerKey != null )
			{
				PreferenceManager.roaming.setInt(preferenceManagerKey + KEY_WIDTH, newValue );
			}
			firePropertyChange( KEY_WIDTH, oldValue, newValue);
		}
	}
	public void setHeight( int newValue) {
		if( height != newValue)
		{
			int oldValue = height;
			height = newValue;
			if( preferenceManagerKey != null )
			{
				PreferenceManager.roaming.setInt(preferenceManagerKey + KEY_HEIGHT, newValue );
			}
			firePropertyChange( KEY_HEIGHT, oldValue, newValue);
		}
	}
	public int getWidth() {
		return this.width;
	}
	public int getHeight() {
		return this.height;
	}
	public boolean isHtmlIncludingRunningText()
	{
		return this.htmlIncludeRunningText;
	}
	public void setHtmlIncludingRunningText( boolean newValue)
	{
		if( this.htmlIncludeRunningText != newValue)
		{
			this.htmlIncludeRunningText = newValue;
			firePropertyChange( HTML_INCLUDE_RUNNING_TEXT, !newValue, newValue);
		}
	}
	public String getHtmlTitlePageText()
	{
		return this.htmlTitlePageText;
	}
	public void setHtmlTitlePageText( String newValue)
	{
		if( !ObjectUtils.equals( this.htmlTitlePageText, newValue) )
		{
			String oldValue = this.htmlTitlePageText;
			this.htmlTitlePageText = newValue;
			firePropertyChange( HTML_TITLE_PAGE_TEXT, oldValue, newValue);
		}
	}
	public String getHtmlRunningText()
	{
		return this.htmlRunningText;
	}
	public void setHtmlRunningText( String newValue)
	{
		if( !ObjectUtils.equals( this.htmlRunningText, newValue) )
		{
			String oldValue = this.htmlRunningText;
			this.htmlRunningText = newValue;
			firePropertyChange( HTML_RUNNING_TEXT, oldValue, newValue);
		}
	}

	/**
	 * Listeners registered here are not kept through serialization, since readObject creates a new
	 * PropertyChangeSupport.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.propertyChangeSupport.addPropertyChangeListener(listener);
	}
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		this.propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		this.propertyChangeSupport.removePropertyChangeListener(listener);
	}	
	/**
	 * Must be paired with stopPropertyChanges and may be nested. During a batch, setters still
	 * update fields and preferences, but their individual events are dropped for good.
	 */
	public void startPropertyChanges()
	{
		currentPropertyChangeTransactions++;

	}
	/**
	 * Only the call that brings the depth back to zero fires the MULTIPLE event; inner calls fire
	 * nothing.
	 */
	public void stopPropertyChanges()
	{
		currentPropertyChangeTransactions--;
		if( currentPropertyChangeTransactions == 0 )
		{
			firePropertyChange( MULTIPLE, null, null );
		}
	}	
	/**
	 * PropertyChangeSupport also drops events whose old and new values are equal, but the setters
	 * already call this only after a real change.
	 */
	private void firePropertyChange(  String propertyName, boolean oldValue, boolean newValue)
	{
		if( this.currentPropertyChangeTransactions == 0 && propertyChangeSupport != null )
		{
			this.propertyChangeSupport.firePropertyChange( propertyName, oldValue, newValue);
		}
	}
	/**
	 * Boxes the values as Long; the int setters land here too because widening is chosen before
	 * boxing.
	 */
	private void firePropertyChange(  String propertyName, long oldValue, long newValue)
	{
		if( this.currentPropertyChangeTransactions == 0 && this.propertyChangeSupport != null )
		{
			this.propertyChangeSupport.firePropertyChange( propertyName, new Long( oldValue), new Long( newValue) );
		}
	}
	private void firePropertyChange(  String propertyName, Object oldValue, Object newValue)
	{
		if( this.currentPropertyChangeTransactions == 0 && this.propertyChangeSupport != null )
		{
			this.propertyChangeSupport.firePropertyChange( propertyName, oldValue, newValue);
		}
	}

	public int getHtmlExportDestination()
	{
		return htmlExportDestination;
	}
	/**
	 * The old value is saved before assignment so the event can report it; like width, it is
	 * delivered as a Long.
	 */
	public void setHtmlExportDestination(int htmlExportDestination)
	{
		if (this.htmlExportDestination != htmlExportDestination)
		{
			int oldDestination = this.htmlExportDestination;
			this.htmlExportDestination = htmlExportDestination;
			if( preferenceManagerKey != null )
			{
				PreferenceManager.roaming.setInt(preferenceManagerKey + KEY_HTML_EXPORT_DESTINATION, htmlExportDestination );
			}
			firePropertyChange(KEY_HTML_EXPORT_DESTINATION, oldDestination, htmlExportDestination );
		}
	}
	/**
	 * The copy has no preference key, so the values assign sets are never written to preferences,
	 * and no listeners exist yet to receive its events.
	 */
	public VisualCanvasSlideShowSettings( VisualCanvasSlideShowSettings settings) {
		this();
		assign( settings);
	}
	/**
	 * A null element leads to load(), which gives the built-in defaults because this constructor
	 * never sets a preference key.
	 */
	public VisualCanvasSlideShowSettings(Element element, Map<String,?> resoures)
	{
		this();
		if( element == null )
		{
			load();
		}
		else
		{
			load( element,resoures);
		}
	}
	/**
	 * Every constructor starts here so PropertyChangeSupport exists before any setter can fire.
	 */
	private VisualCanvasSlideShowSettings()
	{
		propertyChangeSupport = new PropertyChangeSupport(this);
	}
    /**
     * Copies through the copy constructor, so the result has no preference key and no listeners.
     */
    public VisualCanvasSlideShowSettings cloneSettings() {
        return new VisualCanvasSlideShowSettings(this);
    }
    /**
     * Delegates to cloneSettings rather than Object.clone, so the copy is built by assign, not by
     * a field-by-field copy.
     */
    @Override
    public Object clone() {
        return cloneSettings();
    }
	/**
	 * Requires a non-null prefix and adds a trailing dot if one is missing, so "Show" becomes
	 * "Show."; the values are then read from roaming preferences.
	 */
	public VisualCanvasSlideShowSettings(String preferencesKey) {
		this();
		if( preferencesKey == null )
		{
			throw new NullPointerException();
		}
		this.preferenceManagerKey = preferencesKey;
		if( preferenceManagerKey == null )
		{
			preferenceManagerKey = "VisualCanvasSlideShowSettings.";
		}
		else if( !preferenceManagerKey.endsWith( ".") )
		{
			preferenceManagerKey += ".";
		}
		load();
	}
	/**
	 * Compares by reference, not equals, so an equal but distinct DisplayMode still fires an
	 * event.
	 */
	public void setDisplayMode( DisplayMode newValue)
	{
		if( displayMode != newValue ) 
		{
			Object oldValue = displayMode;
			displayMode = newValue;
			firePropertyChange( DISPLAY_MODE, oldValue, newValue);
		}
	}
	public long getDefaultSlideDurationInMillis()
	{
		return defaultSlideDuration;
	}
	/**
	 * Converts milliseconds to seconds, so 3000 gives 3.0.
	 */
	public float getDefaultSlideDurationInSecs()
	{
		return defaultSlideDuration/1000f;
	}
	public void setDefaultSlideDurationInMillis( long ms)
	{
		if( defaultSlideDuration != ms )
		{
			long oldValue = defaultSlideDuration;
			defaultSlideDuration = ms;
			if( preferenceManagerKey != null )
			{
				PreferenceManager.roaming.setLong(preferenceManagerKey + KEY_DEFAULT_SLIDE_DURATION, ms);
			}
			firePropertyChange( KEY_DEFAULT_SLIDE_DURATION, oldValue, ms);
		}
	}
	/**
	 * Multiplies by 1000 and truncates toward zero, so 2.5 becomes 2500 ms and 0.0004 becomes 0.
	 */
	public void setDefaultSlideDurationInSecs( float sec)
	{
		setDefaultSlideDurationInMillis( (long)(sec * 1000) );
	}
	public void setTransitionDurationInMillis( long transitionDuration)
	{
		if (this.transitionDuration != transitionDuration)
		{
			long oldValue = this.transitionDuration;
			this.transitionDuration = transitionDuration;
			if( preferenceManagerKey != null )
			{
				PreferenceManager.roaming.setLong(preferenceManagerKey + KEY_TRANSITION_DURATION, transitionDuration );
			}
			firePropertyChange( KEY_TRANSITION_DURATION, oldValue, transitionDuration );
		}
	}
	/**
	 * Same truncating conversion, so 1.5 seconds gives 1500 ms.
	 */
	public void setTransitionDurationInSecs( float secs)
	{
		setTransitionDurationInMillis( (long)(secs * 1000) );
	}
	public boolean isDucking() {
		return this.ducking;
	}
	/**
	 * Returns early when there is no change, so a repeated value neither writes to preferences nor
	 * fires.
	 */
	public void setDucking(boolean newValue) {
		if (ducking==newValue) return;
		ducking = newValue;
		if( preferenceManagerKey != null )
		{
			PreferenceManager.roaming.setBoolean(preferenceManagerKey + KEY_DUCKING, newValue );
		}
		firePropertyChange(KEY_DUCKING, !newValue, newValue);

	}
	public boolean isUsingBackgroundSound()
	{
		return isUsingBackgroundSound;
	}
	public void setUsingBackgroundSound(boolean newValue) {
		if( isUsingBackgroundSound != newValue )
		{
			isUsingBackgroundSound = newValue;
			if( preferenceManagerKey != null )
			{
				PreferenceManager.roaming.setBoolean(preferenceManagerKey + KEY_IS_USING_BACKGROUND_SOUND, newValue );
			}
			firePropertyChange(KEY_IS_USING_BACKGROUND_SOUND, !newValue, newValue);
		}
	}
	public File getBackgroundSoundFile() {
		return backgroundSoundFile;
	}
	public String getBackgroundSoundFileName() {
		return backgroundSoundFileName;
	}
	/**
	 * The file is compared by reference, so passing the same File object with a new name changes
	 * nothing, name included. The file and its name are stored together in preferences.
	 */
	public void setBackgroundSoundFile(File file, String name)
	{
		if( backgroundSoundFile != file )
		{
			Object oldValue = backgroundSoundFile;
			backgroundSoundFile = file;
			backgroundSoundFileName = name;
			if( preferenceManagerKey != null )
			{
				PreferenceManager.roaming.setFile(preferenceManagerKey + KEY_BACKGROUND_SOUND_FILE, backgroundSoundFile );
				PreferenceManager.roaming.setString(preferenceManagerKey + KEY_BACKGROUND_SOUND_FILE + "Name", backgroundSoundFileName );
			}
			firePropertyChange(KEY_BACKGROUND_SOUND_FILE, oldValue, backgroundSoundFile);
		}
	}
	/**
	 * The display name is taken from the file's own name, or "" when the file is null.
	 */
	public void setBackgroundSoundFile(File file)
	{
		String name="";
		if (file != null)
			name = file.getName();

		setBackgroundSoundFile(file, name);
	}
	public float getBackgroundSoundVolume() {
		return backgroundSoundVolume;
	}
	/**
	 * Persisted when keyed; the event carries Float old and new values.
	 */
	public void setBackgroundSoundVolume( float backgroundSoundVolume)
	{
		if( this.backgroundSoundVolume != backgroundSoundVolume )
		{
			if( preferenceManagerKey != null )
			{
				PreferenceManager.roaming.setFloat(preferenceManagerKey + KEY_BACKGROUND_SOUND_VOLUME, backgroundSoundVolume );
			}
			firePropertyChange(KEY_BACKGROUND_SOUND_VOLUME, new Float(this.backgroundSoundVolume), new Float(backgroundSoundVolume));
			this.backgroundSoundVolume = backgroundSoundVolume;
		}
	}
	public boolean isLooping()
	{
		return isLooping;
	}
	public void setLooping( boolean newValue)
	{
		if( isLooping != newValue )
		{
			isLooping = newValue;
			if( preferenceManagerKey != null )
			{
				PreferenceManager.roaming.setBoolean(preferenceManagerKey + KEY_IS_LOOPING, newValue );
			}
			firePropertyChange(KEY_IS_LOOPING, !isLooping, isLooping);
		}
	}
	public boolean isWaitingForSound()
	{
		return isWaitingForSound;
	}
	/**
	 * This flag has no preference entry; it is stored only in XML and is reset to false by load().
	 */
	public void setWaitingForSound( boolean newValue)
	{
		if( isWaitingForSound != newValue )
		{
			isWaitingForSound = newValue;
			firePropertyChange(IS_WAITING_FOR_SOUND, !isWaitingForSound, isWaitingForSound);
		}
	}
	/**
	 * A null transition is not written to preferences, so the previously stored name stays there,
	 * though the field and the event still change.
	 */
	public void setTransitionName(Transition newValue)
	{
		if( transitionName != newValue )
		{
			Object oldValue = transitionName;
			transitionName = newValue;
			if( newValue != null && preferenceManagerKey != null )
			{
				PreferenceManager.roaming.setString(preferenceManagerKey + KEY_TRANSITION_NAME, newValue.getName() );
			}
			firePropertyChange(KEY_TRANSITION_NAME, oldValue, transitionName);
		}
	}
	/**
	 * Stored by its name; load resolves it again together with the transition name through
	 * getTransitionOptionByNames.
	 */
	public void setTransitionOption( TransitionOption newValue)
	{
		if( transitionOption != newValue )
		{
			Object oldValue = transitionOption;
			transitionOption = newValue;
			if( newValue != null && preferenceManagerKey != null )
			{
				PreferenceManager.roaming.setString(preferenceManagerKey + KEY_TRANSITION_OPTION, newValue.getName() );
			}
			firePropertyChange(KEY_TRANSITION_OPTION, oldValue, transitionOption);
		}
	}
	public void setOrderRandom(boolean newValue)
	{
		if( isOrderRandom != newValue )
		{
			isOrderRandom = newValue;
			firePropertyChange(IS_ORDER_RANDOM, !isOrderRandom, isOrderRandom);
		}
	}
	public boolean isOrderRandom()
	{
		return isOrderRandom;
	}
	public long getTransitionDurationInMillis()
	{
		return transitionDuration;
	}
	public float getTransitionDurationInSecs()
	{
		return transitionDuration/1000f;
	}
	public DisplayMode getDisplayMode()
	{
		return displayMode;
	}
	public Transition getTransitionName()
	{
		return transitionName;
	}
	public TransitionOption getTransitionOption()
	{
		return transitionOption;
	}
	public boolean isChangingManually()
	{
		return isChangingManually;
	}
	/**
	 * Always the inverse of isChangingManually; there is no separate field.
	 */
	public boolean isChangingAutomatically()
	{
		return !isChangingManually();
	}
	public boolean isExportEnabled()
	{
		return exportEnabled;
	}
	/**
	 * Neither persisted nor written to XML; it defaults to true and is carried only by assign.
	 */
	public void setExportEnabled( boolean newValue)
	{
		if( exportEnabled != newValue )
		{
			exportEnabled = newValue;
			firePropertyChange( EXPORT_ENABLED, !newValue, newValue);
		}
	}
	/**
	 * Persisted when keyed, and written to XML by createElement.
	 */
	public void setChangingManually( boolean newValue)
	{
		if( isChangingManually != newValue )
		{
			isChangingManually = newValue;
			if (preferenceManagerKey != null)
			{
				PreferenceManager.roaming.setBoolean(preferenceManagerKey + KEY_IS_CHANGING_MANUALLY, newValue );
			}
			firePropertyChange(KEY_IS_CHANGING_MANUALLY, !newValue, newValue);
		}
	}
}
