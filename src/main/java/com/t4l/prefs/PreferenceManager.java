/*
 * Keeps string preferences in a Properties map loaded from a storage handler, layered over system
 * default properties and an ordered list of backup managers. Typed getters and setters turn ints,
 * colors, rectangles, dates and images into strings, and they all pass through getString and
 * setString. setString fires change events to listeners and copies "System." keys into JVM system
 * properties. initialize builds the static roaming and hidden managers once, plus a wrapper that
 * reads and writes roaming under a "protected." prefix. Managers built with saveChanges register a
 * shutdown hook that runs the save hooks and then writes through the handler.
 */
package com.t4l.prefs;

import com.t4l.SystemConfiguration;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Encrypt;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.Sandbox;
import com.t4l.net.Proxy;
import com.t4l.prefs.general.UIPreference;
import com.t4l.prefs.swing.PreferenceFrame;
import com.t4l.util.Strings;
import com.t4l.window.WindowList;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Manages the reading and writing of preferences based on a PreferenceStorageHandler. Use the set/get methods for this
 * class.
 * 
 * @see PreferenceStorageHandler
 */
public class PreferenceManager {

	public static boolean debugging = true;

	/**
	 * When this preference is true, preference lookups are logged.
	 */
	public static final String OUTPUT_RESULTS_PREF = "prefs.output";

	/**
	 * When set to true in the system defaults, each new manager is cleared on construction.
	 */
	public static final String RESET_ALL_PREFERENCES = "reset.all";

	/**
	 * Created by initialize with roaming storage and console output enabled; isInitialized tests
	 * it and getOutputID labels its log lines "roaming".
	 */
	public static PreferenceManager roaming;

	/**
	 * Created by initialize only when a name is given and the sandbox is not active, with console
	 * output turned off.
	 */
	public static PreferenceManager hidden;

	/**
	 * Mirrors the values of roaming under the "protected." prefix.
	 */
	public static PreferenceManager protectedManager;

	/**
	 * Backups are consulted in insertion order by containsKey and getString, lose keys when
	 * setString stores null, and receive this manager's entries through saveToBackups.
	 */
	public void addBackup(PreferenceManager pm) {
		backups.add(pm);
	}

