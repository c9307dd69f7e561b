/*
 * Mutable configuration record for one generated parameter. Every field has a default, so an unset
 * Parameter reads as type 0 with start and end 0, length 0, step 1 and byIndex 0. The setters
 * store whatever they are given without checks.
 */
package com.neovisionaries.common;

/**
 * 参数化配置. type 0:随机 1:规则 2:固定 4:日期
 */
public class Parameter {
	private String name;
	private int type = 0;
	private String prefix;
	private long start = 0;
	private long end = 0;
	private int len = 0;
	/**
	 * Defaults to 1 rather than 0. setStep accepts any value, zero or negative included.
	 */
	private long step = 1;
	/**
	 * Starts at 0 and is only changed through setByIndex.
	 */
	private int byIndex = 0;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public long getStart() {
		return start;
	}
	public void setStart(long start) {
		this.start = start;
	}
	public long getEnd() {
		return end;
	}
	public void setEnd(long end) {
		this.end = end;
	}
	public int getLen() {
		return len;
	}
	public void setLen(int len) {
		this.len = len;
	}
	public long getStep() {
		return step;
	}
	public void setStep(long step) {
		this.step = step;
	}
	public int getByIndex() {
		return byIndex;
	}
	public void setByIndex(int byIndex) {
		this.byIndex = byIndex;
	}
}
