/*
 * Locates the parameter file inside a macOS .app bundle's resources.
 */
package dortanix.jwutils;

import java.io.File;

public class JWMacOS {

	public static File getParameterisationFile(File dotApp) {
		return new File(dotApp, "Contents/Resources/dortanix_params");
	}
}
