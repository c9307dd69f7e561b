/*
 * Drives screenshots, UI dumps, minicap, minitouch and devtools port forwards through ADBManage on
 * a phone that PhoneFixture starts with minicap enabled. Assertions read the phone's log and the
 * adb forward list. logged polls because minitouch commands may reach the log after a call
 * returns. The getDeviceList and devtools calls also run side by side under time limits, to show
 * they don't block each other.
 */
package com.auto.app.noMix;

import static org.junit.jupiter.api.Assertions.*;

import com.android.ddmlib.IDevice;
import com.neovisionaries.common.Device;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Screen, minicap/minitouch and devtools forwards on the stand-in phone with the placeholders in minicap/, minitouch/ */
class ADBScreenTest {
	static PhoneFixture f;
	static ADBManage adb;
	static String id;
	static IDevice dev;
	static boolean linked;

	@BeforeAll
	static void start() throws Exception {
		// Links minicap/ and minitouch/ to the stubs/android copies only when they are absent.
		// linked turns true once any link is made, and stop removes both paths only then.
		for (String d : new String[] { "minicap", "minitouch" })
			if (!new File(d).exists() && (linked = true))
				Files.createSymbolicLink(Path.of(d), Path.of("stubs/android", d).toAbsolutePath());
		f = new PhoneFixture(true);
		adb = f.adb;
		id = f.id;
		// The ddmlib device with this fixture's serial, needed by calls that take an IDevice.
		dev = Arrays.stream(adb.getDevices()).filter(d -> d.getSerialNumber().equals(f.serial)).findFirst().get();
		// Tests start only once the minitouch connection exists and has an output stream.
		PhoneFixture.waitFor(() -> touch() != null && touch().out != null, "minitouch");
	}

	@AfterAll
	static void stop() throws Exception {
		f.close();
		if (linked)
			for (String d : new String[] { "minicap", "minitouch" })
				Files.deleteIfExists(Path.of(d));
	}

	static ConnectMinitouch touch() {
		return PhoneConfig.minitouch.get(id);
	}

	static String forwards() {
		// Runs adb forward --list for the device; tests use it to check which forwards exist.
		return adb.executeShellCommandByCmd(dev, "forward --list", false, false);
	}

	static void logged(String s) throws Exception {
		PhoneFixture.waitFor(() -> f.log().contains(s), s);
	}

	static void png(byte[] b) throws Exception {
		BufferedImage i = ImageIO.read(new ByteArrayInputStream(b));
		// Raw captures keep the full 720x1280 size even when the returned image is scaled.
		assertEquals(720, i.getWidth());
		assertEquals(1280, i.getHeight());
	}

	@Test
	void screen() throws Exception {
		ArrayList<byte[]> pics = new ArrayList<>();
		// Width 360 against the 720x1280 screen gives a scale of 0.5, so the height is 640, not
		// the requested 800; 180 likewise gives 320.
		BufferedImage i = adb.getScreenShot(id, 360, 800, false, pics);
		assertEquals(360, i.getWidth());
		assertEquals(640, i.getHeight());
		png(pics.get(0));
		File men = new File("adbmen");
		// An adbmen file in the working directory is present for the second capture; finally
		// removes it even if the call throws.
		Files.writeString(men.toPath(), "1");
		try {
			i = adb.getScreenShot(id, 180, 320, false, pics);
		} finally {
			men.delete();
		}
		assertEquals(180, i.getWidth());
		png(pics.get(1));
		assertEquals(360, adb.getScreenShotByADB(dev, 360, 640).getWidth());
		// The ADB capture path leaves no temp.png behind on the phone.
		assertFalse(Files.exists(f.file("/data/qilin/temp.png")));
		String xml = new String(adb.getViewByUIAutomator(id), "utf-8");
		assertTrue(xml.startsWith("<?xml") && xml.contains("<hierarchy"), xml);
		assertNull(adb.getScreenShot("nope", 360, 640, false, pics));
		assertNull(adb.getViewByUIAutomator("nope"));
	}

