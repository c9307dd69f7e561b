/*
 * Runs a shell or batch command on its own thread and records its standard output in result and
 * its standard error in error. The command string may begin with "path:<dir>;" to name the working
 * directory; otherwise its first word is treated as a script whose parent directory becomes the
 * working directory. Output lines beginning with "save:" are copied into the shared parameters
 * map, and "fail=1" lines set the "fail" key there. The finish flag is set once the thread ends,
 * whether or not the run succeeded.
 */
package python;

import com.alibaba.fastjson.JSON;
import com.pridevik.MyLogger;
import com.neovisionaries.common.Step;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class ShellAndBatManage extends Thread{

	private final MyLogger logger = MyLogger.getLogger(ShellAndBatManage.class);

    public String error = null;
	public String result = null;
	public boolean finish = false;
	public Step step;
	String value;
	Process proc = null;
	ConcurrentHashMap<String, String> parameters;

	public ShellAndBatManage(Step step, String value, ConcurrentHashMap<String, String> parameters) {
		this.step = step;
		this.value = value;
		this.parameters = parameters;
		// Clears any "fail" flag left by an earlier run, so "fail" reflects only this script.
		if (parameters != null)
			parameters.remove("fail");
	}
	
	
	public void run() {
		
		
		try {
			logger.info("begin script " + value);
			File filePath = null;
			// "path:/opt/x; ls -l" gives working directory "/opt/x" and command "ls -l"; file
			// stays null, so the command runs as written.
			if (value.startsWith("path:")) {
				int loc = value.indexOf(";");
				filePath = new File(value.substring(5, loc).trim());
				value = value.substring(loc + 1).trim();
			}
			String file = null;
			// "scripts/a.sh arg1 arg2" gives file "a.sh", working directory the absolute parent of
			// scripts/a.sh, and value "arg1 arg2".
			if (filePath == null) {
				int loc = value.indexOf(" ");
				if (loc < 0) {
					filePath = new File(value);
					value = "";
				}else {
					filePath = new File(value.substring(0, loc));
					value = value.substring(loc + 1);
				}
				file = filePath.getName();
				filePath = filePath.getAbsoluteFile().getParentFile();
			}
			// When the directory is missing the reason is passed to the step's report; the finally
			// block still sets finish.
			if (filePath == null || !filePath.exists()) {
				error = "file " + (filePath == null ? "" : filePath.getCanonicalPath()) + " not exists";
				if (step != null) {
					step.getReport().setReason(error);
				}
				return;
			}
			if (System.getProperty("os.name").toLowerCase().indexOf("window") < 0) {
				int len = 3;
				StringTokenizer st = null;
				if (file != null && value.length() > 0) {
					st = new StringTokenizer(value, " ");
					len += st.countTokens();
				}
				String[] cmds = new String[len];
				cmds[0] = "/bin/sh";
				cmds[1] = "-c";
				// Results in "./a.sh arg1 arg2" after the join below, or the raw command when no
				// script file was split off.
				cmds[2] = file == null ? value : "./" + file;
				if (st != null) {
					int i = 3;
					while(st.hasMoreTokens()) {
						cmds[i] = st.nextToken();
						i++;
					}
				}
				cmds = new String[] { cmds[0], cmds[1], String.join(" ", Arrays.copyOfRange(cmds, 2, cmds.length)) };
				logger.error("cmd=" + JSON.toJSONString(cmds));
				proc = Runtime.getRuntime().exec(cmds, null, filePath);
			}else {
				// On Windows the same example becomes "cmd /c a.sh arg1 arg2".
				String cmd = "cmd /c " + (file == null ? value : (file + (value.length() > 0 ? " " + value : "")));
				logger.error("cmd=" + cmd);
				proc = Runtime.getRuntime().exec(cmd, null, filePath);
			}
			// 获取错误日志
			BufferedReader  bre = new BufferedReader(new InputStreamReader(proc.getErrorStream(), "gbk"));
			// 与输出日志同时读取, 以免脚本写满输出管道后阻塞
			Thread errorLog = new Thread(() -> {
				try {
					String linee = null;
					while ((linee = bre.readLine()) != null) {
						if (error == null) {
							error = linee;
						}else {
							error += ";\r\n" + linee;
						}
					}
					bre.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			});
			errorLog.start();
			
			// 获取输出日志
			BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream(), "gbk"));

			String line = null;
			while ((line = br.readLine()) != null) {
				// "save:name=val" stores key "name" with value "val"; one trailing quote is
				// removed from the value.
				if (line.startsWith("save:") || line.startsWith("\"save:")) {
					if (parameters != null) {
						int loc = line.indexOf("=");
						if (loc > 0) {
							String value = line.substring(loc + 1);
							if (value.endsWith("\""))
								value = value.substring(0, value.length() - 1);
							parameters.put(line.substring(5, loc).trim(), value);
						}
					}
				} else if (parameters != null) {
					if (line.startsWith("fail=1") || line.startsWith("\"fail=1")) {
						parameters.put("fail", "1");
					}
				}
				if (result == null) {
					result = line;
				} else {
					result += ";\r\n" + line;
				}
			}
			br.close();
			// The stderr thread is joined before waitFor, so error is complete when the exit is
			// confirmed.
			errorLog.join();
			if (proc != null) {
				proc.waitFor();
			}
			proc = null;
			// A run that printed nothing on either stream still reports a non-null result.
			if (error == null && result == null)
				result = "success but not info";
		} catch (Exception e) {
			logger.error("", e);
			error = e.getLocalizedMessage();
			// Any exception or Error marks the run as failed in parameters as well as setting
			// error.
			if (parameters != null)
				parameters.put("fail", "1");
			
		} catch (Error e) {
			logger.error("", e);
			error = e.getLocalizedMessage();
			if (parameters != null)
				parameters.put("fail", "1");
		}finally {
	        logger.info("finish script " + value);
			finish = true;
		}
	}
	
	/**
	 * Destroys the running process, if any, and clears proc.
	 */
	public void finish() {
		
		try {
			if (proc != null)
				proc.destroy();
		} catch (Exception e) {
		}
		proc = null;
	}
}
