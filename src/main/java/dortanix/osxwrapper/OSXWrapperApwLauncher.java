/*
 * Performs the launch, whether called directly by OSXWrapper or as the main class of the elevated
 * forked JVM. loadMergedProperties combines the bundled static properties with those read from the
 * parameterisation file. beginOSXWLogging starts logging in the app's master folder. main rebuilds
 * the properties from its arguments, applies silent mode, then creates, prepares and launches the
 * AllPlatformWrapper with the user's own arguments.
 */
package dortanix.osxwrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import dortanix.JWParameteriser;
import dortanix.allplatformwrapper.AllPlatformWrapper;
import dortanix.logging.StdLogging;
import dortanix.updater.JWLaunchProperties;

public class OSXWrapperApwLauncher {

	public static Properties loadMergedProperties(String paramsPath) throws Exception {

		Properties wprops = new Properties();
		InputStream in = new BufferedInputStream(
				OSXWrapperApwLauncher.class.getResourceAsStream("/dortanix_properties"));
		wprops.load(in);
		in.close();

		System.out.println("[OSXWrapperApwLauncher] static wrapper params are " + wprops);

		File appParams = new File(paramsPath);
		System.out.println("[OSXWrapperApwLauncher] dynamic params path is " + appParams);
		Properties dprops = new JWParameteriser().getParameters(appParams);

		// Each non-null dynamic value is printed. Values longer than 100 characters are cut to
		// their first 99.
		Enumeration keys = dprops.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = dprops.get(key);
			if (value != null) {
				String strValue = "" + value;
				if (strValue.length() > 100) {
					System.out.println(
							"[OSXWrapperApwLauncher] Dynamic Property " + key + " = " + strValue.substring(0, 99));
				} else {
					System.out.println("[OSXWrapperApwLauncher] Dynamic Property " + key + " = " + strValue);
				}
			}
		}

		Properties guargs = new Properties();
		// Dynamic properties are added before static ones. addAllProperties decides which one is
		// kept on a duplicate key.
		JWLaunchProperties.addAllProperties(guargs, dprops);
		JWLaunchProperties.addAllProperties(guargs, wprops);
		guargs.setProperty("jre_name", "-");
		// Records which parameterisation file the properties came from.
		guargs.setProperty("launched_from_dynprops", paramsPath);

		return guargs;
	}

	public static void beginOSXWLogging(Properties guargs, boolean amElevatedIfNecessary) {
		String appName = guargs.getProperty("app_name");
		String installType = guargs.getProperty("install_type");

		// Each path starts logging once. Given non-perm_all, the wrapper's false call logs and
		// this one does not. Given perm_all, only this true call logs.
		if (installType.equalsIgnoreCase("perm_all") == amElevatedIfNecessary) {

			File master = AllPlatformWrapper.getStandardMasterFolder(appName,
					installType.equalsIgnoreCase("perm_all"));
			// Debug logging always starts here. Full logging also needs debug_logging to be
			// present, or beforeDebugLogUntil to return true for debug_logging_until.
			StdLogging.startDebugLogging(master, "OSXWrapper");

			// start full logging (if applicable)
			if (guargs.containsKey("debug_logging") || StdLogging
					.beforeDebugLogUntil(guargs.getProperty("debug_logging_until"))) {
				StdLogging.startLogging(master, "OSXWrapper");
			}
		}
	}

	public static void main(String[] args) throws Exception {

		// step 1 - read our arguments
		final String updateURL = args[0];
		// At least two arguments are required, or the array size below is negative.
		final String paramsPath = args[1];
		final String[] otherArgs = new String[args.length - 2];
		// With only two arguments, otherArgs stays empty and nothing is copied.
		if (otherArgs.length > 0) {
			System.arraycopy(args, 2, otherArgs, 0, otherArgs.length);
		}
		System.out.println("[OSXWrapperApwLauncher] Update URL " + updateURL);
		System.out.println("[OSXWrapperApwLauncher] Other args are " + Arrays.toString(otherArgs));

		// step 2 - load all properties
		Properties guargs = loadMergedProperties(paramsPath);
		// The user's arguments hand the silent parameter on, also into an elevated JVM.
		if (OSXWrapper.isSilent(guargs.getProperty("silent_parameter"), otherArgs)) {
			System.out.println("[OSXWrapperApwLauncher] Setting show no ui to true");
			guargs.setProperty("show_no_ui", "true");
		}

		// step 3 - begin logging
		beginOSXWLogging(guargs, true);

		// step 4 - do the general launch bit.
		AllPlatformWrapper apw = AllPlatformWrapper.createApwFromWrapperProperties(updateURL, guargs, true);

		// step 5 - prepare for launch
		apw.prepareForLaunch();

		// step 6 - launch.
		apw.launchNow(otherArgs);
	}
}
