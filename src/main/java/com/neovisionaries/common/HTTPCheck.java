/*
 * Stores a URL and a content string as plain fields. Nothing is requested or compared here.
 */
package com.neovisionaries.common;

/**
 * HTTP检查点: 请求地址与内容
 */
public class HTTPCheck {
	private String url;
	private String content;
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
