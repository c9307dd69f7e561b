/*
 * Runs each script wrapper for BeanShell, Groovy, JavaScript, Python, C and shell against a
 * ConcurrentHashMap of variables, and checks its result, its error text and the variables it
 * stores. Scripts name the values to keep with a "save:" line, and a failing script sets "fail" to
 * "1" in the map. Log checks note the run log's size first and read only what was appended after
 * it, because the log is shared. without() moves a file or folder aside to show the messages for a
 * missing jar or compile folder.
 */
package python;

import static org.junit.jupiter.api.Assertions.*;

import com.neovisionaries.common.Step;
import com.neovisionaries.common.StepReport;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Script steps run from the worktree root (lib/, conf/, logs/, forC/). */
class ScriptStepsTest {
	static final Path LOG = Paths.get("logs/run.log");

	@BeforeAll
	static void layout() throws Exception {
		// Folders the wrappers read from and write to, created if missing.
		for (String d : new String[] { "logs", "conf", "forC" })
			Files.createDirectories(Paths.get(d));
	}

	static ConcurrentHashMap<String, String> vars(String... kv) {
		ConcurrentHashMap<String, String> m = new ConcurrentHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	static long logSize() throws Exception {
		return Files.exists(LOG) ? Files.size(LOG) : 0;
	}

	static String logSince(long from) throws Exception {
		byte[] b = Files.readAllBytes(LOG);
		// Returns the bytes from the offset to the end, decoded with the default charset.
		return new String(b, (int) from, b.length - (int) from);
	}

	/** Moves f aside while r runs, then puts it back. */
	static void without(String f, Runnable r) throws Exception {
		Path p = Paths.get(f), aside = Paths.get(f + ".aside");
		// If the path did not exist, nothing is moved or restored and r simply runs.
		boolean had = Files.exists(p);
		if (had)
			Files.move(p, aside);
		try {
			r.run();
		} finally {
			if (had)
				Files.move(aside, p);
		}
	}

	@Test
	void beanshellSavesVarsAndFail() {
		ConcurrentHashMap<String, String> v = vars("x", "2", "fail", "1");
		BeanshellManage b = new BeanshellManage();
		// The last line, "save:a,s", names the variables to store; they are stored as strings and
		// reported as "name=value" pairs joined by "; ".
		b.run("int a = Integer.parseInt(vars.get(\"x\")) * 3;\nString s = \"hi\";\nsave:a,s", v);
		assertNull(b.error);
		assertEquals("a=6; s=hi", b.result);
		// The fail entry present before the run is gone afterwards, so a successful run clears it.
		assertEquals(vars("x", "2", "a", "6", "s", "hi"), v);
		b = new BeanshellManage();
		// A script that assigns fail itself sets it to "1" without any error.
		b.run("fail = 1;", v);
		assertEquals("1", v.get("fail"));
		assertNull(b.error);
	}

	@Test
	void groovyRunsSavesAndPrintsToLog() throws Exception {
		ConcurrentHashMap<String, String> v = vars("userIdLog", "u42", "a", "4");
		long from = logSize();
		GroovyManage g = new GroovyManage();
		// The script's return value leads the result, followed by the saved pairs; MyLogger.print
		// lines carry the userIdLog value in brackets.
		g.run("gRun", "vars.put('b', 'b' + vars.get('a'))\nMyLogger.print('hello ' + vars.get('b'))\nMyLogger.print(42)\nreturn 'r'\nsave:b", v);
		assertNull(g.error);
		assertEquals("r; b=b4", g.result);
		assertEquals("b4", v.get("b"));
		assertTrue(logSince(from).contains("[u42] Groovy print: hello b4"));
		assertTrue(logSince(from).contains("[u42] Groovy print: 42"));
	}

	@Test
	void groovyPrecompileKeepsOrReplacesByMd5() {
		// Precompiling again under the same digest key keeps the first script, so the run returns
		// A; a new key replaces it, and the run returns B. Once a name is precompiled the text
		// passed to run is ignored.
		GroovyManage.precompile("m1", "gPre", "return 'A'");
		GroovyManage.precompile("m1", "gPre", "return 'B'");
		GroovyManage g = new GroovyManage();
		g.run("gPre", "ignored", vars());
		assertEquals("A", g.result);
		GroovyManage.precompile("m2", "gPre", "return 'B'");
		g = new GroovyManage();
		g.run("gPre", "ignored", vars());
		assertEquals("B", g.result);
	}

	@Test
	void javascriptRunsOnNashornAndMain() throws Exception {
		ConcurrentHashMap<String, String> v = vars("aaa", "2", "bbb", "3");
		JavascriptManage j = new JavascriptManage();
		// Multiplying the two string values gives a number, which is stored as "6.0".
		j.run("let cc = vars.get('aaa') * vars.get('bbb');\nconsole.log('cc ' + cc);\nsave:cc", v);
		assertNull(j.error);
		assertEquals("cc=6.0", j.result);
		assertEquals("6.0", v.get("cc"));
		long from = logSize();
		// main runs a built-in sample whose log line must appear with no exception logged.
		JavascriptManage.main(new String[0]);
		String log = logSince(from);
		assertTrue(log.contains("do JavascriptManage text: var cc"));
		assertFalse(log.contains("Exception"), log);
	}

	@Test
	void pythonSavesPrintedLinesAndNeedsJar() throws Exception {
		// The marker file is deleted first so the assertion below shows that this run writes "1"
		// into it.
		Files.deleteIfExists(Paths.get("conf/haspython"));
		ConcurrentHashMap<String, String> v = vars("c", "abc");
		PythonManage p = new PythonManage();
		// A printed line starting with "save:" also stores a variable, here e=3, and the fail
		// value assigned in the script is stored too.
		p.run("d = c.upper()\nprint('save:e=' + str(len(d)))\nfail = '1'\nsave:d", v);
		assertNull(p.error);
		assertTrue(p.result.startsWith("d=ABC\nprint: save:e=3"), p.result);
		assertEquals(vars("c", "abc", "d", "ABC", "e", "3", "fail", "1"), v);
		assertEquals("1", Files.readString(Paths.get("conf/haspython")));
		PythonManage q = new PythonManage();
		without("lib/jython.jar", () -> q.run("x = 1", vars()));
		assertEquals("not jython jar, please download", q.error);
	}

	@Test
	void cCompilesRunsAndSaves() {
		ConcurrentHashMap<String, String> v = vars();
		// Output lines are joined with ";\n", and a "save n=42" line stores n.
		RunCManage c = new RunCManage("#include <stdio.h>\nint main(){printf(\"hello\\n\");printf(\"save n=%d\\n\", 6*7);return 0;}\n", v, "t.c");
		c.run();
		assertNull(c.error);
		assertEquals("hello;\nsave n=42", c.result);
		assertEquals("42", v.get("n"));
	}

	@Test
	void cErrors() throws Exception {
		// A compile error puts the compiler's message in error and leaves result null.
		RunCManage c = new RunCManage("int main(){ nope }\n", vars(), "bad.c");
		c.run();
		assertTrue(c.error != null && c.error.contains("error"), c.error);
		assertNull(c.result);
		RunCManage m = new RunCManage("int main(){return 0;}\n", vars(), "t.c");
		// With forC moved aside, the error names its canonical path.
		without("forC", m::run);
		assertEquals("file " + new File("forC").getCanonicalPath() + " not exists", m.error);
	}

	@Test
	void shellBothFormsSaveAndFail(@TempDir Path dir) throws Exception {
		ConcurrentHashMap<String, String> v = vars();
		// A "path:" prefix comes before commands separated by ";". Output lines are joined with
		// ";\r\n", a save: line stores k, and a fail=1 line sets fail.
		ShellAndBatManage s = new ShellAndBatManage(null, "path:" + dir + ";echo save:k=v1; echo fail=1", v);
		s.run();
		assertNull(s.error);
		assertEquals("save:k=v1;\r\nfail=1", s.result);
		assertEquals(vars("k", "v1", "fail", "1"), v);
		Path sh = dir.resolve("s.sh");
		Files.writeString(sh, "echo \"$1 $2\"\necho save:w=$2\n");
		sh.toFile().setExecutable(true);
		// Creating a new wrapper is expected to remove fail from the map before it runs.
		s = new ShellAndBatManage(null, sh + " a b", v);
		assertFalse(v.containsKey("fail"));
		s.run();
		assertNull(s.error);
		assertEquals("a b;\r\nsave:w=b", s.result);
		assertEquals("b", v.get("w"));
		Path big = Paths.get("big.sh");
		// Writes 200000 x characters on one line, then a save line. The script runs on its own
		// thread with a 20-second join, so a hang fails the test instead of blocking it; the
		// result length is the long line plus ";\r\nsave:big=1".
		Files.writeString(big, "head -c 200000 /dev/zero | tr '\\0' x\necho\necho save:big=1\n");
		big.toFile().setExecutable(true);
		try {
			s = new ShellAndBatManage(null, "big.sh", v);
			s.start();
			s.join(20000);
			assertTrue(s.finish, "a bare file name runs, and a long output does not hang it");
			assertNull(s.error);
			assertEquals(200000 + ";\r\nsave:big=1".length(), s.result.length());
			assertEquals("1", v.get("big"));
		} finally {
			// Stops the wrapper and deletes the script even when an assertion fails.
			s.finish();
			Files.delete(big);
		}
	}

	@Test
	void shellMissingFolder() throws Exception {
		Step step = new Step();
		step.setReport(new StepReport());
		// A path in a folder that does not exist sets the error, and the same message is added to
		// the step report's reason.
		ShellAndBatManage s = new ShellAndBatManage(step, "noSuchDir/x.sh a", vars());
		s.run();
		String e = "file " + new File("noSuchDir").getCanonicalPath() + " not exists";
		assertEquals(e, s.error);
		assertTrue(step.getReport().getReason().contains(e), step.getReport().getReason());
	}

	@Test
	void tcpSnapshotHoldsPortLines() throws Exception {
		// Log file names are recorded first so the one .tcp file this run creates can be told
		// apart.
		Set<String> before = new HashSet<>(Arrays.asList(new File("logs").list()));
		try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			int port = ss.getLocalPort();
			new TCPFinPrint(port).run();
			List<String> tcp = new ArrayList<>();
			for (String f : new File("logs").list())
				if (f.endsWith(".tcp") && !before.contains(f))
					tcp.add(f);
			assertEquals(1, tcp.size());
			List<String> lines = Files.readAllLines(Paths.get("logs", tcp.get(0)));
			assertTrue(lines.stream().anyMatch(l -> l.contains("127.0.0.1:" + port) && l.contains("LISTEN")), lines.toString());
			assertTrue(lines.stream().allMatch(l -> l.contains(String.valueOf(port))), lines.toString());
		}
	}

	@Test
	void scriptErrorsSetErrorAndFail() {
		ConcurrentHashMap<String, String> v = vars();
		BeanshellManage b = new BeanshellManage();
		b.run("int a = ;", v);
		assertTrue(b.error.startsWith("Exception: "), b.error);
		// remove both checks that fail was set and clears it for the next engine.
		assertEquals("1", v.remove("fail"));
		GroovyManage g = new GroovyManage();
		g.run("gErr", "throw new RuntimeException('boom')", v);
		assertTrue(g.error.contains("boom"), g.error);
		assertEquals("1", v.remove("fail"));
		JavascriptManage j = new JavascriptManage();
		j.run("nosuch.call()", v);
		assertTrue(j.error.startsWith("Exception: "), j.error);
		assertEquals("1", v.remove("fail"));
		PythonManage p = new PythonManage();
		p.run("raise ValueError('pyboom')", v);
		assertTrue(p.error.contains("pyboom"), p.error);
		assertEquals("1", v.remove("fail"));
	}
}
