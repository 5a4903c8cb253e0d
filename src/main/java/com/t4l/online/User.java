/*
 * Immutable user record. The id goes to OnlineEntity, and the other nine values, including the
 * nested Organization, OnlineUserPreferences and Language objects, are kept as given and returned
 * by getters.
 */
package com.t4l.online;

public class User extends OnlineEntity {

	private final String type;
	private final String firstName;
	private final String lastName;
	private final String displayName;
	private final Organization organization;
	private final OnlineUserPreferences preferences;
	private final Language language;
	/**
	 * UserFactory fills this from the authKey element.
	 */
	private final String publicKey;
	private final String publicURL;

	/**
	 * Parameter order differs from the field order: publicKey and publicURL come before
	 * organization, preferences and language.
	 */
	public User(String id, String type, String firstName, String lastName,
			String displayName, String publicKey, String publicURL,
			Organization organization, OnlineUserPreferences preferences,
			Language language) {
		super(id);
		this.type = type;
		this.firstName = firstName;
		this.lastName = lastName;
		this.displayName = displayName;
		this.publicKey = publicKey;
		this.publicURL = publicURL;
		this.organization = organization;
		this.preferences = preferences;
		this.language = language;
	}

	public String getType() {
		return type;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public OnlineUserPreferences getPreferences() {
		return preferences;
	}

	public Language getLanguage() {
		return language;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Organization getOrganization() {
		return organization;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getPublicURL() {
		return publicURL;
	}

}
