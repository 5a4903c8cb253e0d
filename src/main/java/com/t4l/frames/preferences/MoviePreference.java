package com.t4l.frames.preferences;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.util.Strings;

/**
 * The movie preferences of the Frames application; the tree files its frame preferences in
 * their group.
 */
public class MoviePreference {
	/**
	 * Built from the default strings with the key movie.group; every caller shares this one group.
	 */
	public static final PreferenceGroup MOVIE_PREF = new PreferenceGroup(Strings.getDefaultStrings(), "movie.group");

	private MoviePreference() {
	}
}
