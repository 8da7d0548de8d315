/*
 * Forwards each action event unchanged to rs232_actionPerformed of the FUpgrade panel given to the
 * constructor.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TestSeq_rs232_actionAdapter implements ActionListener {
	private FUpgrade adaptee;
	TestSeq_rs232_actionAdapter(FUpgrade adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.rs232_actionPerformed(e);
	}
}
