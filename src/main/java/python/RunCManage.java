/*
 * Writes a C source string into the forC directory, then compiles and runs it on a worker thread
 * while the calling thread waits up to five minutes for the shared finish flag. The worker, runC,
 * starts the compiler or interpreter process. It collects standard output into result, copies
 * "save" lines into the shared parameters map, and a second thread collects standard error into
 * error. When the wait ends, by completion or timeout, finish() marks the run done and destroys
 * whatever process is still held in proc.
 */
package python;

import com.alibaba.fastjson.JSON;
import com.pridevik.MyLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import com.auto.app.noMix.MiniCapUtil;

import test.Demo;

public class RunCManage{

	private final MyLogger logger = MyLogger.getLogger(RunCManage.class);

	String script;
	public String error;
	public String result;
	/**
	 * Volatile because it is written by the worker and stderr threads and polled by run(); once
	 * true it also stops both output-reading loops.
	 */
	public volatile boolean finish = false;

	Process proc = null;
	ConcurrentHashMap<String, String> parameters;

	String filename;
	/**
	 * Name of the built executable, derived in run() from filename and later checked for existence
	 * to decide whether to launch it.
	 */
	String gccExe = null;

	/**
	 * Prefix for every forC path; empty here, so paths resolve against the JVM working directory.
	 */
	String dir = "";
	
	public RunCManage(String script, ConcurrentHashMap<String, String> parameters, String filename) {
		this.script = script;
		this.parameters = parameters;
		this.filename = filename;
	}

	public void run() {
		try {
			logger.error("begin run c");
			File filePath = new File(dir + "forC");
					
			if (filePath == null || !filePath.exists()) {
				error = "file " + (filePath == null ? "" : filePath.getCanonicalPath()) + " not exists";
				return;
			}
			// For filename "test.c": with forC/bin/gcc.exe present gccExe becomes "test.exe",
			// otherwise "test." (only the last character is dropped).
			if (new File(dir + "forC/bin/gcc.exe").exists()) {
				gccExe = filename.substring(0, filename.length() - 1) + "exe";
			} else {
				gccExe = filename.substring(0, filename.length() - 1);
			}
			
			// The old executable is deleted after the source is saved, so the existence check in
			// runC's finally block only sees a binary from this compile.
			MiniCapUtil.saveDataToFile(dir + "forC/" + filename, script.getBytes());
			(new File(dir + "forC/" + gccExe)).delete();

			
			(new Thread() {
				public void run() {
					runC(false);
				};
			}).start();
			
		}catch (Exception e) {
			logger.error("", e);
			error = e.getLocalizedMessage();
			return;
		}

		// 300 * 1000 = 300000 ms, so with 200 ms sleeps the loop checks the flag about 1500 times
		// before giving up.
		long timeout = 300 * 1000;
		long expires = System.currentTimeMillis() + timeout;

		try {
			while (!finish && System.currentTimeMillis() < expires) {
				Thread.sleep(200);
			}
			// On timeout a null error becomes " overtime"; an existing message gets " overtime"
			// appended.
			if (System.currentTimeMillis() >= expires && !finish) {
				if (error == null)
					error = "";
				error += " overtime";
			}
			// Called on both normal completion and timeout, so a process that is still running is
			// always torn down.
			finish();
		} catch (Exception e) {
			logger.error("", e);
		}

	}

