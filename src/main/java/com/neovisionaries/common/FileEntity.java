/*
 * Holds a file name, a type flag and an output stream that stays null until a caller assigns one.
 */
package com.neovisionaries.common;

import java.io.FileOutputStream;

public class FileEntity {
	public int type; //0:HTTP 1:WEBSOCKET
	public String filename;
	public FileOutputStream out = null;
}
