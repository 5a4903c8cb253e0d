/*
 * A ProjectBase with a public URL, a file extension and a default flag; equality and hashing use
 * only the public URL.
 */
package com.t4l.online;

public class Project extends ProjectBase {
	private final boolean isDefault;
	private final String extension;
	private final String publicURL;
	
	
	public Project(String id, String type, String title, String desc, String previewURL,
					String dateLastModified, String size, Language language, String publicURL,
					boolean isDefault, String extension) {
		super(id, type, title, desc, previewURL, dateLastModified, size, language);
		this.publicURL = publicURL;
		this.extension = extension;
		this.isDefault = isDefault;
	}
	
	public boolean isDefault() {
		return this.isDefault;
	}
	
	public String getExtension() {
		return this.extension;
	}
	
	public String getPublicURL() {
		return this.publicURL;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Project)) return false;
		Project other = (Project) o;
		// Two projects with the same public URL are equal even if their ids or titles differ.
		// equals and hashCode both call methods on the URL, so it must be non-null.
		return this.getPublicURL().equals(other.getPublicURL());
	}
	
	@Override
	public int hashCode() {
		return this.getPublicURL().hashCode();
	}
}
