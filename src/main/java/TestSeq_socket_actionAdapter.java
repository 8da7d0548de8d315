/*
 * Forwards each action event unchanged to socket_actionPerformed of the FUpgrade panel given to
 * the constructor.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TestSeq_socket_actionAdapter implements ActionListener {
	private FUpgrade adaptee;
	TestSeq_socket_actionAdapter(FUpgrade adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.socket_actionPerformed(e);
	}
}
