/*
 * Keeps only addresses whose masked bytes equal the configured subnet, reading both values from
 * preferences once at construction. Each address byte is ANDed with the matching mask byte and
 * compared to the subnet byte: a mask byte of 255 requires an exact match, and 0 ignores that
 * byte. An address whose length differs from the subnet's, such as an IPv6 address against an IPv4
 * subnet, is rejected.
 */
package com.t4l.collaboration.jms.impl;

import com.google.common.base.Predicate;
import com.t4l.prefs.PreferenceManager;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Filters based upon <b>collaboration.localInterface.subnet</b> and <b>collaboration.localInterface.subnetMask</b>
 *
 */
public final class PrefsInetAddressFilter implements Predicate<InetAddress> {

	private final PreferenceManager prefs;
	private final byte[] subnet;
	private final byte[] subnetMask;

	public PrefsInetAddressFilter(PreferenceManager prefs) throws IOException {
		this.prefs = prefs;
		String subnetString = prefs.getString(PrefsInetAddressFactory.COLLABORATION_LOCAL_INTERFACE_SUBNET, "0.0.0.0");
		String maskString = prefs.getString(PrefsInetAddressFactory.COLLABORATION_LOCAL_INTERFACE_SUBNET_MASK, "0.0.0.0");

		// A name here may need a DNS lookup; a value that cannot be resolved makes the constructor
		// throw instead of building a filter.
		subnet = InetAddress.getByName(subnetString).getAddress();
		subnetMask = InetAddress.getByName(maskString).getAddress();
	}

	@Override public boolean apply(InetAddress address) {
		byte[] bytes = address.getAddress();

		if(bytes.length != subnet.length) {
			return false;
		}

		for(int i = 0; i < subnet.length; i++) {
			if((bytes[i] & subnetMask[i]) != subnet[i]) {
				return false;
			}
		}

		return true;
	}
}
