package com.t4l.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.t4l.OSTricks;
import com.t4l.util.win32.registry.Registry;

/**
 * The Windows group policies that limit what the user may browse: the drives hidden or blocked
 * by the "NoDrives" and "NoViewOnDrive" Explorer policies.
 */
public class GroupPolicy {
	static final String PATH_EXPLORER_POLICIES = "Software\\Microsoft\\Windows\\CurrentVersion\\Policies\\Explorer";
	static final String[] DRIVE_POLICIES = { "NoDrives", "NoViewOnDrive" };

	private static File[] restrictedDrives;

	/**
	 * Reads the policies now, so later look-ups don't wait on the registry, and reports them.
	 */
	public static synchronized void profile() {
		// Kept until the next profile() call; later look-ups reuse it.
		restrictedDrives = readRestrictedDrives();
		if (restrictedDrives.length > 0) {
			StringBuilder sb = new StringBuilder("GroupPolicy: restricted drives:");
			for (File f : restrictedDrives) sb.append(' ').append(f.getPath());
			System.out.println(sb);
		}
	}

	/**
	 * @return the roots of the drives the policies hide or block; empty off Windows.
	 */
	public static synchronized File[] getRestrictedDrives() {
		if (restrictedDrives == null) restrictedDrives = readRestrictedDrives();
		// A copy, so callers can't change the cached array.
		return restrictedDrives.clone();
	}

	private static File[] readRestrictedDrives() {
		if (!OSTricks.usingWindows) return new File[0];
		int mask = 0;
		// A drive restricted by either hive or by either policy counts; the masks are OR'd.
		for (String root : new String[] { Registry.HKCU, Registry.HKLM }) {
			for (String policy : DRIVE_POLICIES) {
				mask |= parseMask(Registry.get(root, PATH_EXPLORER_POLICIES, policy));
			}
		}
		List<File> drives = new ArrayList<File>();
		// bit 0 is drive A, bit 25 drive Z
		for (int bit = 0; bit < 26; bit++) {
			// Bit n is the drive letter 'A' + n, e.g. a mask of 4 (bit 2) gives "C:\".
			if ((mask & (1 << bit)) != 0) drives.add(new File((char) ('A' + bit) + ":\\"));
		}
		return drives.toArray(new File[drives.size()]);
	}

	private static int parseMask(String value) {
		// A null value counts as no restriction.
		if (value == null) return 0;
		value = value.trim();
		try {
			// Parsed as a long and then narrowed, so values up to 0xFFFFFFFF work where
			// Integer.parseInt would fail.
			if (value.toLowerCase().startsWith("0x")) return (int) Long.parseLong(value.substring(2), 16);
			return (int) Long.parseLong(value);
		} catch (NumberFormatException e) {
			// An unreadable value counts as no restriction.
			return 0;
		}
	}
}
