import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The LAN side: one TCP connection to hostName:socketDstPort, made off the event thread, and
 * muxSocket, the link that sends on it and collects what it receives. No address is set until the
 * user types one.
 */
public class SocketIF {
	static String hostName = "";
	static int socketDstPort = 0;
	static String socketStatus = "";
	static DisplaySocketStatus displayPanel;
	static Socket socket;

	static AnyCommunication muxSocket = new AnyCommunication() {
		public void sendArray(byte[] buf, int length) {
			Socket s = socket;
			if (s == null)
				return;
			try {
				s.getOutputStream().write(buf, 0, length);
			} catch (IOException e) {
				ExceptionMessage.msg(e.toString());
			}
		}
	};

	static void setDisplayPanel(DisplaySocketStatus panel) {
		displayPanel = panel;
	}

	static synchronized void itemStateChanged() {
		stopSocket();
		final String host = hostName;
		final int port = socketDstPort;
		if (host.length() == 0) {
			setStatus("Status <enter IP address>");
			return;
		}
		setStatus("Try " + host + ":" + port);
		new Thread() {
			public void run() {
				connect(host, port);
			}
		}.start();
	}

	private static void connect(String host, int port) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), 5000);
			InputStream in = s.getInputStream();
			synchronized (SocketIF.class) {
				socket = s;
			}
			setStatus("Status <OK>");
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1)
				muxSocket.received(buf, n);
		} catch (IOException e) {
			// A socket that stopSocket closed ends quietly.
			if (!s.isClosed())
				setStatus("Status <" + e.getMessage() + ">");
		}
	}

	static synchronized void stopSocket() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}

	private static void setStatus(String status) {
		socketStatus = status;
		if (displayPanel != null)
			displayPanel.setSocStatus(status);
	}
}