	/**
	 * Walks the open frames from last to first and hands the request to the first ApplicationFrame
	 * or PreferenceHandler on the event thread; if neither is found nothing happens.
	 */
	public static void showPreferences() {
		WindowManager.preparingDialog();
		Frame[] frames = WindowList.getFrames(true, false, false);
		for (int i = frames.length - 1; i >= 0; i--) {
			if (frames[i] instanceof ApplicationFrame) {
				final ApplicationFrame<?> appFrame = (ApplicationFrame<?>) frames[i];
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						appFrame.showPreferences();
					}
				});
				return;
			} else if (frames[i] instanceof PreferenceHandler) {
				final PreferenceHandler prefHandler = (PreferenceHandler) frames[i];
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						prefHandler.preferencesRequested();
					}
				});
				return;
			}
		}
	}

	public static Action addPreferenceHandler() {
		// The default shortcut is Ctrl plus comma.
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, InputEvent.CTRL_MASK);
		return addPreferenceHandler(ks);
	}

	/**
	 * If constructing Mac141PrefsHandler succeeds, null is returned and no Swing action is made;
	 * any Throwable from that constructor leads to a localized action that calls showPreferences,
	 * with the shortcut attached only when it is non-null.
	 */
	public static Action addPreferenceHandler(KeyStroke shortcut) {
		try {
			new Mac141PrefsHandler();
			return null;
		} catch (Throwable t) {
			Action prefAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {

					PreferenceManager.showPreferences();
				}
			};
			prefAction.putValue(Action.NAME, Strings.Get("PreferenceManager.PreferencesMenu"));
			prefAction.putValue("localizationKey", "PreferenceManager.PreferencesMenu");

			if (shortcut != null) {
				prefAction.putValue(Action.ACCELERATOR_KEY, shortcut);
			}

			return prefAction;
		}
	}

	public static boolean isInitialized() {
		return roaming != null;
	}

	/**
	 * True when getString finds a value in system defaults, this manager's data or a backup; a
	 * null key is never defined.
	 */
	public boolean isDefined(String key) {
		if (key == null) {
			return false;
		}
		String s = getString(key, null);
		if (s == null) {
			return false;
		}
		return true;
	}

	/**
	 * Runs at most once because triedBefore is set first, so a later call with other names is
	 * ignored even if the first call passed nulls. The protected wrapper exists only when roaming
	 * does, and roaming must be built before "low.res.mode" can be read from it.
	 */
	public static void initialize(String roamingName, String hiddenName) {
		if (triedBefore) {
			return;
		}
		triedBefore = true;

		if (roaming == null && roamingName != null) {
			roaming = new PreferenceManager(roamingName, true, true, true);
			protectedManager = new ProtectedPreferenceManager(roaming);
		}
		if (hidden == null && hiddenName != null && !Sandbox.isActive()) {
			hidden = new PreferenceManager(hiddenName, true, false, true);
		}
		Proxy.initialize();
		if (roaming != null && roaming.getBoolean("low.res.mode", false)) {
			UIPreference.setDefaultMode(UIPreference.Mode.smallScreen);
		}
	}

	/**
	 * Exceptions from the handler are reported as false rather than thrown.
	 */
	public boolean canWrite() {
		try {
			return handler.canWrite();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Only containsKey reads this flag; getString and getFamily consult system defaults
	 * regardless.
	 */
	public void setUseDefaultProperties(boolean useDefaultProperties) {
		this.useDefaultProperties = useDefaultProperties;
	}

	public boolean containsKey(String s) {
		return containsKey(s, true);
	}

	/**
	 * Lookup order is system defaults, then this manager's data, then each backup with its own
	 * backups in turn. When the reset flag is set and no default exists, false is returned without
	 * looking at stored data. Keys held in defaultPropertiesConsulted skip the default check.
	 */
	public boolean containsKey(String s, boolean consultBackups) {
		if (useDefaultProperties && !defaultPropertiesConsulted.contains(s)) {
			if (SystemConfiguration.getDefaultProperty(s) != null) {
				return true;
			} else if (resetAllPreferences == true) {
				return false;
			}
		}
		if (data.containsKey(s)) {
			return true;
		}
		if (consultBackups && backups != null) {
			for (int i = 0; i < backups.size(); i++) {
				PreferenceManager pm = backups.get(i);
				if (pm == null) {
					continue;
				}
				boolean found = pm.containsKey(s, true);
				if (found) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null name becomes "Unknown". If the file handler cannot be built, a NullStorageHandler is
	 * used and the arguments and stack trace are printed to stderr.
	 */
	public PreferenceManager(String name, boolean roaming, boolean includeOutput, boolean saveChanges) {
		if (name == null)
			name = "Unknown";
		this.includeOutput = includeOutput;
		PreferenceStorageHandler storage;
		try {
			storage = new FileStorageHandler(name, roaming, true);
		} catch (Exception e) {
			storage = new NullStorageHandler(name);
			System.err.println("name: " + name);
			System.err.println("roaming: " + roaming);
			System.err.println("includeOutput: " + includeOutput);
			e.printStackTrace();
		}
		this.handler = storage;
		if (includeOutput) {
			System.out.println("PreferenceManager: Assigned Preference Handler: " + handler);
		}
		// load reads through handler, so handler must be assigned before this call.
		this.data = load();

		// Each stored key such as "System.foo" sets the JVM system property "foo" to its value.
		Enumeration<Object> e = data.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (key.startsWith("System.")) {
				String systemKey = key.substring("System.".length());
				System.getProperties().put(systemKey, data.getProperty(key));
			}
		}

		if (saveChanges) {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					PreferenceManager.this.save();
					if (PreferenceManager.this.includeOutput) {
						System.err.println("PreferenceManager: closed after saving: " + PreferenceManager.this.handler);
					}
				}
			});
		}
		// The reset clears only the in-memory data, keeping the "protected" family; the cleared
		// state reaches storage at the next save.
		if (resetAllPreferences == true) {
			this.clear();
			resetToINI();
		}
	}

	/**
	 * Registers no shutdown hook and copies no "System." keys. A null handler is allowed: load
	 * then prints a message and returns empty data.
	 */
	public PreferenceManager(PreferenceStorageHandler handler) {
		this.handler = handler;
		this.includeOutput = true;
		this.data = load();
	}

	/**
	 * Return a properties object with just the family of properties specified.
	 * <p/>
	 * NOTE: the family prefix is NOT stripped from the matching properties.
	 * <p/>
	 * Will inherit system default properties, which override profile properties.
	 */
	public Properties getFamily(String keyPrefix) {
		// Defaults are copied first and stored keys are added only when absent, so defaults win.
		// Example: with default "win.x"=0 and stored "win.x"=5 and "win.y"=3, prefix "win." gives
		// win.x=0 and win.y=3. Backups are not consulted.
		Properties p = new Properties();
		Properties defaultProperties = SystemConfiguration.getDefaultFamily(keyPrefix);
		if (defaultProperties != null) {
			Enumeration<Object> de = defaultProperties.keys();
			while (de.hasMoreElements()) {
				String key = (String) de.nextElement();
				String value = defaultProperties.getProperty(key);
				p.put(key, value);
			}
		}
		Enumeration<Object> e = data.keys();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			if (s.startsWith(keyPrefix))
				if (p.containsKey(s) == false) {
					p.put(s, data.get(s));
				}
		}
		if (getBoolean(OUTPUT_RESULTS_PREF, false)) {
			ErrorManager.printOnce("preferences: " + getOutputID() + " family \"" + keyPrefix + "\": " + p.toString());
		}
		return p;
	}

	/**
	 * Moves every key starting with oldPrefix to the same key starting with newPrefix.
	 */
	public void renameFamily(String oldPrefix, String newPrefix) {
		// Works on this manager's data only, fires no change events and does not update system
		// properties. Example: prefixes "a." to "b." turn "a.x" into "b.x"; a key whose new name
		// equals the old one is left alone.
		Enumeration<Object> e = data.keys();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			if (s.startsWith(oldPrefix)) {
				String newKey = newPrefix + s.substring(oldPrefix.length());
				if (!newKey.equals(s)) {
					data.put(newKey, data.get(s));
					data.remove(s);
				}
			}
		}
	}

	/**
	 * Removes every key starting with the given family prefix.
	 */
	public void deleteFamily(String family) {
		// Removes from this manager's data only; listeners are not told and "System." properties
		// stay set.
		Enumeration<Object> e = data.keys();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			if (s.startsWith(family)) {
				data.remove(s);
			}
		}
	}

	/**
	 * The passed Properties object becomes the backing map itself, so later changes through either
	 * are shared. Nothing is loaded, purged or saved to disk because the handler is a
	 * NullStorageHandler.
	 */
	public PreferenceManager(String name, Properties properties) {
		if (properties == null) {
			properties = new Properties();
		}
		this.includeOutput = true;
		this.data = properties;
		this.handler = new NullStorageHandler(name);
	}

	/**
	 * The value is read as milliseconds, with -1 meaning absent, so a date stored at exactly -1 ms
	 * reads back as defaultDate.
	 */
	public Date getDate(String key, Date defaultDate) {
		Date date = new Date();
		long t = getLong(key, -1);
		if (t == -1)
			return defaultDate;
		date.setTime(t);
		return date;
	}

	/**
	 * value must be non-null; it is stored through setLong as milliseconds.
	 */
	public void setDate(String key, Date value) {
		setLong(key, value.getTime());
	}

	/**
	 * Removes from this manager's data only and fires no change event; for a "System." key the
	 * matching JVM property is removed too.
	 */
	public void remove(String key) {
		if (key == null)
			return;
		data.remove(key);

		if (key.startsWith("System.")) {
			String systemKey = key.substring("System.".length());
			System.getProperties().remove(systemKey);
		}
	}

	public boolean setBoolean(String key, boolean b) {
		// Stores "true" or "false".
		return setString(key, new Boolean(b).toString());
	}

	/**
	 * The default goes to getString as text, and any stored value other than "true" in any letter
	 * case reads as false, so "yes" gives false.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		try {
			defaultValue = (new Boolean(getString(key, new Boolean(defaultValue).toString()))).booleanValue();
		} catch (Exception e) {
		}
		return defaultValue;
	}

	/**
	 * Copies entries straight into data without change events or "System." property updates.
	 */
	public void putAll(Properties p) {
		if (p == null) {
			return;
		}
		data.putAll(p);
	}

	/**
	 * Overwrites matching keys in each backup's data; the backups are not written to storage here.
	 */
	public void saveToBackups() {
		if (backups == null) {
			return;
		}
		for (int i = 0; i < backups.size(); i++) {
			PreferenceManager p = backups.get(i);
			if (p == null || data == null) {
				continue;
			}
			p.putAll(data);
		}
	}

	/**
	 * Returns the live map, so changes to it bypass events and system property updates.
	 */
	public Properties getData() {
		return data;
	}

	public File getFile(String key, File defaultValue) {
		String s = getString(key, (String) null);
		if (s == null) {
			return defaultValue;
		}
		return new File(s);
	}

	/**
	 * Clears the shared set of keys that containsKey checks before it consults system defaults.
	 */
	public static void resetToINI() {
		defaultPropertiesConsulted.clear();
	}

	/**
	 * When the key is not stored, a system default wins, otherwise the first backup whose own data
	 * holds the key answers, otherwise defaultValue. A stored value beats a default here, but load
	 * purges keys that have defaults, so after loading defaults win until the key is set again.
	 */
	public String getString(String key, String defaultValue) {
		String value = data.getProperty(key);
		String systemDefaultPref = SystemConfiguration.getDefaultProperty(key);
		if (value == null && systemDefaultPref != null) {
			return systemDefaultPref;
		}
		boolean output = false;
		String outputID = "";
		// Reading the logging flag calls getString again; skipping that call for the flag's own
		// key prevents endless recursion.
		if (OUTPUT_RESULTS_PREF.equals(key) == false) {
			output = getBoolean(PreferenceManager.OUTPUT_RESULTS_PREF, false);
			outputID = getOutputID();
		}
		if (value != null) {
			if (output && includeOutput) {
				ErrorManager.printOnce("preferences: " + outputID + " \"" + key + "\" (default "
						+ describe(defaultValue) + ") returned " + describe(value));
			}
			return value;
		}
		for (int i = 0; i < backups.size(); i++) {
			PreferenceManager backup = backups.get(i);
			if (backup == null || backup.data == null)
				continue;
			if (backup.data.containsKey(key)) {
				value = backups.get(i).getString(key, defaultValue);
				if (output && includeOutput) {
					ErrorManager.printOnce("preferences: " + outputID + " \"" + key + "\" returned default "
							+ describe(defaultValue) + " via backup");
				}
				return value;
			}
		}
		if (output && includeOutput) {
			ErrorManager.printOnce("preferences: " + outputID + " \"" + key + "\" returned default "
					+ describe(defaultValue));
		}
		return defaultValue;
	}

	private String describe(String s) {
		if (s == null)
			return "null";
		return "\"" + s + "\"";
	}

	/**
	 * The hidden manager and any other instance are labeled "other".
	 */
	private String getOutputID() {
		if (this == roaming) {
			return "roaming";
		} else if (this == protectedManager) {
			return "protected";
		}
		return "other";
	}

	/**
	 * The default is passed as text, so a missing key parses back to it. A non-integer is parsed
	 * as a float and rounded by adding .5 and truncating: "3.6" gives 4, "-3.6" gives -3. Text
	 * that is not a number at all gives defaultValue.
	 */
	public int getInt(String key, int defaultValue) {
		String s = getString(key, Integer.toString(defaultValue));
		if (s == null)
			return defaultValue;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				float f = Float.parseFloat(s);
				return (int) (f + .5f);
			} catch (Exception e2) {
				return defaultValue;
			}
		}
	}

	public void setInt(String key, int v) {
		// Passing null text makes parsing fail, so v itself is stored.
		setInt(key, null, v);
	}

	/**
	 * Unlike getInt there is no float fallback: "3.5" returns defaultValue.
	 */
	public long getLong(String key, long defaultValue) {
		String s = getString(key, Long.toString(defaultValue));
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setLong(String key, long l) {
		setLong(key, null, l);
	}

	/**
	 * Stores the parsed text when it is a valid long, otherwise defaultValue: ("k","12",5) stores
	 * "12" and ("k","x",5) stores "5".
	 */
	public void setLong(String key, String value, long defaultValue) {
		try {
			defaultValue = Long.parseLong(value);
		} catch (Exception e) {
		}
		setString(key, Long.toString(defaultValue));
	}

	/**
	 * Same rule as setLong: valid integer text wins, otherwise defaultValue is stored.
	 */
	public void setInt(String key, String value, int defaultValue) {
		try {
			defaultValue = Integer.parseInt(value);
		} catch (Exception e) {
		}
		setString(key, Integer.toString(defaultValue));
	}

	/**
	 * Text that does not parse as a float returns defaultValue.
	 */
	public float getFloat(String key, float defaultValue) {
		String s = getString(key, Float.toString(defaultValue));
		if (s == null)
			return defaultValue;
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setFloat(String key, float v) {
		setFloat(key, null, v);
	}

	/**
	 * Valid float text wins over defaultValue; null or unparsable text stores defaultValue.
	 */
	public void setFloat(String key, String value, float defaultValue) {
		if (value != null)
			try {
				defaultValue = Float.parseFloat(value);
			} catch (Exception e) {
			}
		setString(key, Float.toString(defaultValue));
	}

	/**
	 * Text that does not parse as a double returns defaultValue.
	 */
	public double getDouble(String key, double defaultValue) {
		String s = getString(key, Double.toString(defaultValue));
		if (s == null)
			return defaultValue;
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setDouble(String key, double v) {
		setDouble(key, null, v);
	}

	/**
	 * Valid double text wins over defaultValue; null or unparsable text stores defaultValue.
	 */
	public void setDouble(String key, String value, double defaultValue) {
		if (value != null) {
			try {
				defaultValue = Double.parseDouble(value);
			} catch (Exception e) {
			}
		}
		setString(key, Double.toString(defaultValue));
	}

	public void clear() {
		// Keeps the "protected" family so the protected mirror survives a reset.
		clear(false, new String[]{"protected"});
	}

	/**
	 * if omittedFamilies is null, no families will be preserved. Otherwise, keys starting with any of the strings in
	 * the passed array will be preserved during the clear.
	 */
	public void clear(boolean clearBackupsToo, String[] omittedFamilies) {
		// Matching keys are copied aside, the map is cleared, and the copies are put back. No
		// change events fire and system properties stay as they are.
		Properties preservedValues = null;
		if (omittedFamilies != null) {
			Enumeration<Object> e = data.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				for (int i = 0; i < omittedFamilies.length; i++) {
					if (omittedFamilies[i] != null && key.startsWith(omittedFamilies[i])) {
						if (preservedValues == null) {
							preservedValues = new Properties();
						}
						preservedValues.put(key, data.get(key));
					}
				}
			}
		}
		data.clear();
		if (preservedValues != null) {
			data.putAll(preservedValues);
		}

		// Each backup is cleared the same way, and its own backups in turn.
		if (clearBackupsToo == true) {
			for (int i = 0; i < backups.size(); i++) {
				backups.get(i).clear(true, omittedFamilies);
			}
		}
	}

	/**
	 * set the Color stored at a key in this PreferenceManager
	 */
	public void setColor(String key, Color c) {
		if (c == null) {
			setString(key, null); // remove from preferences
		} else {
			// Stores the ARGB int, so opaque red is saved as -65536.
			setInt(key, c.getRGB());
		}
	}

	/**
	 * The color at a key in this PreferenceManager, or the given defaultColor if no color is stored there.
	 */
	public Color getColor(String key, Color defaultColor) {
		String s = getString(key, null);
		if (s == null) {
			return defaultColor;
		} else {
			// Color(int) ignores the alpha bits, so translucency is lost on reading. Text that is
			// not a number makes getInt return -1, which reads as opaque white.
			int t = getInt(key, -1);
			try {
				return new Color(t);
			} catch (Exception e) {
				return defaultColor;
			}
		}
	}

	public void setPaint(String key, Paint paint) {
		// Each branch stores one kind and removes the other so that getPaint finds only one; any
		// other Paint type throws IllegalArgumentException.
		if (paint instanceof Color) {
			setColor(key, (Color) paint);
			setTexturePaint(key, null);
		} else if (paint instanceof IsTexturePaint) {
			setColor(key, null);
			setTexturePaint(key, paint);
		} else {
			throw new IllegalArgumentException("PreferenceManager: Asked to set unsupported paint of type "
					+ paint.getClass());
		}
	}

	public Paint getPaint(String key, Paint defaultValue) {
		// The texture image key takes priority over a plain color. Only this manager's own data is
		// checked, not defaults or backups; a non-Color default is not passed to getColor.
		if (data.containsKey(key + ".texture.image")) {
			return getTexturePaint(key, defaultValue);
		} else if (data.containsKey(key)) {
			return getColor(key, defaultValue instanceof Color ? (Color) defaultValue : null);
		} else {
			return defaultValue;
		}
	}

	private void setTexturePaint(String key, Paint paint) {
		if (paint == null) {
			setRectangle2D(key + ".texture.image", null);
			setImage(key + ".texture.anchorrect", null);
		} else if (paint instanceof IsTexturePaint) {
			IsTexturePaint texture = (IsTexturePaint) paint;
			setImage(key + ".texture.image", texture.getImage());
			setRectangle2D(key + ".texture.anchorrect", texture.getAnchorRect());
		} else {
			TexturePaint texture = (TexturePaint) paint;
			setImage(key + ".texture.image", texture.getImage());
			setRectangle2D(key + ".texture.anchorrect", texture.getAnchorRect());
		}
	}

	private Paint getTexturePaint(String key, Paint defaultValue) {
		// Both the image and the anchor rectangle must read back, otherwise defaultValue is
		// returned.
		BufferedImage texture = getImage(key + ".texture.image", null);
		Rectangle2D anchor = getRectangle2D(key + ".texture.anchorrect", null);
		if (texture == null || anchor == null) {
			return defaultValue;
		} else {
			return new CachingTexturePaint(texture, anchor);
		}

	}

	/**
	 * The image is written into a byte stream by MiscAWT.cache and base64-encoded. On failure the
	 * stack trace is printed and the key keeps its old value.
	 */
	public void setImage(String key, BufferedImage image) {
		if (image == null) {
			setString(key, null);
			return;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MiscAWT.cache(image, out);
			out.close();
			byte[] bytes = out.toByteArray();
			String s = Encrypt.base64Encode(bytes);
			setString(key, s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public BufferedImage getImage(String key, BufferedImage defaultValue) {
		try {
			String s = getString(key, null);
			if (s == null)
				return defaultValue;

			// A value naming a readable file is loaded from that file first; otherwise it is
			// treated as base64 image bytes. Any exception returns defaultValue.
			File tfile = new File(s);
			if (tfile.exists() && tfile.canRead()) {
				BufferedImage cached = MiscAWT.uncache(null, tfile);
				if (cached != null) {
					return cached;
				}
			}

			byte[] in = Encrypt.base64Decode(s);
			ByteArrayInputStream bis = new ByteArrayInputStream(in);
			BufferedImage decoded = MiscAWT.uncache(null, bis);
			bis.close();
			if (decoded != null)
				return decoded;
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public void setDimension(String key, Dimension dimension) {
		// A null dimension removes both subkeys.
		if (dimension != null) {
			setInt(key + ".width", dimension.width);
			setInt(key + ".height", dimension.height);
		} else {
			setString(key + ".width", null);
			setString(key + ".height", null);
		}
	}

	public void setPoint(String key, Point point) {
		// point must be non-null; x and y are stored as separate subkeys.
		setInt(key + ".x", point.x);
		setInt(key + ".y", point.y);
	}

	public void setFile(String key, File file) {
		// A null file removes the key.
		setString(key, file != null ? file.getPath() : null);
	}

	public Rectangle getRectangle(String key, Rectangle defaultValue) {
		try {
			String s = getString(key, null);
			if (s == null)
				return defaultValue;

			// Expects four whitespace-separated integers such as "10 20 300 200"; fewer tokens or
			// non-integers return defaultValue, and extra tokens are ignored.
			StringTokenizer st = new StringTokenizer(s);
			return new Rectangle(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st
					.nextToken()), Integer.parseInt(st.nextToken()));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public void setRectangle(String key, Rectangle value) {
		if (value == null) {
			setString(key, null);
		} else {
			// Writes the same "x y width height" format that getRectangle reads.
			setString(key, value.x + " " + value.y + " " + value.width + " " + value.height);
		}
	}

	public void setRectangle2D(String key, Rectangle2D value) {
		// The value lives only in the four subkeys; the base key is also removed on null.
		if (value == null) {
			setString(key, null);
			setString(key + ".x", null);
			setString(key + ".y", null);
			setString(key + ".width", null);
			setString(key + ".height", null);
		} else {
			setDouble(key + ".x", value.getX());
			setDouble(key + ".y", value.getY());
			setDouble(key + ".width", value.getWidth());
			setDouble(key + ".height", value.getHeight());
		}
	}

	public Rectangle2D getRectangle2D(String key, Rectangle2D defaultValue) {
		try {
			// All four subkeys must be found by containsKey, which includes system defaults and
			// backups.
			if (containsKey(key + ".x") == false)
				return defaultValue;
			if (containsKey(key + ".y") == false)
				return defaultValue;
			if (containsKey(key + ".width") == false)
				return defaultValue;
			if (containsKey(key + ".height") == false)
				return defaultValue;
			return new Rectangle2D.Double(getDouble(key + ".x", 0), getDouble(key + ".y", 0),
					getDouble(key + ".width", 0), getDouble(key + ".height", 0));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public Dimension getDimension(String key, Dimension defaultValue) {
		try {
			// containsKey includes defaults and backups. A width stored as "abc" makes getInt
			// return -1, so the dimension becomes -1 wide.
			if (containsKey(key + ".width") == false)
				return defaultValue;
			if (containsKey(key + ".height") == false)
				return defaultValue;
			return new Dimension(getInt(key + ".width", -1), getInt(key + ".height", -1));
		} catch (Exception e) {
			ErrorManager.println(e);
			return defaultValue;
		}
	}

	public Point getPoint(String key, Point defaultValue) {
		try {
			// Unlike getDimension, this checks only this manager's own data, so a point held only
			// in defaults or backups reads as defaultValue.
			if (data.containsKey(key + ".x") == false)
				return defaultValue;
			if (data.containsKey(key + ".y") == false)
				return defaultValue;
			return new Point(getInt(key + ".x", -1), getInt(key + ".y", -1));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean setString(String key, String value) {
		// The previous value comes from getString, so the event's old value may be a system
		// default or a backup value.
		return setString(key, value, getString(key, null));
	}

	private boolean setString(String key, String value, String prevValue) {
		PropertyChangeEvent evt = new PropertyChangeEvent(this, key, prevValue, value);

		// A null value also removes the key from every backup's data except this one, and an event
		// fires only if this manager's own data held the key.
		if (value == null) {
			if (backups != null) {
				for (int i = 0; i < backups.size(); i++) {
					PreferenceManager p = backups.get(i);
					if (p == this || p == null)
						continue;
					if (p.data.containsKey(key)) {
						p.remove(key);
					}
				}
			}

			Object old = data.remove(key);
			if (old == null) {
				// no change!
				return false;
			}

			firePropertyChangeListener(evt);
			return true;
		}

		// A change is detected by equals, and an event fires only when the value changed.
		// "System." keys are copied to JVM properties even when unchanged.
		Object old = data.setProperty(key, value);
		boolean returnValue;
		if (old == null) {
			returnValue = true;
		} else {
			returnValue = !old.equals(value);
		}
		if (key.startsWith("System.") && value != null) {
			String systemKey = key.substring("System.".length());
			System.getProperties().put(systemKey, value);
		}
		if (returnValue) {
			firePropertyChangeListener(evt);
		}

		return returnValue;
	}

	public void setEncryptedString(String key, String value) {
		String enc = value;
		try {
			// Null and empty values are stored without encoding.
			if (enc != null && enc.equals("") == false) {
				enc = Encrypt.encodeString(value);
			}
		} catch (IOException e) {
		}
		setString(key, enc);
	}

	public String getEncryptedString(String key, String defaultValue) {
		String s = getString(key, defaultValue);
		// A value equal to the default is returned as-is without decoding; decoding failures
		// return defaultValue.
		if (s == null || s.equals(defaultValue)) {
			return defaultValue;
		}
		try {
			return Encrypt.decodeString(s);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * An unreadable handler or any Throwable while loading yields empty Properties instead of an
	 * exception.
	 */
	public Properties load() {
		if (this.handler == null) {
			System.err.println("No handler was associated with this PreferenceManager.");
			return new Properties();
		}
		Properties data;
		try {
			if (handler.canRead() == false) {
				if (includeOutput) {
					System.err.println("PreferenceManager: could not be read " + handler);
				}
				return new Properties();
			} else {
				data = handler.load();
				data = purgeDefaults(data);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			data = new Properties();
		}

		if (data.size() == 0 && includeOutput) {
			System.out.println("PreferenceManager: no preferences read from " + handler);
		}
		return data;
	}

	/**
	 * Removes every key read off disk for which a default system property exists.
	 */
	private Properties purgeDefaults(Properties data) {
		// Keys are collected first and removed afterwards so the key set is not changed while it
		// is being iterated.
		ArrayList<String> keysToPurge = new ArrayList<String>();
		for (Object keyObject : data.keySet()) {
			String key = (String) keyObject;
			if (SystemConfiguration.getDefaultProperty(key) != null) {
				keysToPurge.add(key);
			}
		}

		for (String key : keysToPurge) {
			data.remove(key);
		}
		return data;
	}

	/**
	 * Each save runs these in insertion order before writing, including the save from the shutdown
	 * hook.
	 */
	Vector<Runnable> saveRunnables = new Vector<Runnable>();

	public void addSaveHook(Runnable r) {
		saveRunnables.add(r);
	}

	/**
	 * The hooks run even when the handler is null or cannot write, and exceptions they throw are
	 * not caught. Failures inside handler.save are logged and return false.
	 */
	public boolean save() {
		if (saveRunnables.size() > 0) {
			for (int i = 0; i < saveRunnables.size(); i++) {
				Runnable r = saveRunnables.get(i);
				r.run();
			}
		}

		if (handler == null)
			return false;
		if (handler.canWrite()) {
			try {
				handler.save(data);
				return true;
			} catch (Throwable t) {
				ErrorManager.println(t);
				return false;
			}
		} else {
			if (includeOutput == false) {
				System.err.println("A hidden preference handler could not write any data.");
			} else {
				System.err.println("The following preference handler could not write any data, so your preferences cannot be saved:\n"
						+ handler);
			}
			return false;
		}
	}

	Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();
	/**
	 * Shared by all managers; containsKey skips the default check for keys in it, and resetToINI
	 * empties it.
	 */
	private static final Set<String> defaultPropertiesConsulted = Collections
			.synchronizedSet(new HashSet<String>());
	private static final boolean resetAllPreferences;
	static {
		// Read once at class load; true only when the "reset.all" default is "true", ignoring
		// letter case.
		resetAllPreferences = SystemConfiguration.getDefaultProperty(RESET_ALL_PREFERENCES) != null
				&& new Boolean(SystemConfiguration.getDefaultProperty(RESET_ALL_PREFERENCES)).booleanValue();
	}
	static {
		// loaded together with this class
		PreferenceFrame.initialize();
	}
	/**
	 * Null only when the handler constructor is given null, as the protected wrapper does.
	 */
	private final PreferenceStorageHandler handler;
	private final Vector<PreferenceManager> backups = new Vector<PreferenceManager>();
	private boolean useDefaultProperties = true;

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// A listener already present, by equals, is not added twice.
		if (listeners.contains(listener))
			return;
		listeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.remove(listener);
	}

	public void firePropertyChangeListener(PropertyChangeEvent evt) {
		// Listeners are called synchronously on the caller's thread, in the order they were added.
		for (int i = 0; i < listeners.size(); i++) {
			PropertyChangeListener pcl = listeners.get(i);

			pcl.propertyChange(evt);
		}
	}

	/**
	 * Every write goes to the delegate twice, under the plain key and under "protected." plus the
	 * key, and reads fall back to the prefixed key. Inherited typed accessors such as getInt and
	 * setInt reach the delegate through these overrides.
	 */
	static class ProtectedPreferenceManager extends PreferenceManager {
		final PreferenceManager delegateManager;

		public ProtectedPreferenceManager(PreferenceManager delegateManager) {
			// The super constructor calls the overridden load before delegateManager is assigned,
			// which is why load checks for null.
			super((PreferenceStorageHandler) null);
			this.delegateManager = delegateManager;
		}

		public boolean setString(String key, String value) {
			delegateManager.setString(key, value);

			// Any key already starting with "protected", even "protectedMode" without a dot, is
			// not prefixed again.
			if (key.startsWith("protected") == false) {
				key = "protected." + key;
			}
			return delegateManager.setString(key, value);
		}

		public String getString(String key, String defaultValue) {
			String ret = delegateManager.getString(key, defaultValue);
			// A result equal to the default counts as missing. Example: with "name" unset in
			// roaming, getString("name", "d") returns the value under "protected.name", or "d".
			if (ret != null && ret.equals(defaultValue) == false) {
				return ret;
			}

			if (key.startsWith("protected") == false) {
				key = "protected." + key;
			}

			return delegateManager.getString(key, defaultValue);
		}

		public boolean canWrite() {
			return delegateManager.canWrite();
		}

		public void clear() {
			delegateManager.clear();
		}

		public void clear(boolean clearBackupsToo, String[] omittedFamilies) {
			delegateManager.clear(clearBackupsToo, omittedFamilies);
		}

		/**
		 * Only the prefixed key is checked, unlike getString, which also tries the plain key.
		 */
		public boolean containsKey(String s, boolean consultBackups) {
			if (s.startsWith("protected") == false) {
				s = "protected." + s;
			}

			return delegateManager.containsKey(s, consultBackups);
		}

		public boolean containsKey(String s) {
			if (s.startsWith("protected") == false) {
				s = "protected." + s;
			}

			return delegateManager.containsKey(s);
		}

		public void deleteFamily(String family) {
			if (family.startsWith("protected") == false) {
				family = "protected." + family;
			}

			delegateManager.deleteFamily(family);
		}

		public Properties getData() {
			// Returns the delegate's live map, which holds both plain and prefixed keys.
			return delegateManager.getData();
		}

		public Properties load() {
			// delegateManager is still null while the super constructor runs, so an empty map is
			// returned then.
			if (delegateManager != null) {
				return delegateManager.load();
			} else {
				return new Properties();
			}
		}

		public void remove(String key) {
			if (key.startsWith("protected") == false) {
				key = "protected." + key;
			}

			delegateManager.remove(key);
		}

		public void renameFamily(String oldPrefix, String newPrefix) {
			if (oldPrefix.startsWith("protected") == false) {
				oldPrefix = "protected." + oldPrefix;
			}
			if (newPrefix.startsWith("protected") == false) {
				newPrefix = "protected." + newPrefix;
			}

			delegateManager.renameFamily(oldPrefix, newPrefix);
		}

		public boolean save() {
			// Saving the delegate also runs the delegate's save hooks.
			return delegateManager.save();
		}

		public void saveToBackups() {
			delegateManager.saveToBackups();
		}
	}

	/**
	 * Controls the console diagnostics and the logging of lookups; it is false for the hidden
	 * manager.
	 */
	private final boolean includeOutput;
	private Properties data = new Properties();

	/**
	 * Set by the first call to initialize so that later calls do nothing.
	 */
	private static boolean triedBefore = false;
}
