/*
 * Starts the phone script on a free loopback port with a temporary storage directory, connects
 * ADBManage to it, and waits until the device is listed and ready; close undoes each step. Tests
 * read the phone's command log through log and its files through file. Order matters in setup: the
 * no-minicap marker is written before init so initialMinicap sees it, and adb connects only after
 * the phone prints listening.
 */
package com.auto.app.noMix;

import com.neovisionaries.common.Device;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The stand-in phone (stubs/android/phone.py) on a free loopback port, attached to the real adb server through ADBManage. */
public class PhoneFixture implements AutoCloseable {
	public final int port = freePort();
	public final String serial = "127.0.0.1:" + port, id = "standin" + port;
	public final Path storage;
	public final ADBManage adb = new ADBManage();
	public Device device;
	private final Process phone;
	private final File noMinicap, adbPath = new File("adbPath");
	private final boolean madeAdbPath;

	/** minicap false: conf/nominicap/ keeps initialMinicap from pushing and starting minicap/minitouch. */
	public PhoneFixture(boolean minicap) throws Exception {
		storage = Files.createTempDirectory("phone");
		// The marker path is keyed by the MD5 of id; close deletes it even when minicap was true.
		noMinicap = new File("conf/nominicap/" + MiniCapUtil.getMD5(id));
		if (!minicap) {
			noMinicap.getParentFile().mkdirs();
			Files.writeString(noMinicap.toPath(), "1");
		}
		// An adbPath file is written only when ANDROID_HOME is unset and none exists, and close
		// deletes only a file it made.
		madeAdbPath = System.getenv("ANDROID_HOME") == null && !adbPath.exists();
		if (madeAdbPath)
			Files.writeString(adbPath.toPath(), "/usr/lib/android-sdk/platform-tools");
		phone = new ProcessBuilder("python3", "stubs/android/phone.py", "" + port, storage.toString(), id)
				.redirectErrorStream(true).redirectOutput(storage.resolve("phone.out").toFile()).start();
		waitFor(() -> read("phone.out").contains("listening"), "phone start");
		adb.isWindows = 1;
		check(adb.init() == null, "adb init");
		check(adb.connectRemotePhone(serial), "connect");
		// Polls until the listed devices include this id, storing the match in device.
		waitFor(() -> (device = find(adb.getDeviceList())) != null, "device list");
		waitFor(device::isPsef, "initialMinicap");
	}

	Device find(List<Device> list) {
		return list == null ? null : list.stream().filter(d -> id.equals(d.getId())).findFirst().orElse(null);
	}

	/** what the phone was told: phone.log */
	public String log() {
		return read("phone.log");
	}

	String read(String name) {
		try {
			return Files.readString(storage.resolve(name), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/** the phone's file for a path on the phone, e.g. /data/qilin/minicap */
	public Path file(String phonePath) {
		// Drops the leading slash, because resolving an absolute path would ignore storage;
		// /data/qilin/minicap becomes storage/data/qilin/minicap.
		return storage.resolve(phonePath.substring(1));
	}

	public static void waitFor(BooleanSupplier ok, String what) throws Exception {
		// Polls every 100 ms for up to 15 seconds. A timeout throws IllegalStateException with a
		// message such as phone start timed out failed.
		long end = System.currentTimeMillis() + 15000;
		while (!ok.getAsBoolean()) {
			check(System.currentTimeMillis() < end, what + " timed out");
			Thread.sleep(100);
		}
	}

	static void check(boolean ok, String what) {
		if (!ok)
			throw new IllegalStateException(what + " failed");
	}

	static int freePort() {
		// Port 0 takes an ephemeral port, released when the socket closes so the caller can bind
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() throws Exception {
		ConnectMinitouch touch = PhoneConfig.minitouch.remove(id);
		if (touch != null)
			touch.finish();
		adb.finish();
		new ProcessBuilder("adb", "kill-server").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start().waitFor();
		phone.destroy();
		phone.waitFor();
		noMinicap.delete();
		if (madeAdbPath)
			adbPath.delete();
		// Reverse order deletes files before their directories.
		try (var s = Files.walk(storage)) {
			s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
