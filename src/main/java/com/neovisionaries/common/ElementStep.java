/*
 * Mutable holder for one element-locating condition. It only stores values and leaves reading the
 * match mode and the index to its callers.
 */
package com.neovisionaries.common;

/**
 * 元素定位条件: 属性名(arr)、属性值(value)、匹配方式(contains)、标签(target)、第几个(find)
 */
public class ElementStep {
	private String arr;
	private String value;
	private int contains = 0; // 0:等于 1:开头 2:包含 3:结尾
	private String target;
	/**
	 * Starts at 0. setFind stores any int with no range check.
	 */
	private int find = 0;
	public String getArr() {
		return arr;
	}
	public void setArr(String arr) {
		this.arr = arr;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public int getContains() {
		return contains;
	}
	/**
	 * Any int is stored, including values outside the codes listed on the field.
	 */
	public void setContains(int contains) {
		this.contains = contains;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public int getFind() {
		return find;
	}
	public void setFind(int find) {
		this.find = find;
	}
}
