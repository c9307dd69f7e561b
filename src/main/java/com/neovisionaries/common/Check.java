/*
 * Mutable description of one check step and its outcome: what to inspect (a picture, an element,
 * HTTP checks or a series of picture steps), how long to watch, how similar a match must be, and
 * what happened. The only logic is reset(), which sets result back to 0 and clears the failure
 * reason. Every other method is a plain getter or setter, and a few fields are public and read or
 * written directly by callers.
 */
package com.neovisionaries.common;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 检测步骤类
 * 
 *
 */
public class Check {
	private String name = null;
	private int result = 0;// 0是初始化, 1是成功, 2是失败
	private int type = 0; // 0:picture, 1:element, 2:其它/通知， 3:屏幕快照
	private int picture = 0; // 相似类型, 1:单像素,0:百分比,其它:像素识别
	private int holdTime = 5; // 默认5秒监视时间
	private CheckElement el; // 检测元素实例
	private String id = null; // 图片ID
	/**
	 * Defaults to 80; PictureStep's own percent starts at 0 instead.
	 */
	private float percent = 80f; // 相似度
	private String reason = null; // 失败原因
	private String run = null; // 相似类型
	private String tabId = null; // 图片ID
	private String label = null; // 两图之间地标
	private String app;
	private String compId = null;
	private boolean forClick = false;
	/**
	 * Null until setHttps is called, so readers of getHttps must allow for null.
	 */
	private ArrayList<HTTPCheck> https = null;
	private Database db;
	private int web = 0;
	private int fail = 0; //0:有错误不跳过/失败继续, 1:出错跳过/失败停止
	private boolean hideTips;
	/**
	 * Null until setPicStep is called; getPicStep can return null.
	 */
	private ArrayList<PictureStep> picStep = null;
	private int other = 0; //1:流程控制,	2:浏览器, 3:流程校验, 4:自定义动作
	public String scriptId;
	/**
	 * A concurrent map, so several threads may update entries without extra locking; like every
	 * ConcurrentHashMap it rejects null keys and null values.
	 */
	public ConcurrentHashMap<String, Integer> doCheck = new ConcurrentHashMap<> ();
	public boolean doFind = false;
	public int twoVerify = 0;
	public String input;
	
	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public CheckElement getEl() {
		return el;
	}

	public void setEl(CheckElement el) {
		this.el = el;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPicture() {
		return picture;
	}

	public void setPicture(int picture) {
		this.picture = picture;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public float getPercent() {
		return percent;
	}

	public void setPercent(float percent) {
		this.percent = percent;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public int getHoldTime() {
		return holdTime;
	}

	public void setHoldTime(int holdTime) {
		this.holdTime = holdTime;
	}

	public String getRun() {
		return run;
	}

	public void setRun(String run) {
		this.run = run;
	}
	public String getTabId() {
		return tabId;
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

	/**
	 * Returns the result to its initial state of 0 with no reason, while type, thresholds,
	 * element, HTTP checks and every other setting stay as they were.
	 */
	public void reset() {
		this.reason = null;
		result = 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes to it are seen by this check as
	 * well.
	 */
	public ArrayList<HTTPCheck> getHttps() {
		return https;
	}

	public void setHttps(ArrayList<HTTPCheck> https) {
		this.https = https;
	}

	public boolean isForClick() {
		return forClick;
	}

	public void setForClick(boolean forClick) {
		this.forClick = forClick;
	}

	public String getCompId() {
		return compId;
	}

	public void setCompId(String compId) {
		this.compId = compId;
	}

	public Database getDb() {
		return db;
	}

	public void setDb(Database db) {
		this.db = db;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public int getWeb() {
		return web;
	}

	public void setWeb(int web) {
		this.web = web;
	}

	public int getFail() {
		return fail;
	}

	public void setFail(int fail) {
		this.fail = fail;
	}

	public ArrayList<PictureStep> getPicStep() {
		return picStep;
	}

	public void setPicStep(ArrayList<PictureStep> picStep) {
		this.picStep = picStep;
	}

	public boolean isHideTips() {
		return hideTips;
	}

	public void setHideTips(boolean hideTips) {
		this.hideTips = hideTips;
	}

	public int getOther() {
		return other;
	}

	public void setOther(int other) {
		this.other = other;
	}
}
