/*
 * Stand-in for net.tomahawk's ExtensionsFilter (the filters of a native Windows file dialog, served
 * by no registry): a description and the file name extensions it lets through.
 */
package net.tomahawk;

import java.util.ArrayList;
import java.util.List;

public class ExtensionsFilter {
	private final String description;
	private final List<String> extensions;

	public ExtensionsFilter(String description, List<String> extensions) {
		this.description = description;
		this.extensions = new ArrayList<String>(extensions);
	}

	/** True when the name ends in "." and one of the extensions, in any case. */
	public boolean accept(String name) {
		String lower = name.toLowerCase();
		for (String ext : extensions) {
			if (lower.endsWith("." + ext.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
