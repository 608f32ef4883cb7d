package utils.vm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a main class in a new JVM with this JVM's Java and class path.
 */
public class VMFork {

	private final String mainClass;
	private final String[] args;

	public VMFork(String mainClass, String[] args) {
		this.mainClass = mainClass;
		this.args = args;
	}

	// The prefix (e.g. an elevation utility and its options) runs the new JVM.
	public Process fork(String[] prefix) throws IOException {
		// An empty prefix runs java directly.
		List<String> cmd = new ArrayList<>(Arrays.asList(prefix));
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		System.out.println("[VMFork] Starting " + cmd);
		// Output stays piped, so a caller should drain it, as ProcessPrinter does, or the child
		// can block on a full pipe.
		return new ProcessBuilder(cmd).start();
	}
}
