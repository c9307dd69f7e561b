/*
 * Runs four script managers one after another, passing the same ConcurrentHashMap to each run
 * call. The map is seeded with start = "2" first. Each manager's result and error fields are
 * printed right after its run, so a failing step shows its error on its own line.
 */
package example;

import java.util.concurrent.ConcurrentHashMap;

import python.BeanshellManage;
import python.GroovyManage;
import python.JavascriptManage;
import python.PythonManage;

/**
 * 例子: 四个脚本步骤共用一个变量表, 每一步读取上一步保存的变量
 */
public class ScriptStepsExample {
	public static void main(String[] args) {
		ConcurrentHashMap<String, String> vars = new ConcurrentHashMap<>();
		vars.put("start", "2");

		BeanshellManage bsh = new BeanshellManage();
		// With start = "2" this computes a = 2 * 3 = 6. This step must run first, because the
		// Groovy step reads a from vars.
		bsh.run("int a = Integer.parseInt(vars.get(\"start\")) * 3;\nsave:a", vars);
		print("BeanShell", bsh.result, bsh.error);

		GroovyManage groovy = new GroovyManage();
		// Reads a with a String cast and writes b itself through vars.put. If a holds "6", b
		// becomes "7".
		groovy.run("example", "vars.put(\"b\", String.valueOf(Integer.parseInt((String) vars.get(\"a\")) + 1))\nsave:b", vars);
		print("Groovy", groovy.result, groovy.error);

		JavascriptManage js = new JavascriptManage();
		// Reads b through vars.get. With b = "7", c is "b was 7".
		js.run("var c = 'b was ' + vars.get('b');\nsave:c", vars);
		print("JavaScript", js.result, js.error);

		PythonManage python = new PythonManage();
		// Reads c as a bare name, not through vars.get. For c = "b was 7", d is "B WAS 7" and the
		// printed length is 7.
		python.run("d = c.upper()\nprint('save:e=' + str(len(d)))\nsave:d", vars);
		print("Python", python.result, python.error);
	}

	/**
	 * String concatenation turns a null result or error into the text null.
	 */
	private static void print(String step, String result, String error) {
		System.out.println(step + ": result=" + result + ", error=" + error);
	}
}
