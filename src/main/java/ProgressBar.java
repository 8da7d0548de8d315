import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The progress window of the window run: it runs one task on a thread of its own and tells
 * whenDone "OK" when the task has ended, or another command after Cancel.
 */
public class ProgressBar {
	static JProgressBar progressBar;

	static void go(final NeedProgress task, final ActionListener whenDone) {
		final JFrame window = new JFrame(task.titleName());
		progressBar = new JProgressBar(0, task.progressLenght());
		progressBar.setStringPainted(true);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ExceptionMessage.canceled = true;
			}
		});
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		pane.add(progressBar);
		pane.add(new JScrollPane(ExceptionMessage.taskOutput));
		pane.add(cancel);
		window.setContentPane(pane);
		window.pack();
		window.setLocationRelativeTo(FUpgrade.frame);
		window.setVisible(true);

		final Thread worker = new Thread() {
			public void run() {
				task.start();
			}
		};
		worker.start();
		// Like the console loop: a failure that sets endlessDone keeps the window and its messages
		// until Cancel.
		new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String command;
				if (ExceptionMessage.canceled)
					command = "Cancel";
				else if (!worker.isAlive() && !ExceptionMessage.endlessDone)
					command = "OK";
				else
					return;
				((Timer)e.getSource()).stop();
				window.dispose();
				whenDone.actionPerformed(new ActionEvent(window, ActionEvent.ACTION_PERFORMED, command));
			}
		}).start();
	}

	static void incCurrent(final int n) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(progressBar.getValue() + n);
			}
		});
	}
}
