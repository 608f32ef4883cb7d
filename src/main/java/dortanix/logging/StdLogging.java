package dortanix.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.LocalDate;

/**
 * Copies all that System.out and System.err print into a log file in the master folder's logs.
 */
public class StdLogging {

	// Written anew at each launch.
	public static void startDebugLogging(File master, String name) {
		tee(new File(master, "logs/" + name + "-debug.log"), false);
	}

	// Appended across launches.
	public static void startLogging(File master, String name) {
		tee(new File(master, "logs/" + name + ".log"), true);
	}

	// True when until (yyyy-MM-dd) is a day after today.
	public static boolean beforeDebugLogUntil(String until) {
		// A date equal to today gives false; a malformed one throws DateTimeParseException.
		return until != null && LocalDate.parse(until.trim()).isAfter(LocalDate.now());
	}

	private static void tee(File log, boolean append) {
		try {
			// Each call wraps the current streams, so calling both start methods writes every line
			// to both logs.
			log.getParentFile().mkdirs();
			OutputStream file = new FileOutputStream(log, append);
			System.setOut(new PrintStream(new Tee(System.out, file), true));
			System.setErr(new PrintStream(new Tee(System.err, file), true));
			System.out.println("[StdLogging] Logging to " + log);
		} catch (IOException e) {
			System.out.println("[StdLogging] Cannot log to " + log + ": " + e);
		}
	}

	/**
	 * Writes go to a, then b; an exception from a means b never gets that write.
	 */
	private static class Tee extends OutputStream {
		private final OutputStream a, b;

		Tee(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public void write(int c) throws IOException {
			a.write(c);
			b.write(c);
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			a.write(buf, off, len);
			b.write(buf, off, len);
		}

		@Override
		public void flush() throws IOException {
			a.flush();
			b.flush();
		}
	}
}
