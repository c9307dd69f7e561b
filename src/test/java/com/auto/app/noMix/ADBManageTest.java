/*
 * Exercises ADBManage against one phone process that PhoneFixture starts without minicap, so taps,
 * keys and swipes reach the phone as adb shell input commands recorded in its log. Each test notes
 * the log length first and uses since, so it checks only the commands its own calls produced. Each
 * call on the unknown id nope is expected to return the message no device nope.
 */
package com.auto.app.noMix;

import static org.junit.jupiter.api.Assertions.*;

import com.neovisionaries.common.Device;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ADBManageTest {
	static PhoneFixture f;
	static ADBManage adb;
	static String id;

	@BeforeAll
	static void start() throws Exception {
		// false writes the no-minicap marker, so input uses shell input commands instead of
		// minitouch.
		f = new PhoneFixture(false);
		adb = f.adb;
		id = f.id;
	}

	@AfterAll
	static void stop() throws Exception {
		f.close();
	}

	@Test
	void link() throws Exception {
		Device d = f.device;
		assertEquals("720x1280", d.getScreen());
		assertEquals("StandIn", d.getType().trim());
		assertEquals("9", d.getVersion().trim());
		assertTrue(Files.isDirectory(f.file("/data/qilin")) && d.isPsef());
		assertTrue(adb.isExist(id));
		assertFalse(adb.isExist("nope"));
		assertFalse(adb.connectRemotePhone("127.0.0.1:" + PhoneFixture.freePort()));
		adb.finish();
		// After finish the device list is null until reInit and a new connect; waitFor polls
		// because the device can take time to reappear.
		assertNull(adb.getDeviceList());
		assertNull(adb.reInit());
		assertTrue(adb.connectRemotePhone(f.serial));
		PhoneFixture.waitFor(() -> f.find(adb.getDeviceList()) != null, "list after reInit");
		assertTrue(adb.isExist(id));
	}

	/**
	 * Log text written after mark, a length taken before the calls under test.
	 */
	static String since(int mark) {
		return f.log().substring(mark);
	}

	@Test
	void input() throws Exception {
		int m = f.log().length();
		// Keywords map to key events: back 4, home 3, menu 1, enTer 66, so case doesn't matter.
		// sh_ sends the rest as a shell command, and non-ASCII text goes through the
		// ADB_INPUT_TEXT broadcast.
		for (String t : new String[] { "hello", "back", "home", "menu", "enTer", "sh_echo hi", "中文" })
			assertNull(adb.input(id, t));
		assertNull(adb.touch(id, 10, 20));
		// false gives a plain swipe that ends the line; true appends a 2000 ms duration.
		assertNull(adb.drag(id, 1, 2, 3, 4, false));
		assertNull(adb.drag(id, 1, 2, 3, 4, true));
		assertEquals("no device nope", adb.input("nope", "x"));
		assertEquals("no device nope", adb.touch("nope", 1, 1));
		String log = since(m);
		for (String l : new String[] { "input text hello", "input keyevent 4", "input keyevent 3", "input keyevent 1",
				"input keyevent 66", "$ echo hi", "input tap 10 20", "input swipe 1 2 3 4\n", "input swipe 1 2 3 4 2000", "ADB_INPUT_TEXT --es msg '中文'" })
			assertTrue(log.contains(l), l);
	}

	static long open(String app) {
		// A one-slot array receives the pid that openApp reports; the log line must carry the same
		// pid, and opening a running app again reports it unchanged.
		long[] pid = new long[1];
		assertNull(adb.openApp(f.device, app, ".Main", pid, false));
		assertTrue(f.log().contains("am start " + app + "/.Main pid=" + pid[0]), app);
		return pid[0];
	}

	@Test
	void apps() throws Exception {
		Device d = f.device, none = new Device();
		none.setId("nope");
		assertEquals("app or main class can't be null", adb.openApp(d, " ", ".Main", null, false));
		assertEquals("app or main class can't be null", adb.openApp(d, "com.demo", null, null, false));
		assertEquals("no device nope", adb.openApp(none, "com.demo", ".Main", null, false));
		long pid = open("com.demo");
		assertTrue(pid > 0);
		assertEquals(pid, open("com.demo"));
		int m = f.log().length();
		// The third argument picks the close path: 10 force-stops only, 0 force-stops then presses
		// HOME, 1 presses BACK twice and then HOME without a force-stop.
		adb.closeApp(d, "com.demo", 10);
		assertTrue(since(m).contains("am force-stop com.demo") && !since(m).contains("input"));
		open("com.demo");
		m = f.log().length();
		adb.closeApp(d, "com.demo", 0);
		assertTrue(since(m).matches("(?s).*am force-stop com.demo.*input keyevent 3.*"));
		open("com.demo");
		m = f.log().length();
		adb.closeApp(d, "com.demo", 1);
		assertTrue(since(m).matches("(?s).*input keyevent 4.*input keyevent 4.*input keyevent 3.*"));
		assertFalse(since(m).contains("force-stop"));
		assertNull(adb.clearApp(id, "com.demo"));
		assertTrue(since(m).contains("pm clear com.demo"));
		assertEquals("no device nope", adb.clearApp("nope", "com.demo"));

		HashSet<String> pids = new HashSet<>();
		String a0 = "" + open("com.tencent.mm:appbrand0"), a1 = "" + open("com.tencent.mm:appbrand1");
		open("com.tencent.mm:tools");
		// Only the two appbrand process pids are collected; the tools process is left out.
		adb.querySmallStart(d, id, 1, pids);
		assertEquals(Set.of(a0, a1), pids);
		assertEquals("adb -s " + f.serial + " shell top -d 1 | grep com.demo", adb.getCPU(id, "com.demo"));
		assertNull(adb.getCPU("nope", "com.demo"));
	}

	@Test
	void install() throws Exception {
		byte[] zip = new byte[5000];
		// Only these first four bytes separate demo.apk from bad.apk, which the phone rejects as
		// INSTALL_FAILED_INVALID_APK.
		System.arraycopy(new byte[] { 'P', 'K', 3, 4 }, 0, zip, 0, 4);
		Path apk = Files.write(f.storage.resolve("demo.apk"), zip);
		boolean[] done = new boolean[1];
		int m = f.log().length();
		// Mode 1 with true runs clear, uninstall, push to /data/qilin, then install, and done
		// flips to true.
		assertNull(adb.installApp(f.device, apk.toString(), "com.demo", 1, true, done, new long[1]));
		assertTrue(done[0]);
		assertTrue(since(m).matches("(?s).*pm clear com.demo.*pm uninstall com.demo.*push /data/qilin/demo.apk size=5000"
				+ ".*pm install /data/qilin/demo.apk size=5000.*"));
		m = f.log().length();
		done[0] = false;
		// Mode 0 installs from /data/qilin without logging a push, and it accepts a null pid
		// array.
		assertNull(adb.installApp(f.device, apk.toString(), "com.demo", 0, false, done, null));
		assertTrue(done[0]);
		assertTrue(since(m).contains("pm install /data/qilin/demo.apk") && !since(m).contains("push"));
		m = f.log().length();
		done[0] = false;
		// Mode 2 clears the app but does not install, so done stays false.
		assertNull(adb.installApp(f.device, apk.toString(), "com.demo", 2, true, done, null));
		assertFalse(done[0]);
		assertTrue(since(m).contains("pm clear com.demo") && !since(m).contains("pm install"));
		Path bad = Files.write(f.storage.resolve("bad.apk"), new byte[5000]);
		assertEquals("Failure [INSTALL_FAILED_INVALID_APK]", adb.installApp(f.device, bad.toString(), "com.demo", 1, false, done, null));
		assertFalse(done[0]);
	}

	@Test
	void proxy() throws Exception {
		boolean[] set = new boolean[1];
		Path settings = f.file("/data/system/settings.txt"), wifi = f.file("/data/misc/wifi/proxy");
		// setProxy writes the global http_proxy setting. getProxy reads the wifi proxy file
		// instead: it is null until that file names the same port, and it still returns true after
		// resetProxy clears the setting.
		assertNull(adb.setProxy(id, "127.0.0.1:8888", set));
		assertTrue(set[0]);
		assertTrue(Files.readString(settings).contains("global http_proxy=127.0.0.1:8888"));
		assertNull(adb.getProxy(id, 8888));
		Files.createDirectories(wifi.getParent());
		Files.writeString(wifi, "127.0.0.1:8888\n");
		assertEquals("true", adb.getProxy(id, 8888));
		assertNull(adb.getProxy(id, 9999));
		assertNull(adb.resetProxy(id));
		assertFalse(Files.readString(settings).contains("http_proxy"));
		assertEquals("true", adb.getProxy(id, 8888));
		assertEquals("no device nope", adb.setProxy("nope", "h:1", set));
		assertEquals("no device nope", adb.getProxy("nope", 1));
		assertEquals("no device nope", adb.resetProxy("nope"));
	}
}
