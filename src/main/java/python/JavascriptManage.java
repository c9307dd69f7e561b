/*
 * Evaluates JavaScript with the javax.script engine registered as "js". A new engine is made on
 * each run call and kept in the public scriptEngine field. The parameter map is bound as "vars".
 * After evaluation, the variables named in an optional trailing "save:" line, plus "fail", are
 * read from the engine. They go into result and the map, and any failure goes to error and sets
 * "fail" to "1".
 */
package python;

import com.pridevik.MyLogger;

import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class JavascriptManage {
	private final MyLogger logger = MyLogger.getLogger(JavascriptManage.class);

	public JavascriptManage() {

	}

	public ScriptEngine scriptEngine = null;

	public String error = null;

	public String result = null;
	
	/**
	 * Returns null on success or a message to store in error, so run can stop before evaluating.
	 */
	private String createJSEngine() {
		try {
			ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
			scriptEngine = scriptEngineManager.getEngineByName("js");
			return null;
		} catch (Exception e) {
			logger.error("createJSEngine exception", e);
			return "Exception: " + e.getLocalizedMessage();
		} catch (Error e) {
			logger.error("createJSEngine error", e);
			return "Error: " + e.getLocalizedMessage();
		}
	}

	@SuppressWarnings("unchecked")
	public void run(String text, ConcurrentHashMap<String, String> parameters) {
		logger.error("do JavascriptManage text: "+text);
		String temp = createJSEngine();
		if(temp != null) {
			error = temp;
			return;
		}
		try {
			if(parameters != null) {
				parameters.remove("fail");
				scriptEngine.put("vars", parameters);
			}
			int loc = text.lastIndexOf("\nsave:");
			String para = null;
			if(loc > 0){
				para = text.substring(loc+6).trim();
				text = text.substring(0,loc).trim();
			}
			// Replaces let and console.log for engines without them. These are regex patterns, so
			// \b keeps words like "outlet " unchanged, and the dot in console.log matches any
			// character.
			text = text.replaceAll("\\blet ", "var ");
			text = text.replaceAll("console.log", "print");
			if(para == null) {
				para = "fail";
			}else if(!para.contains("fail")) {
				para = para + ",fail";
			}
			scriptEngine.eval(text);
			if(para != null) {
				StringTokenizer st = new StringTokenizer(para,",;");
				while(st.hasMoreTokens()) {
					String token = st.nextToken().trim();if(token.length() == 0) continue;
					try {
						// Reads the engine-scope bindings, where top-level var declarations end
						// up; unset names give null and are skipped.
						Object x = scriptEngine.get(token);
						if(x != null) {
							if(result != null) {
								result += "; " + token +"=" + x;
							}else {
								result = token +"=" + x;
							}
							if(parameters != null) {
								parameters.put(token, x.toString());
							}
						}
					}catch(Exception | Error e) { 
					}
				}
			}
			try {
				if(parameters != null) {
					Object x = scriptEngine.get("fail");
					// An unset fail makes x null, and the resulting exception is swallowed, so the
					// map is left unflagged.
					if("1".equals(x.toString())) {
						parameters.put("fail", "1");
					}
				}
			} catch (Exception e) {
			}
			if(result == null) result = "run javascript success";	
		} catch (Exception e) {
			logger.error("Exception:", e);
			error = "Exception: " + e.getLocalizedMessage();
			if(parameters != null) parameters.put("fail", "1");
		} catch (Error e) {
			logger.error("Error:", e);
			error = "Error: " + e.getLocalizedMessage();
			if(parameters != null) parameters.put("fail", "1");
		}
	}

	/**
	 * Here cc evaluates to 6, because the strings "2" and "3" are coerced to numbers by *. There
	 * is no save line, so only fail is read, and it is unset, so result becomes "run javascript
	 * success" and cc is not copied into the map.
	 */
	public static void main(String[] args) {
		ConcurrentHashMap<String, String> parameters = new ConcurrentHashMap<>();
		parameters.put("aaa", "2");
		parameters.put("bbb", "3");
		String text = "var cc = vars.get('aaa')*vars.get('bbb')";
		new JavascriptManage().run(text, parameters);
	}
}
