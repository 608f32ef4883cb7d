package dortanix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class JWParameteriser {

	/**
	 * Returns empty properties when the file is absent; a file that exists but cannot be read
	 * throws.
	 */
	public Properties getParameters(File file) throws IOException {
		Properties props = new Properties();
		// A missing file means the bundle was not parameterised.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}
}