	@Test
	void minitouchAndMinicap() throws Exception {
		Device d = f.device;
		for (String p : new String[] { "minicap", "minicap.so", "minitouch" })
			assertTrue(Files.exists(f.file("/data/qilin/" + p)), p);
		// getMinicap is 1 here and drops to 0 once the minicap binary is gone.
		assertEquals(1, d.getMinicap());
		assertTrue(forwards().contains("tcp:" + d.getTouch() + " localabstract:minitouch"));
		assertNull(adb.touch(id, 10, 20));
		// Taps go through minitouch as a d line at 10,20 followed by a u line.
		logged("minitouch d 0 10 20 50");
		logged("minitouch u 0");
		assertNull(adb.drag(id, 1, 2, 30, 40, false));
		logged("minitouch m 0 30 40 50");
		int port = adb.startMinicap(d, null, 720, 1280, 360, 640);
		assertTrue(port > 0);
		assertEquals(port, d.getPort());
		assertTrue(forwards().contains("tcp:" + port + " localabstract:minicap"));
		// The forward must reach a live server, whose first byte read is 1.
		try (Socket s = new Socket("127.0.0.1", port)) {
			assertEquals(1, s.getInputStream().read());
		}
		adb.deleteMinicap(d);
		assertFalse(forwards().contains("tcp:" + port + " "));
		assertEquals("", adb.executeShellCommand(dev, "ps -ef | grep minicap"));
		Files.delete(f.file("/data/qilin/minicap"));
		// With the binary deleted, startMinicap returns 0 and resets getMinicap to 0.
		assertEquals(0, adb.startMinicap(d, null, 720, 1280, 360, 640));
		assertEquals(0, d.getMinicap());
		Device none = new Device();
		none.setId("nope");
		assertEquals(0, adb.startMinicap(none, null, 720, 1280, 360, 640));
	}

	@Test
	void bytesCommandReadsLongOutput() throws Exception {
		Files.writeString(f.file("/data/big.txt"), "x".repeat(100000));
		assertEquals(100000, adb.executeShellCommandByCmd_Bytes(dev, "cat /data/big.txt", true, false).trim().length());
		// With the last flag true, the call must return an empty string within 20 seconds rather
		// than read the 100000-byte output.
		assertEquals("", assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> adb.executeShellCommandByCmd_Bytes(dev, "cat /data/big.txt", true, true)));
	}

	@Test
	void devtools() throws Exception {
		long[] pid = new long[1];
		assertNull(adb.openApp(f.device, "com.example.web", ".Main", pid, false));
		ArrayList<String> list = new ArrayList<>();
		int port = PhoneFixture.freePort();
		// Forwards the port to the webview devtools socket of the app's process, and list receives
		// that pid.
		assertEquals("true", adb.create_devtools_remote(f.device, id, "com.example.web", port, list, 0, null, null));
		assertEquals("" + pid[0], list.get(0));
		assertTrue(forwards().contains("tcp:" + port + " localabstract:webview_devtools_remote_" + pid[0]));
		try (Socket s = new Socket("127.0.0.1", port)) {
			logged("socket webview_devtools_remote_" + pid[0]);
		}
		PhoneConfig.devices.put(id, f.device);
		// getDeviceList runs twenty times on another thread while create_devtools_remote repeats.
		// Each call is bounded at 20 seconds, to show the two don't block each other.
		CompletableFuture<Void> lists = CompletableFuture.runAsync(() -> {
			for (int i = 0; i < 20; i++)
				adb.getDeviceList();
		});
		for (int i = 0; i < 5; i++)
			assertEquals("true", assertTimeoutPreemptively(Duration.ofSeconds(20),
					() -> adb.create_devtools_remote(f.device, id, "com.example.web", port, list, 0, null, null)));
		lists.get(30, TimeUnit.SECONDS);
		PhoneConfig.devices.remove(id);
		assertEquals("true", adb.remove_devtools_remote(id, port));
		assertFalse(forwards().contains("tcp:" + port + " "));
		adb.executeShellCommand(dev, "am start -n com.tencent.mm:tools/.Tools");
		String tools = adb.getPid(adb.executeShellCommand(dev, "ps -ef | grep com.tencent.mm:tools"), 0, null);
		list.clear();
		// Mode 2 selects the :tools process pid, matching what getPid extracts from the ps output.
		assertEquals("true", adb.create_devtools_remote(f.device, id, "com.tencent.mm", port, list, 2, null, null));
		assertEquals(tools, list.get(0));
		assertTrue(forwards().contains("tcp:" + port + " localabstract:webview_devtools_remote_" + tools));
		adb.remove_devtools_remote(id, port);
		assertEquals("no device nope", adb.create_devtools_remote(f.device, "nope", "x", port, list, 0, null, null));
		assertEquals("no device nope", adb.remove_devtools_remote("nope", port));
	}
}
