/*
 * Tests how Testcase sorts parameters into per-key maps and how it copies and limits its own
 * fields. createPara takes a key, a parameter list and a script id, and files each named parameter
 * by type into randomMap, ruleMap, dateMap or fixMap under that key. The static
 * AutoRuleFactory.para_index map outlives the test, so the entry seeded for it is removed
 * afterwards.
 */
package com.neovisionaries.common;

import static org.junit.jupiter.api.Assertions.*;

import com.neovisionaries.parameter.AutoRandomFactory;
import com.neovisionaries.parameter.AutoRuleFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class TestcaseTest {
	/**
	 * Every parameter built here shares prefix, start 10, end 99, len 4 and step 2, so only name,
	 * type and byIndex differ between them.
	 */
	static Parameter p(String name, int type, int byIndex) {
		Parameter p = new Parameter();
		p.setName(name);
		p.setType(type);
		p.setByIndex(byIndex);
		p.setPrefix("pre");
		p.setStart(10);
		p.setEnd(99);
		p.setLen(4);
		p.setStep(2);
		return p;
	}

	@Test
	void createParaBuildsMapsPerScript() {
		Testcase t = new Testcase();
		// para_index is keyed by script id plus parameter name: s1kept seeds a resumed index of
		// 42, while s1drop is expected to be removed because its parameter has byIndex 1.
		AutoRuleFactory.para_index.put("s1kept", 42L);
		AutoRuleFactory.para_index.put("s1drop", 5L);
		// Type 0 goes to randomMap, 1 to ruleMap, 4 to dateMap and 2 to fixMap; the null and empty
		// names are expected to be skipped.
		t.createPara(2, new ArrayList<>(List.of(p("r", 0, 0), p("l", 0, 3), p(null, 0, 0), p("", 1, 0), p("kept", 1, 0),
				p("drop", 1, 1), p("d", 4, 0), p("f", 2, 0), p("x", 3, 0))), "s1");
		// A second call with the same key appends r2 to the existing list, and the null list below
		// adds no key 3.
		t.createPara(2, new ArrayList<>(List.of(p("r2", 0, 0))), null);
		t.createPara(3, null, "s1");
		AutoRuleFactory.para_index.remove("s1kept");
		List<AutoRandomFactory> rnd = t.randomMap.get(2);
		assertEquals(List.of("r", "l", "r2"), rnd.stream().map(r -> r.paraName).toList());
		AutoRandomFactory r = rnd.get(0);
		// The random factory takes prefix, start, end and len as number; byIndex 0 gives
		// fromLetter false and byIndex 3 gives true.
		assertEquals(List.of("pre", 10L, 99L, 4, false, true), List.of(r.prefix, r.start, r.end, r.number, r.fromLetter, rnd.get(1).fromLetter));
		List<AutoRuleFactory> rules = t.ruleMap.get(2);
		assertEquals(2, rules.size());
		AutoRuleFactory k = rules.get(0), d = rules.get(1);
		// The rule factory takes start as initial and end as limit, and resumes its index at 42
		// from para_index.
		assertEquals(List.of("kept", "pre", 10L, 2L, 4, 99L, "s1", 42L), List.of(k.paraName, k.prefix, k.initial, k.step, k.number, k.limit, k.sid, k.index));
		assertEquals(List.of("drop", 1, 0L), List.of(d.paraName, d.byIndex, d.index));
		assertFalse(AutoRuleFactory.para_index.containsKey("s1drop"));
		assertEquals(Map.of("d", "pre"), t.dateMap.get(2));
		assertEquals(Map.of("f", "pre"), t.fixMap.get(2));
		assertEquals(Set.of(2), t.randomMap.keySet());
	}

	@Test
	void cloneJoinsAndLimits() {
		Testcase t = new Testcase();
		t.setUser("u");
		t.setId("c1");
		t.setBrowser("edge");
		t.setCpu(30);
		t.setProName("p");
		t.setTestZone("z");
		t.setLoopTimes(3);
		Script sc = new Script();
		// cloneForOtherAgent is expected to hold only the given script, prefix the id list with
		// $$, copy the listed fields and leave loopTimes at 0 rather than 3.
		Testcase o = t.cloneForOtherAgent(sc, "1,2");
		assertEquals(List.of(List.of(sc), "$$1,2", "u", "c1", "edge", 30, "p", "z", 0),
				List.of(o.getScripts(), o.getHttpList(), o.getUser(), o.getId(), o.getBrowser(), o.getCpu(), o.getProName(), o.getTestZone(), o.getLoopTimes()));

		t.addInitialError("a");
		t.addInitialError("b");
		t.addInitialTips("c");
		t.addInitialTips("d");
		// Repeated messages are joined with ";\n".
		assertEquals(List.of("a;\nb", "c;\nd"), List.of(t.initialError, t.initialTips));

		// A trailing slash is stripped, a path without one is kept, and an empty string becomes
		// null.
		t.setLocal("/x/y/");
		assertEquals("/x/y", t.getLocal());
		t.setLocal("/x");
		assertEquals("/x", t.getLocal());
		t.setLocal("");
		assertNull(t.getLocal());

		// Values above 5 are capped at 5, while 3 is kept as given.
		t.setFailTimes(9);
		assertEquals(5, t.getFailTimes());
		t.setFailTimes(3);
		assertEquals(3, t.getFailTimes());
	}
}
