/*
 * Holds a generated mouse trace: a list of integer xy values, an image string, a rotation and a
 * max value, set and read through plain accessors. The list is stored and returned as the same
 * object, not a copy.
 */
package com.neovisionaries.common;

import java.util.ArrayList;

/**
 * 保存生成的鼠标轨迹
 * 
 *
 */
public class MouseTrace {
	private ArrayList<Integer> xy;
	private String image;
	private int rotate;
	private int max;
	public ArrayList<Integer> getXy() {
		return xy;
	}
	public void setXy(ArrayList<Integer> xy) {
		this.xy = xy;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public int getRotate() {
		return rotate;
	}
	public void setRotate(int rotate) {
		this.rotate = rotate;
	}
	public int getMax() {
		return max;
	}
	public void setMax(int max) {
		this.max = max;
	}
}
