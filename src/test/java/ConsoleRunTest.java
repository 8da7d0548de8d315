/*
 * Runs FUpgrade's console mode (gui=no) in a separate JVM against the device process of TestRig
 * and checks the printed output. The cases are a full serial upgrade, a missing file argument, a
 * bad port choice and damaged .ugd files. console starts the process, answers its port menu once
 * and returns the whole log.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ConsoleRunTest {
	/**
	 * Matches a menu line such as "3. ttyFW0" and captures its number, which is the answer that
	 * picks the socat link.
	 */
	static final Pattern CHOICE = Pattern.compile("(\\d+)\\. " + TestRig.SERIAL_PORT + "\n");

	/**
	 * Runs FUpgrade in a JVM of its own and answers its port question with the given answer, or
	 * else with the stand-in's port.
	 */
	static String console(TestRig rig, String answer, String... args) throws Exception {
		File log = new File(rig.dir, "console.log");
		String[] command = {TestRig.JAVA, "-cp", System.getProperty("java.class.path"), "FUpgrade"};
		String[] all = new String[command.length + args.length];
		System.arraycopy(command, 0, all, 0, command.length);
		System.arraycopy(args, 0, all, command.length, args.length);
		Process p = rig.start(new ProcessBuilder(all).redirectOutput(log));
		boolean answered = false;
		long end = System.currentTimeMillis() + 120000;
		// Polls every 100 ms until the process exits. The menu is answered only once, and after
		// 120 s the test fails, showing the log so far.
		while (!p.waitFor(100, TimeUnit.MILLISECONDS)) {
			Matcher m = CHOICE.matcher(TestRig.read(log));
			if (!answered && m.find()) {
				OutputStream in = p.getOutputStream();
				in.write((answer != null ? answer : m.group(1) + "\n").getBytes());
				in.flush();
				answered = true;
			}
			if (System.currentTimeMillis() > end)
				fail("the console run did not end:\n" + TestRig.read(log));
		}
		return TestRig.read(log);
	}

	@Test
	public void serialUpgradeSendsEveryItem() throws Exception {
		try (TestRig rig = new TestRig(true)) {
			String out = console(rig, null, "gui=no", "file=" + rig.ugd);
			// Item 1 holds 300 bytes, sent in 128-byte blocks: 128/300 gives 42%, 256/300 gives
			// 85%, then 100%. Item 2 holds 200 bytes, so 128/200 gives 64%.
			assertTrue(out, out.contains("42%\n85%\n100%\n"));
			assertTrue(out, out.contains("64%\n100%\n"));
			assertTrue(out, out.contains("Upgrade finished successfully!\nSwitch off and switch on device\n"));
			rig.checkImages();
		}
	}

	@Test
	public void noFileArgumentEndsAtOnce() throws Exception {
		try (TestRig rig = new TestRig(false)) {
			String out = console(rig, null, "gui=no");
			assertTrue(out, out.contains("Enter argument: file='filename'"));
		}
	}

	@Test
	public void portChoiceOutsideTheListEnds() throws Exception {
		try (TestRig rig = new TestRig(true)) {
			// An empty line is no number from the list.
			String out = console(rig, "\n", "gui=no", "file=" + rig.ugd);
			assertTrue(out, out.contains("Choose serial port:Wrong value!\n"));
		}
	}

	/** A file cut inside an item is no success, and one holding another class ends the run. */
	@Test
	public void unreadableFileIsNoSuccess() throws Exception {
		try (TestRig rig = new TestRig(true)) {
			byte[] whole = Files.readAllBytes(rig.ugd.toPath());
			// Dropping the last 50 bytes cuts the second item short.
			Files.write(rig.ugd.toPath(), Arrays.copyOf(whole, whole.length - 50));
			String out = console(rig, null, "gui=no", "file=" + rig.ugd);
			assertTrue(out, out.contains("Upgrade interrupted\n"));
			assertFalse(out, out.contains("successfully"));
		}
		try (TestRig rig = new TestRig(true)) {
			try (ObjectOutputStream file = new ObjectOutputStream(new FileOutputStream(rig.ugd))) {
				file.writeObject(new IPfield("10.0.0.1"));
			}
			String out = console(rig, null, "gui=no", "file=" + rig.ugd);
			// IPfield can be serialized as a JTextField, yet reading it back is refused by its
			// class name.
			assertTrue(out, out.contains("java.lang.ClassNotFoundException: IPfield\n"));
		}
	}
}
