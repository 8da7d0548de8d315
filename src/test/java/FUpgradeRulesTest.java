/*
 * Checks rules of FUpgrade and Upload directly: which classes openUpgradeFile lets a .ugd stream
 * yield, the layout of one XMODEM data block with its CRC, and the panel's byte widening and
 * configuration reply checks.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class FUpgradeRulesTest {

	static ObjectInputStream open(Object written) throws Exception {
		File f = File.createTempFile("rules", ".ugd");
		f.deleteOnExit();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(written);
		}
		// openUpgradeFile is private and static, so it is reached by reflection with a null
		// receiver.
		Method m = FUpgrade.class.getDeclaredMethod("openUpgradeFile", File.class);
		m.setAccessible(true);
		return (ObjectInputStream)m.invoke(null, f);
	}

	@Test
	public void upgradeFileLetsOnlyUpgradeItemsThrough() throws Exception {
		UpgradeItem item = new UpgradeItem();
		item.command = "PROG\r";
		item.dataBuf = new byte[] {1, 2, 3};
		UpgradeItem read = (UpgradeItem)open(item).readObject();
		assertEquals("PROG\r", read.command);
		assertArrayEquals(item.dataBuf, read.dataBuf);

		try {
			open(new IPfield("1.2.3.4")).readObject();
			fail("another class of the program was read");
		} catch (ClassNotFoundException e) {
			assertEquals("IPfield", e.getMessage());
		}
	}

	@Test
	public void blockFrameCarriesNumberComplementAndCrc() {
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// send writes straight into sent, and each sendArray answers with ACK (0x06) at once, so
		// sendDataCommand finds the expected ACK without a device.
		FUpgrade.anyCommunication = new AnyCommunication() {
			public void send(int b) {
				sent.write(b);
			}
			public void sendArray(byte[] buf, int length) {
				sent.write(buf, 0, length);
				received(new byte[] {0x06}, 1);
			}
		};
		Upload upload = new Upload(new byte[300], "PROG\r", "C", "t");
		// 0x31C3 is the CRC-16/XMODEM check value of the ASCII string 123456789.
		assertEquals(0x31C3, upload.checkSum("123456789".getBytes(), (short)9));

		byte[] msg = new byte[128];
		for (int i = 0; i < msg.length; i++) msg[i] = (byte)(i * 7);
		// Block 259 is framed with its low byte: 259 & 0xFF is 3, and its complement 255 - 3 is
		// 252.
		upload.packetNum = 256 + 3;
		assertTrue(upload.sendDataCommand(msg, new byte[] {0x06}));
		byte[] frame = sent.toByteArray();
		// 133 bytes: SOH, number, complement, 128 data bytes and the CRC, high byte first.
		assertEquals(133, frame.length);
		assertEquals(0x01, frame[0]);
		assertEquals(3, frame[1]);
		assertEquals((byte)252, frame[2]);
		for (int i = 0; i < 128; i++) assertEquals(msg[i], frame[i + 3]);
		int crc = upload.checkSum(msg, (short)128);
		assertEquals((byte)(crc >> 8), frame[131]);
		assertEquals((byte)crc, frame[132]);
	}

	@Test
	public void configurationReplyIsChecked() {
		FUpgrade panel = new FUpgrade();
		// B2S is expected to read a byte as unsigned: -1 gives 255 and -128 gives 128.
		assertEquals(255, panel.B2S((byte)-1));
		assertEquals(128, panel.B2S((byte)-128));
		assertEquals(5, panel.B2S((byte)5));

		assertTrue(panel.checkCorrectCfgAnswer(new short[] {'[', 1, 0, 0, 2, 3, ']'}, (short)7));
		assertFalse(panel.checkCorrectCfgAnswer(new short[] {'[', 1, 0, 0, 2, 3}, (short)6));
		assertFalse(panel.checkCorrectCfgAnswer(new short[] {'(', 1, 0, 0, 2, 3, ']'}, (short)7));
		assertFalse(panel.checkCorrectCfgAnswer(new short[] {'[', 1, 0xF6, 0, 2, 3, ']'}, (short)7));
		assertFalse(panel.checkCorrectCfgAnswer(new short[] {'[', 1, 0xF3, 0, 2, 3, ']'}, (short)7));
	}
}
