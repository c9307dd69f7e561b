/*
 * Checks ScriptConfig step creation, the forbidden-host list and blank-string setters, plus one
 * TestcaseContext times case.
 */
package com.neovisionaries.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ScriptConfigTest {
	@Test
	void createNewStepAndHosts() {
		ScriptConfig c = new ScriptConfig();
		c.setSteps(new ArrayList<>());
		c.createNewStep("http://a.com/", true);
		c.createNewStep("", true);
		c.createNewStep("file:/tmp/x.html", true);
		c.createNewStep("file:/tmp/x.html", false);
		List<Step> s = c.getSteps();
		// Ids count up from r1. An empty URL gives type 1 and a null value, and file: URLs set
		// copy only when the flag is true.
		assertEquals(List.of("r1", "r2", "r3", "r4"), s.stream().map(Step::getId).toList());
		assertEquals(List.of(0, 1, 0, 0), s.stream().map(Step::getType).toList());
		assertEquals(List.of(0, 0, 1, 0), s.stream().map(Step::getCopy).toList());
		assertEquals(Arrays.asList("http://a.com/", null), s.stream().limit(2).map(Step::getValue).toList());
		assertTrue(s.stream().allMatch(x -> "url".equals(x.getName()) && x.getReport() == x.getReport()));

		c.addGoogle();
		assertEquals("www.google.com", c.getForbidenHost());
		c.setForbidenHost("a.com");
		c.addGoogle();
		// addGoogle sets the host alone or appends it after a |, and a blank host list becomes
		// null.
		assertEquals("a.com|www.google.com", c.getForbidenHost());
		c.setForbidenHost(" ");
		assertNull(c.getForbidenHost());
		c.addGoogle();
		assertEquals("www.google.com", c.getForbidenHost());

		c.setIgnoreUrl(" ");
		c.setInsertUrl("");
		c.setOnlyHost("\t");
		c.setRecordArr(null);
		// Blank strings read back as null, while a null record array reads back as an empty
		// string.
		assertEquals(Arrays.asList(null, null, null, ""), Arrays.asList(c.getIgnoreUrl(), c.getInsertUrl(), c.getOnlyHost(), c.getRecordArr()));
		c.setOnlyHost("h");
		assertEquals("h", c.getOnlyHost());

		TestcaseContext tc = new TestcaseContext();
		tc.setTimes(50);
		tc.setTimes(0);
		// Setting 50 and then 0 leaves 2.
		assertEquals(2, tc.getTimes());
	}
}
