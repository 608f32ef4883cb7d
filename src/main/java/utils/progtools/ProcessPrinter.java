package utils.progtools;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Copies a process's stdout and stderr to the given streams until they end.
 */
public class ProcessPrinter {

	public ProcessPrinter(Process p, PrintStream out, PrintStream err) {
		print(p.getInputStream(), out);
		print(p.getErrorStream(), err);
	}

	private static void print(InputStream in, PrintStream out) {
		// One thread per stream, so a full stderr pipe cannot stall reading stdout, or the
		// process.
		new Thread(() -> {
			try {
				in.transferTo(out);
			} catch (IOException e) {
				out.println("[ProcessPrinter] " + e);
			}
			out.flush();
		}).start();
	}
}
