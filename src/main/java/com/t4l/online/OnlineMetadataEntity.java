/*
 * Entity with an id plus required code and name; a null code or name is rejected with
 * IllegalArgumentException.
 */
package com.t4l.online;

public class OnlineMetadataEntity extends OnlineEntity {
	protected final String code;
	protected final String name;
	
	public OnlineMetadataEntity(String id, String code, String name) {
		super(id);
		if (code == null || name == null) {
			throw new IllegalArgumentException("OnlineMetadataEntity cannot have null fields");
		}
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
