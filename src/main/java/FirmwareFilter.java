import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The file chooser shows folders and upgrade files (*.ugd) only.
 */
public class FirmwareFilter extends FileFilter {
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".ugd");
	}

	public String getDescription() {
		return "Firmware upgrade files (*.ugd)";
	}
}
