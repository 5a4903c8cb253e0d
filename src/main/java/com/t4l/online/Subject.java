/*
 * Subject metadata whose id, code and name are all stored by OnlineMetadataEntity.
 */
package com.t4l.online;

public class Subject extends OnlineMetadataEntity {

	public Subject(String id, String code, String name) {
		super(id, code, name);
	}

}
