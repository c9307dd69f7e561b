/*
 * Holds the settings for a rule-based parameter as public fields with setters. The static
 * para_index map is shared by every instance, and ConcurrentHashMap lets threads update it
 * concurrently.
 */
package com.neovisionaries.parameter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 规则参数: 前缀 + 从initial开始每次加step, 到limit为止, number 位
 */
public class AutoRuleFactory {
	/** 已用到的位置, 键为 sid + paraName **/
	public static ConcurrentHashMap<String, Long> para_index = new ConcurrentHashMap<>();
	public String paraName;
	public String prefix;
	public long initial;
	public long step;
	public int number;
	public long limit;
	/**
	 * byIndex, sid and index have no setters and must be assigned directly.
	 */
	public int byIndex = 0;
	public String sid;
	/**
	 * Starts at 0 for each new instance. It is separate from the shared para_index map.
	 */
	public long index = 0;

	public void setParaName(String paraName) {
		this.paraName = paraName;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public void setInitial(long initial) {
		this.initial = initial;
	}
	public void setStep(long step) {
		this.step = step;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public void setLimit(long limit) {
		this.limit = limit;
	}
}
