/*
 * Abstract entity holding the fields shared by projects: type, title, description, preview URL,
 * last-modified date, size and language. Values are stored exactly as given, nulls included; date
 * and size stay unparsed strings.
 */
package com.t4l.online;

public abstract class ProjectBase extends OnlineEntity {
	protected final String type;
	protected final String title;
	protected final String desc;
	protected final String previewURL;
	protected final String dateLastModified;
	protected final String size;
	protected final Language language;
	
	/**
	 * No argument checks; id goes to OnlineEntity and the rest are assigned directly.
	 */
	public ProjectBase(String id, String type, String title, String desc, String previewURL,
						String dateLastModified, String size, Language language) {
		super(id);
		this.type = type;
		this.title = title;
		this.desc = desc;
		this.previewURL = previewURL;
		this.dateLastModified = dateLastModified;
		this.size = size;
		this.language = language;
	}
	
	public String getType() {
		return this.type;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public String getDesc() {
		return this.desc;
	}
	
	public String getPreviewURL() {
		return this.previewURL;
	}
	
	public String getDateLastModified() {
		return this.dateLastModified;
	}
	
	public String getSize() {
		return this.size;
	}
	
	public Language getLanguage() {
		return this.language;
	}
}
