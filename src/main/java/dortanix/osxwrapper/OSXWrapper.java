/*
 * Starts a macOS app launch by finding the app bundle from the class path and merging its
 * properties. It then decides whether the launch is silent and starts logging. An all-users
 * install that cannot launch without further installation is relaunched in a forked JVM through
 * the bundled elev_mac helper. Every other case runs OSXWrapperApwLauncher.main in this JVM. Both
 * paths pass the same arguments: update URL, parameterisation file path, then the user's
 * arguments.
 */
package dortanix.osxwrapper;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import dortanix.allplatformwrapper.AllPlatformWrapper;
import dortanix.jwutils.JWMacOS;

import utils.ostools.OS;
import utils.progtools.ProcessPrinter;
import utils.vm.VMFork;

/**
 * Mac OSX implementation of DortaNix.
 */
public class OSXWrapper {

	public static String getICNSFileName() {
		return "AppLogo.icns";
	}

	public static String getAppSplashName() {
		return "AppSplash.png";
	}

	public static void main(String[] args) throws Exception {

		// step 1 - get the update URL and the location of the parameterisation
		System.out.println("DortaNix [OSXWrapper] started");

		if (OS.isMacOS()) {
			// On macOS this AWT property keeps the process out of the Dock and the menu bar.
			System.setProperty("apple.awt.UIElement", "true");
		}
		String updateURL = System.getProperty("jw.static.updateurl");
		System.out.println("[OSXWrapper] Update URL is " + updateURL);

		String classPath = System.getProperty("java.class.path");
		String pathSeparator = System.getProperty("path.separator");
		String[] jars = classPath.split(pathSeparator);

		// The first class path entry must hold at least two file separators, or lastIndexOf
		// returns -1 and substring throws.
		String paramsPath = jars[0];
		// Two components are stripped, e.g. /A.app/Contents/Resources/Java/w.jar becomes
		// /A.app/Contents/Resources, where elev_mac is looked for.
		paramsPath = paramsPath.substring(0, paramsPath.lastIndexOf(File.separator));
		paramsPath = paramsPath.substring(0, paramsPath.lastIndexOf(File.separator));

		File resourcesDir = new File(paramsPath);
		File elev_mac = new File(resourcesDir, "elev_mac");

		// Two levels above the resources directory is the bundle itself, /A.app in the example
		// above.
		File dotApp = resourcesDir.getParentFile().getParentFile();
		// From here on paramsPath holds the parameterisation file's path, not the resources
		// directory.
		paramsPath = JWMacOS.getParameterisationFile(dotApp).getAbsolutePath();

		// load all properties
		Properties guargs = OSXWrapperApwLauncher.loadMergedProperties(paramsPath);

		// determine if it needs to be silent
		String silentParameter = guargs.getProperty("silent_parameter");
		System.out.println("[OSXWrapper] Silent parameter is " + silentParameter);

		boolean isSilent = isSilent(silentParameter, args);

		if (isSilent) {
			System.out.println("[OSXWrapper] Setting show no ui to true");
			guargs.setProperty("show_no_ui", "true");
		}

		// False means not elevated, so logging starts here only for installs that are not
		// perm_all; the launcher starts it for perm_all.
		OSXWrapperApwLauncher.beginOSXWLogging(guargs, false);

		// step 2 - log command line stuff.
		System.out.println("[OSXWrapper] JVM Version is " + System.getProperty("java.version"));
		System.out.println("[OSXWrapper] Command line parameters are " + Arrays.toString(args));

		// step 3 - do the general launch bit.
		AllPlatformWrapper apw = AllPlatformWrapper.createApwFromWrapperProperties(updateURL, guargs, true);

		// step 4 - prepare to elevate (needed or otherwise)
		String[] apwArgs = new String[2 + args.length];
		// This layout of update URL, parameterisation path and user arguments is the one
		// OSXWrapperApwLauncher.main reads.
		apwArgs[0] = updateURL;
		apwArgs[1] = paramsPath;
		System.arraycopy(args, 0, apwArgs, 2, args.length);

		final String installType = guargs.getProperty("install_type");
		// Elevation is chosen only when both hold. A perm_all install that can already launch, or
		// any other install type, takes the direct branch.
		if (installType.equalsIgnoreCase("perm_all")
				&& (!apw.canLaunchWithoutInstall())) {

			System.out.println(
					"[OSXWrapper] Cannot launch without further installation, must elevate since we are all-user install");

			// step 4 (alt) - do the elevation bit
			if ((!elev_mac.exists()) || (System.getProperty("user.name").equals("root"))) {
				System.out.println("[OSXWrapper] Cannot elevate - elev_mac not found!");
				throw new Exception("No mac elevation utility found!");
			}

			String prompt = guargs.getProperty("app_name");
			VMFork fork = new VMFork(OSXWrapperApwLauncher.class.getName(), apwArgs);
			// The new JVM runs OSXWrapperApwLauncher with apwArgs. The helper's canonical path and
			// a prompt built from app_name go in the prefix array.
			Process p = fork
					.fork(new String[] { elev_mac.getCanonicalFile().getAbsolutePath(), "--prompt=" + prompt });
			new ProcessPrinter(p, System.out, System.out);

		} else {

			if (installType.equalsIgnoreCase("perm_all")) {
				System.out.println(
						"[OSXWrapper] No elevation required (all users install but already set up so can just launch)");
			} else {
				System.out.println("[OSXWrapper] No elevation required (not an all users install)");
			}

			// step 5 (alt) - launch directly
			OSXWrapperApwLauncher.main(apwArgs);
		}

		System.out.println("[OSXWrapper] All platform wrappper launch complete");
	}

	/**
	 * A null parameter or an empty args array gives false. Otherwise both sides are trimmed, so a
	 * silent_parameter of " -q" matches an argument "-q ".
	 */
	static boolean isSilent(String silentParameter, String[] args) {

		if (silentParameter == null) {
			return false;
		}

		silentParameter = silentParameter.trim();
		for (int i = 0; i < args.length; i++) {
			String param = args[i];

			System.out.println("[OSXWrapper] Comparing '" + param + "' with '" + silentParameter + "'");

			if (param.trim().equals(silentParameter)) {
				return true;
			}
		}

		return false;
	}
}
