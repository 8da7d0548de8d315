/*
 * Drives the window mode over the socat serial link: it picks ttyFW0, waits until RS232IF has
 * opened it, chooses the .ugd and awaits success and the written images.
 */
import org.junit.Test;

import com.fazecast.jSerialComm.SerialPort;

public class WindowSerialTest {

	@Test
	public void deviceAnswerStartsTheUpgrade() throws Exception {
		// The stand-in's port must be there before FUpgrade lists the ports.
		try (TestRig rig = new TestRig(true)) {
			final FUpgrade panel = TestRig.openWindow();
			TestRig.click(panel.rs232);
			// The wait below checks that the open port is the one selected.
			TestRig.onEdt(() -> panel.ports.setSelectedItem(TestRig.SERIAL_PORT));
			TestRig.waitFor("the serial link", () -> {
				SerialPort port = RS232IF.serialPort;
				return port != null && port.getSystemPortName().equals(TestRig.SERIAL_PORT);
			});
			TestRig.click(panel.next1);
			TestRig.chooseFile(panel, rig.ugd);
			TestRig.click(panel.next2);
			TestRig.waitFor("the end", () -> panel.info.getText() == "Upgrade finished successfully!");
			rig.checkImages();
		}
	}
}
