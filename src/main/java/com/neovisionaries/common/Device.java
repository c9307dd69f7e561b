/*
 * Plain mutable record of one phone: its id, name, screen, version and type strings, three int
 * settings and a boolean flag. Each field has a getter and setter, and no value is checked or
 * converted. The int fields and the flag start at 0 and false, so a freshly built Device reads as
 * having none of them set.
 */
package com.neovisionaries.common;

/**
 * 手机信息
 */
public class Device {
	private String id;
	private String name;
	private String screen;
	private String version;
	private String type;
	/**
	 * Separate from the port field below. All three ints start at 0 until their setters run.
	 */
	private int minicap = 0;
	private int port = 0; // minicap 端口
	private int touch = 0; // minitouch 端口
	/**
	 * Stays false unless setPsef(true) is called.
	 */
	private boolean psef = false;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getScreen() {
		return screen;
	}
	public void setScreen(String screen) {
		this.screen = screen;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getMinicap() {
		return minicap;
	}
	public void setMinicap(int minicap) {
		this.minicap = minicap;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getTouch() {
		return touch;
	}
	public void setTouch(int touch) {
		this.touch = touch;
	}
	public boolean isPsef() {
		return psef;
	}
	public void setPsef(boolean psef) {
		this.psef = psef;
	}
}
