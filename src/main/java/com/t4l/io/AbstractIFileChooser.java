/*
 * Base IFileChooser that keeps every setting in one Hashtable keyed by the PROPERTY_* names.
 * Getters read the map and fall back to a default when the key is absent, casting the stored value
 * to the type they expect. Every setter, putClientProperty included, goes through setProperty,
 * which stores or removes the value and notifies the PropertyChangeListeners only when the value
 * changed. Subclasses can override the getDefault* methods to change the fallback texts.
 */
package com.t4l.io;

import com.t4l.util.Strings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

public abstract class AbstractIFileChooser implements IFileChooser
{
	/**
	 * Adapts a Swing FileFilter to the java.io FilenameFilter type. An object that already
	 * implements both is returned as is. Otherwise the wrapper joins dir and name, so accept(dir,
	 * "a.txt") asks the FileFilter about new File(dir, "a.txt").
	 */
	protected static FilenameFilter createFilenameFilter(final FileFilter fileFilter)
	{
		if (fileFilter instanceof FilenameFilter)
			return (FilenameFilter) fileFilter;
		else
			return new FilenameFilter()
			{

				@Override
				public boolean accept(File dir, String name)
				{
					File f = new File(dir, name);
					return fileFilter.accept(f);
				}

				@Override
				public String toString()
				{
					return "AbstractIFileChooser.ProxyFilenameFilter[ src=" + fileFilter + "]";
				}
			};
	}

	/**
	 * Shared accept-everything filter; its description is fetched with Strings.Get on every call
	 * rather than stored.
	 */
	public static final FileFilter ACCEPT_ALL_FILE_FILTER = new FileFilter()
	{
		@Override
		public boolean accept(File f)
		{
			return true;
		}

		@Override
		public String getDescription()
		{
			return Strings.Get("IO.AllFiles");
		}
	};
	public static final String PROPERTY_ACCEPT_ALL_FILE_FILTER_USED = "acceptAllFileFilterUsed";
	public static final String PROPERTY_APPROVE_BUTTON_TEXT = "approveButtonText";
	public static final String PROPERTY_APPROVE_BUTTON_TOOL_TIP_TEXT = "approveButtonToolTipText";
	public static final String PROPERTY_CONTROL_BUTTONS_VISIBLE = "controlButtonsVisible";
	public static final String PROPERTY_CURRENT_DIRECTORY = "currentDirectory";
	public static final String PROPERTY_DIALOG_TITLE = "dialogTitle";
	public static final String PROPERTY_FILE_CHOOSER_UI = "fileChooserUI";
	public static final String PROPERTY_FILE_FILTER = "fileFilter";
	public static final String PROPERTY_CHOOSEABLE_FILE_FILTERS = "fileFilters";
	public static final String PROPERTY_FILE_SELECTION_MODE = "fileSelectionMode";
	public static final String PROPERTY_HAS_HAD_ERROR = "hasHadError";
	public static final String PROPERTY_IS_DIRECTORY_SELECTION_ENABLED = "isDirectorySelectionEnabled";
	public static final String PROPERTY_IS_FILE_HIDING_ENABLED = "isFileHidingEnabled";
	public static final String PROPERTY_IS_FILE_SELECTION_ENABLED = "isFileSelectionEnabled";
	public static final String PROPERTY_IS_MULTI_SELECTION_ENABLED = "isMultiSelectedEnabled";
	public static final String PROPERTY_LOCALE = "locale";
	public static final String PROPERTY_SELECTED_FILE = "selectedFile";
	public static final String PROPERTY_SELECTED_FILES = "selectedFiles";

	/**
	 * A Vector, so add, remove and the toArray snapshot used when firing are each synchronized.
	 */
	private List<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

	/**
	 * Hashtable rejects null values, so setProperty removes a key instead of storing null, and an
	 * absent key means "use the default".
	 */
	private Map<String, Object> properties = new Hashtable<String, Object>();

