/*
 * Checks StepReport counters and the timestamp prefix added to tips, warnings and reasons.
 */
package com.neovisionaries.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class StepReportTest {
	/**
	 * Matches the yyyy-MM-dd HH:mm:ss.SSS prefix and colon put before each entry.
	 */
	static final String TS = "20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: ";

	@Test
	void countsAndTimes() {
		StepReport r = new StepReport();
		r.addError("404");
		r.addError("404");
		r.addError("500");
		assertEquals(Map.of("404", 2, "500", 1), r.getError());
		r.setInitial(100);
		r.setStart(100);
		// After setInitial(100), setStart(100) reads 101 while setStart(50) reads 50.
		assertEquals(101, r.getStart());
		r.setStart(50);
		assertEquals(50, r.getStart());
		r.setRequestFinish(9);
		r.setRequestFinish(5);
		assertEquals(9, r.getRequestFinish());
		r.setRequestFinish(12);
		r.setUpload(3);
		r.setUpload(4);
		r.setDownload(5);
		r.setDownload(6);
		// requestFinish keeps the largest value: 9 over 5, then 12. Upload and download add up,
		// 3+4 and 5+6.
		assertEquals(List.of(12L, 7L, 11L), List.of(r.getRequestFinish(), r.getUpload(), r.getDownload()));
		r.setError(null);
		r.addError("x");
		assertNull(r.getError());
	}

	@Test
	void textsAreStampedOnce() {
		StepReport r = new StepReport();
		r.setTips("a");
		r.setTips("a");
		r.addTips("a");
		r.addTips("b");
		// Four calls leave three entries, joined by a semicolon and CRLF; warnings join by CRLF
		// alone and drop the repeated w.
		assertTrue(r.getTips().matches(TS + "a;\r\n" + TS + "a;\r\n" + TS + "b"), r.getTips());
		r = new StepReport();
		r.setTips("2020-01-01 00:00:00.000: old");
		// Text that already starts with a timestamp is stored unchanged.
		assertEquals("2020-01-01 00:00:00.000: old", r.getTips());
		r = new StepReport();
		r.addTips("c");
		r.setWarn("w");
		r.setWarn("w");
		r.setWarn("v");
		r.setReason("why");
		assertTrue(r.getTips().matches(TS + "c"), r.getTips());
		assertTrue(r.getWarn().matches(TS + "w\r\n" + TS + "v"), r.getWarn());
		assertTrue(r.getReason().matches(TS + "why"), r.getReason());
		r.setWarn(null);
		r.setReason("");
		assertEquals("", r.getReason());
		assertNull(r.getWarn());
	}
}
