package dortanix.updater;

import java.util.Properties;

public class JWLaunchProperties {

	// Copies each key of source that target does not already hold, so the first added wins.
	public static void addAllProperties(Properties target, Properties source) {
		// Only entries held directly are copied, not the defaults of source.
		for (Object key : source.keySet()) {
			target.putIfAbsent(key, source.get(key));
		}
	}
}
