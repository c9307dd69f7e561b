/*
 * Describes which element a check looks for: a list of element steps, an element type, a relation
 * type with its own list of related element steps, a window context and a parent element. It only
 * holds data through getters and setters. Both lists start null, and each setter keeps the
 * caller's list object rather than a copy.
 */
package com.neovisionaries.common;

import java.util.ArrayList;

public class CheckElement {
	private ArrayList<ElementStep> elements = null; // 元素数组
	private String elType = null;
	/**
	 * Starts at 5 until setRelType is called.
	 */
	private int relType = 5; // 以上哪条说法
	private ArrayList<ElementStep> relEles = null;
	private WindowContext context;
	private String parentEl = null;
	public ArrayList<ElementStep> getElements() {
		return elements;
	}
	public void setElements(ArrayList<ElementStep> elements) {
		this.elements = elements;
	}
	public String getElType() {
		return elType;
	}
	public void setElType(String elType) {
		this.elType = elType;
	}
	public WindowContext getContext() {
		return context;
	}
	public void setContext(WindowContext context) {
		this.context = context;
	}
	public int getRelType() {
		return relType;
	}
	public void setRelType(int relType) {
		this.relType = relType;
	}
	public ArrayList<ElementStep> getRelEles() {
		return relEles;
	}
	public void setRelEles(ArrayList<ElementStep> relEles) {
		this.relEles = relEles;
	}
	public String getParentEl() {
		return parentEl;
	}
	public void setParentEl(String parentEl) {
		this.parentEl = parentEl;
	}
}
