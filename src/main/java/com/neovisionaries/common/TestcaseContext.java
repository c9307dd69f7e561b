/*
 * Holds mutable state for one test case run: a user, start, begin and end timestamps, a counter,
 * script statistics, agent states keyed by string and a recorded script config, all through plain
 * getters and setters.
 */
package com.neovisionaries.common;

import java.util.ArrayList;
import java.util.HashMap;

public class TestcaseContext {
	
	private String user;
	private long start = 0;
	private int times = 0;
	private long begin = 0;
	private long end = 0;
	private ArrayList<ScriptStatistics> statistic;
	private HashMap<String, AgentState> agentStat;
	
	private ScriptConfig recordScript;
	
	public ArrayList<ScriptStatistics> getStatistic() {
		return statistic;
	}
	public void setStatistic(ArrayList<ScriptStatistics> statistic) {
		this.statistic = statistic;
	}
	public HashMap<String, AgentState> getAgentStat() {
		return agentStat;
	}
	public void setAgentStat(HashMap<String, AgentState> agentStat) {
		this.agentStat = agentStat;
	}
	public long getStart() {
		return start;
	}
	public void setStart(long start) {
		this.start = start;
	}
	public int getTimes() {
		return times;
	}
	public void setTimes(int times) {
		// Each call adds one to times and ignores the value passed; the increment holds this
		// object's monitor so concurrent callers do not lose counts.
		synchronized(this)
		{
			this.times++;
		}
	}
	public long getBegin() {
		return begin;
	}
	public void setBegin(long begin) {
		this.begin = begin;
	}
	public long getEnd() {
		return end;
	}
	public void setEnd(long end) {
		this.end = end;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public ScriptConfig getRecordScript() {
		return recordScript;
	}
	public void setRecordScript(ScriptConfig recordScript) {
		this.recordScript = recordScript;
	}

}
