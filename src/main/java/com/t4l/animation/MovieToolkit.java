package com.t4l.animation;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import java.awt.Component;
import java.io.File;

/**
 * Used to handle the different types of converting animation to video/image
 * formats for the various platforms.
 */
public interface MovieToolkit {
	/**
	 * Export presets; toString gives the lowercase key, for example "fullQuality" or
	 * "user.choice".
	 */
	public enum ExportType {
		PODCAST("podcast"),
		WEB("web"),
		PRESENTATION("presentation"),
		FULLQUALITY("fullQuality"),
		FACTORY("factory"),
		UNCOMPRESSED("uncompressed"),
		DEFAULT("default"),
		USER_CHOICE("user.choice");

		/**
		 * Holds the preset key that toString returns in place of the constant name.
		 */
		private String toString;

		private ExportType(String toString) {
			this.toString = toString;
		}

		@Override
		public String toString() {
			return toString;
		}
	}

	/**
	 * <p>
	 * Returns a FrameImporter if this class is capable of creating one from the
	 * given file.
	 * <p>
	 * Returns null if a FrameImporter cannot be created.
	 */
	public FrameImporter getFrameImporter(File file);

	/**
	 * Converts the given animation to movie file format and saves with given
	 * preferences.
	 * @param animation
	 *            The animation to export.
	 * @param description
	 *            A task to display along a progress bar to the user while the
	 *            exporting takes place.
	 * @param container
	 *            The file suffix to export to.
	 * @param type
	 *            The type of export preset to use.
	 * @param prefManager
	 *            The preferences to use when exporting the file.
	 * @param blockingComp
	 *            A component to display a modal dialog to block for while
	 *            exporting takes place.
	 * @return The file successfully exported.
	 */
	public File exportMovie(Animation animation, TaskDescription description, String container, ExportType type, PreferenceManager prefManager,
			Component blockingComp) throws MovieExportException;

	/** Returns the list of formats to which this toolkit can write. */
	public String[] getWriteableFileSuffixes();

	/** Returns the list of formats from which this toolkit can read. */
	public String[] getReadableFileSuffixes();

	/**
	 * Shows the settings for this file type.
	 * @return <code>true</code> if this toolkit handled the settings.
	 * @throws UnsupportedOperationException
	 *             If this toolkit does not support changing settings for the
	 *             file type.
	 */
	public boolean showSettingsDialog(String container, ExportType type, Component blockingComp, Animation sample, PreferenceManager prefManager);
}
