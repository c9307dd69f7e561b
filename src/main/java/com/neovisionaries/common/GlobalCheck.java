/*
 * Groups a list of Check steps under two flags, parent and after, both true by default. The list
 * is null until setCheck is called, and it is stored and returned as the same object.
 */
package com.neovisionaries.common;

import java.util.ArrayList;

/**
 * 全局检测点
 *
 */
public class GlobalCheck {
	private ArrayList<Check> check;
	private boolean parent = true; // 是否将此检测点作为父检测点(同时表示是否跳过后需要重启)
	private boolean after = true;// 是否在以后不再检测，失败后立即重试
	public ArrayList<Check> getCheck() {
		return check;
	}
	public void setCheck(ArrayList<Check> check) {
		this.check = check;
	}
	public boolean isParent() {
		return parent;
	}
	public void setParent(boolean parent) {
		this.parent = parent;
	}
	public boolean isAfter() {
		return after;
	}
	public void setAfter(boolean after) {
		this.after = after;
	}

}
