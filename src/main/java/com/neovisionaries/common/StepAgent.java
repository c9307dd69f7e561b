/*
 * Plain bean that holds a started flag, false by default, and a list of string arrays, with
 * getters and setters and no other logic.
 */
package com.neovisionaries.common;

import java.util.ArrayList;

public class StepAgent
{
	private boolean start = false;
	/**
	 * 保存的agent列表
	 */
	private ArrayList<String[]> agents;
	public boolean isStart()
	{
		return start;
	}
	public void setStart(boolean start)
	{
		this.start = start;
	}
	public ArrayList<String[]> getAgents()
	{
		return agents;
	}
	public void setAgents(ArrayList<String[]> agents)
	{
		this.agents = agents;
	}
}
