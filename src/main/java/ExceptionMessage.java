import javax.swing.JTextArea;

/**
 * Messages of the upload: in the window run they go to taskOutput, the text area of the progress
 * window; in the console run, where no instance is made, they are printed.
 */
public class ExceptionMessage {
	static JTextArea taskOutput;
	static volatile boolean canceled = false;
	static volatile boolean endlessDone = false;

	public ExceptionMessage() {
		taskOutput = new JTextArea(5, 30);
		taskOutput.setEditable(false);
	}

	static void msg(String message) {
		if (taskOutput == null)
			System.out.println(message);
		else
			taskOutput.append(message + "\n");
	}
}
