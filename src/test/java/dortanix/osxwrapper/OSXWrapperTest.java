/*
 * Runs the macOS wrapper end to end against a fake bundle in a temporary folder. setUp points
 * user.home, java.class.path and jw.static.updateurl there, so installs, logs and the update
 * source stay inside it. It also builds an update jar whose main class is App, and a launch shows
 * up as App's output file. await polls for that file because the app runs in another process.
 * tearDown restores the global properties and streams, then deletes the temporary and all-users
 * folders.
 */
package dortanix.osxwrapper;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.jar.*;

import org.junit.*;

public class OSXWrapperTest {

	// The wrapped app: writes its arguments to the file named by its first one.
	public static class App {
		public static void main(String[] args) throws IOException {
			// args[0] is the output path, so a launch with -s writes that path, a space and -s.
			Files.writeString(Paths.get(args[0]), String.join(" ", args));
		}
	}

	/**
	 * Cloned before setUp changes the global properties, so tearDown can put them all back.
	 */
	private final Properties saved = (Properties) System.getProperties().clone();
	private final PrintStream out = System.out, err = System.err;
	/**
	 * The time suffix gives each test its own app name, so no earlier install is found, including
	 * one under the real /Library.
	 */
	private final String app = "OSXWrapperTest" + System.nanoTime();
	private final File allUsers = new File("/Library/Application Support/" + app);
	private File tmp, resources, params, done;

	@Before
	public void setUp() throws IOException {
		tmp = Files.createTempDirectory("osxwrapper").toFile();
		resources = new File(tmp, "My.app/Contents/Resources");
		resources.mkdirs();
		params = new File(resources, "dortanix_params");
		done = new File(tmp, "args");
		File upd = new File(tmp, "upd");
		upd.mkdirs();
		// The app's jar holds only a manifest that points at the test classes.
		Manifest m = new Manifest();
		Attributes a = m.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.put(Attributes.Name.MAIN_CLASS, App.class.getName());
		// The Class-Path entry is the test classes' location, which lets java -jar on this
		// manifest-only jar find App.
		a.put(Attributes.Name.CLASS_PATH, App.class.getProtectionDomain().getCodeSource().getLocation().toString());
		new JarOutputStream(new FileOutputStream(new File(upd, app + ".jar")), m).close();
		// The first class path entry locates the bundle; the rest keeps a forked JVM working.
		System.setProperty("java.class.path",
				resources + "/lib/osxwrapper.jar" + File.pathSeparator + System.getProperty("java.class.path"));
		// Moves the per-user master folder to tmp/Library/Application Support/app.
		System.setProperty("user.home", tmp.getPath());
		System.setProperty("user.name", "tester");
		System.setProperty("jw.static.updateurl", "file:" + upd);
	}

	@After
	public void tearDown() throws IOException {
		System.setProperties(saved);
		System.setOut(out);
		System.setErr(err);
		for (File dir : new File[] { tmp, allUsers }) {
			if (dir.exists()) {
				// Reverse order deletes children before their folders, since File.delete removes
				// only empty folders.
				Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		// Only empty folders go, so a real /Library stays.
		allUsers.getParentFile().delete();
		allUsers.getParentFile().getParentFile().delete();
	}

	// A silent per-user install launches the app, then a launch needs no install.
	@Test
	public void perUserInstallThenLaunchWithoutInstall() throws Exception {
		params("silent_parameter=-s");
		OSXWrapper.main(new String[] { done.getPath(), "-s" });
		await(done::exists);
		assertEquals(done + " -s", Files.readString(done.toPath()));
		// There is no debug_logging setting here, yet the debug log is expected, as
		// fullLogOnlyWhenAsked also asserts.
		String log = Files.readString(Paths.get(tmp.getPath(), "Library/Application Support", app, "logs/OSXWrapper-debug.log"));
		assertTrue(log.contains("[OSXWrapperApwLauncher] Setting show no ui to true"));

		done.delete();
		// With the update jar gone, the second launch can only use the jar already installed.
		new File(tmp, "upd/" + app + ".jar").delete();
		OSXWrapper.main(new String[] { done.getPath() });
		await(done::exists);
	}

	// An all-users install elevates through elev_mac into a new JVM.
	@Test
	public void allUsersInstallElevates() throws Exception {
		params("install_type=perm_all");
		File elev = new File(resources, "elev_mac");
		// The path is relative to the working directory, so the test must run from the project
		// root.
		Files.copy(Paths.get("stubs/elev_mac"), elev.toPath());
		elev.setExecutable(true);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		OSXWrapper.main(new String[] { done.getPath() });
		await(done::exists);
		// The launch message is expected on this JVM's captured stdout.
		await(() -> printed.toString().contains("[AllPlatformWrapper] Launching"));
		assertTrue(new File(allUsers, app + ".jar").exists());
	}

	// No elevation without elev_mac, nor as root.
	@Test
	public void allUsersInstallCannotElevate() throws Exception {
		params("install_type=perm_all");
		Exception e = assertThrows(Exception.class, () -> OSXWrapper.main(new String[0]));
		assertEquals("No mac elevation utility found!", e.getMessage());
		new File(resources, "elev_mac").createNewFile();
		System.setProperty("user.name", "root");
		e = assertThrows(Exception.class, () -> OSXWrapper.main(new String[0]));
		assertEquals("No mac elevation utility found!", e.getMessage());
	}

	// debug_logging, or a debug_logging_until after today, adds the full log.
	@Test
	public void fullLogOnlyWhenAsked() throws Exception {
		File logs = new File(tmp, "Library/Application Support/" + app + "/logs");
		// Today is not after today, so only the third case leaves beforeDebugLogUntil false.
		String[] settings = { "debug_logging=", "debug_logging_until=" + LocalDate.now().plusDays(1),
				"debug_logging_until=" + LocalDate.now() };
		for (int i = 0; i < settings.length; i++) {
			params(settings[i]);
			OSXWrapperApwLauncher.beginOSXWLogging(OSXWrapperApwLauncher.loadMergedProperties(params.getPath()), false);
			assertTrue(new File(logs, "OSXWrapper-debug.log").exists());
			// delete returns true only if the full log existed, which is expected for the first
			// two cases; it also clears the log for the next case.
			assertEquals(settings[i], i < 2, new File(logs, "OSXWrapper.log").delete());
		}
	}

	// The bundle's properties win over the static ones, which fill the rest.
	@Test
	public void mergedProperties() throws Exception {
		params("install_type=perm_all");
		Properties p = OSXWrapperApwLauncher.loadMergedProperties(params.getPath());
		assertEquals("perm_all", p.getProperty("install_type"));
		assertEquals("-", p.getProperty("jre_name"));
		assertEquals(params.getPath(), p.getProperty("launched_from_dynprops"));
		// With no bundle file, install_type is expected to come from the static properties as
		// perm_user.
		assertEquals("perm_user", OSXWrapperApwLauncher.loadMergedProperties(tmp + "/none").getProperty("install_type"));
	}

	private void params(String line) throws IOException {
		// Overwrites the whole file, so each call leaves app_name plus only the given line.
		Files.writeString(params.toPath(), "app_name=" + app + "\n" + line + "\n");
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 tries 100 ms apart, about 30 seconds, before the final assert fails the test.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
