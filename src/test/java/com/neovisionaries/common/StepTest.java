/*
 * Exercises Step's placeholder filling and restoring, its shallow clone and its capped list of
 * HTTP records. Each fill test builds a Step and calls createStepBackup with a variable map, which
 * rewrites the step's own text in place. It then checks the filled values, passes the returned
 * StepBackup to reset and expects every original template back. The static helpers build
 * ElementStep lists, Check and CheckElement objects, and read element values back out as plain
 * string lists.
 */
package com.neovisionaries.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.jupiter.api.Test;

class StepTest {
	static ArrayList<ElementStep> els(String... v) {
		ArrayList<ElementStep> l = new ArrayList<>();
		for (String s : v) {
			ElementStep e = new ElementStep();
			e.setValue(s);
			l.add(e);
		}
		return l;
	}

	static Check check(int type, CheckElement el, String run) {
		Check c = new Check();
		c.setType(type);
		c.setEl(el);
		c.setRun(run);
		return c;
	}

	static CheckElement cel(int relType, ArrayList<ElementStep> e, ArrayList<ElementStep> rel) {
		CheckElement c = new CheckElement();
		c.setRelType(relType);
		c.setElements(e);
		c.setRelEles(rel);
		return c;
	}

	static ConcurrentHashMap<String, String> vars() {
		// Each call gets a fresh mutable ConcurrentHashMap, the type createStepBackup takes,
		// holding the same two entries.
		return new ConcurrentHashMap<>(Map.of("user", "bob", "id", "7"));
	}

	static List<String> vals(List<ElementStep> l) {
		return l.stream().map(ElementStep::getValue).toList();
	}

	@Test
	void fillsStepParametersAndResets() {
		Step s = new Step();
		s.setName("login {user}");
		// Known names are replaced, {x{id}} only has its inner part filled to {x7}, {none} stays
		// because no variable has that name, and the unclosed {user at the end is left alone.
		s.setValue("{user}{id}/{x{id}}/{none}/{user");
		// A null element value is expected to stay null through both filling and reset.
		s.setElements(els("#{id}", null));
		s.setRelEles(els("r{id}"));
		s.setDragTo(els("d{user}"));
		StepBackup b = s.createStepBackup(vars());
		assertEquals("login bob", s.getName());
		assertEquals("bob7/{x7}/{none}/{user", s.getValue());
		assertEquals(Arrays.asList("#7", null), vals(s.getElements()));
		assertEquals(List.of("r7"), vals(s.getRelEles()));
		assertEquals(List.of("dbob"), vals(s.getDragTo()));
		// The backup's map is expected to hold the same entries as the variables passed in.
		assertEquals(Map.of("user", "bob", "id", "7"), b.map);
		s.reset(b);
		assertEquals("login {user}", s.getName());
		assertEquals("{user}{id}/{x{id}}/{none}/{user", s.getValue());
		assertEquals(Arrays.asList("#{id}", null), vals(s.getElements()));
		assertEquals(List.of("r{id}"), vals(s.getRelEles()));
		assertEquals(List.of("d{user}"), vals(s.getDragTo()));
		StepReport r = new StepReport();
		b.toTips("para", r);
		// toTips writes a timestamp, the label and the variables as "name = value" pairs into the
		// report; the regex accepts either order because the map's iteration order is not fixed.
		assertTrue(r.getTips().matches("20[-\\d]+ [:.\\d]+: para: (user = bob, id = 7|id = 7, user = bob)"), r.getTips());
	}

	@Test
	void fillsChecksAndResets() {
		HTTPCheck h = new HTTPCheck();
		h.setUrl("/u/{id}");
		h.setContent("c={user}");
		Check http = check(2, null, null);
		// A type-2 check is expected to have both the url and the content of its HTTP check
		// filled.
		http.setHttps(new ArrayList<>(List.of(h)));
		// With relType 1 both lists of the CheckElement are filled; with relType 5 only elements
		// are, so q{id} keeps its placeholder.
		CheckElement rel = cel(1, els("e{id}", "f{user}"), els("g{id}")), plain = cel(5, els("p{id}"), els("q{id}"));
		Check run4 = check(4, null, "echo {user}"), run7 = check(7, null, "{id}");
		Step s = new Step();
		// The checks with no element, HTTP list or run text show that filling and reset step over
		// the missing parts without failing; the type-4 and type-7 checks have their run text
		// filled.
		s.setCheck(new ArrayList<>(List.of(run4, check(3, null, null), check(5, null, null), http, check(1, rel, null),
				check(0, plain, null), check(2, null, null), check(1, null, null), run7)));
		StepBackup b = s.createStepBackup(vars());
		assertEquals(List.of("/u/7", "c=bob", "echo bob", "7"), List.of(http.getHttps().get(0).getUrl(), http.getHttps().get(0).getContent(), run4.getRun(), run7.getRun()));
		assertEquals(List.of("e7", "fbob", "g7", "p7", "q{id}"), checkEls(rel, plain));
		s.reset(b);
		assertEquals(List.of("/u/{id}", "c={user}", "echo {user}", "{id}"), List.of(http.getHttps().get(0).getUrl(), http.getHttps().get(0).getContent(), run4.getRun(), run7.getRun()));
		assertEquals(List.of("e{id}", "f{user}", "g{id}", "p{id}", "q{id}"), checkEls(rel, plain));
		// Each database check starts with its own Database, and after a fill and reset round trip
		// the two checks must still not share one.
		Check db1 = check(5, null, null), db2 = check(5, null, null);
		db1.setDb(new Database());
		db2.setDb(new Database());
		s.setCheck(new ArrayList<>(List.of(db1, db2)));
		s.reset(s.createStepBackup(vars()));
		assertNotSame(db1.getDb(), db2.getDb());
	}

	static List<String> checkEls(CheckElement a, CheckElement b) {
		return List.of(a.getElements(), a.getRelEles(), b.getElements(), b.getRelEles()).stream().flatMap(l -> vals(l).stream()).toList();
	}

	@Test
	void cloneAndHttpRecords() {
		Step s = new Step();
		s.setId("s1");
		s.setName("n");
		s.setType(3);
		s.setValue("v");
		s.setElements(els("a"));
		s.setIgnore(1);
		// clone copies the scalar fields but shares the elements list itself, as assertSame
		// confirms.
		Step c = s.clone();
		assertNotSame(s, c);
		assertEquals(List.of("s1", "n", "v", 3, 1), List.of(c.getId(), c.getName(), c.getValue(), c.getType(), c.getIgnore()));
		assertSame(s.getElements(), c.getElements());

		HTTPInfo a = new HTTPInfo(1), k = new HTTPInfo(1), b = new HTTPInfo(1);
		k.key = "KyLin";
		s.addHTTPInfo(a, true);
		s.addHTTPInfo(k, false);
		// Neither the info added with true nor the one with its key set leaves a record.
		assertNull(s.getHttp());
		s.addHTTPInfo(a, false);
		s.addHTTPInfo(a, false);
		s.addHTTPInfo(b, false);
		s.addHTTPInfo(a, false);
		// Adding a twice in a row keeps one entry, while a later repeat of a after b is kept,
		// giving a, b, a.
		assertEquals(List.of(a, b, a), s.getHttp());
		for (int i = 0; i < 600; i++)
			s.addHTTPInfo(new HTTPInfo(1), false);
		// After 600 more fresh infos the list stops at 500 entries and noSave is set.
		assertEquals(500, s.getHttp().size());
		assertTrue(s.noSave);
	}
}
