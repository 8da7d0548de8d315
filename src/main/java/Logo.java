import javax.swing.ImageIcon;

/**
 * The window's icon, from the resource logo.png.
 */
public class Logo {
	static ImageIcon getLogo() {
		return new ImageIcon(Logo.class.getResource("logo.png"));
	}
}
