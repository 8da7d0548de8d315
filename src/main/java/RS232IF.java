/*
 * Holds the serial side in static state. The constructor records the baud and lists the system's
 * ports. itemStateChanged closes any open port, then opens ports[currentItem] with a listener that
 * feeds muxSerial. stopRS232 closes the port again. Status texts go to serialStatus and, once
 * setDisplayPanel has been called, to that panel.
 */
import java.util.ArrayList;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

/**
 * The serial side: the list of ports found, the one open port (8N1 at the current baud) and
 * muxSerial, the link that sends to it and collects what it receives.
 */
public class RS232IF {
	static int baud;
	static ArrayList<String> ports = new ArrayList<String>();
	static int currentItem = 0;
	static String serialStatus = "";
	static DisplayRS232Status displayPanel;
	static SerialPort serialPort;

	static AnyCommunication muxSerial = new AnyCommunication() {
		public void sendArray(byte[] buf, int length) {
			// Reads the field once, so a stopRS232 on another thread cannot null it between the
			// check and the write; with no port open, sending does nothing.
			SerialPort port = serialPort;
			if (port != null)
				port.writeBytes(buf, length);
		}
	};

	public RS232IF(int baud) {
		RS232IF.baud = baud;
		for (SerialPort port : SerialPort.getCommPorts())
			ports.add(port.getSystemPortName());
	}

	static void setDisplayPanel(DisplayRS232Status panel) {
		displayPanel = panel;
	}

	static synchronized void itemStateChanged() {
		stopRS232();
		// A currentItem of -1, or any index past the list, leaves no port open and reports it.
		if (currentItem < 0 || currentItem >= ports.size()) {
			setStatus("Status <no port>");
			return;
		}
		SerialPort port = SerialPort.getCommPort(ports.get(currentItem));
		port.setComPortParameters(baud, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		if (!port.openPort()) {
			setStatus("Status <cannot open " + ports.get(currentItem) + ">");
			return;
		}
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
			}
			public void serialEvent(SerialPortEvent event) {
				byte[] data = event.getReceivedData();
				muxSerial.received(data, data.length);
			}
		});
		serialPort = port;
		setStatus("Status <OK>");
	}

	static synchronized void stopRS232() {
		if (serialPort != null)
			serialPort.closePort();
		serialPort = null;
	}

	private static void setStatus(String status) {
		serialStatus = status;
		if (displayPanel != null)
			displayPanel.setRS232Status(status);
	}
}
