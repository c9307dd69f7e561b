/*
 * Holds timing, size and status data for one HTTP request, with times taken from System.nanoTime.
 * setURL either splits an absolute URL into host and path, or builds an absolute URL from a
 * relative path and host. addLoc records stored chunks as index, length and send triples.
 */
package com.neovisionaries.common;

import java.util.ArrayList;

/**
 * 当前请求信息
 * 
 *
 */
public class HTTPInfo {
	public String url = null;
	public String host = null;
	public int http = 0;
	public String method = null;
	public int code = 0;
	public long start = 0; // 创建请求的时间
	public long dns = 0; // 获取DNS的时间
	public long tcp = 0; // 获取TCP的时间
	public long send = 0; // 发送请求的时间
	public long first = 0; // 获取第一个请求包的耗时
	public long all = 0; // 获取返回包所有内容的时间
	public int length = 0; //内容大小
	public int fail = 0; //是否有问题,1:连接重置
	public String tips;
	public long create; //当前连接开始创建的时间
	public int hasSaveLen = 0; // 已经存储过的个数
	public ArrayList<Integer> loc = new ArrayList<Integer> ();
	public int zip = -1;
	public String key;
	public int warn = 0;

	public HTTPInfo( int t ) {
		start = System.nanoTime();
		// A type of 2 marks the request as HTTPS, which setURL uses to pick the scheme and default
		// port.
		if ( t == 2 )
			http = 1;
	}
	
	public void addLoc( int index, int len, int send ) {
		// Each call appends three entries, so chunk i sits at positions 3*i, 3*i+1 and 3*i+2.
		loc.add( index );
		loc.add( len );
		hasSaveLen += len; // 已经存储过的个数
		loc.add( send );
	}
	
	public String  setURL( String u, String host1, int port ) {
		if ( u.startsWith( "http" ) ) {
			int index = u.indexOf( "/",9 );
			if ( index > 0 ) {
				url = u.substring( index );
			} else {
				url = "/";
				index = u.length();
			}
			// Character 4 is 's' only for "https", so the host starts after 8 or 7 characters.
			if ( u.charAt(4) == 's' )
				host = u.substring( 8, index );
			else 
				host = u.substring( 7, index );
			return u;
		} else if ( host1 != null ) {
			url = u;
			if ( ( http > 0 && port == 443 ) || ( http == 0 && port == 80 ) )
				host = host1;
			else 
				host = host1 + ":"+port;
			u = (http > 0 ? "https://" : "http://") + host + u;
			return u;
		} else {
			url = u;
			return u;
		}
	}
	
	public void setTCP( HTTPInfo info ) {
		// Copies only the start, DNS and TCP timings from info, leaving the other fields
		// unchanged.
		start = info.start;
		tcp = info.tcp;
		dns = info.dns;
	}

	public void setHost(String c, int port) {
		if ( host != null )
			return;
	}
}
