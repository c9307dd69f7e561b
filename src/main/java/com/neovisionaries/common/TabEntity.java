/*
 * Plain data holder for one browser window's id, description, url, title and websocket command
 * address, plus two public static values shared by every instance; all fields are public and
 * mutable, and the class has no methods.
 */
package com.neovisionaries.common;

/**
 * Chrome 浏览器窗口信息
 *
 */
public class TabEntity
{
	public static byte[] wsURLBytes = new byte[]
	{
			119, 101, 98, 83, 111, 99, 107, 101, 116, 68, 101, 98, 117, 103, 103,
			101, 114, 85, 114, 108
	};
	/**
	 * 浏览器窗口列表相对url地址
	 */
	public static String jsonList = "/json/list";
	/**
	 * 窗口id号
	 */
	public String id;
	/**
	 * 描述
	 */
	public String description;
	/**
	 * 窗口的url
	 */
	public String url;
	/**
	 * 窗口标题
	 */
	public String title;
	/**
	 * 窗口的websocket发送命令的地址
	 */
	public String webSocketDebuggerUrl;
}
