/*
 * Drives Android devices from the host in two ways: through ddmlib's AndroidDebugBridge, and
 * through adb processes it spawns. It finds the adb binary, creates the bridge and builds a device
 * map keyed by each device's android_id (or serial), then runs shell commands for screenshots, UI
 * dumps, input, app install/launch/stop, proxy settings and devtools port forwards. Each IDevice
 * object is the lock that serializes work on that device, and executeShellCommand takes it again
 * reentrantly. init must run before getDeviceList, which must run before the id-based methods,
 * because getDevice only reads the map getDeviceList fills.
 */
package com.auto.app.noMix;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;
import com.pridevik.MyLogger;
import com.neovisionaries.common.Device;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import test.Demo;

/**
 * Stateful: the bridge field is null until init succeeds and again after finish, and many public
 * methods report failure as a returned message string instead of throwing.
 */
@SuppressWarnings("deprecation")
public class ADBManage {
	final MyLogger logger = MyLogger.getLogger(ADBManage.class);

	// The Android Debug Bridge. Provide access to ddmlib
	private AndroidDebugBridge mAndroidDebugBridge = null;
	/**
	 * Overwritten on every getADBPath call; init shadows it with a local variable of the same
	 * name.
	 */
	private String adbPath = "";
	/**
	 * Subdirectory appended to ANDROID_HOME when neither an adbPath file nor a bundled adb is
	 * found.
	 */
	private String adbPlatformTools = "platform-tools";

	/**
	 * Keyed by the id getDeviceList computes (android_id, else serial, cleaned by getResult); it
	 * also holds offline devices, which getDevice filters out.
	 */
	private ConcurrentHashMap<String, IDevice> deviceMap = new ConcurrentHashMap<>();

	/**
	 * Last init outcome as stored by init and isExist: null after success, otherwise the failure
	 * message.
	 */
	public static String error = null;

	/**
	 * When this is 0 the code takes the Windows branch everywhere (".exe" suffixes, "cmd /c"
	 * wrappers, quoted paths); any other value uses /bin/sh.
	 */
	public int isWindows = 0;

