/*
 * Holds one byte-array segment and a link to the next segment, forming a singly linked chain.
 */
package com.neovisionaries.common;

/**
 * DataCache 队列中的一段数据
 */
public class DataEntity {
	public byte[] b;
	public int start;
	public int end; // 数据长度
	public DataEntity link = null; // 队列中的下一个

	/**
	 * The caller's array is stored as-is, not copied, so later writes to it show through.
	 */
	public DataEntity( byte[] b, int start, int end ) {
		this.b = b;
		this.start = start;
		this.end = end;
	}
}
