/*
 * Adds to ADBManage a per-class logger and one static string-to-string map that all instances
 * share.
 */
package com.auto.app.noMix;

import com.pridevik.MyLogger;

import java.util.HashMap;

public class IOSManage extends ADBManage{
	final MyLogger logger = MyLogger.getLogger(IOSManage.class);
	public static HashMap<String,String> phone_session=new HashMap<String, String>();
	
	private void status() {
	}
}
