/*
 * Wraps script text in a generated Groovy class and runs its execute(Map) method with the caller's
 * parameter map. Compiled classes are kept in static maps shared by all instances, one class per
 * script key. precompile stores an MD5 per name and evicts that name's class when the MD5 changes.
 * Without that eviction, run keeps using the first class compiled for the name, whatever text it
 * is given. run then turns the return value into result and appends "name=value" pairs taken from
 * the map for the names in an optional trailing "save:" line.
 */
package python;

import com.pridevik.MyLogger;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class GroovyManage {
	private static final MyLogger logger = MyLogger.getLogger(GroovyManage.class);

	public GroovyManage() {
	}

	public String error = null;

	public String result = null;
	
	/**
	 * Both maps are keyed by script name; key_code holds the last MD5 passed to precompile for
	 * each name.
	 */
	private static final Map<String, Class<?>> CLASS_CACHE = new ConcurrentHashMap<>();
	private static final Map<String, String> key_code = new ConcurrentHashMap<>();

	private static final GroovyClassLoader CLASS_LOADER;
	static {
		CLASS_LOADER = new GroovyClassLoader();
	}
	
	/**
	 * When the MD5 matches the stored one, nothing happens. When it differs, the old class is
	 * evicted and the script is compiled again. On the first call there is nothing to evict.
	 */
	public static void precompile(String md5,String name,String script) {
		String oldString = key_code.get(name);
		if(md5.equals(oldString)) {
			return;
		}
		if(oldString != null) {
			CLASS_CACHE.remove(name);
		}
		key_code.put(name, md5);
		computeIfAbsent(name, script);
	}

	/**
	 * The script text is ignored when the key is already cached. If parsing throws, no entry is
	 * stored, so the next call tries to compile again.
	 */
	public static Class<?> computeIfAbsent(String scriptKey, String script) {
		// 使用 scriptKey 作为缓存键（可以是脚本文本或其哈希值）
		Class<?> clazz = CLASS_CACHE.computeIfAbsent(scriptKey, key -> {
			// 包裹脚本
			String classScript = wrapAsClass(scriptKey, script);
			if(logger.isInfoEnabled()) {
				logger.info(classScript);
			}

			// 安全解析类（使用统一的类加载器管理）
			return CLASS_LOADER.parseClass(classScript);
		});
		
		return clazz;
	}

	public Object executeSafely(String scriptKey, String script, Map<String, String> params) {
		Class<?> clazz = computeIfAbsent(scriptKey, script);

		// 实例化并执行
		try {
			// A fresh instance is made for each call, and the map is passed as the single argument
			// to execute. Exceptions are wrapped into a RuntimeException that run reports through
			// error.
			GroovyObject instance = (GroovyObject) clazz.newInstance();
			return instance.invokeMethod("execute", params);
		} catch (Exception e) {
			throw new RuntimeException("Groovy Exception: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Lines starting with "import " are moved above the class, because Groovy does not allow them
	 * inside a method. The body is cut from the newline after the last import. For example,
	 * "import java.util.List\nreturn 1" leaves "\nreturn 1" as the body. The class is named "C"
	 * plus the 16-character hash of the key, or "C1" if hashing fails. Calls to MyLogger.print get
	 * vars.get("userIdLog") inserted as their first argument.
	 */
	private static String wrapAsClass(String scriptKey, String script) {
		String keyMd5 = "1";
		try {
			keyMd5 = GroovyManage.getMD5(scriptKey);
		} catch (Exception e) {
		}
		StringBuilder importStringBuilder = new StringBuilder();
		String lastImport = null;
		StringTokenizer scriptToken = new StringTokenizer(script, "\r\n");
		String line;
		while (scriptToken.hasMoreTokens()) {
			line = scriptToken.nextToken().trim();
			if (line.startsWith("import ")) {
				importStringBuilder.append(line).append("\r\n");
				lastImport = line;
			}
		}
		if (importStringBuilder.length() > 0) {
			int loc = script.lastIndexOf(lastImport);
			int crlfLoc = script.indexOf("\n", loc);
			script = script.substring(crlfLoc);
		}
		return "package myGroovy;\r\n" + "import groovy.transform.CompileStatic\r\n"
				+ "import com.pridevik.MyLogger\r\n" + importStringBuilder.toString() + "\r\n"
				+ "            @CompileStatic\r\n" + "            class C" + keyMd5 + " {\r\n"
				+ "                Object execute(Map params) {\r\n" + "                    def vars = params\r\n"
				+ "                    " + script.replace("MyLogger.print(", "MyLogger.print(vars.get(\"userIdLog\"), ")
				+ "\r\n" + "                }\r\n" + "            }";
	}


	@SuppressWarnings("unchecked")
	public void run(String name,String text, ConcurrentHashMap<String, String> parameters) {
		try {
			int loc = text.lastIndexOf("\nsave:");
			String para = null;
			if (loc > 0) {
				para = text.substring(loc + 6).trim();
				text = text.substring(0, loc).trim();
			}
			if (para == null) {
				para = "fail";
			} else if (!para.contains("fail")) {
				para = para + ",fail";
			}
			// A null map is replaced so the script and the save lookups always have a map; the
			// caller does not see this new map.
			if (parameters != null) {
				parameters.remove("fail");
			} else {
				parameters = new ConcurrentHashMap<>();
			}
			Object val = executeSafely(name, text, parameters);
			if(val != null) {
				try {
					result = val.toString();
				} catch (Exception e) {
				}
			}
			if (logger.isInfoEnabled()) {
				logger.info("groovy result: "+result);
			}
			// Save values come from the parameter map, not from script variables. A name is
			// reported only if the script put it into params or vars.
			if (para != null) {
				StringTokenizer st = new StringTokenizer(para, ",;");
				while (st.hasMoreTokens()) {
					String token = st.nextToken().trim();
					if (token.length() == 0)
						continue;
					try {
						String x = parameters.get(token);
						if (x != null) {
							if (result != null) {
								result += "; " + token + "=" + x;
							} else {
								result = token + "=" + x;
							}
						}
					} catch (Exception | Error e) {
					}
				}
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

	/**
	 * The hex form of the BigInteger drops leading zeros, so it can be shorter than 32 characters.
	 * It normally returns characters 8 to 23. A length of 16 to 23 keeps the last 16 characters,
	 * and a shorter string is returned whole.
	 */
	private static String getMD5(String value) throws Exception {
		// 根据MD5算法生成MessageDigest对象
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(value.getBytes());
		String md5 = new BigInteger(1, md.digest()).toString(16);
		if (md5.length() >= 24)
			return md5.substring(8, 24);
		else if (md5.length() >= 16) {
			return md5.substring(md5.length() - 16);
		}
		return md5;
	}
}
