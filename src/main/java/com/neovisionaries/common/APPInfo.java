/*
 * Holds a single application id string behind a getter and setter.
 */
package com.neovisionaries.common;

public class APPInfo {
	private String id;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