	/**
	 * With exe false this compiles (and on Linux also runs); with exe true it only launches the
	 * already built gccExe.
	 */
	public void runC(boolean exe) {
		boolean isLinux = false;
		try {
			File procFile = new File(dir + "forC");
			String cmd = null;
			if (System.getProperty("os.name").toLowerCase().indexOf("window") < 0) {
				isLinux = true;
			}else if (exe) {
				cmd = "cmd /c " + gccExe;
			}else {
				// For "test.c" on Windows this gives "cmd /c gcc test.c -o test"; the finally
				// block then looks for gccExe to run the result.
				cmd = "cmd /c " + (gccExe != null ? "gcc " + filename + " -o " + filename.substring(0, filename.length() - 2) : "start.bat -m interpreter -f " + filename);
			}
			if (isLinux) {

				// Sizes match the branches below: 3 slots to run a binary, 9 for compile-and-run,
				// 7 for the start.sh interpreter call.
				String[] cmds = new String[exe ? 3:(gccExe != null ? 9 : 7)];
				cmds[0] = "/bin/sh";
				cmds[1] = "-c";
				if (exe) {
					cmds[2] = "./" + gccExe;
				}else {
					if (gccExe != null) {
						cmds[2] = "gcc";
						cmds[3] = "-o";
						cmds[4] = filename.substring(0, filename.length() - 2);
						cmds[5] = filename;
						cmds[6] = "-ldl";
						cmds[7] = "&&";
						cmds[8] = "./" + cmds[4];
					}else {
						cmds[2] = "./start.sh";
						cmds[3] = "-m";
						cmds[4] = "interpreter";
						cmds[5] = "-f";
						cmds[6] = filename;
					}
				}
				// Arguments are joined into one string so sh -c can interpret "&&", e.g. "gcc -o
				// test test.c -ldl && ./test".
				cmds = new String[] { cmds[0], cmds[1], String.join(" ", Arrays.copyOfRange(cmds, 2, cmds.length)) };
				logger.error("cmd=" + JSON.toJSONString(cmds));
				if (new File("forC/gcc.sh").exists()) {
					// When forC/gcc.sh exists, its trimmed text plus "test test.c -ldl && ./test"
					// is written to gcc2.sh, which is run instead of the built command.
					MiniCapUtil.saveDataToFile("forC/gcc2.sh", (new String(Demo.getDataFromFile(new File("forC/gcc.sh"))).trim() + " " + filename.substring(0, filename.length() - 2) + " " + filename + " -ldl && ./" + filename.substring(0, filename.length() - 2)).getBytes());
					String[] shFile = new String[3];
					shFile[0] = "/bin/sh";
					shFile[1] = "-c";
					shFile[2] = "./gcc2.sh";
					proc = Runtime.getRuntime().exec(shFile, null, procFile);
				}else {
					proc = Runtime.getRuntime().exec(cmds, null, procFile);
				}
			} else {
				logger.error("cmd=" + cmd);
				proc = Runtime.getRuntime().exec(cmd, null, procFile);
			}
			
			// Standard error is drained on a separate thread while this loop reads standard
			// output.
			Thread errorLog = getErrorLog();

			BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream(), "utf-8"));

			String line = null;
			while ((line = br.readLine()) != null && !finish) {
				if (line.contains("Xms128m"))
					continue;
				logger.error(line);
				if (parameters != null) {
					// A line "saveX=5" stores key "X" with value "5"; a single trailing quote is
					// stripped from the value, and lines without "=" after position 0 are ignored.
					if (line.startsWith("save")) {
						int loc = line.indexOf("=");
						if (loc > 0) {
							String value = line.substring(loc + 1);
							if (value.endsWith("\""))
								value = value.substring(0, value.length() - 1);
							parameters.put(line.substring(4, loc).trim(), value);
						}
					}
				}
				// Every non-skipped line, including "save" lines, is appended to result, separated
				// by ";\n".
				if (result == null) {
					result = line;
				} else {
					result += ";\n" + line;
				}
			}
			br.close();
			// Waits for the stderr reader so error is complete before finish is set.
			errorLog.join();
			
		}catch (Exception e) {
			logger.error("", e);
			error = e.getLocalizedMessage();
		}catch (Error e) {
			logger.error("", e);
			error = e.getLocalizedMessage();
		}finally {
			// on Windows the compile step is followed by running the produced executable
			if (!isLinux && !exe) {
				if (gccExe != null && new File(dir + "forC" + "/" + gccExe).exists()) {
					// The recursive call with exe true runs the built program, and its own finally
					// sets finish; returning here keeps finish false until then.
					runC(true);
					return;
				}
			}
			logger.error("finish run c");
			// Setting the flag releases the polling loop in run().
			finish = true;
		}
	}
	
	
	/**
	 * Starts and returns a thread that reads standard error as GBK, skips lines containing
	 * "warning:", and appends the rest to error with ";\r\n". Read failures are silently ignored.
	 */
	private Thread getErrorLog() {
		Thread t = new Thread() {
			public void run() {
				// 获取错误日志
				try {
					BufferedReader bre = new BufferedReader(new InputStreamReader(proc.getErrorStream(), "gbk"));
					String linee = null;
					while ((linee = bre.readLine()) != null && !finish) {
						if (linee.contains("warning:"))
							continue;
						logger.error("runC error: " + linee);
						if (error == null) {
							error = linee;
						} else {
							error += ";\r\n" + linee;
						}
					}
					bre.close();
				} catch (Exception e) {
					
				}
			};
		};
		t.start();
		return t;
	}
	

	/**
	 * Synchronized so that concurrent calls do not race on proc. It writes the byte value 3 to the
	 * process's standard input, destroys the process, and clears proc, ignoring any failure.
	 */
	public synchronized void finish() {
		finish = true;

		try {
			if (proc != null) {
				proc.getOutputStream().write(3);
				proc.getOutputStream().flush();
			}
		} catch (Exception e) {
		}

		try {
			if (proc != null)
				proc.destroy();
		} catch (Exception e) {
		}
		proc = null;
	}
}
