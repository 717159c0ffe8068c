/*
 * Starts the app through Main.main on a free port taken from the user preferences, finds its
 * SystemTrayFrame among the open frames, and checks the label reports that port. It then types a
 * password and a second port and clicks save on the Swing thread, and checks the stored password,
 * the authenticator and the new port. The second test runs Main with "uninstall" in a child JVM
 * that shares this JVM's preferences root, and checks the stored preferences file no longer
 * contains the username.
 */
package zaltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.Test;

// Z1, Z9, Z3: the window as Main starts it, under Xvfb with a tray
public class SystemTrayFrameTest 
{
	/**
	 * Binding port 0 lets the OS choose an unused port; the number is returned after the socket is
	 * released.
	 */
	private static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}
	
	@Test
	public void saveStoresPasswordAndMovesServer() throws Exception
	{
		Preferences prefs = SystemTrayFrame.getPrefs(false);
		prefs.putInt("port", freePort());
		Main.main(new String[0]);
		SystemTrayFrame frame = null;
		// If Main opened no SystemTrayFrame, frame stays null and the next line throws.
		for (Frame f : Frame.getFrames())
			if (f instanceof SystemTrayFrame)
				frame = (SystemTrayFrame) f;
		assertEquals("Server up on port " + prefs.getInt("port", 0), frame.stateLabel.getText());
		
		int port = freePort();
		SystemTrayFrame window = frame;
		// invokeAndWait blocks until the edits and click have run on the event thread, so the
		// checks below see the finished save.
		SwingUtilities.invokeAndWait(() -> {
			window.passwordField.setText("newsecret");
			window.portField.setText("" + port);
			window.saveButton.doClick();
		});
		// salted: hashing the same password again gives another value
		assertNotEquals(SshServerPasswordAuthenticator.hashPassword("newsecret"), prefs.get("password", null));
		assertTrue(new SshServerPasswordAuthenticator().authenticate(SshServerPasswordAuthenticator.getUsername(), "newsecret", null));
		assertEquals(9, prefs.getInt("l", 0));
		assertEquals("Server up on port " + port, frame.stateLabel.getText());
		// The connection succeeds only if the server now listens on the new port.
		new Socket("127.0.0.1", port).close();
	}
	
	@Test
	public void uninstallRemovesStoredSettings() throws Exception
	{
		Preferences prefs = SystemTrayFrame.getPrefs(false);
		prefs.put("username", "someone");
		prefs.flush();
		// Passing the same class path and preferences root makes the child process act on the
		// files this test just flushed.
		Process uninstall = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), "zaltetia.Main", "uninstall").inheritIO().start();
		assertEquals(0, uninstall.waitFor());
		// this JVM's preferences cache would not see another process's change: read the stored file
		File stored = new File(System.getProperty("java.util.prefs.userRoot"), ".java/.userPrefs/zaltetia/prefs.xml");
		assertFalse(new String(Files.readAllBytes(stored.toPath())).contains("username"));
	}
}
