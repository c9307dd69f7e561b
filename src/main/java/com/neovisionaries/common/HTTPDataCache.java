/*
 * Stores captured byte chunks in a queue and records where each one falls in one running total.
 */
package com.neovisionaries.common;

public class HTTPDataCache {
	private int totalLength = 0;
	public DataCache cache = new DataCache();

	public HTTPDataCache() {
	}
	
	/**
	 * Skips the chunk when info is null or gdata is set. Otherwise end is used as the chunk
	 * length: with end=100 and then end=50, the locations are 0 and 100, and the total becomes
	 * 150. The last argument is 0 for a request and 1 for a response. The method is synchronized,
	 * so the offset, the queue insert and the total change together.
	 */
	public synchronized void saveData( byte[] b, int start, int end, HTTPInfo info, boolean request, boolean gdata ) {
		if ( info == null || gdata ) return;
		info.addLoc( totalLength, end, ( request ? 0 : 1 ) );
		cache.insertQueue( new DataEntity( b, start, end ) );
		totalLength += end;
	}

	public DataEntity getHTTPData() {
		return cache.getFirstNode();
	}
}
