/*
 * Checks how HTTPDataCache queues saved buffers and records their places, and how HTTPInfo.setURL
 * splits URLs into path and host.
 */
package com.neovisionaries.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class HTTPDataCacheTest {
	@Test
	void savesDataInOrderAndRecordsPlaces() {
		HTTPDataCache c = new HTTPDataCache();
		HTTPInfo i = new HTTPInfo(1);
		byte[] req = "GET /".getBytes(), resp = "200 OK".getBytes();
		c.saveData(req, 0, req.length, i, true, false);
		c.saveData(resp, 0, resp.length, i, false, false);
		c.saveData(resp, 0, 9, null, false, false);
		c.saveData(resp, 0, 9, i, false, true);
		// loc holds offset, length and kind for each saved piece: the request at 0 for 5 with kind
		// 0, the response at 5 for 6 with kind 1. The null-info save and the last-flag save add
		// nothing.
		assertEquals(List.of(0, 5, 0, 5, 6, 1), i.loc);
		assertEquals(11, i.hasSaveLen);
		assertEquals(2, c.cache.getNumber());
		// getHTTPData hands buffers back in save order and returns null once the queue is empty.
		assertSame(req, c.getHTTPData().b);
		DataEntity d = c.getHTTPData();
		assertSame(resp, d.b);
		assertEquals(6, d.end);
		assertNull(c.getHTTPData());
	}

	@Test
	void setUrlSplitsHostAndPath() {
		HTTPInfo h = new HTTPInfo(1);
		assertEquals("http://a.com:8080/x?y=1", h.setURL("http://a.com:8080/x?y=1", null, 0));
		assertEquals(List.of("/x?y=1", "a.com:8080"), List.of(h.url, h.host));
		// An absolute URL ignores the host and port arguments, and with no path, url becomes /.
		h.setURL("https://b.org", "c.net", 1);
		assertEquals(List.of("/", "b.org"), List.of(h.url, h.host));
		assertEquals("http://c.net/p", h.setURL("/p", "c.net", 80));
		// Kind 1 keeps http and writes :443 out; kind 2 uses https and leaves out only 443.
		assertEquals("http://c.net:443/p", h.setURL("/p", "c.net", 443));
		assertEquals(List.of("/p", "c.net:443"), List.of(h.url, h.host));
		assertEquals("rel", h.setURL("rel", null, 0));
		assertEquals(List.of("rel", "c.net:443"), List.of(h.url, h.host));
		HTTPInfo s = new HTTPInfo(2);
		assertEquals("https://d.io/q", s.setURL("/q", "d.io", 443));
		assertEquals("https://d.io:8443/q", s.setURL("/q", "d.io", 8443));
	}
}
