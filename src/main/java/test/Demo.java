/*
 * Reads a whole file into a byte array and returns null if any exception occurs.
 */
package test;

import java.io.File;
import java.nio.file.Files;

public class Demo {
	public static byte[] getDataFromFile(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			return null;
		}
	}
}
