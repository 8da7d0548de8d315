/*
 * Sets up one test's world and tears it down. It reserves a free TCP port, runs DeviceStandIn on
 * it with images under dir/out, adds for serial runs a socat pty at /dev/ttyFW0 bridged to that
 * port, and writes a two-item .ugd. Each process started through start is killed by close, so
 * every rig must be closed. Static helpers poll conditions, drive Swing on the event thread and
 * find components in showing windows.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * What the job tests share: the device stand-in (behind socat for a serial link), a .ugd of two
 * items, and the steps of the window.
 */
class TestRig implements Closeable {
	static final String SERIAL_PORT = "ttyFW0";
	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	final File dir = Files.createTempDirectory("fupgrade").toFile();
	final File ugd = new File(dir, "firmware.ugd");
	final byte[][] data = {new byte[300], new byte[200]};
	final int port;
	final List<Process> processes = new ArrayList<Process>();

	TestRig(boolean serial) throws Exception {
		// Binding port 0 and closing the socket yields a port the system had free, which the
		// device process then binds.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		final File log = new File(dir, "device.log");
		start(new ProcessBuilder(JAVA, "stubs/DeviceStandIn.java", "" + port, dir + "/out").redirectOutput(log));
		waitFor("the device stand-in", () -> read(log).contains("listening"));
		if (serial) {
			final File link = new File("/dev/" + SERIAL_PORT);
			// Any link left from an earlier run is removed, so waiting for it to exist proves this
			// socat made it.
			Files.deleteIfExists(link.toPath());
			start(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "tcp:127.0.0.1:" + port));
			waitFor("socat's " + link, () -> link.exists());
		}
		// The fixed seed gives the same data on every run. Each PROG command is answered by the
		// device with C, the item's expected answer.
		Random random = new Random(7);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(ugd))) {
			for (int i = 0; i < data.length; i++) {
				random.nextBytes(data[i]);
				UpgradeItem item = new UpgradeItem();
				item.titleName = "Item " + (i + 1);
				item.command = "PROG" + (i + 1) + "\r";
				item.answer = "C";
				item.dataBuf = data[i];
				item.date = new Date();
				out.writeObject(item);
			}
		}
	}

	Process start(ProcessBuilder builder) throws Exception {
		Process p = builder.redirectErrorStream(true).start();
		processes.add(p);
		return p;
	}

	/** The device kept each item's data, padded with 0x1A to whole blocks. */
	void checkImages() throws Exception {
		for (int i = 0; i < data.length; i++) {
			// Images are padded to whole 128-byte blocks: 300 bytes become (300 + 127) / 128 * 128
			// = 384, and 200 become 256.
			final byte[] padded = Arrays.copyOf(data[i], (data[i].length + 127) / 128 * 128);
			Arrays.fill(padded, data[i].length, padded.length, (byte)0x1A);
			final File image = new File(dir, "out/image-" + (i + 1) + ".bin");
			// The device writes an image only after EOT, so its file is polled until it reaches
			// the padded length.
			waitFor(image.getName(), () -> image.length() == padded.length);
			assertArrayEquals(padded, Files.readAllBytes(image.toPath()));
		}
	}

	public void close() {
		for (Process p : processes)
			p.destroy();
	}

	static String read(File f) throws Exception {
		// A missing file reads as empty, so a log can be polled before its process creates it.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				fail("waited in vain for " + what);
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void click(final AbstractButton button) throws Exception {
		waitFor(button.getText(), () -> button.isShowing() && button.isEnabled());
		onEdt(() -> button.doClick());
	}

	/** Starts the window run and returns its panel. */
	static FUpgrade openWindow() throws Exception {
		// Resets the static state left by an earlier window run in the same JVM and disposes its
		// windows. frame is cleared so the wait below sees only the new frame.
		ExceptionMessage.canceled = false;
		ExceptionMessage.endlessDone = false;
		FUpgrade.firstPass = true;
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			FUpgrade.frame = null;
		});
		FUpgrade.main(new String[0]);
		waitFor("the window", () -> FUpgrade.frame != null && FUpgrade.frame.isShowing());
		assertNotNull(FUpgrade.frame.getIconImage());
		return FUpgrade.xmodemupload;
	}

	/** Picks the file in the panel's own file chooser. */
	static void chooseFile(FUpgrade panel, File file) throws Exception {
		// invokeLater lets the test thread go on to look for the chooser without waiting for the
		// click to be handled.
		SwingUtilities.invokeLater(() -> panel.getCfgButton.doClick());
		waitFor("the file chooser", () -> find(JFileChooser.class, null) != null);
		JFileChooser chooser = find(JFileChooser.class, null);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** The first showing component of that type, with that text where one is given. */
	static <T extends Component> T find(Class<T> type, String text) {
		for (Window w : Window.getWindows()) {
			T found = w.isShowing() ? find(w, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static <T extends Component> T find(Component c, Class<T> type, String text) {
		// When text is given, the type must be a kind of AbstractButton, since the component is
		// cast to one to read its label.
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton)c).getText())))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
