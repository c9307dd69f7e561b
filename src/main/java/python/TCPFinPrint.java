/*
 * Runs netstat filtered by a port number on its own thread and writes every matching line to a new
 * file under logs. Each file is named by the current time in milliseconds with a .tcp suffix. On
 * Linux the pipe runs through sh -c, and on Windows through cmd with find; either way the process
 * is destroyed and the file closed when the thread ends.
 */
package python;

import com.alibaba.fastjson.JSON;
import com.pridevik.MyLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class TCPFinPrint extends Thread{

	private final MyLogger logger = MyLogger.getLogger(TCPFinPrint.class);

	Process proc = null;

	int port = 0;

	
	FileOutputStream outputStream;
	
	public TCPFinPrint(int port) {
		this.port = port;
	}
	
	
	public void run() {
		try {
			logger.info("begin TCPFinPrint ");
			
			if (System.getProperty("os.name").toLowerCase().indexOf("window") < 0) {
				String[] cmds = new String[4];
				cmds[0] = "/bin/sh";
				cmds[1] = "-c";
				cmds[2] = "netstat";
				// Joined below into "netstat -an | grep 8080" for port 8080; sh -c is what makes
				// the pipe work.
				cmds[3] = "-an | grep " + port;
				cmds = new String[] { cmds[0], cmds[1], String.join(" ", Arrays.copyOfRange(cmds, 2, cmds.length)) };
				logger.error("cmd=" + JSON.toJSONString(cmds));
				proc = Runtime.getRuntime().exec(cmds, null, new File("."));
			}else {
				String cmd = "cmd /c netstat -an | find \"" + port + "\"";
				logger.error("cmd=" + cmd);
				proc = Runtime.getRuntime().exec(cmd, null, new File("."));
			}

			// If the logs directory does not exist, FileOutputStream throws; the exception is
			// logged and finish() destroys the process.
			outputStream = new FileOutputStream("logs/" + System.currentTimeMillis() + ".tcp");
			
			// 获取输出日志
			BufferedReader  bre = new BufferedReader(new InputStreamReader(proc.getInputStream(), "gbk"));
			String linee = null;
			while ((linee = bre.readLine()) != null) {
				// Each line is written with the platform default encoding and a "\r\n" ending.
				outputStream.write(linee.getBytes());
				outputStream.write("\r\n".getBytes());
			}
			bre.close();
			if (proc != null) {
				proc.waitFor();
			}
			proc = null;
			
		} catch (Exception e) {
			logger.error("", e);
		} catch (Error e) {
			logger.error("", e);
		}finally {
			// The process is destroyed before the output file is closed, on both success and
			// failure paths.
			finish();
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {}
			}
		}
	}

	
	public void finish() {
		
		try {
			if (proc != null)
				proc.destroy();
		} catch (Exception e) {
		}
		proc = null;
	}
}
