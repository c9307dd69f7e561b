/*
 * Holds one step's backed-up data: identifiers, the lists collected while merging and dragging,
 * databases keyed by check number, and a map of cached parameter values that toTips turns into one
 * string for a StepReport.
 */
package com.neovisionaries.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 保存step备份信息的类
 *
 */
public class StepBackup
{
	/**Step的ID号**/
	public String id;
	/**原始计算的step的参数名**/
	public String name = "";
	/**原始计算的参数的原始参数值**/
	public String value;
	/**保存合并时的元素**/
	public ArrayList<String> elements;
	/**保存合并时属性元素**/
	public ArrayList<String> relEles;
	/**保存元素拖拽的目标Id**/
	public ArrayList<String> dragTo;
	/**保存并合并ID时的字符串**/
	public ArrayList<String> check;
	public Database db;
	/**按校验的序号保存其数据库**/
	public HashMap<Integer, Database> checkDb = new HashMap<>();
	/**根据参数名保存计算的参数值**/
	public HashMap<String, String> map = new HashMap<>();
	/**保存缓存的参数值到step的tip中**/
	public void toTips(String prefix,StepReport report)
	{
		//保存缓存参数值
		StringBuilder sb = new StringBuilder(map.size() * 20);
		// Entries come out in HashMap order, not insertion order.
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, String> entity = iter.next();
			// Separators go only between entries, so a map {a=1} yields "a = 1" with no trailing
			// comma.
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(entity.getKey()).append(" = ").append(entity.getValue());
		}
		// setTips timestamps this text and appends it after any existing tips. An empty map still
		// produces "prefix: ".
		report.setTips(prefix+": " + sb.toString());
	}
}
