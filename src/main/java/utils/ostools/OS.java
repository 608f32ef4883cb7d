/*
 * Tells whether the JVM reports a macOS operating system name.
 */
package utils.ostools;

public class OS {

	public static boolean isMacOS() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}
}