	@Override
	public void addChoosableFileFilter(FileFilter filter)
	{
		if (filter == null)
			throw new NullPointerException();

		// Copy-on-write: a new array one longer is stored and the old one is left as it was, so
		// listeners get distinct old and new arrays and the identity check in setProperty sees a
		// change. Adding the same filter twice lists it twice.
		FileFilter[] filters = (FileFilter[]) this.properties.get(PROPERTY_CHOOSEABLE_FILE_FILTERS);
		if (filters == null)
			filters = new FileFilter[0];
		FileFilter[] newFilters = new FileFilter[filters.length + 1];
		System.arraycopy(filters, 0, newFilters, 0, filters.length);
		newFilters[newFilters.length - 1] = filter;
		setProperty(PROPERTY_CHOOSEABLE_FILE_FILTERS, newFilters);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.listeners.add(listener);
	}

	protected void firePropertyChangeListeners(String propertyName, Object oldValue, Object value)
	{
		// One failing listener is logged and the rest are still notified. A snapshot is iterated,
		// so listeners added or removed during a fire take effect from the next fire.
		for (PropertyChangeListener l : this.listeners.toArray(new PropertyChangeListener[0]))
			try
			{
				l.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, value));
			} catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	@Override
	public FileFilter getAcceptAllFileFilter()
	{
		return ACCEPT_ALL_FILE_FILTER;
	}

	@Override
	public String getApproveButtonText()
	{
		return getString(PROPERTY_APPROVE_BUTTON_TEXT, getDefaultApproveButtonText());
	}

	@Override
	public String getApproveButtonToolTipText()
	{
		return getString(PROPERTY_APPROVE_BUTTON_TOOL_TIP_TEXT, getDefaultApproveButtonToolTipText());
	}

	/**
	 * Typed getters cast without checking. A value of another type stored under the same key, for
	 * example through putClientProperty, makes the cast throw ClassCastException.
	 */
	protected boolean getBoolean(String propertyName, boolean defaultValue)
	{
		Object obj = this.properties.get(propertyName);
		if (obj == null)
			return defaultValue;
		return ((Boolean) obj).booleanValue();
	}

	@Override
	public FileFilter[] getChoosableFileFilters()
	{
		FileFilter[] filters = (FileFilter[]) this.properties.get(PROPERTY_CHOOSEABLE_FILE_FILTERS);
		if (filters == null)
			filters = new FileFilter[0];
		// Hands out a copy, so a caller cannot change the stored array without going through
		// setProperty.
		FileFilter[] copy = new FileFilter[filters.length];
		System.arraycopy(filters, 0, copy, 0, filters.length);
		return copy;
	}

	@Override
	public boolean getControlButtonsAreShown()
	{
		return getBoolean(PROPERTY_CONTROL_BUTTONS_VISIBLE, true);
	}

	@Override
	public File getCurrentDirectory()
	{
		return (File) this.properties.get(PROPERTY_CURRENT_DIRECTORY);
	}

	protected String getDefaultApproveButtonText()
	{
		return Strings.Get("NovelFileChooser.Open");
	}

	protected String getDefaultApproveButtonToolTipText()
	{
		return null;
	}

	protected String getDefaultDialogTitle()
	{
		return Strings.Get("IO.DefaultOpenFileDialogTitle");
	}

	@Override
	public String getDialogTitle()
	{
		return getString(PROPERTY_DIALOG_TITLE, getDefaultDialogTitle());
	}

	@Override
	public FileFilter getFileFilter()
	{
		return (FileFilter) this.properties.get(PROPERTY_FILE_FILTER);
	}

	@Override
	public int getFileSelectionMode()
	{
		return getInteger(PROPERTY_FILE_SELECTION_MODE, 0);
	}

	protected int getInteger(String propertyName, int defaultValue)
	{
		Object obj = this.properties.get(propertyName);
		if (obj == null)
			return defaultValue;
		return ((Integer) obj).intValue();
	}

	@Override
	public Locale getLocale()
	{
		// The default locale is read on each call and never saved, so while no locale is stored
		// this follows later changes to Locale.getDefault().
		Locale l = (Locale) this.properties.get(PROPERTY_LOCALE);
		if (l == null)
			return Locale.getDefault();
		return l;
	}

	@Override
	public File getSelectedFile()
	{
		return (File) this.properties.get(PROPERTY_SELECTED_FILE);
	}

	@Override
	public File[] getSelectedFiles()
	{
		File[] file = (File[]) this.properties.get(PROPERTY_SELECTED_FILES);
		if (file == null)
			return new File[0];
		return file;
	}

	@Override
	public boolean protectsReplacedFiles()
	{
		return false;
	}

	protected String getString(String propertyName, String defaultValue)
	{
		Object obj = this.properties.get(propertyName);
		if (obj == null)
			return defaultValue;
		return (String) obj;
	}

	@Override
	public FileChooserUI getUI()
	{
		return (FileChooserUI) this.properties.get(PROPERTY_FILE_CHOOSER_UI);
	}

	/**
	 * Only the first call fires an event, because later calls store an equal Boolean.
	 */
	protected void hadError()
	{
		setProperty(PROPERTY_HAS_HAD_ERROR, true);
	}

	@Override
	public boolean hasHadError()
	{
		return getBoolean(PROPERTY_HAS_HAD_ERROR, false);
	}

	@Override
	public boolean isAcceptAllFileFilterUsed()
	{
		return getBoolean(PROPERTY_ACCEPT_ALL_FILE_FILTER_USED, false);
	}

	@Override
	public boolean isDirectorySelectionEnabled()
	{
		return getBoolean(PROPERTY_IS_DIRECTORY_SELECTION_ENABLED, true);
	}

	@Override
	public void setDirectorySelectionEnabled(boolean b)
	{
		setProperty(PROPERTY_IS_DIRECTORY_SELECTION_ENABLED, b);
	}

	@Override
	public boolean isFileHidingEnabled()
	{
		return getBoolean(PROPERTY_IS_FILE_HIDING_ENABLED, true);
	}

	@Override
	public boolean isFileSelectionEnabled()
	{
		return getBoolean(PROPERTY_IS_FILE_SELECTION_ENABLED, true);
	}

	@Override
	public boolean isMultiSelectionEnabled()
	{
		return getBoolean(PROPERTY_IS_MULTI_SELECTION_ENABLED, false);
	}

	@Override
	public void putClientProperty(String propertyName, Boolean value)
	{
		putClientProperty(propertyName, (Object) value);
	}

	/**
	 * Client properties share the map with the named settings, so a key equal to a PROPERTY_* name
	 * changes that setting and fires the same event.
	 */
	@Override
	public void putClientProperty(String propertyName, Object value)
	{
		setProperty(propertyName, value);
	}

	@Override
	public boolean removeChoosableFileFilter(FileFilter f)
	{
		FileFilter[] filters = (FileFilter[]) this.properties.get(PROPERTY_CHOOSEABLE_FILE_FILTERS);
		if (filters == null)
			return false;
		// Matches by identity and removes every occurrence. For [A, B, A], removing A leaves ctr
		// at 1 and stores [B]. Removing a filter that is not present leaves ctr equal to the
		// length, so it returns false and fires nothing.
		int ctr = 0;
		for (int i = 0; i < filters.length; i++)
			if (filters[i] == f)
				filters[i] = null;
			else
				ctr++;

		if (ctr == filters.length)
			return false; //nothing was removed.

		FileFilter[] newArray = new FileFilter[ctr];
		ctr = 0;
		for (int i = 0; i < filters.length; i++)
			if (filters[i] != null)
				newArray[ctr++] = filters[i];
		setProperty(PROPERTY_CHOOSEABLE_FILE_FILTERS, newArray);
		return true;
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		this.listeners.remove(listener);
	}

	@Override
	public void resetChoosableFileFilters()
	{
		setProperty(PROPERTY_CHOOSEABLE_FILE_FILTERS, new FileFilter[0]);
	}

	@Override
	public void setAcceptAllFileFilterUsed(boolean b)
	{
		setProperty(PROPERTY_ACCEPT_ALL_FILE_FILTER_USED, b);
	}

	@Override
	public void setApproveButtonText(String approveButtonText)
	{
		setProperty(PROPERTY_APPROVE_BUTTON_TEXT, approveButtonText);
	}

	@Override
	public void setControlButtonsAreShown(boolean b)
	{
		setProperty(PROPERTY_CONTROL_BUTTONS_VISIBLE, b);
	}

	@Override
	public void setCurrentDirectory(File dir)
	{
		setProperty(PROPERTY_CURRENT_DIRECTORY, dir);
	}

	@Override
	public void setDialogTitle(String dialogTitle)
	{
		setProperty(PROPERTY_DIALOG_TITLE, dialogTitle);
	}

	@Override
	public void setFileFilter(FileFilter filter)
	{
		setProperty(PROPERTY_FILE_FILTER, filter);
	}

	@Override
	public void setFileHidingEnabled(boolean b)
	{
		setProperty(PROPERTY_IS_FILE_HIDING_ENABLED, b);
	}

	@Override
	public void setFileSelectionEnabled(boolean b)
	{
		setProperty(PROPERTY_IS_FILE_SELECTION_ENABLED, b);
	}

	@Override
	public void setFileSelectionMode(int mode)
	{
		// Only 0, 1 and 2 are accepted; any other value throws before the map is touched. The
		// getter defaults to 0.
		if ((mode == 1) || (mode == 2) || (mode == 0))
			setProperty(PROPERTY_FILE_SELECTION_MODE, mode);
		else
			throw new IllegalArgumentException();
	}

	@Override
	public void setLocale(Locale l)
	{
		setProperty(PROPERTY_LOCALE, l);
	}

	@Override
	public void setMultiSelectionEnabled(boolean b)
	{
		setProperty(PROPERTY_IS_MULTI_SELECTION_ENABLED, b);
	}

	/**
	 * Returns true exactly when listeners were notified. Setting null on an absent key does
	 * nothing and returns false.
	 */
	protected boolean setProperty(String propertyName, Object value)
	{
		if (value == null)
			if (this.properties.get(propertyName) == null)
				return false;
			else
			{
				Object oldValue = this.properties.remove(propertyName);
				firePropertyChangeListeners(propertyName, oldValue, null);
				return true;
			}

		// The map is updated before the comparison, so even when the values count as equal the map
		// now holds the new instance.
		Object oldValue = this.properties.put(propertyName, value);

		// Equal only for the same class and either a String, Number or Boolean with equals true,
		// or the very same object. A Boolean true set twice fires once. An Integer 1 after a Long
		// 1 fires because the classes differ. A new File for the same path fires because Files are
		// compared by identity.
		boolean equals;
		if (oldValue == null)
			equals = false;
		else if (!oldValue.getClass().equals(value.getClass()))
			equals = oldValue == value;
		else if ((oldValue instanceof String) || (oldValue instanceof Number) || (oldValue instanceof Boolean))
			equals = oldValue.equals(value);
		else
			equals = oldValue == value;

		if (!equals)
		{
			firePropertyChangeListeners(propertyName, oldValue, value);
			return true;
		} else
			return false;
	}

	@Override
	public void setSelectedFile(File file)
	{
		setProperty(PROPERTY_SELECTED_FILE, file);
	}

	@Override
	public void setSelectedFiles(File[] selectedFiles)
	{
		setProperty(PROPERTY_SELECTED_FILES, selectedFiles);
	}

	public void setUI(FileChooserUI ui)
	{
		setProperty(PROPERTY_FILE_CHOOSER_UI, ui);
	}

}
