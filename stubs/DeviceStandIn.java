// Stand-in for the device that FUpgrade upgrades (the device itself is not here). It speaks the
// device's side of what FUpgrade and Upload send, on 127.0.0.1:PORT, one connection at a time,
// and writes every image it receives by XMODEM-CRC to OUTDIR/image-K.bin.
// Run: java stubs/DeviceStandIn.java PORT OUTDIR
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DeviceStandIn {
	static final int SOH = 0x01, EOT = 0x04, ACK = 0x06, NAK = 0x15, ETB = 0x17, CR = 13;

	static File outDir;
	static int images = 0;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		outDir = new File(args[1]);
		outDir.mkdirs();
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("Device stand-in listening on 127.0.0.1:" + port);
			while (true) {
				try (Socket socket = server.accept()) {
					serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
				} catch (IOException e) {
					System.out.println(e);
				}
			}
		}
	}

	static void serve(DataInputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		int lastBlock = 0;
		int b;
		while ((b = in.read()) != -1) {
			if (b == SOH) {
				byte[] block = new byte[132];
				in.readFully(block);
				int number = block[0] & 0xFF;
				int crc = ((block[130] & 0xFF) << 8) | (block[131] & 0xFF);
				boolean good = number + (block[1] & 0xFF) == 255 && crc16(block, 2, 128) == crc;
				if (good && number == ((lastBlock + 1) & 0xFF)) {
					image.write(block, 2, 128);
					lastBlock = number;
					out.write(ACK);
				} else {
					out.write(good && number == lastBlock ? ACK : NAK);
				}
			} else if (b == EOT) {
				out.write(ACK);
				File file = new File(outDir, "image-" + (++images) + ".bin");
				try (FileOutputStream f = new FileOutputStream(file)) {
					image.writeTo(f);
				}
				System.out.println(file.getPath() + " " + image.size() + " bytes");
			} else if (b == 'Y') {
				// The local command: its fourth byte n gives the length, n + 7 bytes in all.
				byte[] request = new byte[3];
				in.readFully(request);
				in.readFully(new byte[(request[2] & 0xFF) + 3]);
				byte[] reply = {'[', request[0], 0x00, 0x00, 0, 0, ']'};
				int crc = crc16(reply, 0, 4);
				reply[4] = (byte)(crc >> 8);
				reply[5] = (byte)crc;
				out.write(reply);
			} else if (b != ETB) {
				StringBuilder line = new StringBuilder();
				for (; b != CR; b = in.readUnsignedByte())
					line.append((char)b);
				String text = line.toString();
				if (text.equals("?")) {
					out.write(">>>".getBytes());
				} else if (!text.startsWith("S") && !text.startsWith("X")) {
					// An item's command: a new image begins.
					image.reset();
					lastBlock = 0;
					out.write('C');
				}
			}
			out.flush();
		}
	}

	// CRC-16/XMODEM: polynomial 0x1021, start value 0.
	static int crc16(byte[] buf, int from, int length) {
		int crc = 0;
		for (int i = from; i < from + length; i++) {
			crc ^= (buf[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			crc &= 0xFFFF;
		}
		return crc;
	}
}
