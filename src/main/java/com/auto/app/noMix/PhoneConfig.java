/*
 * Holds static, process-wide registries that any class can read and change: three concurrent maps
 * keyed by string, plus a Vector of Device objects.
 */
package com.auto.app.noMix;

import com.neovisionaries.common.Device;

import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneConfig {
	//装有手机信息
	public static ConcurrentHashMap<String,Device> devices=new ConcurrentHashMap<String,Device>();
	public static ConcurrentHashMap<String,Integer> minicapServer=new ConcurrentHashMap<String,Integer>();
	public static ConcurrentHashMap<String,ConnectMinitouch> minitouch=new ConcurrentHashMap<String,ConnectMinitouch>();
	/**
	 * Vector synchronizes each method call on its own, much as the concurrent maps above do.
	 */
	public static Vector<Device> updateMinicap=new Vector<Device>();
}
