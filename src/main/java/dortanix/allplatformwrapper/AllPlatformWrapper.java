/*
 * Installs and starts an app whose settings come from a Properties object. The constructor derives
 * the master folder from app_name and install_type, and the jar path inside that folder.
 * prepareForLaunch downloads updateURL/app_name.jar into the folder only when the jar is absent,
 * showing a small window meanwhile unless show_no_ui or a headless JVM rules it out. launchNow
 * then runs the jar in a child JVM, and it does not check for the jar itself.
 */
package dortanix.allplatformwrapper;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Installs the app's jar from the update URL into its master folder and launches it.
 */
public class AllPlatformWrapper {

	private final String updateURL;
	private final Properties props;
	private final String appName;
	private final File master;
	private final File appJar;

	private AllPlatformWrapper(String updateURL, Properties props) {
		this.updateURL = updateURL;
		this.props = props;
		appName = props.getProperty("app_name");
		// Only install_type perm_all, in any letter case, picks the all-users folder; any other
		// value or none picks the per-user one. A missing app_name makes the File constructor in
		// getStandardMasterFolder throw NullPointerException.
		master = getStandardMasterFolder(appName, "perm_all".equalsIgnoreCase(props.getProperty("install_type")));
		appJar = new File(master, appName + ".jar");
	}

	public static File getStandardMasterFolder(String appName, boolean allUsers) {
		File support = allUsers ? new File("/Library/Application Support")
				: new File(System.getProperty("user.home"), "Library/Application Support");
		return new File(support, appName);
	}

	// The last argument selects nothing here.
	public static AllPlatformWrapper createApwFromWrapperProperties(String updateURL, Properties props,
			boolean fromWrapper) {
		return new AllPlatformWrapper(updateURL, props);
	}

	public boolean canLaunchWithoutInstall() {
		return appJar.exists();
	}

	public void prepareForLaunch() throws IOException {
		if (canLaunchWithoutInstall()) {
			return;
		}

		JWindow window = null;
		if (!"true".equals(props.getProperty("show_no_ui")) && !GraphicsEnvironment.isHeadless()) {
			window = new JWindow();
			window.add(new JLabel("Installing " + appName + "...", SwingConstants.CENTER));
			window.setSize(300, 80);
			window.setLocationRelativeTo(null);
			window.setVisible(true);
		}

		try {
			// The URL is built by plain concatenation, so updateURL file:/tmp/upd and app_name Foo
			// give file:/tmp/upd/Foo.jar.
			URL url = new URL(updateURL + "/" + appName + ".jar");
			System.out.println("[AllPlatformWrapper] Installing " + url + " to " + appJar);
			master.mkdirs();
			try (InputStream in = url.openStream()) {
				Files.copy(in, appJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// Runs whether or not the download fails, so the window never outlives this call.
			if (window != null) {
				window.dispose();
			}
		}
	}

	// Starts the app with this same Java (jre_name "-") and returns.
	public void launchNow(String[] args) throws IOException {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getAbsolutePath(), "-jar",
				appJar.getAbsolutePath()));
		cmd.addAll(Arrays.asList(args));
		System.out.println("[AllPlatformWrapper] Launching " + cmd);
		new ProcessBuilder(cmd).inheritIO().start();
	}
}
