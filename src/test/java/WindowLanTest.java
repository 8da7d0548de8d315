/*
 * Runs the window mode over the LAN against DeviceStandIn. setUp connects to its port, picks the
 * rig's .ugd and presses Start. Each test then awaits the result text, either after a full run
 * with the images checked or after Cancel.
 */
import static org.junit.Assert.*;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WindowLanTest {
	TestRig rig;
	FUpgrade panel;

	@Before
	public void setUp() throws Exception {
		rig = new TestRig(false);
		panel = TestRig.openWindow();
		TestRig.click(panel.socket);
		TestRig.onEdt(() -> {
			panel.fAddress.setText("127.0.0.1");
			panel.fDstPort.setValue(rig.port);
		});
		TestRig.click(panel.reconnectButton);
		TestRig.waitFor("the LAN link", () -> panel.socketStatus.getText() == "Status <OK>");
		TestRig.click(panel.next1);
		TestRig.chooseFile(panel, rig.ugd);
		TestRig.click(panel.next2);
		TestRig.click(panel.start);
	}

	@After
	public void tearDown() {
		rig.close();
	}

	@Test
	public void lanUpgradeSendsEveryItem() throws Exception {
		TestRig.waitFor("the end", () -> panel.info.getText() == "Upgrade finished successfully!");
		rig.checkImages();
	}

	@Test
	public void cancelInterruptsTheUpgrade() throws Exception {
		TestRig.waitFor("the progress window", () -> TestRig.find(JButton.class, "Cancel") != null);
		// Cancel sets ExceptionMessage.canceled, so the progress window closes and reports Cancel
		// instead of OK.
		TestRig.click(TestRig.find(JButton.class, "Cancel"));
		TestRig.waitFor("the end", () -> panel.info.getText() == "Upgrade interrupted");
	}
}
