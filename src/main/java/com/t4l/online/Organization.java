package com.t4l.online;

/** A school or district on the online service, with the domain its users sign in under. */
public class Organization extends OnlineEntity {

	private final String name;
	/**
	 * The domain is kept as given, and it is not shown by toString.
	 */
	private final String domain;

	public Organization(String id, String name, String domain) {
		super(id);
		this.name = name;
		this.domain = domain;
	}

	public String getName() {
		return name;
	}

	public String getDomain() {
		return domain;
	}

	/** The name, as a list of organizations to choose from shows it. */
	@Override
	public String toString() {
		// The name may be null if the service gave none.
		return name;
	}
}
