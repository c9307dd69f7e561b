/*
 * Plain record of an item's id, name, parent id, parameter string and set of step names.
 */
package com.neovisionaries.common;

import java.util.HashSet;

public class BaseInfo {
	public String id;
	public String name;
	public String pid = ""; //父ID
	public String para = "";
	public HashSet<String> steps;
}
