/*
 * Loads localized text from a resource bundle named either by a class-path base name (a String) or
 * by a properties File, and fills numbered placeholders in that text with arguments. Instances
 * come from loadStrings, which caches them by the base name's text in a static table and then
 * applies a locale. The constructor, setLocale and both setResourceBundle forms all go through
 * initialize, which rebuilds the bundle when needed and rereads the placeholder tokens. With no
 * explicit locale, buildResourceBundle resolves one from the roaming preference, keeps it in the
 * static preferenceLocale and makes it the JVM default. When the localization debug mask is
 * active, get compares each value with an en_US reference and prefixes untranslated text with "*".
 * The static Get overloads all forward to the shared DEFAULT instance.
 */
package com.t4l.util;

import com.t4l.debug.Debugger;
import com.t4l.i18n.Localization;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class Strings
{
	/**
	 * Stays null unless the LOCALIZATION debug mask is active and a locale is set; get uses a
	 * non-null value as its signal to mark untranslated text.
	 */
	private ResourceBundle defaultRes; //If we're in Debugger mode then we want to have the default locale's string available so we can compare
	
	public static final String LOCALE_KEY = "locale.key";
	public static final String LOCALE_DEFAULT = "default";
	public static final String LOCALE_ENGLISH = "en";
	public static final String LOCALE_ENGLISH_UK = "en_GB";
	public static final String LOCALE_ENGLISH_CA = "en_CA";
	public static final String LOCALE_SPANISH = "es";
	public static final String LOCALE_POLISH = "pl"; 
	public static final String LOCALE_FRENCH = "fr";
	/**
	 * The UK match needs both language and country, Canada needs language "en" plus country CA,
	 * and Spanish, Polish and French match on language alone; anything else, including en_US or
	 * German, becomes "en". For example, Locale("fr", "CA") gives "fr".
	 */
	public static String LocaleToKey(Locale l)
	{
		if(l.equals(Locale.UK))
			return LOCALE_ENGLISH_UK;
		else if(l.getLanguage().equals(LOCALE_ENGLISH) && l.getCountry().equals(Locale.CANADA.getCountry()))
			return LOCALE_ENGLISH_CA;	
		else if(l.getLanguage().equals(LOCALE_SPANISH))
			return LOCALE_SPANISH;
		else if(l.getLanguage().equals(LOCALE_POLISH))
			return LOCALE_POLISH;
		else if(l.getLanguage().equals(LOCALE_FRENCH))
			return LOCALE_FRENCH;
		else
			return LOCALE_ENGLISH;
	}
	
	/**
	 * A null or "default" key gives the locale captured at class load, not the current default,
	 * which buildResourceBundle may already have replaced. "en_GB" and "fr" map the same way as in
	 * buildResourceBundle.
	 */
	public static Locale KeyToLocale(String key)
	{
		if(key == null || key.equals(LOCALE_DEFAULT))
			return DEFAULT_JVM_LOCALE;
		else if(key.equals(LOCALE_ENGLISH_UK))
			return Locale.UK;
		else if(key.equals(LOCALE_FRENCH))
			return Locale.FRENCH;
		else
			return Localization.createLocale(key);
	}
	
	/**
	 * Raw preference text, read at most once: after it is set, buildResourceBundle no longer
	 * consults PreferenceManager.
	 */
	public static String loadedPreference = null;
	
	/**
	 * Must be a String or a File; buildResourceBundle throws IllegalArgumentException for any
	 * other type.
	 */
	Object baseName;
	Locale locale;
	Strings parent;
	ResourceBundle res;
	/**
	 * When true, get records every requested key so the shutdown hook in logKeyAccess can list the
	 * unused ones.
	 */
	boolean loggingDanglingKeys = false;
	/**
	 * Captured during class initialization, so it keeps the original JVM locale after
	 * buildResourceBundle calls Locale.setDefault.
	 */
	public static final Locale DEFAULT_JVM_LOCALE = Locale.getDefault();
	/**
	 * Shared by all instances; once non-null, buildResourceBundle skips the preference lookup and
	 * uses it for every instance built without an explicit locale.
	 */
	public static Locale preferenceLocale;

	public static void updateLocale(Locale l)
	{
		// Only replaces the shared value: existing bundles and the JVM default locale stay as they
		// are until a later build uses it.
		preferenceLocale = l;
	}

	//Fields

	private final String[] argumentKey = new String[9];

	/**
	 * Keyed by baseName+"", so a String and a File with the same text share one entry.
	 */
	static Hashtable table = new Hashtable(); //Stores strings based on their baseName (once saved we won't need to build them again)

	public static Strings getDefaultStrings()
	{
		return DEFAULT;
	}

	public String getString(String key)
	{
		return get(key);
	}
	
	public static Strings loadStrings(Object baseName, Locale l)
	{
		return loadStrings(baseName, l, true);
	}
	
	/**
	 * A cached instance is shared, so setting the locale here also changes it for every earlier
	 * caller with the same base name. For example, a first call with Locale.FRENCH builds the
	 * bundle in the constructor, and the setLocale that follows returns early because the locale
	 * is unchanged. A null locale uses Locale.getDefault(), which may already be the preference
	 * locale.
	 */
	public static Strings loadStrings(Object baseName, Locale l, boolean cache)
	{
		String key = baseName+"";
		
		Strings s = null;
		// With cache false, a new instance is built every time and never stored.
		if(cache)
		{
			 s = (Strings) table.get(key);
		}

		if( s == null)
		{
			s = new Strings(baseName, l, null);
			if(cache)
			{
				table.put(key, s);
			}
		}

		if(l != null)
		{
			s.setLocale(l);
		}
		else
		{
			s.setLocale(Locale.getDefault());
		}
		return s;
	}
	//Static fields

	public final static Strings DEFAULT = new Strings("com.t4l.resources.messages", null, null);

	//Constructors

	private Strings(Object baseName, Locale locale, Strings parent)
	{
		this.baseName = baseName;
		this.locale = locale;
		this.parent = parent;
		// Must run after the fields are assigned, because buildResourceBundle reads baseName and
		// locale.
		this.initialize();
	}

	//Builds the resource bundle if needed and loads the argument keys

	private void initialize()
	{
		String keys;

		if(res == null)
			buildResourceBundle();

		// Placeholder tokens can be overridden per language by the bundle's own "argumentKeys"
		// entry.
		keys = get("argumentKeys");

		if(keys == null)
			keys = "^1 ^2 ^3 ^4 ^5 ^6 ^7 ^8 ^9";

		// Tokens are split on whitespace into the nine-slot argumentKey array, so the list can
		// hold at most nine tokens; with fewer tokens the remaining slots stay null.
		StringTokenizer t = new StringTokenizer(keys);
		int ctr = 0;
		while(t.hasMoreTokens())
			this.argumentKey[ctr++] = t.nextToken();

	}

		
		
	/**
	 * Resolves the locale if none is set, then the shared number format, then the optional en_US
	 * reference bundle, and finally res.
	 */
	private void buildResourceBundle()
	{
		// Only an instance with no explicit locale takes the preference locale.
		if(locale == null)
		{
			if(preferenceLocale == null)
			{
				if(loadedPreference == null)
				{
					if( PreferenceManager.roaming == null)
					{
						loadedPreference = LOCALE_DEFAULT;
					}
					else
					{
						loadedPreference = PreferenceManager.roaming.getString(LOCALE_KEY, LOCALE_DEFAULT);
					}
				}
				// Uses the same key-to-locale mapping as KeyToLocale.
				if(loadedPreference.equals(LOCALE_DEFAULT))
					preferenceLocale = DEFAULT_JVM_LOCALE;
				else if(loadedPreference.equals(LOCALE_ENGLISH_UK))
					preferenceLocale = Locale.UK;
				else if(loadedPreference.equals(LOCALE_FRENCH))
					preferenceLocale = Locale.FRENCH;
				else
					preferenceLocale = Localization.createLocale(loadedPreference);
				// Changing the JVM default affects later Locale.getDefault() calls, including
				// loadStrings with a null locale and getNumberFormat.
				if(preferenceLocale != null)
					Locale.setDefault(preferenceLocale);
				System.out.println("Language: " + Locale.getDefault().getDisplayName() + "("+Locale.getDefault().toString()+")");
			}
			if(preferenceLocale != null)
				this.locale = preferenceLocale;
		}
		
		// localeFormat is static, so the first instance built fixes it for all instances until
		// setLocale clears it.
		if(localeFormat == null)
			localeFormat = NumberFormat.getInstance(locale);

		if(!Debugger.Mask.LOCALIZATION.isActive() || locale == null)
			defaultRes = null;
		else
		{
			//We're in debugging mode, so we want to get the defaultRes
			try //If this fails it's not the end of the world
			{
				Locale k = new Locale("en", "US");
				if(baseName instanceof String)
				{
					String s = (String) baseName;
					// For this package's names, the reference is read straight from
					// messages.properties, because getBundle with en_US can fall back through
					// Locale.getDefault(), which may already hold the preference locale.
					if(s.startsWith("com.t4l.") || s.startsWith("com/t4l/"))
					{
					 	s = "resources/messages.properties";
					 	
					 	URL url = Strings.class.getResource("/com/t4l/resources/messages.properties");
					 	
					 	InputStream in = null;
					 	try
						{
					 		if(url != null)
							{
					 			in = url.openStream();
					 			defaultRes = new PropertyResourceBundle(in);
					 		}
						}
						catch (IOException e2)
						{
							e2.printStackTrace();
						}
						finally
						{
							try
							{
								if(in != null)
									in.close();
							}
							catch (Exception e1)
							{
								//ignore me
							}
						}
					 	
					}
					
					// Used when the direct read found no file or the base name is outside this
					// package.
					if(defaultRes == null)
						defaultRes = ResourceBundle.getBundle((String) baseName, k);
				}
				else
				{
					defaultRes = ExternalResourceBundle.getBundle((File) baseName, k);
				}
			}
			catch(RuntimeException e)
			{
				// Failures such as MissingResourceException only leave the debug marking off; the
				// real bundle is still built below.
				e.printStackTrace();
			}
		}

		// Built last so it uses the locale resolved above; a missing bundle throws
		// MissingResourceException to the caller.
		if(baseName instanceof String)
			res =  ResourceBundle.getBundle((String) baseName, locale);
		else if(baseName instanceof File)
			res =  ExternalResourceBundle.getBundle((File) baseName, locale);
		else
			throw new IllegalArgumentException("ResourceBundle cannot be built with a bas of type " +baseName.getClass());
	}

	public Locale getLocale()
	{
		return locale;
	}

	/**
	 * A null locale is rejected, and an equal locale returns without rebuilding. Otherwise it
	 * clears the shared number format and res so that initialize rebuilds both.
	 */
	public void setLocale(Locale locale)
	{
		if(locale == null)
		{
			throw new NullPointerException();
		}
		if(this.locale != null && this.locale.equals(locale))
			return;
		localeFormat = null;
		this.locale = locale;
		this.res = null;
		this.initialize();
	}

	/**
	 * Rebuilds lazily when res was cleared.
	 */
	public ResourceBundle getResourceBundle()
	{
		if(res == null)
			buildResourceBundle();
		return res;
	}

	/**
	 * initialize skips the build because res is already set, but still rereads the argument keys
	 * from the new bundle; defaultRes is left as it was.
	 */
	public void setResourceBundle(ResourceBundle res)
	{
		this.res = res;
		locale = res.getLocale();
		this.initialize();
	}

	public void setResourceBundle(Object baseName) // This should only be a String or a File
	{
		this.baseName = baseName;
		res = null;
		// res is cleared so that initialize rebuilds from the new base name with the current
		// locale.
		this.initialize();
	}

	//Shared number format for the current locale
	static NumberFormat localeFormat = null;

	/**
	 * Created on the first logged key; each key appears in it only once.
	 */
	Vector keyLog;

	/**
	 * When the shared format is missing, builds a throwaway instance for DEFAULT's base name in
	 * the current default locale and takes that instance's locale for the format.
	 */
	public static NumberFormat getNumberFormat()
	{
		if(localeFormat == null)
		{
			Strings s = new Strings(DEFAULT.baseName, Locale.getDefault(), null);
			s.initialize();
			localeFormat = NumberFormat.getInstance(s.getLocale());
		}
		return localeFormat;
	}
	/**
	 * Static, so the shutdown hooks of all instances run their key listings one at a time.
	 */
	private static Object lock = new Object();

	/**
	 * Returns null when no bundle is loaded or the key is missing; in debug mode, a value
	 * identical to the en_US reference comes back prefixed with "*".
	 */
	public String get(String key)
	{
		if(loggingDanglingKeys)
		{
			logKeyAccess(key);
		}
		if(res == null)
			return null;

		String ret = null;

		try
		{
			// getObject searches the bundle's parent chain; a missing key or a non-String value
			// throws and leaves ret null.
			ret = (String) res.getObject(key);
		}
		catch (Exception e)
		{
			//Intentionally ignore the issue (probably the key is not defined in the current language)
		}

		if(defaultRes != null && DEFAULT != null)
		{
			try
			{
				// A key absent from the reference throws MissingResourceException, which returns
				// ret unmarked.
				String k = defaultRes.getString(key);
				if(k == null)
					return ret;

				// Values whose reference ends in an image suffix are file names and must not be
				// altered.
				String type = MiscIO.getSuffix(k);
				boolean isImage = false;
				if(type.length() > 0)
				{
					try
					{
						isImage = ImageUtilities.supportsReadingFileType(type);
					}
					catch (RuntimeException e)
					{
						System.err.println("An error occurred in "+this.getClass().getName() + " while asking ImageUtilities if can read \"" +type+ "\"");
					}
					finally
					{
						// Runs even when ImageUtilities throws, so png, jpeg and jpg always count
						// as images.
						isImage = isImage || type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("jpg");
					}
				}

				// Only text that matches the reference exactly, and so was not translated, is
				// marked. For example, with reference "Open", a value "Open" becomes "*Open" and
				// "Ouvrir" is returned unchanged.
				if(k != null && ret != null && k.equals(ret) && !isImage && ret.length() > 0)
				{
					// This one key is always returned unmarked.
					if(key.equals("VisualCanvasSlideShow.Music"))
						return ret;

					return addDebugOutput(ret);
				}

				return ret;

			}
			catch (MissingResourceException e)
			{
				return ret;
			}
			catch (RuntimeException e)
			{
				// Other runtime failures are printed together with the key, and the lookup result
				// is still returned.
				System.err.println("key = \"" +key+"\"");
				e.printStackTrace();
			}
		}

		return ret;
	}


	/**
	 * Prefixes every line so multi-line text stays visibly marked: "A\nB" becomes "*A\n*B".
	 */
	private String addDebugOutput(String s)
	{
		//replace all \n with \n*
		s = s.replaceAll("\n", "\n*");
		return "*"  + s;
	}

	/**
	 * On the first call, registers a shutdown hook that prints every key of res never requested;
	 * res is read at exit, so the listing reflects the bundle loaded then.
	 */
	private void logKeyAccess(String key)
	{
		if(keyLog == null)
		{
			keyLog = new Vector();

			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				@Override
				public void run()
				{
					boolean outputYet = false;
					synchronized (Strings.lock)
					{
						Enumeration e = res.getKeys();
						while(e.hasMoreElements())
						{
							String s = (String) e.nextElement();
							if(!keyLog.contains(s))
							{
								if(!outputYet)
								{
									outputYet = true;
									System.out.println("\tDANGLING KEYS IN \""+baseName+"\":");
								}
								System.out.println(s);
							}
						}

					}

				}
			});

		}

		// Vector.contains is a linear scan, so each key is stored only once.
		if(!keyLog.contains(key))
			keyLog.add(key);
	}

	public String get(String key, String x, String y, String z)
	{
		return this.get(key, new String [] {x, y, z});
	}

	public String get(String key, String w, String x, String y, String z)
	{
		return this.get(key, new String [] {w, x, y, z});
	}

	/**
	 * Replaces each instance of an argument key (by default "^"x, where x is from 1 to 9) with the String in arguments[x-1].
	 * @param key
	 * @param arguments
	 * @return reference string with the argument keys translated into the String at the corresponding index of arguments
	 */
	public String get(String key, String[] arguments)
	{
		// Checked before the lookup, so a missing bundle returns null even when arguments is null.
		if(res == null)
			return null;

		String myString = get(key);
		int i; int argIndex;

		// A null array returns the text with its placeholders still in place; placeholders beyond
		// arguments.length are also left as they are.
		if(arguments == null)
			return myString;
		if(myString == null)
			return null;

		// The argument at index n replaces token n+1. For example, "^1 of ^2" with {"3", "5"}
		// gives "3 of 5".
		for(argIndex = 0; argIndex < arguments.length; argIndex++)
		{
			i = myString.indexOf(argumentKey[argIndex]);

			while(i != -1)
			{

				myString = myString.substring(0,i) + arguments[argIndex] + myString.substring(i + argumentKey[argIndex].length());

				// The search resumes after the inserted text, so an argument that itself contains
				// a placeholder is not substituted again. String.valueOf gives "null" for a null
				// argument, which matches the four characters that concatenation inserted.
				i = myString.indexOf(argumentKey[argIndex], i + String.valueOf(arguments[argIndex]).length());
			}
		}

		return myString;

	}

	/**
	 * x + "" turns a null argument into the text "null".
	 */
	public String get(String key, String x)
	{
		return this.get(key, new String [] {x + ""});
	}

	public String get(String key, String x, String y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, String x, int y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	/**
	 * Numbers are converted with Java's default toString, not localeFormat, so 1.5f becomes "1.5"
	 * in every locale.
	 */
	public String get(String key, String x, float y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, String x, double y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, String x, char y)
	{
		return this.get(key, new String [] {x + "",  y + ""});
	}


	public String get(String key, int x)
	{
		return this.get(key, new String [] {x + ""});
	}

	public String get(String key, int x, String y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, int x, int y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, int x, float y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, int x, double y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, int x, char y)
	{
		return this.get(key, new String [] {x + "",  y + ""});
	}

	public String get(String key, float x)
	{
		return this.get(key, new String [] {x + ""});
	}

	public String get(String key, float x, String y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, float x, int y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, float x, float y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, float x, double y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, float x, char y)
	{
		return this.get(key, new String [] {x + "",  y + ""});
	}

	public String get(String key, double x)
	{
		return this.get(key, new String [] {x + ""});
	}

	public String get(String key, double x, String y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, double x, int y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, double x, float y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, double x, double y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, double x, char y)
	{
		return this.get(key, new String [] {x + "",  y + ""});
	}

	public String get(String key, char x)
	{
		return this.get(key, new String [] {x + ""});
	}

	public String get(String key, char x, String y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, char x, int y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, char x, float y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, char x, double y)
	{
		return this.get(key, new String [] {x + "", y + ""});
	}

	public String get(String key, char x, char y)
	{
		return this.get(key, new String [] {x + "",  y + ""});
	}



	// Static methods

	//////////////////////////////////////////////////////////////////

		public static String GetLocalizedFilename(File file)
		{
			// Tries four sources in order: the file's name as a key in index.properties in the
			// same folder, then MiscIO.getLocalizedName, then the name without its suffix if that
			// is non-empty, and finally the plain file name.
			if(file == null)
				return null;
			String filename = file.getName();

			Strings strings = null;
			try
			{
				// Any failure here, for example a file with no parent, falls through to the next
				// lookup.
				File test = new BetterFile(file.getParentFile(),"index.properties");
				if(test.exists() && test.canRead())
				{
					// Goes through the cache keyed by the index file's path, so each folder's
					// index is loaded once and then follows the current default locale.
					strings = loadStrings(test, null);
				}
			}
			catch (Exception e)
			{
				//Don't bother me
			}

			if(strings != null)
			{
				String localized = strings.get(filename);
				if(localized != null)
					return localized;
			}

			String mtest = MiscIO.getLocalizedName(filename);
			if( mtest != null)
				return mtest;


			String text = MiscIO.getFileNameWithoutSuffix(filename);

			if(text != null && text.length() > 0)
			{
				return text;
			}
			return filename;
		}

		/**
		 * Same order as GetLocalizedFilename, but without the index.properties lookup.
		 */
		public static String GetLocalizedName(String name)
		{
			if(name == null)
				return null;

			String mtest = MiscIO.getLocalizedName(name);
			if( mtest != null)
				return mtest;


			String text = MiscIO.getFileNameWithoutSuffix(name);

			if(text != null && text.length() > 0)
			{
				return text;
			}
			return name;
		}

		public static Locale GetLocale()
		{
			return DEFAULT.getLocale();
		}

		/**
		 * All the static Get forms use DEFAULT, so they follow its locale and its debug marking.
		 */
		public static String Get(String key)
		{
			return DEFAULT.get(key);
		}

		public static String Get(String key, String x, String y, String z)
		{
			return DEFAULT.get(key, x, y, z);
		}

		public static String Get(String key, String w, String x, String y, String z)
		{
			return DEFAULT.get(key, w, x, y, z);
		}

		public static String Get(String key, String[] arguments)
		{
			return DEFAULT.get(key, arguments);
		}

		public static String Get(String key, String x)
		{
			return DEFAULT.get(key, x);
		}

		public static String Get(String key, String x, String y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, String x, int y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, String x, float y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, String x, double y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, String x, char y)
		{
			return DEFAULT.get(key, new String [] {x + "",  y + ""});
		}


		public static String Get(String key, int x)
		{
			return DEFAULT.get(key, new String [] {x + ""});
		}

		public static String Get(String key, int x, String y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, int x, int y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, int x, float y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, int x, double y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, int x, char y)
		{
			return DEFAULT.get(key, new String [] {x + "",  y + ""});
		}

		public static String Get(String key, float x)
		{
			return DEFAULT.get(key, new String [] {x + ""});
		}

		public static String Get(String key, float x, String y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, float x, int y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, float x, float y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, float x, double y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, float x, char y)
		{
			return DEFAULT.get(key, new String [] {x + "",  y + ""});
		}

		public static String Get(String key, double x)
		{
			return DEFAULT.get(key, new String [] {x + ""});
		}

		public static String Get(String key, double x, String y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, double x, int y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, double x, float y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, double x, double y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, double x, char y)
		{
			return DEFAULT.get(key, new String [] {x + "",  y + ""});
		}

		public static String Get(String key, char x)
		{
			return DEFAULT.get(key, new String [] {x + ""});
		}

		public static String Get(String key, char x, String y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, char x, int y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, char x, float y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, char x, double y)
		{
			return DEFAULT.get(key, new String [] {x + "", y + ""});
		}

		public static String Get(String key, char x, char y)
		{
			return DEFAULT.get(key, new String [] {x + "",  y + ""});
		}

	
}
