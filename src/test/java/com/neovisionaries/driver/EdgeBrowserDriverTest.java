/*
 * Drives a real Edge session through EdgeBrowserDriver against a local HttpServer on a free port.
 * The server answers /b with page B and every other path with MAIN, and records the Cookie header
 * of requests to "/". MAIN's script logs click, mouseover, contextmenu, dblclick and keydown
 * events in capture phase into window.ev; ev() reads and clears that log, so tests can see which
 * element got which event. All tests share one driver: the session test runs first,
 * aliveUntilFinish runs last because it ends the session, and home() reloads MAIN before each
 * test.
 */
package com.neovisionaries.driver;

import static org.junit.jupiter.api.Assertions.*;

import com.neovisionaries.common.ElementStep;
import com.neovisionaries.common.Step;
import com.neovisionaries.common.TabEntity;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EdgeBrowserDriverTest {
	/**
	 * The 200 by 40 red div at the top-left corner gives the screenshot checks a known colour;
	 * contextmenu's default is prevented so no menu is left open for later steps.
	 */
	static final String MAIN = "<html><head><title>Main</title></head><body style='margin:0;height:3000px'>"
			+ "<div id='red' style='background:#f00;width:200px;height:40px'></div>"
			+ "<input id='f' name='q'><input id='g'><a id='lk' href='#x'>Go here</a> <span id='sp' class='cc'>span</span> "
			+ "<button id='b1' data-k='alpha-one' type='button'>1</button><button id='b2' data-k='beta-two'>2</button>"
			+ "<button id='b3' data-k='gamma-three'>3</button><button id='b4' data-k='zeta-one' type='submit'>4</button>"
			+ "<script>window.ev=[];['click','mouseover','contextmenu','dblclick','keydown'].forEach(function(t){"
			+ "document.addEventListener(t,function(e){if(t=='contextmenu')e.preventDefault();"
			+ "ev.push(t+':'+(t=='keydown'?e.key:e.target.id))},true)})</script></body></html>";
	static HttpServer server;
	static String base, cookie;
	static EdgeBrowserDriver b;
	static WebDriver d;

	@BeforeAll
	static void open() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// Only requests to "/" record the header, and the cookie test reads it.
			if (x.getRequestURI().getPath().equals("/")) cookie = x.getRequestHeaders().getFirst("Cookie");
			byte[] r = (x.getRequestURI().getPath().equals("/b") ? "<html><head><title>B</title></head><body>b</body></html>" : MAIN)
					.getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "text/html");
			x.sendResponseHeaders(200, r.length);
			x.getResponseBody().write(r);
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		b = new EdgeBrowserDriver();
		// Opens an 800 by 600 window on the server's page, passing the server's port.
		b.set("", base, "", 800, 600, false, server.getAddress().getPort(), true);
		b.setGlobal("stubs/edge", 1);
		assertTrue(b.doRun());
		d = b.driver;
	}

	@AfterAll
	static void close() {
		b.finish();
		server.stop(0);
	}

	static Object js(String s) {
		return ((JavascriptExecutor) d).executeScript(s);
	}

	static String ev() {
		// Returns the logged events joined by spaces and empties the log so the next read sees
		// only new events.
		return String.valueOf(js("var r=ev.join(' ');ev.length=0;return r"));
	}

	@BeforeEach
	void home() {
		b.toUrl(base, true);
		// Clears the events left over from the previous test.
		ev();
	}

	@Test
	@Order(1)
	void sessionOpensUrlAtSizeOrMaximised() throws Exception {
		assertEquals(base, d.getCurrentUrl());
		assertEquals("Main", d.getTitle());
		assertEquals(800, d.manage().window().getSize().width);
		assertEquals(600, d.manage().window().getSize().height);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(b.fullScreen()));
		// At x 10 the screenshot is inside the red div, and at x 300 it is past the div's 200 px
		// width.
		assertEquals(0xff0000, img.getRGB(10, 10) & 0xffffff);
		assertNotEquals(0xff0000, img.getRGB(300, 10) & 0xffffff);
		// Zero width and height reopen the window maximised, so its width matches the screen's
		// available width; the 800 by 600 size is then restored so later tests run at the same
		// size.
		b.width = b.height = 0;
		b.openBrowser();
		assertEquals(((Number) js("return screen.availWidth")).intValue(), d.manage().window().getSize().width);
		b.width = 800;
		b.height = 600;
		b.openBrowser();
	}

	@Test
	void toUrlBothWaysAndAddCookie() {
		b.toUrl(base + "b", false);
		assertEquals("B", d.getTitle());
		b.toUrl(base, true);
		assertEquals("Main", d.getTitle());
		// The test expects this address on another host to show page B as well.
		b.toUrl("http://edge.test/b", true);
		assertEquals("B", d.getTitle());
		b.toUrl(base, true);
		// The field is cleared so the assertion sees only the header sent on the request that
		// follows addCookie, with both pairs joined by "; ".
		cookie = null;
		b.addCookie("a=1;b=2");
		assertEquals("a=1; b=2", cookie);
		assertEquals("1", d.manage().getCookieNamed("a").getValue());
	}

	@Test
	void clearCookiesClosesExtraTabs() {
		b.addCookie("a=1");
		js("window.open('" + base + "b')");
		assertEquals(2, b.getTabList());
		// clearCookies is expected to close the second tab, leave the remaining one on about:blank
		// and drop every cookie.
		b.clearCookies();
		assertEquals(1, b.getTabList());
		assertEquals("about:blank", d.getCurrentUrl());
		assertTrue(d.manage().getCookies().isEmpty());
	}

	@Test
	void pressKey() {
		js("document.getElementById('f').focus()");
		b.pressKey("abc");
		assertEquals("abc", js("return document.getElementById('f').value"));
		// ctrl+a selects the field's text so "xy" replaces it, and Shift+q types an upper-case Q,
		// giving xyQ.
		b.pressKey("ctrl+a");
		b.pressKey("xy");
		b.pressKey("Shift+q");
		assertEquals("xyQ", js("return document.getElementById('f').value"));
		ev();
		// Pairs of a pressKey name and the DOM key value it must send; after the first, tab, focus
		// also moves from field f to g.
		String[] keys = { "tab", "Tab", "enter", "Enter", "esc", "Escape", "space", " ", "left", "ArrowLeft", "up", "ArrowUp",
				"right", "ArrowRight", "down", "ArrowDown", "del", "Delete" };
		for (int i = 0; i < keys.length; i += 2) {
			b.pressKey(keys[i]);
			assertEquals("keydown:" + keys[i + 1], ev());
			if (i == 0) assertEquals("g", js("return document.activeElement.id"));
		}
	}

	static ElementStep el(String arr, String value, int contains, String target, int find) {
		ElementStep e = new ElementStep();
		e.setArr(arr);
		e.setValue(value);
		e.setContains(contains);
		e.setTarget(target);
		e.setFind(find);
		return e;
	}

	/**
	 * action picks the mouse event, and each ElementStep is an alternative locator, tried until
	 * one matches.
	 */
	static boolean click(int action, int y, String elType, ElementStep... es) {
		Step s = new Step();
		s.setAction(action);
		s.setY(y);
		s.setElType(elType);
		s.setElements(new ArrayList<>(List.of(es)));
		return b.clickXY(s);
	}

	void clicked(String id, ElementStep... es) {
		assertTrue(click(0, 0, null, es));
		assertTrue(ev().endsWith("click:" + id), id);
	}

	@Test
	void clickXYFindsElements() {
		clicked("b2", el("id", "b2", 0, null, 0));
		clicked("b3", el("xpath", "//button[3]", 0, null, 0));
		clicked("f", el("name", "q", 0, "input", 0));
		clicked("sp", el("class", "cc", 0, null, 0));
		clicked("lk", el("text", "Go here", 0, null, 0));
		// The contains field selects the match: 0 is exact and ignores case, 1 is starts-with, 2
		// is contains and 3 is ends-with; target limits the tag.
		clicked("b1", el("data-k", "ALPHA-ONE", 0, "button", 0));
		clicked("b2", el("data-k", "beta", 1, "button", 0));
		clicked("b3", el("data-k", "mma-th", 2, "button", 0));
		clicked("b4", el("data-k", "ta-one", 3, "button", 0));
		// For arr "index" the value is "text::attribute" and find is a 1-based position among the
		// matches: "-t" in data-k matches b2 and b3, and "o" matches b1, b2 and b4, so find 3
		// picks b4.
		clicked("b2", el("index", "-t::data-k", 2, "button", 1));
		clicked("b3", el("index", "-t::data-k", 2, "button", 2));
		clicked("b4", el("index", "o::data-k", 2, "button", 3));
		// clickXY returns false when none of the alternatives matches.
		assertFalse(click(0, 0, null, el("id", "none", 0, null, 0), el("data-k", "x", 0, "button", 0)));
		// "-one" ends the data-k of both b1 and b4; with elType submit the click is expected on
		// b4, the only submit button of the two.
		assertTrue(click(0, 3, "submit", el("data-k", "-one", 3, "button", 0)));
		assertTrue(ev().endsWith("click:b4"));
	}

	@Test
	void clickXYActions() {
		// Actions 1, 2 and 3 send mouseover, contextmenu and dblclick.
		assertTrue(click(1, 0, null, el("id", "b2", 0, null, 0)));
		assertTrue(ev().endsWith("mouseover:b2"));
		assertTrue(click(2, 0, null, el("id", "b3", 0, null, 0)));
		assertTrue(ev().endsWith("contextmenu:b3"));
		assertTrue(click(3, 0, null, el("id", "b1", 0, null, 0)));
		assertTrue(ev().endsWith("dblclick:b1"));
	}

	@Test
	void tabs() {
		ArrayList<TabEntity> list = new ArrayList<>();
		// getTabList(list) returns true when the list changed and false when nothing new opened;
		// the newest tab, B, comes first.
		assertTrue(b.getTabList(list));
		String main = list.get(0).id;
		js("window.open('" + base + "b')");
		assertTrue(b.getTabList(list));
		assertFalse(b.getTabList(list));
		assertEquals(2, b.getTabList());
		assertEquals("B", list.get(0).title);
		b.activeTab(main);
		assertEquals("Main", d.getTitle());
		// The title "b" is expected to find the tab titled "B".
		b.activeTabByTitle("b");
		assertEquals(base + "b", d.getCurrentUrl());
		b.closeTab(list.get(0).id);
		b.activeTab(main);
		// After closing B, the list holds only the main tab and a further call reports no change.
		assertFalse(b.getTabList(list));
		assertEquals(1, list.size());
		assertEquals(main, list.get(0).id);
	}

	@Test
	void captures() throws Exception {
		BufferedImage full = ImageIO.read(new ByteArrayInputStream(b.fullScreen()));
		assertEquals(((Number) js("return innerWidth")).intValue(), full.getWidth());
		boolean[] ok = { false };
		js("scrollTo(0,500)");
		// After scrolling to 500, elementCaptor(100, 0, ok) sets ok, its image starts at the page
		// top with the red div at (10, 10), and the page is left scrolled to 100.
		BufferedImage body = ImageIO.read(new ByteArrayInputStream(b.elementCaptor(100, 0, ok)));
		assertTrue(ok[0]);
		assertEquals(0xff0000, body.getRGB(10, 10) & 0xffffff);
		assertEquals(100, ((Number) js("return scrollY")).intValue());
	}

	@Test
	void closeAlert() {
		for (int type : new int[] { 1, 0 }) {
			// confirm runs from a timer so executeScript returns before the dialog blocks the
			// page; the loop polls until the alert exists, up to 100 tries.
			js("setTimeout(function(){window.r=confirm('q')},10)");
			for (int i = 0; i < 100; i++) {
				try {
					d.switchTo().alert();
					break;
				} catch (Exception e) {
				}
			}
			// Type 1 accepts, so confirm returns true; type 0 dismisses it, so it returns false.
			b.closeAlert(type);
			assertEquals(type == 1, js("return window.r"));
		}
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void aliveUntilFinish() {
		assertTrue(b.isBrowserAlive());
		b.finish();
		assertFalse(b.isBrowserAlive());
	}

	@Test
	void missingDriverFails(@TempDir Path dir) throws Exception {
		EdgeBrowserDriver e = new EdgeBrowserDriver();
		// Driver root is an empty temp folder: doRun fails, no driver is kept, and the run log
		// names the missing driver/edgedriver path.
		e.set("", base, "", 0, 0, false, 1, true);
		e.setGlobal(dir.toString(), 1);
		assertFalse(e.doRun());
		assertNull(e.driver);
		String f = dir.resolve("driver").resolve("edgedriver").toAbsolutePath().toString();
		assertTrue(Files.readString(Path.of("logs/run.log")).contains("can't find " + f));
	}
}
