/*
 * Public-field record of name, alias, directory and version, with update defaulting to "yes".
 */
package com.neovisionaries.common;

public class UpdateInfo {
	
	public String name = null;
	public String alias = null;
	public String dir = null;
	public String version = null;
	public String update = "yes";

}