	/**
	 * Reads conf/phoneDir to override the device-side base directory and adds a trailing slash so
	 * getDir can append "qilin" directly, e.g. "/data/local/tmp" becomes "/data/local/tmp/". A
	 * blank or unreadable file leaves "/data/" in place because all exceptions are swallowed.
	 */
	public ADBManage() {
		try {
			File f = new File("conf/phoneDir");
			if (f.exists()) {
				String dir = new String(Demo.getDataFromFile(f), "utf-8");
				if (dir.trim().length() > 0) {
					phoneDir = dir;
					if (!dir.endsWith("/")) {
						phoneDir += "/";
					}
					// Verbose output is switched on either by info-level logging or by a marker
					// file named printinfo or printInfo in the working directory, and the messages
					// go out at error level; the same test gates tracing throughout the class.
					if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
						logger.error("set phone dir " + phoneDir);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Resolution order: first the trimmed contents of a file named adbPath, with any trailing
	 * separator removed. Next a bundled adb/adb(.exe) relative to the working directory, returned
	 * at once as a canonical path. Last $ANDROID_HOME/platform-tools. Unless the value ends in
	 * "exe", separator plus "adb" is appended, so a file holding "/opt/sdk/platform-tools" yields
	 * "/opt/sdk/platform-tools/adb". Returns null only when ANDROID_HOME is unset.
	 */
	private String getADBPath() {
		try {
			File f = new File("adbPath");
			if (f.exists() && f.isFile() && f.length() > 0) {
				adbPath = new String(Demo.getDataFromFile(f), "utf-8").trim();
				if (adbPath.endsWith(File.separator)) {
					adbPath = adbPath.substring(0, adbPath.length() - 1);
				}
			} else {
				f = new File("adb/adb" + (isWindows == 0 ? ".exe" : ""));
				if (f.exists()) {
					return f.getCanonicalPath();
				}
				adbPath = System.getenv("ANDROID_HOME");
				if (adbPath == null) {
					return null;
				}

				adbPath += File.separator + adbPlatformTools;
			}
			if (adbPath.endsWith("exe")) {
				return adbPath;
			}
			adbPath += File.separator + "adb";
		} catch (Exception e) {
			logger.error("", e);
		}

		return adbPath;
	}

	/**
	 * Tears the bridge down and re-creates it; only if that first attempt fails is the adb server
	 * restarted and init tried once more. Returns null on success or init's error message.
	 */
	public String reInit() {
		finish();
		if (init() != null) {
			restartADB();
			return init();
		} else {
			return null;
		}
	}

	/**
	 * Returns null on success and an error message otherwise, catching its own exceptions.
	 */
	public String init() {
		String adbPath = getADBPath();
		if (adbPath == null || adbPath.length() == 0) {
			return "adb path error";
		}
		File f = null;
		// On the isWindows==0 branch, when the path lacks an "exe" ending, the file checked is the
		// path plus ".exe", while the bridge is still created with the path unchanged.
		if (isWindows != 0 || adbPath.endsWith("exe")) {
			f = new File(adbPath);
		} else {
			f = new File(adbPath + ".exe");
		}
		if (f != null && !f.exists()) {
			logger.error("adb path " + adbPath + " " + f.getAbsolutePath() + " not exists");
			// If the resolved file is missing, falls back to the conventional Linux location
			// rather than failing.
			adbPath = "/usr/bin/adb";
		}

		logger.error("adbPath: " + adbPath);

		try {
			// initIfNeeded(false) sets up ddmlib without client support; createBridge with
			// forceNewBridge true replaces any existing bridge.
			AndroidDebugBridge.initIfNeeded(false);
			mAndroidDebugBridge = AndroidDebugBridge.createBridge(adbPath, true);
		} catch (Exception e) {
			logger.error("", e);
			return "create adb error: " + e.getLocalizedMessage();
		}

		try {
			// Polls every 100 ms for up to 10 s until the bridge has its first device list;
			// reaching the timeout is not an error, so init can return null before any device is
			// known.
			long timeout = 10000;
			long expires = System.currentTimeMillis() + timeout;

			while (mAndroidDebugBridge.hasInitialDeviceList() == false) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				// check for timeout
				if (System.currentTimeMillis() >= expires) {
					break;
				}
			}
		} catch (Exception e) {
			logger.error("", e);
			return "check devices error: " + e.getLocalizedMessage();
		}
		// Clears the shared error so later isExist calls see a healthy state.
		error = null;
		return null;
	}

	/**
	 * 连接远程设备
	 * 
	 * @param address
	 */
	public boolean connectRemotePhone(String address) {
		BufferedReader bufferedReader = null;
		boolean ok = false;
		Process process = null;
		try {
			// Runs "adb connect <address>" and joins the non-blank output lines with newlines.
			String command1 = getADB() + " connect " + address;
			process = Runtime.getRuntime().exec(command1);
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String b = null;
			StringBuilder sb = new StringBuilder();
			while ((b = bufferedReader.readLine()) != null) {
				if (b.trim().length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(b);
			}
			// Success needs the address to appear after the first character and neither "failed"
			// nor "already" to appear, so an address that is already connected reports false;
			// "connected to <address>" passes.
			if (sb.indexOf(address) > 0 && sb.indexOf("failed") < 0 && sb.indexOf("already") < 0) {
				ok = true;
			}
			// Output has been read to EOF before this wait, so it only covers process exit; the
			// process is destroyed in finally either way.
			process.waitFor(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.error("", e);
		} catch (Error e) {
			logger.error("", e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e1) {
				}
			}
			if (process != null) {
				try {
					process.destroy();
				} catch (Exception e1) {
				}
			}
		}
		return ok;
	}

	/**
	 * Creates the bridge lazily on first use and stores any init failure in error; after that it
	 * returns true only if the id maps to an online device.
	 */
	public boolean isExist(String name) {
		if (mAndroidDebugBridge == null) {
			error = init();
			if (error != null) {
				return false;
			}
		}
		try {
			IDevice device = getDevice(name);
			if (device != null) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Disconnects the static bridge and nulls the field, which makes isExist run init again on its
	 * next call.
	 */
	public void finish() {
		if (mAndroidDebugBridge != null) {
			try {
				AndroidDebugBridge.disconnectBridge();
			} catch (Exception e) {
			}
			mAndroidDebugBridge = null;
		}
	}

	/**
	 * Set when getScreenShot catches an exception; nothing in this class resets it.
	 */
	boolean hasEOF = false;

	/**
	 * Looks up the online device by id, then tries the command-line capture twice and returns the
	 * first non-null image, or null. When checkPic is non-null, each successful attempt appends
	 * the raw PNG bytes before scaling.
	 */
	public BufferedImage getScreenShot(String name, int width, int height, boolean save, ArrayList<byte[]> checkPic) {
		IDevice device = null;
		try {
			device = getDevice(name);
			if (device == null) {
				return null;
			}
			BufferedImage temp = null;

			temp = getScreenShotByCmd(device, width, height, checkPic);
			if (temp == null) {
				temp = getScreenShotByCmd(device, width, height, checkPic);
			}
			return temp;
		} catch (Exception e) {
			hasEOF = true;
			logger.error("", e);
			return null;
		}
	}

	/**
	 * Scales uniformly to fit inside toWidth x toHeight, keeping the aspect ratio by using the
	 * smaller factor for both axes. Example: a 1080x1920 image into 540x1000 gives sx=0.5 and
	 * sy≈0.52, so both become 0.5 and the result is 540x960. The source image type is kept.
	 */
	private BufferedImage zoomScreen(BufferedImage image, int toWidth, int toHeight) {
		int type = image.getType();
		BufferedImage target = null;
		double sx = (double) toWidth / image.getWidth();
		double sy = (double) toHeight / image.getHeight();
		if (sx > sy) {
			sx = sy;
			toWidth = (int) (sx * image.getWidth());
		} else if (sx <= sy) {
			sy = sx;
			toHeight = (int) (sy * image.getHeight());
		}
		target = new BufferedImage(toWidth, toHeight, type);
		Graphics2D g = target.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawRenderedImage(image, AffineTransform.getScaleInstance(sx, sy));
		g.dispose();
		return target;
	}

	/**
	 * The marker file adbmen in the working directory selects this three-step path (screencap to a
	 * device file, pull, delete); without it the streamed exec-out path is used. The whole
	 * sequence holds the device lock so other commands cannot interleave.
	 */
	public BufferedImage getScreenShotByCmd(IDevice device, int toWidth, int toHeight, ArrayList<byte[]> checkPic) {
		if (new File("adbmen").exists() == false) {
			return getScreenShotByCmd_NoMem(device, toWidth, toHeight, checkPic);
		}
		synchronized (device) {
			try {
				long t0 = System.currentTimeMillis();

				String command1 = getADB() + " -s " + device.getSerialNumber() + " shell /system/bin/screencap -p "
						+ getDir(device.getSerialNumber(), true) + "temp.png";
				cmdExecute(command1);

				// Polls ls every 100 ms for up to 5 s until the PNG is visible on the device, with
				// "such file" catching the "No such file" reply; on timeout the pull is still
				// attempted.
				long expires = System.currentTimeMillis() + 5000;
				// check for timeout
				while (System.currentTimeMillis() < expires) {
					String result = executeShellCommand(device,
							"ls " + getDir(device.getSerialNumber(), true) + "temp.png");
					if (result != null && result.indexOf(".png") > 0 && result.indexOf("such file") < 0) {
						break;
					}
					Thread.sleep(100);
				}

				// Local destination is <dir>/logs/app.png; the file is deleted once it has been
				// read and scaled.
				String file = dir + "/logs/app.png";
				// On the isWindows==0 branch the local path is quoted so spaces survive the
				// command line.
				String command2 = getADB() + " -s " + device.getSerialNumber() + " pull "
						+ getDir(device.getSerialNumber(), true) + "temp.png" + (isWindows == 0 ? " \"" + file + "\"" : " " + file);
				cmdExecute(command2);

				String command3 = getADB() + " -s " + device.getSerialNumber() + " shell rm "
						+ getDir(device.getSerialNumber(), true) + "temp.png";
				cmdExecute(command3);

				if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
					long t3 = System.currentTimeMillis();
					logger.error("screenshot time=" + (t3 - t0) + ", device=" + device.getSerialNumber());
				}

				File f = new File(file);
				if (!f.exists()) {
					return null;
				}

				if (checkPic != null) {
					checkPic.add(Demo.getDataFromFile(f));
				}

				BufferedImage target = zoomScreen(ImageIO.read(f), toWidth, toHeight);
				f.delete();
				return target;
			} catch (Exception e) {
				logger.error("", e);
			}
			return null;
		}
	}

	/**
	 * Local base directory; screenshots and UI dumps are written under its logs subdirectory.
	 */
	public String dir = ".";

	// keep mem
	public BufferedImage getScreenShotByCmd_NoMem(IDevice device, int toWidth, int toHeight,
			ArrayList<byte[]> checkPic) {
		// Streams screencap's PNG to stdout with exec-out and redirects it into app.png.
		// cmdExecuteForScreen runs that in a shell whose working directory is <dir>/logs, which is
		// why the file is looked for there. If no file appears, it retries once with screencap
		// resolved from the device's PATH.
		synchronized (device) {
			try {
				long t0 = System.currentTimeMillis();

				String file = dir + "/logs/app.png";
				String command2 = getADB() + " -s " + device.getSerialNumber()
						+ " exec-out /system/bin/screencap -p > app.png";
				cmdExecuteForScreen(command2);

				if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
					long t3 = System.currentTimeMillis();
					logger.error("screenshot nomen time=" + (t3 - t0) + ", device=" + device.getSerialNumber());
				}

				File f = new File(file);
				if (!f.exists()) {
					logger.error("not picture file");
					command2 = getADB() + " -s " + device.getSerialNumber() + " exec-out screencap -p > app.png";
					cmdExecuteForScreen(command2);
					f = new File(file);
					if (!f.exists()) {
						return null;
					}
				}

				if (checkPic != null) {
					checkPic.add(Demo.getDataFromFile(f));
				}

				BufferedImage target = zoomScreen(ImageIO.read(f), toWidth, toHeight);
				f.delete();
				return target;
			} catch (Exception e) {
				logger.error("", e);
			}
			return null;
		}
	}

	/**
	 * Runs uiautomator dump into the device directory, pulls testUi.xml to <dir>/logs, removes the
	 * device copy and returns the file's bytes. Returns null when the device is unknown, no file
	 * was pulled or an exception occurs.
	 */
	public byte[] getViewByUIAutomator(String name) {
		byte[] data = null;
		try {
			IDevice device = getDevice(name);
			if (device == null) {
				return null;
			}
			synchronized (device) {
				long t0 = System.currentTimeMillis();

				String command1 = getADB() + " -s " + device + " shell uiautomator dump --compressed "
						+ getDir(device.getSerialNumber(), true) + "testUi.xml";
				cmdExecute(command1);

				if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
					String checkXml = getADB() + " -s " + device + " shell ls "
							+ getDir(device.getSerialNumber(), true) + "testUi.xml";
					cmdExecute(checkXml);
				}

				String file = dir + "/logs/testUi.xml";
				String command2 = getADB() + " -s " + device + " pull "
						+ getDir(device.getSerialNumber(), true) + "testUi.xml"
						+ (isWindows == 0 ? " \"" + file + "\"" : " " + file);
				cmdExecute(command2);

				if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
					File f = new File(file);
					logger.error(file + " len: " + f.length());
				}

				String command3 = getADB() + " -s " + device + " shell rm "
						+ getDir(device.getSerialNumber(), true) + "testUi.xml";
				cmdExecute(command3);

				if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
					long t3 = System.currentTimeMillis();
					logger.error("view ui time=" + (t3 - t0) + ", device=" + device.getSerialNumber());
				}

				File f = new File(file);
				if (!f.exists()) {
					logger.error(file + " not exists");
					return null;
				}
				data = Demo.getDataFromFile(f);
				if (data != null && (logger.isInfoEnabled() || new File("printinfo").exists()
						|| new File("printInfo").exists())) {
					logger.error(new String(data));
				}
				// Content not starting with '<' is discarded; an empty array throws here, is
				// caught below and also gives null.
				if (data[0] != '<') {
					data = null;
				}
				f.delete();
			}
		} catch (Exception e) {
			logger.error("", e);
			return null;
		}
		return data;
	}

	/**
	 * Runs a host command without a shell, so redirection is not interpreted. The output streams
	 * are drained only when verbose logging is on, stderr fully before stdout; otherwise it just
	 * waits.
	 */
	private void cmdExecute(String command) {
		Process process = null;
		BufferedReader br = null;
		long test = System.currentTimeMillis();
		try {
			if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
				logger.error("command=" + command);
			}
			process = Runtime.getRuntime().exec(command);
			if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
				br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				String linee = null;
				while ((linee = br.readLine()) != null) {
					logger.error("error=" + linee);
				}
				br.close();
				br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = null;
				while ((line = br.readLine()) != null) {
					logger.error("line=" + line);
				}
				br.close();
			}
			// Waits at most 10 s; the process is destroyed in finally whether or not it has
			// finished.
			process.waitFor(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.error("", e);
		} catch (Error e) {
			logger.error("", e);
		} finally {
			if (process != null) {
				try {
					process.destroy();
				} catch (Exception e1) {
				}
			}
			if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
				logger.error("cmdExecute=" + (System.currentTimeMillis() - test));
			}
		}
	}

	/**
	 * Needs a shell because the command contains a '>' redirection: cmd /c on the isWindows==0
	 * branch, /bin/sh -c otherwise. The working directory is <dir>/logs, so the redirected app.png
	 * lands where the screenshot methods look for it.
	 */
	private void cmdExecuteForScreen(String command) {
		Process process = null;
		long test = System.currentTimeMillis();
		String path = new File(dir).getAbsolutePath() + "/logs";
		try {
			if (isWindows == 0) {
				command = "cmd /c " + command;
				if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
					logger.error("command=" + command + ", path=" + path);
				}
				process = Runtime.getRuntime().exec(command, null, new File(path));
			} else {
				String[] cmd = { "/bin/sh", "-c", command };
				process = Runtime.getRuntime().exec(cmd, null, new File(path));
			}
			process.waitFor(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.error("", e);
		} catch (Error e) {
			logger.error("", e);
		} finally {
			if (process != null) {
				try {
					process.destroy();
				} catch (Exception e1) {
				}
			}
			if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
				logger.error("cmdExecute=" + (System.currentTimeMillis() - test) + ", png file="
						+ new File(path + "/app.png").exists());
			}
		}
	}

	/**
	 * Same capture as the adbmen path but through ddmlib only: screencap via executeShellCommand,
	 * a poll of up to 10 s for the file, pullFile to <dir>/logs/app.png, then rm on the device.
	 * The local file is only marked for deletion at JVM exit; failures print a stack trace and
	 * return null.
	 */
	public BufferedImage getScreenShotByADB(IDevice device, int width, int height) {
		try {
			executeShellCommand(device,
					"/system/bin/screencap -p " + getDir(device.getSerialNumber(), true) + "temp.png");
			long expires = System.currentTimeMillis() + 10000;
			// check for timeout
			while (System.currentTimeMillis() < expires) {
				String result = executeShellCommand(device,
						"ls " + getDir(device.getSerialNumber(), true) + "temp.png");
				if (result != null && result.indexOf(".png") > 0 && result.indexOf("such file") < 0) {
					break;
				}
				Thread.sleep(100);
			}

			String file = dir + "/logs/app.png";

			device.pullFile(getDir(device.getSerialNumber(), true) + "temp.png", file);

			executeShellCommand(device, "rm " + getDir(device.getSerialNumber(), true) + "temp.png");

			File f = new File(file);
			BufferedImage target = zoomScreen(ImageIO.read(f), width, height);
			f.deleteOnExit();

			return target;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Strips a permission warning that precedes the real output: when "Permission" appears after
	 * the first character, everything up to the next newline is dropped, so "WARNING: Permission
	 * denied\n1080x1920" becomes "1080x1920". Otherwise the input is only trimmed.
	 */
	private String getResult(String result) {
		if (result != null) {
			int loc = result.indexOf("Permission");
			if (loc > 0) {
				int crlf = result.indexOf("\n", loc);
				if (crlf > 0) {
					result = result.substring(crlf).trim();
				}
			}
		}
		return result.trim();
	}

	/**
	 * Synchronized on the manager so concurrent refreshes do not interleave map updates. Returns
	 * null and empties the map when no bridge exists or it reports no devices; otherwise returns a
	 * list of the online devices.
	 */
	public synchronized List<Device> getDeviceList() {
		IDevice devicelist[] = getDevices();
		if (devicelist == null || devicelist.length == 0) {
			deviceMap.clear();
			return null;
		}
		List<Device> initList = new ArrayList<Device>();
		List<Device> list = new ArrayList<Device>();
		for (int i = 0; i < devicelist.length; i++) {
			// The id is the android_id setting, or the serial when that is empty, cleaned by
			// getResult; this id is the key the id-taking methods later pass to getDevice.
			String deviceId = executeShellCommand(devicelist[i], "settings get secure android_id");
			if (deviceId == null || deviceId.trim().length() == 0) {
				deviceId = devicelist[i].getSerialNumber();
			}
			if (deviceId != null) {
				deviceId = getResult(deviceId);
			}
			if (devicelist[i].isOnline()) {
				Device item = new Device();
				item.setId(deviceId);
				item.setName(devicelist[i].getName());

				// Devices already in PhoneConfig.devices reuse their cached screen, version, type,
				// minicap, psef, port and touch values, which avoids extra shell queries. Unknown
				// devices are queried for size, brand and release and queued for initialMinicap.
				Device old = PhoneConfig.devices.get(deviceId);
				if (old != null) {
					item.setScreen(old.getScreen());
					item.setVersion(old.getVersion());
					item.setType(old.getType());
					item.setMinicap(old.getMinicap());
					item.setPsef(old.isPsef());
					item.setPort(old.getPort());
					item.setTouch(old.getTouch());
				} else {
					int[] wh = getScreen(devicelist[i], devicelist[i].getSerialNumber());
					item.setScreen(wh[0] + "x" + wh[1]);
					String type = executeShellCommand(devicelist[i], "getprop ro.product.brand");
					item.setType(type);
					String version = executeShellCommand(devicelist[i], "getprop ro.build.version.release");
					item.setVersion(version);
					initList.add(item);
				}

				list.add(item);
			}
			// Stored even for offline devices; getDevice rejects them until they come online.
			deviceMap.put(deviceId, devicelist[i]);
		}
		if (initList.size() > 0) {
			// initialMinicap runs on a background thread so the list returns without waiting; it
			// takes each device's lock, so it serializes with other commands on that device.
			new Thread() {
				public void run() {
					int size = initList.size();
					for (int i = 0; i < size; i++) {
						initialMinicap(initList.get(i), true);
					}
				}
			}.start();
		}

		return list;
	}

	/**
	 * Raw ddmlib device array, or null while no bridge exists.
	 */
	public IDevice[] getDevices() {
		IDevice devicelist[] = null;
		if (mAndroidDebugBridge != null) {
			devicelist = mAndroidDebugBridge.getDevices();
		}
		return devicelist;
	}

	private IDevice getDevice(String name) {// 只读并发表, 不取管理器锁: 持有设备锁时也可调用
		// A null name looks up the key "1".
		IDevice temp = deviceMap.get(name == null ? "1" : name);
		if (temp != null && temp.isOnline()) {
			return temp;
		}
		return null;
	}

	/**
	 * Resolves the device by id when none is passed, and returns {0,0} if none is found or parsing
	 * fails. It takes the text after the last ':' of "wm size", so a later override line wins over
	 * "Physical size: 1080x1920"; "1080x1920" splits at 'x' into width 1080 and height 1920.
	 */
	public int[] getScreen(IDevice device, String name) {
		if (device == null) {
			device = getDevice(name);
		}
		if (device == null) {
			return new int[2];
		}
		int[] wh = new int[2];
		String output = executeShellCommand(device, "wm size");
		if (output != null) {
			output = getResult(output);
			int loc = output.lastIndexOf(":");
			try {
				if (loc > 0) {
					String size = output.substring(loc + 1).trim();
					loc = size.indexOf("x");
					wh[0] = Integer.valueOf(size.substring(0, loc));
					wh[1] = Integer.valueOf(size.substring(loc + 1));
				}
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		return wh;
	}

	/**
	 * Kills and restarts the adb server found on the PATH, not the resolved adbPath, pausing 5 s
	 * after each step so the server is up before init runs again. On the isWindows==0 branch each
	 * command goes through "cmd /C Start", which does not wait for it.
	 */
	private void restartADB() {
		try {
			if (isWindows == 0) {
				String cmd = "cmd /C Start adb kill-server";
				Runtime.getRuntime().exec(cmd);
				Thread.sleep(5000);
				cmd = "cmd /C Start adb start-server";
				Runtime.getRuntime().exec(cmd);
			} else {
				String[] cmd = { "/bin/sh", "-c", "adb kill-server" };
				Runtime.getRuntime().exec(cmd);
				Thread.sleep(5000);
				cmd = new String[] { "/bin/sh", "-c", "adb start-server" };
				Runtime.getRuntime().exec(cmd);
			}
			Thread.sleep(5000);
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * Synchronized on the manager and then on the device; builds a MiniCapUtil with zero size only
	 * to call its finish.
	 */
	public synchronized void deleteMinicap(Device item) {
		IDevice device = getDevice(item.getId());
		if (device == null) {
			return;
		}
		synchronized (device) {
			MiniCapUtil minicap = new MiniCapUtil(device, item, this, 0, 0);
			minicap.finish();
		}
	}

	/**
	 * Returns null on success, otherwise a message: missing arguments, unknown device, an "am
	 * start" reply containing "not exist" or "Error", a thrown exception, or "open app failed"
	 * when pid tracking times out.
	 */
	public String openApp(Device item, String app, String main, long[] pid, boolean close) {
		if (app == null || app.trim().length() == 0) {
			return "app or main class can't be null";
		}
		if (main == null || main.trim().length() == 0) {
			return "app or main class can't be null";
		}
		IDevice device = getDevice(item.getId());
		if (device == null) {
			return "no device " + item.getId();
		}
		synchronized (device) {
			try {
				// Creates an empty webview_debug marker in the device directory before launching;
				// failures are ignored.
				executeShellCommand(device, "touch " + getDir(device.getSerialNumber(), true) + "webview_debug");
			} catch (Exception e2) {
			}
			if (close) {
				// Type 10 force-stops without pressing Home afterwards.
				closeApp(item, device, app, 10);
			}
			try {
				String result = executeShellCommand(device, "am start -n " + app + "/" + main);
				if (result != null && (result.indexOf("not exist") > 0 || result.indexOf("Error") >= 0)) {
					return result;
				}
				// When a pid holder is given, polls ps|grep every 100 ms for up to 10 s until the
				// package appears, then parses the first matching line's pid into pid[0]; a parse
				// failure is logged but still counts as success.
				if (pid != null) {
					String psCmd = getPsCmd(item, null);
					long expires = System.currentTimeMillis() + 10000;
					// check for timeout
					while (System.currentTimeMillis() < expires) {
						String text = executeShellCommand(device, psCmd + " | " + getGrep() + " " + app);
						if (text != null && text.indexOf(app) >= 0) {
							String pidS = getPid(text, 0, null);
							if (pidS != null) {
								try {
									pid[0] = Long.valueOf(pidS);
								} catch (Exception e) {
									logger.error("", e);
								}
							}
							return null;
						}
						Thread.sleep(100);
					}

					return "open app failed";
				}
			} catch (Exception e) {
				logger.error("", e);
				return e.getLocalizedMessage();
			}
		}

		return null;
	}

	/**
	 * @param device
	 * @param path
	 * @param app
	 * @return true if the installed version starts with the version of the apk at path
	 */
	private boolean hasInstall(IDevice device, String path, String app) {
		// If aapt yields no version, the APK is treated as not installed, which forces an install.
		String v = getVersion(path);
		if (v == null) {
			return false;
		}
		String text = executeShellCommand(device, "pm dump " + app + " | " + getGrep() + " \"versionName\"");
		int loc = -1;
		String pV = null;
		if (text != null) {
			// Takes everything after the first '=' following versionName, trimmed, so
			// "versionName=1.2.3" gives "1.2.3"; the prefix test then lets APK 1.2 match an
			// installed 1.2.3.
			if ((loc = text.indexOf("versionName")) >= 0) {
				loc = text.indexOf("=", loc + 11);
				pV = text.substring(loc + 1).trim();
			}
		}
		if (pV == null) {
			return false;
		}
		return (pV.startsWith(v));
	}

	/**
	 * Runs "aapt dump badging" from the PATH and returns the text between versionName=' and the
	 * next quote on the first line that has it, e.g. "1.2.3". A path with a space is quoted first;
	 * no match or an error returns null.
	 */
	private String getVersion(String file) {
		BufferedReader bufferedReader = null;
		Process p = null;
		try {
			if (file.indexOf(" ") > 0) {
				file = "\"" + file + "\"";
			}
			p = Runtime.getRuntime().exec("aapt dump badging " + file);
			bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String b = null;
			int loc = -1;
			while ((b = bufferedReader.readLine()) != null) {
				loc = -1;
				if ((loc = b.indexOf("versionName='")) >= 0) {
					loc += 13;
					int end = b.indexOf("'", loc);
					return b.substring(loc, end);
				}
			}
			p.waitFor(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e1) {
				}
			}
			if (p != null) {
				p.destroy();
			}
		}
		return null;
	}

	/**
	 * Compares the local file's length with the size parsed from an "ll" listing of the same name
	 * in the device directory. A missing local file gives -1 and an unparsed listing gives 0, so
	 * neither case counts as a match and the caller pushes the file.
	 */
	private boolean isFileSame(IDevice device, String path) {
		try {
			File f = new File(path);
			long len = -1;
			if (f.exists()) {
				len = f.length();
			}
			long phoneLen = 0;
			String text = executeShellCommand(device,
					"ll " + getDir(device.getSerialNumber(), true) + f.getName());
			if (text != null && text.indexOf(f.getName()) >= 0) {
				// The size is the number directly before a digits-hyphen-digits token; when the
				// listing has several matches, the last one wins.
				Pattern p = Pattern.compile("(\\d+?) \\d+-\\d+\\d+");
				Matcher m = p.matcher(text);
				while (m.find()) {
					phoneLen = Integer.valueOf(m.group(1)).intValue();
				}
			}
			if (phoneLen == len) {
				return true;
			}
		} catch (Exception e) {
			logger.error("", e);
		}
		return false;
	}

	/**
	 * Public entry that resolves the device and takes its lock; exceptions are logged, not
	 * rethrown.
	 */
	public void closeApp(Device item, String app, int type) {
		try {
			IDevice device = getDevice(item.getId());
			if (device == null) {
				return;
			}
			synchronized (device) {
				closeApp(item, device, app, type);
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * Does nothing unless ps|grep shows the package. Types 0 and 10 force-stop, then check once a
	 * second for up to 10 s until no line ends with the package or contains it followed by a
	 * space. Type 1 sends Back twice, a second apart. Every type except 10 ends by pressing Home.
	 */
	private void closeApp(Device item, IDevice device, String app, int type) {
		String psCmd = getPsCmd(item, null);
		String text = executeShellCommand(device, psCmd + " | " + getGrep() + " " + app);
		if (text != null && text.indexOf(app) >= 0) {
			if (type == 0 || type == 10) {
				executeShellCommand(device, "am force-stop " + app);
				try {
					long expires = System.currentTimeMillis() + 10000;
					// check for timeout
					while (System.currentTimeMillis() < expires) {
						Thread.sleep(1000);
						text = executeShellCommand(device, psCmd + " | " + getGrep() + " " + app);
						if (text == null || (text.trim().endsWith(app)
								|| text.trim().indexOf(app + " ") >= 0) == false) {
							break;
						}
					}
				} catch (Exception e) {
				}
			} else if (type == 1) {
				try {
					executeShellCommand(device, "input keyevent 4");
					Thread.sleep(1000);
					executeShellCommand(device, "input keyevent 4");
				} catch (Exception e) {
				}
			}
			if (type != 10) {
				try {
					executeShellCommand(device, "input keyevent 3");
				} catch (Exception e) {
				}
			}
		}
	}

	private void uninstallApp(IDevice device, String app) {
		executeShellCommand(device, "pm uninstall " + app);
	}

	/**
	 * After the app is closed (and cleared when clearData is set), type picks the action: 2 stops
	 * there, 1 uninstalls then installs, 0 installs only when the installed version does not match
	 * the APK. install[0] is set only when an install ran, and an install failure's output comes
	 * back as the returned message.
	 */
	public String installApp(Device item, String path, String app, int type, boolean clearData, boolean[] install,
			long[] time) {
		IDevice device = getDevice(item.getId());
		if (device == null) {
			return "no device " + item.getId();
		}
		synchronized (device) {
			try {
				if (app != null) {
					closeApp(item, device, app, 10);
				}
				if (clearData && app != null) {
					executeShellCommand(device, "pm clear " + app);
				}
				if (type == 2) {
					return null;
				}
				if (type == 1) {
					if (app != null) {
						uninstallApp(device, app);
					}
					installApp(device, path, time);
					if (install != null) {
						install[0] = true;
					}
				} else if (type == 0) {
					if (hasInstall(device, path, app) == false) {
						installApp(device, path, time);
						if (install != null) {
							install[0] = true;
						}
					}
				}
			} catch (Exception e) {
				logger.error("", e);
				return e.getLocalizedMessage();
			}
		}
		return null;
	}

	public String clearApp(String id, String app) {
		IDevice device = getDevice(id);
		if (device == null) {
			return "no device " + id;
		}
		synchronized (device) {
			try {
				executeShellCommand(device, "pm clear " + app);
			} catch (Exception e) {
				logger.error("", e);
			}
		}

		return null;
	}

	/**
	 * Sets the global HTTP proxy only when netstats lists an active WIFI interface, marking
	 * set[0]. It returns null whether or not it set anything and reports only a missing device.
	 */
	public String setProxy(String id, String proxy, boolean[] set) {
		IDevice device = getDevice(id);
		if (device == null) {
			return "no device " + id;
		}
		synchronized (device) {
			try {
				String result = executeShellCommand(device,
						"dumpsys netstats | " + getGrep() + " \"Active interfaces:\" -A 1");
				if (result == null || result.length() == 0) {
					return null;
				}
				if (result.indexOf("WIFI") >= 0) {
					executeShellCommand(device, "settings put global http_proxy " + proxy);
					set[0] = true;
				}
			} catch (Exception e) {
				logger.error("", e);
			}
		}

		return null;
	}

	/**
	 * Deletes three proxy setting keys; errors are logged and null is returned.
	 */
	public String resetProxy(String id) {
		IDevice device = getDevice(id);
		if (device == null) {
			return "no device " + id;
		}
		synchronized (device) {
			try {
				executeShellCommand(device, "settings delete global http_proxy");
				executeShellCommand(device, "settings delete global global_http_proxy_host");
				executeShellCommand(device, "settings delete global global_http_proxy_port");
			} catch (Exception e) {
				logger.error("", e);
			}
		}

		return null;
	}

	/**
	 * Pushes the APK into the device directory only when the sizes differ, then runs "pm install
	 * -r" so an existing install is replaced. Output without "Success" is thrown as an exception;
	 * time[0] measures the install alone, not the push.
	 */
	private void installApp(IDevice device, String path, long[] time) throws Exception {
		String toPath = getDir(device.getSerialNumber(), true) + new File(path).getName();
		if (!isFileSame(device, path)) {
			device.pushFile(path, toPath);
		}
		long start = System.currentTimeMillis();
		String text = executeShellCommand(device, "pm install -r " + toPath);
		if (text.indexOf("Success") < 0) {
			throw new Exception(text.trim());
		}
		if (time != null) {
			time[0] = System.currentTimeMillis() - start;
		}
	}

	/**
	 * Returns "" when the device is unknown; otherwise it briefly takes the device lock and
	 * returns null.
	 */
	public String chromeRemote(String name, String app, String main) {
		IDevice device = getDevice(name);
		if (device == null) {
			return "";
		}
		synchronized (device) {
		}
		return null;
	}

	/**
	 * Reads deviceMap directly, so the device may be offline, but its id must already be in the
	 * map or the synchronized statement throws. Probes base directories in order (phoneDir,
	 * /sdcard/, /log/) by creating a qilin subdirectory, moving on when the reply mentions
	 * "Permission" after its first character.
	 */
	public void initialMinicap(Device item, boolean first) {
		IDevice device = deviceMap.get(item.getId());
		synchronized (device) {
			String phoneDir = this.phoneDir;
			String text = executeShellCommand(device, "mkdir " + phoneDir + "qilin");
			if (text != null && text.indexOf("Permission") > 0) {
				phoneDir = "/sdcard/";
				text = executeShellCommand(device, "mkdir " + phoneDir + "qilin");
				if (text != null && text.indexOf("Permission") > 0) {
					phoneDir = "/log/";
					text = executeShellCommand(device, "mkdir " + phoneDir + "qilin");
				}
				if (text != null && text.indexOf("Permission") > 0) {
					logger.error(item.getId() + " Permission Denied, please root it.");
				}
			}
			// Recorded per serial for getDir even when every probe was refused, in which case
			// /log/ is stored.
			phoneDirMap.put(device.getSerialNumber(), phoneDir);

			// On the first call, a ps output with no '/' in the lines matching "system" switches
			// the device to "ps -ef" for getPsCmd.
			if (first) {
				text = executeShellCommand(device, "ps | " + getGrep() + " system");
				if (text == null || text.indexOf("/") < 0) {
					item.setPsef(true);
				}
			}

			// Screen is "WxH" or "W*H", so "1080x1920" gives 1080 and 1920; a malformed value
			// leaves 800x600 or a half-parsed pair.
			StringTokenizer st = new StringTokenizer(item.getScreen(), "x*");
			int width = 800;
			int height = 600;
			try {
				width = Integer.valueOf(st.nextToken());
				height = Integer.valueOf(st.nextToken());
			} catch (Exception e) {
			}
			MiniCapUtil minicap = new MiniCapUtil(device, item, this, width, height);
			minicap.initialMinicap();
		}
	}

	/**
	 * Device-side base directory per serial, filled by initialMinicap; getDir falls back to
	 * phoneDir for serials not yet probed.
	 */
	private ConcurrentHashMap<String, String> phoneDirMap = new ConcurrentHashMap<String, String>();

	/**
	 * Base "/sdcard/" gives "/sdcard/qilin/" when end is true and "/sdcard/qilin" when it is
	 * false, so the base must end in '/'.
	 */
	public String getDir(String id, boolean end) {
		return phoneDirMap.getOrDefault(id, phoneDir) + "qilin" + (end ? "/" : "");
	}

	/**
	 * Default device base directory; the constructor may replace it from conf/phoneDir.
	 */
	public String phoneDir = "/data/";

	/**
	 * Returns the port recorded on the item after MiniCapUtil.run. It returns 0 when the device is
	 * missing or no port was set; in the second case it also resets the item's minicap value to 0
	 * and calls finish.
	 */
	public int startMinicap(Device item, JLabel desLabel, int width, int height, int virtualW, int virtualH) {
		IDevice device = getDevice(item.getId());
		if (device == null) {
			return 0;
		}
		synchronized (device) {
			MiniCapUtil minicap = new MiniCapUtil(this, device, item, desLabel, width, height, virtualW, virtualH);
			minicap.run();
			if (item.getPort() == 0) {
				item.setMinicap(0);
				minicap.finish();
				return 0;
			} else {
				return item.getPort();
			}
		}
	}

	/**
	 * Dispatch order matters: a "sh_" prefix runs the rest as a raw shell command, then the key
	 * names are checked (case-insensitive, except "enTer", which must match exactly), and anything
	 * else is typed as text. Returns null on success or the exception message.
	 */
	public String input(String name, String text) {
		try {
			IDevice device = getDevice(name);
			if (device == null) {
				return "no device " + name;
			}
			synchronized (device) {
				if (text.startsWith("sh_")) {
					executeShellCommand(device, text.substring(3));
				} else if (text.equalsIgnoreCase("back")) {
					executeShellCommand(device, "input keyevent 4");
				} else if (text.equalsIgnoreCase("home")) {
					executeShellCommand(device, "input keyevent 3");
				} else if (text.equalsIgnoreCase("menu")) {
					executeShellCommand(device, "input keyevent 1");
				} else if (text.equals("enTer")) {
					executeShellCommand(device, "input keyevent 66");
				} else if (text.equalsIgnoreCase("allTask")) {
					executeShellCommand(device, "dumpsys activity");
				} else {
					// CJK characters are sent through the ADB_INPUT_TEXT broadcast
					String regEx = "[\u4e00-\u9fa5]";
					Pattern pat = Pattern.compile(regEx);
					Matcher matcher = pat.matcher(text);
					// A single character in that range switches the whole string to the broadcast;
					// other text goes through "input text" inside double quotes.
					boolean result = matcher.find();
					if (result) {
						executeShellCommand(device, "am broadcast -a ADB_INPUT_TEXT --es msg '" + text + "'");
					} else {
						executeShellCommand(device, "input text \"" + text + "\"");
					}
				}
			}
			return null;
		} catch (Exception e) {
			logger.error("", e);
			return e.getLocalizedMessage();
		}
	}

	/**
	 * When PhoneConfig.minitouch has a ConnectMinitouch under this id, sends contact 0 down with
	 * pressure 50, a commit, then up and a commit; (100,200) sends "d 0 100 200 50\nc\nu 0\nc\n".
	 * If no connection exists or sending fails, falls back to "input tap".
	 */
	public String touch(String name, int x, int y) {
		try {
			IDevice device = getDevice(name);
			if (device == null) {
				return "no device " + name;
			}
			synchronized (device) {
				ConnectMinitouch touch = PhoneConfig.minitouch.get(name);
				if (touch != null) {
					StringBuilder sb = new StringBuilder(30);
					sb.append("d 0 ").append(x).append(" ").append(y).append(" 50\nc\n");
					sb.append("u 0").append("\n").append("c\n");
					if (touch.sendCmd(sb.toString())) {
						return null;
					}
				}
				executeShellCommand(device, "input tap " + x + " " + y);
			}
			return null;
		} catch (Exception e) {
			logger.error("", e);
			return e.getLocalizedMessage();
		}
	}

	/**
	 * A long click presses at the start point, holds 2 s and releases, ignoring the end point on
	 * that path; a normal drag presses, moves to the end point and releases in one batch. If a
	 * send fails it falls back to "input swipe", with a 2000 ms duration for long clicks.
	 */
	public String drag(String name, int sx, int sy, int ex, int ey, boolean longClick) {
		try {
			IDevice device = getDevice(name);
			if (device == null) {
				return "no device " + name;
			}
			synchronized (device) {
				ConnectMinitouch touch = PhoneConfig.minitouch.get(name);
				if (touch != null) {
					StringBuilder sb = new StringBuilder(30);
					sb.append("d 0 ").append(sx).append(" ").append(sy).append(" 50\nc\n");
					if (longClick) {
						if (touch.sendCmd(sb.toString())) {
							// hold the press for the long click
							Thread.sleep(2000);
							if (touch.sendCmd("u 0\nc\n")) {
								return null;
							}
						}
					} else {
						sb.append("m 0 ").append(ex).append(" ").append(ey).append(" 50\nc\n");
						sb.append("u 0").append("\n").append("c\n");
						if (touch.sendCmd(sb.toString())) {
							return null;
						}
					}
				}
				executeShellCommand(device, "input swipe " + sx + " " + sy + " " + ex + " " + ey
						+ (longClick ? " 2000" : ""));
			}
			return null;
		} catch (Exception e) {
			logger.error("", e);
			return e.getLocalizedMessage();
		}
	}

	/**
	 * Returns "true" only when a WIFI interface is active and the static proxy block of dumpsys
	 * wifi has " <port> " after "HttpProxy"; otherwise null, or the exception message.
	 */
	public String getProxy(String name, int port) {
		try {
			IDevice device = getDevice(name);
			if (device == null) {
				return "no device " + name;
			}
			synchronized (device) {
				String result = executeShellCommand(device,
						"dumpsys netstats | " + getGrep() + " \"Active interfaces:\" -A 1");
				if (result == null || result.length() == 0) {
					return null;
				}
				if (result.indexOf("WIFI") < 0) {
					return null;
				}
				if ((result = executeShellCommand(device,
						"dumpsys wifi | " + getGrep() + " \"Proxy settings: STATIC\" -A 1")) != null) {
					int loc = result.indexOf("HttpProxy");
					if (loc > 0) {
						if (result.indexOf(" " + port + " ", loc) > 0) {
							return "true";
						}
					}
				}
			}
			return null;
		} catch (Exception e) {
			logger.error("", e);
			return e.getLocalizedMessage();
		}
	}

	/**
	 * A null item is looked up in PhoneConfig.devices by name; its psef flag, set by
	 * initialMinicap, chooses "ps -ef" over plain "ps".
	 */
	public String getPsCmd(Device item, String name) {
		String psCmd = null;
		if (item == null) {
			item = PhoneConfig.devices.get(name);
		}
		if (item.isPsef()) {
			psCmd = "ps -ef";
		} else {
			psCmd = "ps";
		}
		return psCmd;
	}

	private String getGrep() {
		return "grep";
	}

	/**
	 * get Small Start
	 * 
	 * @param item
	 * @param name
	 * @param small
	 * @param oldPid
	 */
	public void querySmallStart(Device item, String name, int small, HashSet<String> oldPid) {
		// Adds the pid of each ps line matching one of two fixed process names (picked by small)
		// to oldPid, so create_devtools_remote, given the same set, can prefer a pid that is not
		// recorded here.
		try {
			IDevice device = getDevice(name);
			if (device == null) {
				return;
			}
			synchronized (device) {
				String psCmd = getPsCmd(item, name);
				String result = null;
				// The leading space is required because the name is appended directly after grep.
				String app = " com.tencent.mm:appbrand";
				if (small == 2) {
					app = " com.tencent.mm:tools";
				}
				result = executeShellCommand(device, psCmd + " | " + getGrep() + app);
				if (result != null) {
					getPid(result, 0, oldPid);
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * Forwards host tcp:<port> to a devtools abstract socket. The pid comes from list when it
	 * already holds one; otherwise small decides: 1 takes the top activity's pid, 2 takes a ps
	 * match, preferring a pid not in oldPid, and any other value takes the app's ps line. The pid
	 * is then appended to list so later calls reuse it. Returns "true", "false" when no pid is
	 * found, null when ps finds nothing, or an error message.
	 */
	public String create_devtools_remote(Device item, String name, String app, int port, ArrayList<String> list,
			int small, String[] smallPid, HashSet<String> oldPid) {
		try {
			IDevice device = getDevice(name);
			if (device == null) {
				return "no device " + name;
			}
			synchronized (device) {
				int loc = 0;
				String pid = "";
				if (list.size() == 0) {
					if (small > 0) {
						if (small == 1) {
							String result = executeShellCommand(device, "dumpsys activity top | " + getGrep() + " ACTIVITY");
							if (result != null) {
								if (small == 1 && result.indexOf(".ui.LauncherUI") >= 0) {
									// front is mm
									return "false";
								}
								loc = result.indexOf("pid=");
								if (loc < 0) {
									return "false";
								}
								// "... pid=1234 ..." gives "1234", the first whitespace-separated
								// token after "pid=".
								pid = result.substring(loc + 4).trim().split("\\s")[0];
							}
						} else if (small == 2) {
							String psCmd = getPsCmd(item, name);
							String result = executeShellCommand(device,
									psCmd + " | " + getGrep() + " com.tencent.mm:tools");
							if (result == null || result.length() == 0) {
								return null;
							}
							HashSet<String> tempPid = new HashSet<String>();
							pid = getPid(result, 0, tempPid);
							// With several matching processes, the first pid missing from oldPid
							// wins, in HashSet iteration order; otherwise pid stays the last ps
							// line's pid as returned by getPid.
							if (tempPid.size() > 1) {
								if (oldPid != null && oldPid.size() > 0) {
									Iterator<String> iter = tempPid.iterator();
									while (iter.hasNext()) {
										String tempId = iter.next();
										if (!oldPid.contains(tempId)) {
											pid = tempId;
											break;
										}
									}
								}
							}
						}
					} else {
						String psCmd = getPsCmd(item, name);
						String result = executeShellCommand(device,
								psCmd + " | " + getGrep() + " " + app);
						if (result == null || result.length() == 0) {
							return null;
						}
						pid = getPid(result, 0, null);
					}
					list.add(pid);
				} else {
					pid = list.get(0);
				}
				if (pid == null || pid.length() == 0) {
					return "false";
				}
				// Apps whose name contains that substring use the fixed socket name; all others
				// get "_<pid>" appended, e.g. webview_devtools_remote_1234.
				boolean isChrome = (app.toLowerCase().indexOf("chrome") >= 0);

				String cmd = (isChrome ? "chrome" : "webview") + "_devtools_remote"
						+ (isChrome ? "" : ("_" + pid));

				String text = executeShellCommandByCmd(device, "forward --list", false, false);
				if (text != null || new File("printinfo").exists() || new File("printInfo").exists()) {
					logger.error("forward=" + text);
				}
				// Any existing forward to the same socket is removed first by parsing its host
				// port: "SERIAL tcp:9222 localabstract:webview_devtools_remote_1234" removes
				// tcp:9222.
				if (text != null && text.indexOf(cmd) > 0
						&& text.indexOf(device.getSerialNumber()) >= 0) {
					StringTokenizer st = new StringTokenizer(text, "\n");
					String line = null;
					while (st.hasMoreTokens()) {
						line = st.nextToken();
						if (line.indexOf(cmd) >= 0) {
							try {
								loc = line.indexOf("tcp:");
								if (loc > 0) {
									int endLoc = line.indexOf(" ", loc + 3);
									remove_devtools_remote(name, Integer.valueOf(
											line.substring(loc + 4, endLoc).trim()));
									break;
								}
							} catch (Exception e) {
							}
						}
					}
				}
				// After ddmlib creates the forward, the list is read again, and the adb forward
				// command is issued only when tcp:<port> is still missing.
				device.createForward(port, cmd, IDevice.DeviceUnixSocketNamespace.ABSTRACT);
				text = executeShellCommandByCmd(device, "forward --list", false, false);
				if (text != null || new File("printinfo").exists() || new File("printInfo").exists()) {
					logger.error("forward=" + text);
				}
				if (text != null && (text.indexOf("tcp:" + port) < 0)) {
					String command = "forward tcp:" + port + " localabstract:"
							+ (isChrome ? "chrome" : "webview") + "_devtools_remote"
							+ (isChrome ? "" : ("_" + pid));
					executeShellCommandByCmd(device, command, false, false);
				}
			}
			return "true";
		} catch (Exception e) {
			logger.error("", e);
			return e.getLocalizedMessage();
		}
	}

	/**
	 * Removes the host forward on that port through the adb command line and returns "true"
	 * whatever adb printed.
	 */
	public String remove_devtools_remote(String name, int port) {
		try {
			IDevice device = getDevice(name);
			if (device == null) {
				return "no device " + name;
			}
			synchronized (device) {
				String text = executeShellCommandByCmd(device, "forward --remove tcp:" + port, false,
						false);
				if (text != null || new File("printinfo").exists() || new File("printInfo").exists()) {
					logger.error("forward=" + text);
				}
			}
			return "true";
		} catch (Exception e) {
			logger.error("", e);
			return e.getLocalizedMessage();
		}
	}

	/**
	 * Reentrant on the device lock, so it can be called from code that already holds it.
	 * Exceptions and Errors from ddmlib are logged, and whatever output was collected is still
	 * returned, possibly empty.
	 */
	public String executeShellCommand(IDevice device, String command) {
		synchronized (device) {
			CollectingOutputReceiver output = new CollectingOutputReceiver();
			try {
				if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
					logger.error("command=" + command + ", device=" + device.getSerialNumber());
				}
				device.executeShellCommand(command, output);
			} catch (Exception e) {
				logger.error("", e);
			} catch (Error e) {
				logger.error("error: ", e);
			}
			String result = output.getOutput();
			// Post-filtering for grep pipelines. Commands containing "grep mini" return only the
			// first output line that is not the grep itself, or "". Commands containing "ps -ef |
			// grep " drop every line with "grep " so the grep process never counts as a match.
			if (command != null && command.indexOf("grep mini") >= 0) {
				StringTokenizer st = new StringTokenizer(result, "\r\n");
				String line = null;
				while (st.hasMoreTokens()) {
					line = st.nextToken();
					if (line.indexOf("grep mini") < 0) {
						return line.trim();
					}
				}
				return "";
			} else if (command != null && command.indexOf("ps -ef | grep ") >= 0) {
				StringBuilder sb = new StringBuilder();
				StringTokenizer st = new StringTokenizer(result, "\r\n");
				String line = null;
				while (st.hasMoreTokens()) {
					line = st.nextToken();
					if (line.indexOf("grep ") < 0) {
						if (sb.length() > 0) {
							sb.append("\r\n");
						}
						sb.append(line);
					}
				}
				result = sb.toString();
			}
			if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
				logger.error("result command=" + result + ", device=" + device.getSerialNumber());
			}
			return result;
		}
	}

	/**
	 * Runs adb as a host process and reads raw bytes. In minicap mode output is only logged, the
	 * deadline is an hour and the final wait is unbounded; otherwise output is collected as UTF-8
	 * with a 5 s deadline. The deadline is checked only after a read returns, so a blocking read
	 * is not cut short; an exception returns null.
	 */
	public String executeShellCommandByCmd_Bytes(IDevice device, String command, boolean shell,
			boolean minicap) {
		InputStream in = null;
		Process process = null;
		try {
			String command1 = getADB() + " -s " + device.getSerialNumber()
					+ (shell ? " shell " : " ") + command;
			if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
				logger.error("command=" + command1);
			}
			long expires = System.currentTimeMillis() + 3600000;
			if (!minicap) {
				expires = System.currentTimeMillis() + 5000;
			}
			process = Runtime.getRuntime().exec(command1);
			byte[] buffer = new byte[2048];
			StringBuilder sb = new StringBuilder();
			in = process.getInputStream();
			int len = 0;
			while ((len = in.read(buffer)) >= 0) {
				// check for timeout
				if (System.currentTimeMillis() >= expires) {
					break;
				}
				if (len == 0) {
					continue;
				}
				if (minicap) {
					if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
						logger.error(new String(buffer, 0, len, "utf-8"));
					}
				} else {
					sb.append(new String(buffer, 0, len, "utf-8"));
				}
			}
			if (minicap) {
				process.waitFor();
			} else {
				process.waitFor(10, TimeUnit.SECONDS);
			}
			return sb.toString();
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e1) {
				}
			}
			if (process != null) {
				try {
					process.destroy();
				} catch (Exception e1) {
				}
			}
		}

		return null;
	}

	/**
	 * Line-based variant: blank lines are skipped and the rest joined with "\n". In minicap mode
	 * lines are only logged and "" is returned; an exception returns null. On the isWindows==0
	 * branch adb runs directly, otherwise through /bin/sh -c so the shell parses the whole string.
	 */
	public String executeShellCommandByCmd(IDevice device, String command, boolean shell,
			boolean minicap) {
		BufferedReader bufferedReader = null;
		Process process = null;
		try {
			String command1 = getADB() + " -s " + device.getSerialNumber()
					+ (shell ? " shell " : " ") + command;
			if (isWindows == 0) {
				// command for cmd
				if (new File("nocmd").exists() == false) {
					command = "cmd /c " + command;
				}
				if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
					logger.error("command=" + command1);
				}
				process = Runtime.getRuntime().exec(command1);
			} else {
				if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
					logger.error("command=" + command1);
				}
				// command for bash
				String[] cmd = { "/bin/sh", "-c", command1 };
				process = Runtime.getRuntime().exec(cmd);
			}
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String b = null;
			StringBuilder sb = new StringBuilder();
			while ((b = bufferedReader.readLine()) != null) {
				if (b.trim().length() == 0) {
					continue;
				}
				if (minicap) {
					if (logger.isInfoEnabled() || new File("printinfo").exists() || new File("printInfo").exists()) {
						logger.error(b);
					}
				} else {
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(b);
				}
			}
			if (minicap) {
				process.waitFor();
			} else {
				process.waitFor(10, TimeUnit.SECONDS);
			}
			return sb.toString();
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e1) {
				}
			}
			if (process != null) {
				try {
					process.destroy();
				} catch (Exception e1) {
				}
			}
		}

		return null;
	}

	/**
	 * Builds and returns, without running it, a host command line that pipes "top -d 1" on the
	 * device through grep for the app; null when the device is unknown.
	 */
	public String getCPU(String id, String app) {
		try {
			IDevice device = getDevice(id);
			if (device == null) {
				return null;
			}
			return getADB() + " -s " + device.getSerialNumber() + " shell top -d 1 | " + getGrep() + " " + app;
		} catch (Exception e) {
			logger.error("", e);
			return null;
		}
	}

	/**
	 * Extracts a pid from ps lines: 9 columns give the second token, 5 columns the first,
	 * otherwise the first all-digit token; "u0_a12 4321 567 1234 5678 0 0 S com.example" yields
	 * 4321. With oldPid null only the first line is read; otherwise every line's pid is added and
	 * the last is returned. Index 1 skips one line before each parsed line.
	 */
	public String getPid(String result, int index, HashSet<String> oldPid) {
		StringTokenizer st2 = new StringTokenizer(result, "\r\n");
		String pid = null;
		while (st2.hasMoreTokens()) {
			if (index == 1) {
				st2.nextToken();
			}
			StringTokenizer st = new StringTokenizer(st2.nextToken(), " ");
			if (st.countTokens() == 9) {
				st.nextToken();
				pid = st.nextToken();
			} else if (st.countTokens() == 5) {
				pid = st.nextToken();
			} else {
				while (st.hasMoreTokens()) {
					String temp = st.nextToken();
					try {
						Long.valueOf(temp);
						pid = temp;
						break;
					} catch (Exception e) {
					}
				}
			}
			if (oldPid == null) {
				break;
			}
			oldPid.add(pid);
		}
		return pid;
	}

	/**
	 * Quotes the resolved path so a path with spaces stays one argument; when it does not end in
	 * "exe" and isWindows is not 0, plain "adb" from the PATH is used instead.
	 */
	private String getADB() {
		// for space
		String path = getADBPath();
		if (path != null && (path.endsWith("exe") || isWindows == 0)) {
			return "\"" + path + "\"";
		}
		return "adb";
	}

	/**
	 * Builds the bridge and tears it down again.
	 */
	public static void main(String[] args) {
		ADBManage adb = new ADBManage();
		adb.init();
		adb.finish();
	}

}
