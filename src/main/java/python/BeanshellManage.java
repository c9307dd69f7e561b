/*
 * Runs a BeanShell script and reads selected variables back out of it afterwards. The caller's
 * parameter map is exposed to the script as "vars". An optional last line "save: a,b" names
 * variables to read once evaluation finishes. Each non-null value is appended to result as
 * "name=value" and copied into the map. Any Exception or Error from the script is written to error
 * and sets "fail" to "1" in the map.
 */
package python;

import bsh.Interpreter;

import com.pridevik.MyLogger;

import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class BeanshellManage {
	private final MyLogger logger = MyLogger.getLogger(BeanshellManage.class);

	public BeanshellManage() {
	}

	public String error = null;

	public String result = null;

	@SuppressWarnings("unchecked")
	public void run(String text, ConcurrentHashMap<String, String> parameters) {
		Interpreter interpreter = null;
		try {
			// The save line must follow a newline and start past index 0, so a script that begins
			// with "save:" keeps it as code; "x=2;\nsave: x" gives text "x=2;" and para "x".
			int loc = text.lastIndexOf("\nsave:");
			String para = null;
			if (loc > 0) {
				para = text.substring(loc + 6).trim();
				text = text.substring(0, loc).trim();
			}
			// "fail" is always added to the names read back, so a script can signal failure by
			// setting fail; "x" becomes "x,fail".
			if (para == null) {
				para = "fail";
			} else if (!para.contains("fail")) {
				para = para + ",fail";
			}
			interpreter = new Interpreter();
			if (parameters != null) {
				// Drops any flag left by an earlier run so only this script can set it.
				parameters.remove("fail");
				try {
					interpreter.set("vars", parameters);
				} catch (Exception e) {
				}
			}
			interpreter.eval(text);
			if (para != null) {
				StringTokenizer st = new StringTokenizer(para, ",;");
				while (st.hasMoreTokens()) {
					String token = st.nextToken().trim();
					if (token.length() == 0)
						continue;
					try {
						Object x = interpreter.get(token);
						if (x != null) {
							if (result != null) {
								result += "; " + token + "=" + x;
							} else {
								result = token + "=" + x;
							}
							if (parameters != null) {
								parameters.put(token, x.toString());
							}
						}
					} catch (Exception | Error e) {
					}
				}
			}
			try {
				if (parameters != null) {
					// Any exception here, including an unset fail, is swallowed; only a value
					// whose text is "1" marks failure.
					Object x = interpreter.get("fail");
					if ("1".equals(x.toString())) {
						parameters.put("fail", "1");
					}
				}
			} catch (Exception e) {
			}
			if (result == null)
				result = "run beanshell success";
		} catch (Exception e) {
			logger.error("Exception:", e);
			error = "Exception: " + e.getLocalizedMessage();
			if (parameters != null)
				parameters.put("fail", "1");
		} catch (Error e) {
			logger.error("Error:", e);
			error = "Error: " + e.getLocalizedMessage();
			if (parameters != null)
				parameters.put("fail", "1");
		}
	}
}
