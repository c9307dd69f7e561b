/*
 * Holds the settings for a random parameter as public fields that can also be set through setters.
 * No value is generated here.
 */
package com.neovisionaries.parameter;

/**
 * 随机参数: 前缀 + start到end之间的随机值, number 位
 */
public class AutoRandomFactory {
	public String paraName;
	public String prefix;
	public long start;
	public long end;
	public int number;
	/**
	 * Has no setter, so it stays false unless assigned directly.
	 */
	public boolean fromLetter = false;

	public void setParaName(String paraName) {
		this.paraName = paraName;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public void setStart(long start) {
		this.start = start;
	}
	public void setEnd(long end) {
		this.end = end;
	}
	public void setNumber(int number) {
		this.number = number;
	}
}
