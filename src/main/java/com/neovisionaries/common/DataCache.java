/*
 * A FIFO queue of DataEntity nodes chained through their link field. Insertion at the tail and
 * removal at the head lock on the instance, and number counts the queued nodes.
 */
package com.neovisionaries.common;

public class DataCache {
	public DataEntity first;
	public DataEntity last;
	private int number = 0;

	public DataCache() {
		initializeQueue();
	}

	public void initializeQueue() {
		first = null;
		last = null;
	}

	public boolean isEmpty() {
		synchronized (this) {
			if ( first == null )
				return true;
			return false;
		}
	}

	public DataEntity getFirstNode() {
		synchronized (this) {
			if ( isEmpty() )
				return null;
			DataEntity r = first;
			// last is not cleared when the queue empties; insertQueue still works because it tests
			// first, not last, and resets both.
			first = first.link;
			number--;
			return r;
		}
	}

	// 在链表尾插入数据
	public void insertQueue( DataEntity p ) {
		try {
			synchronized (this) {
				number++;
				if ( first == null ) {
					first = p;
					last = p;
				} else {
					last.link = p;
					last = last.link;
				}
			}
		} catch( Exception e ) {
		}
	}

	public void deleteQueue() { // 在链表头删除数据
		synchronized (this) {
			// Callers must check isEmpty first, since on an empty queue first is null and this
			// throws.
			first = first.link;
			number--;
		}
	}

	public synchronized void clearQueue() { // 清除链队列的所有元素
		first = null;
		last = null;
		number = 0;
	}

	public int getNumber() {
		return number;
	}
}
