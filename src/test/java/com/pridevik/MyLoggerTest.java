/*
 * Checks that MyLogger objects for different classes share one underlying logger and write to
 * logs/run.log: info lines in the "INFO  [..] name - message" layout, and errors with their
 * exception, but no debug lines. A nanoTime id picks out this run's lines among older ones.
 */
package com.pridevik;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class MyLoggerTest {
	@Test
	void writesThroughLog4jToRunLog() throws Exception {
		MyLogger a = MyLogger.getLogger(MyLoggerTest.class);
		assertSame(a.logger, MyLogger.getLogger(String.class).logger);
		String id = "mylogger-" + System.nanoTime();
		a.info(id + " info");
		a.debug(id + " debug");
		a.error(id + " err", new IllegalStateException("boom"));
		String log = Files.readString(Path.of("logs/run.log"));
		assertTrue(log.matches("(?s).*\\d INFO  \\[[^]]+\\] \\S+ - " + id + " info\r?\n.*"), log);
		assertTrue(log.contains("ERROR") && log.contains(id + " err") && log.contains("IllegalStateException: boom"));
		assertFalse(log.contains(id + " debug"));
	}
}
