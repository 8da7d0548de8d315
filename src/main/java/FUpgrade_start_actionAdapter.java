/*
 * Forwards each action event unchanged to start_actionPerformed of the FUpgrade panel given to the
 * constructor.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FUpgrade_start_actionAdapter implements ActionListener {
	private FUpgrade adaptee;
	FUpgrade_start_actionAdapter(FUpgrade adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.start_actionPerformed(e);
	}
}
