/**
 * The link to the device, over a serial port or a socket. A receiving thread adds every byte that
 * arrives to receivedAnswer while another thread sends and reads the count.
 */
public abstract class AnyCommunication {
	public final byte[] receivedAnswer = new byte[4096];
	private int numOfReceivedBytes = 0;

	public synchronized int getNumOfReceivedBytes() {
		return numOfReceivedBytes;
	}

	public synchronized void setNumOfReceivedBytes(int num) {
		numOfReceivedBytes = num;
	}

	public synchronized byte[] getReceivedAnswer() {
		return receivedAnswer;
	}

	// Bytes past the end of receivedAnswer are dropped until the count is set back to 0.
	synchronized void received(byte[] buf, int length) {
		for (int i = 0; i < length && numOfReceivedBytes < receivedAnswer.length; i++)
			receivedAnswer[numOfReceivedBytes++] = buf[i];
	}

	public void send(int b) {
		sendArray(new byte[] {(byte)b}, 1);
	}

	public abstract void sendArray(byte[] buf, int length);
}
