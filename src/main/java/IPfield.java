import javax.swing.JTextField;

/**
 * The IP address field of the window.
 */
public class IPfield extends JTextField {
	public IPfield(String text) {
		super(text, 15);
	}
}
