/*
 * Runs a Python script through Jython, binding each entry of the optional parameter map as a
 * script variable, and reports back through the public error and result fields. Script text may
 * end with a "\nsave:" line naming variables; after execution their values are appended to result
 * and written back into the map. Printed lines shaped "save:key=value" also land in the map. A
 * thrown exception or error, or a script variable fail equal to "1", sets the map's fail entry.
 * Neither field is reset between calls, so a reused instance keeps appending to result.
 */
package python;

import com.pridevik.MyLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

import com.auto.app.noMix.MiniCapUtil;

public class PythonManage {
	private final MyLogger logger = MyLogger.getLogger(PythonManage.class);

	public PythonManage() {
	}

	/**
	 * Static, so pythonLib is added to the shared system path only on the first run that finds
	 * that folder non-empty.
	 */
	public static boolean setSys = true;
	
	public String error = null;

	public String result = null;

	@SuppressWarnings("unchecked")
	public void run(String text, ConcurrentHashMap<String, String> parameters) {
		PythonInterpreter interpreter = null;
		try {
			if (!new File("lib/jython.jar").exists()) {
				error = "not jython jar, please download";
				return;
			}
			// Example: "x=1\nsave: a, b" gives para "a, b" and script "x=1"; loc must exceed 0, so
			// a save line at index 0 stays in the script.
			int loc = text.lastIndexOf("\nsave:");
			String para = null;
			if (loc > 0) {
				para = text.substring(loc + 6).trim();
				text = text.substring(0, loc).trim();
			}
			interpreter = new PythonInterpreter();
			interpreter.getSystemState().setdefaultencoding("utf-8");
			File path = new File("pythonLib");
			if(path.exists() && path.listFiles().length>0) {
				if(setSys) {
					PySystemState sys = Py.getSystemState();
					sys.path.add(path);
					setSys = false;
				}
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			interpreter.setOut(out);
			if (parameters != null) {
				// Dropped before binding so the later fail check sees only what this script sets.
				parameters.remove("fail");
				try {
					Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, String> entry = iterator.next();
						interpreter.set(entry.getKey() ,entry.getValue());
					}
				} catch (Exception e) {
				}
			}
			PyString strPy =  Py.newStringUTF8(text);
			interpreter.exec(strPy);
			if (para != null) {
				StringTokenizer st = new StringTokenizer(para, ",;");
				while (st.hasMoreTokens()) {
					String token = st.nextToken().trim();
					if (token.length() == 0)
						continue;
					try {
						PyObject x = interpreter.get(token);
						if (x != null) {
							// Builds "a=1; b=2"; names with no matching variable are skipped.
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
			if (result == null)
				result = "run python success";
			if (out.size()>0) {
				String print = new String(out.toByteArray());
				if (parameters != null) {
					StringTokenizer st = new StringTokenizer(print, "\r\n");
					while (st.hasMoreTokens()) {
						String line = st.nextToken().trim();
						if (line.startsWith("save:")) {
							// Searching from index 5 keeps the key after the prefix; "save:k= v"
							// stores key "k" with the untrimmed value " v".
							int loc2 = line.indexOf("=", 5);
							// lines without "=" carry no key/value pair
							if (loc2 > 0) {
								parameters.put(line.substring(5, loc2).trim(), line.substring(loc2 + 1));
							}
						}
					}
				}
				result += "\nprint: " + print;
			}
			try {
				if(parameters != null) {
					// If the script defines no fail, get returns null and the resulting exception
					// is swallowed, leaving the map unchanged.
					PyObject x = interpreter.get("fail");
					if("1".equals(x.toString())) {
						parameters.put("fail", "1");
					}
				}
			} catch (Exception e) {
			}
			MiniCapUtil.saveDataToFile("conf/haspython", "1".getBytes());
			out.close();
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
		}finally {
			// In finally, so the interpreter is closed on the error paths too.
			if(interpreter != null) {
				try {
					interpreter.close();
				} catch (Exception | Error e) {
				}
			}
		}
	}

}
