/*
 * Immutable holder for one file's values as read by ProjectFileFactory. The id handed to the
 * superclass is the project id, and getProjectId reads it back through getId.
 */
package com.t4l.online;

public class ProjectFile extends OnlineEntity {

	/**
	 * ProjectFileFactory fills this from the parentDirPath element.
	 */
	private final String dirPath;
	private final String type;
	private final String key;
	private final String name;
	private final String size;

	public ProjectFile(String projectId, String type, String key, String name,
			String dirPath, String size) {
		super(projectId);
		this.type = type;
		this.key = key;
		this.name = name;
		this.dirPath = dirPath;
		this.size = size;
	}

	public String getProjectId() {
		return super.getId();
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getSize() {
		return size;
	}

	public String getType() {
		return type;
	}

	public String getDirPath() {
		return dirPath;
	}

}
