/*
 * Joins an optional bracketed id and the text, both decoded with the platform charset, into one
 * info log line.
 */
package kylinPET;

import com.pridevik.MyLogger;

/**
 * 脚本日志输出. type 1: 需要发送的日志, 2: 普通日志
 */
public class ScriptLog {
	private static final MyLogger logger = MyLogger.getLogger(ScriptLog.class);

	public static void log(int type, byte[] id, byte[] text) {
		String line = (id == null ? "" : "[" + new String(id) + "] ") + new String(text);
		logger.info(line);
	}
}
