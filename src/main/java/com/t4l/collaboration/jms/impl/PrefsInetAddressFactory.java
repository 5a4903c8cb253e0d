/*
 * Chooses the addresses for collaboration discovery from preferences, falling back to what the
 * machine offers. getRemoteAddress returns a configured multicast address or derives one from a
 * key. getLocalAddress returns a configured interface address, or else scans all interfaces,
 * filters their addresses and picks one in a fixed order. Filtering prefers non-loopback addresses
 * that match the subnet preferences and pass the connectivity check, and drops the connectivity
 * requirement only when nothing passes it.
 */
package com.t4l.collaboration.jms.impl;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.t4l.collaboration.jms.JMSCollaborationDiscoveryNetworkFactory;
import com.t4l.prefs.PreferenceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class PrefsInetAddressFactory implements JMSCollaborationDiscoveryNetworkFactory.InetAddressFactory {

	public static final String COLLABORATION_MULTICAST_ADDRESS = "collaboration.multicastAddress";
	public static final String COLLABORATION_LOCAL_INTERFACE_ADDRESS = "collaboration.localInterface.address";
	public static final String COLLABORATION_LOCAL_INTERFACE_SUBNET = "collaboration.localInterface.subnet";
	public static final String COLLABORATION_LOCAL_INTERFACE_SUBNET_MASK = "collaboration.localInterface.subnetMask";
	public static final String COLLABORATION_CHECK_INTERNET_ACCESS = "collaboration.localInterface.checkSocketConnection";

	protected static final class NoLoopbackFilter implements Predicate<InetAddress> {
		@Override public boolean apply(InetAddress address) {
			if(address.isLoopbackAddress()) {
				return false;
			}
			return true;
		}
	}

	private PreferenceManager prefs;

	public PrefsInetAddressFactory(PreferenceManager prefs) {
		this.prefs = prefs;
	}

	@Override public InetAddress getRemoteAddress(String key) throws Exception {
		if(prefs.containsKey(COLLABORATION_MULTICAST_ADDRESS)) {
			// A configured value always wins over the derived one; a resolution failure propagates
			// to the caller.
			return InetAddress.getByName(prefs.getString(COLLABORATION_MULTICAST_ADDRESS, null));
		}

		// multicast address 239.255.x.y derived from the key
		byte[] bytes = new byte[4];
		bytes[0] = (byte) 0xEF;
		bytes[1] = (byte) 0xFF;
		// hashCode may be negative, so these remainders fall in -130..130 and -250..250 before the
		// byte cast. For example, a hash of 1000 gives 83 and 247; 247 wraps to byte -9, which
		// getByAddress reads as octet 247.
		bytes[2] = (byte) (key.hashCode() % 131);
		bytes[3] = (byte) (key.hashCode() % 251);
		return InetAddress.getByAddress(bytes);
	}

	@Override public InetAddress getLocalAddress() throws Exception {
		// Strings.isNullOrEmpty treats an empty preference the same as an unset one.
		String specificAddress = prefs.getString(COLLABORATION_LOCAL_INTERFACE_ADDRESS, null);
		if(!Strings.isNullOrEmpty(specificAddress)) {
			return InetAddress.getByName(specificAddress);
		}
		Set<InetAddress> allAddresses = getAllAddresses();
		Set<InetAddress> possibleAddresses = filter(allAddresses);
		// Returns null when no address survives filtering.
		return selectFrom(possibleAddresses);
	}

	/**
	 * Builds new PrefsInetAddressFilter instances, so subnet preferences are reread on each call.
	 * Predicates.and stops at the first false, so the slow connectivity probe runs only for
	 * non-loopback addresses inside the subnet.
	 */
	protected Set<InetAddress> filter(Set<InetAddress> allAddresses) throws IOException {
		//first try to filter with connectivity
		Set<InetAddress> firstTry = 
			Sets.newHashSet(Iterables.filter(allAddresses,	Predicates.and(new NoLoopbackFilter(), Predicates.and(new PrefsInetAddressFilter(
				prefs), new ConnectivityInetAddressFilter()))));
		if(!firstTry.isEmpty()) {
			return firstTry;
		}

		//no connectivity, see if we can find anything that is matching subnet prefs
		return Sets.newHashSet(Iterables.filter(allAddresses,	Predicates.and(new NoLoopbackFilter(), (new PrefsInetAddressFilter(
			prefs)))));
	}

	protected InetAddress selectFrom(Set<InetAddress> possibleAddresses) {
		if(possibleAddresses.isEmpty()) {
			return null;
		}
		// Sorting by the textual host address makes the choice independent of HashSet order.
		// Because the comparison is by string, a last byte of 10 sorts before 9.
		TreeSet<InetAddress> sortedSet = new TreeSet<InetAddress>(new Comparator<InetAddress>() {
			@Override public int compare(InetAddress o1, InetAddress o2) {
				return o1.getHostAddress().compareTo(o2.getHostAddress());
			}
		});
		sortedSet.addAll(possibleAddresses);
		return sortedSet.first();
	}

	protected Set<InetAddress> getAllAddresses() throws IOException {
		Set<InetAddress> addresses = Sets.newHashSet();
		// Collects addresses from every interface, whether up or down, IPv4 and IPv6 alike.
		for(NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			System.out.println(intf);
			for(InetAddress addr : Collections.list(intf.getInetAddresses())) {
				addresses.add(addr);
			}
		}
		return addresses;
	}
}
