/*
 * Data for one picture-recognition step: an image id and file, an x/y point, a similarity percent,
 * a drag value, an app, optional cut bounds, tips text and a byCut value. Only plain getters and
 * setters are present, so no range checks are made. The fields hold whatever callers set.
 */
package com.neovisionaries.common;

/**
 * 图片识别步骤
 *
 */
public class PictureStep {
	private int x;
	private int y;
	/**
	 * Starts at 0 until set, unlike Check, whose percent defaults to 80.
	 */
	private float percent;
	private String id;
	private String file;
	/**
	 * Kept as a plain int with no default other than 0.
	 */
	private int drag;
	private String app;
	/**
	 * The start and end cut bounds on x and y are kept as strings rather than ints. They stay null
	 * when no cut has been set.
	 */
	private String cutXs = null;
	private String cutXe = null;
	private String cutYs = null;
	private String cutYe = null;
	/**
	 * Null until setTips is called.
	 */
	private String tips = null;
	private String byCut = null;
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public float getPercent() {
		return percent;
	}
	public void setPercent(float percent) {
		this.percent = percent;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public int getDrag() {
		return drag;
	}
	public void setDrag(int drag) {
		this.drag = drag;
	}
	public String getApp() {
		return app;
	}
	public void setApp(String app) {
		this.app = app;
	}
	public String getCutXs() {
		return cutXs;
	}
	public void setCutXs(String cutXs) {
		this.cutXs = cutXs;
	}
	public String getCutXe() {
		return cutXe;
	}
	public void setCutXe(String cutXe) {
		this.cutXe = cutXe;
	}
	public String getCutYs() {
		return cutYs;
	}
	public void setCutYs(String cutYs) {
		this.cutYs = cutYs;
	}
	public String getCutYe() {
		return cutYe;
	}
	public void setCutYe(String cutYe) {
		this.cutYe = cutYe;
	}
	public String getTips() {
		return tips;
	}
	public void setTips(String tips) {
		this.tips = tips;
	}
	public String getByCut() {
		return byCut;
	}
	public void setByCut(String byCut) {
		this.byCut = byCut;
	}
}
