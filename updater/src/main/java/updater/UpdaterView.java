/*
 * Swing window for the updater: a read-only text area in a scroll pane sits above a progress bar
 * that paints its text and starts out indeterminate. The fields are public so callers can append
 * log text and set progress directly, and closing the window exits the JVM.
 */
package updater;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class UpdaterView extends JFrame 
{
	private static final long serialVersionUID = 1L;
	
	public JTextArea textArea;
	public JProgressBar progressBar;
	
	public UpdaterView() 
	{
		super("WakeUp Updater");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		textArea = new JTextArea();
		textArea.setEditable(false);
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		setIndeterminate(true);
		getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		getContentPane().add(progressBar, BorderLayout.SOUTH);
		setSize(450, 300);
		setLocationRelativeTo(null);
	}
	
	public void setIndeterminate(boolean indeterminate) 
	{
		progressBar.setIndeterminate(indeterminate);
	}
}
