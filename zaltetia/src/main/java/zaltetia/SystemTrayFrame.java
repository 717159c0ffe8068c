/*
 * Settings window and tray icon for the WakeUp server, working in one of two modes. With a
 * ServerManager in this process it drives that server directly. With none, it controls the
 * ZalteTia Windows service through ServiceStatusWrapper and talks to it over the JGroups
 * "WakeUpCluster" channel, showing each state text the service broadcasts. Settings live in
 * Preferences, in the system node for service mode and the user node otherwise. setup must run
 * before setServerState, send or quit, because it creates the tray icon and the channel.
 */
package zaltetia;

import java.awt.AWTException;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;

import updater.Updater;

public class SystemTrayFrame extends JFrame 
{
	private static final long serialVersionUID = 1L;
	private static final String SERVICE = "ZalteTia";
	
	private ServerManager server;
	private boolean isService;
	private JChannel channel;
	private TrayIcon trayIcon;
	
	JLabel stateLabel = new JLabel();
	JTextField usernameField = new JTextField();
	JPasswordField passwordField = new JPasswordField();
	JTextField portField = new JTextField();
	JCheckBox hibernateBox = new JCheckBox("Hibernate");
	JButton saveButton = new JButton("Save");
	JButton startStopButton = new JButton("Start/Stop");
	JButton updateButton = new JButton("Update");
	
	public SystemTrayFrame(ServerManager server, boolean isService) 
	{
		super("WakeUp Server");
		this.server = server;
		this.isService = isService;
	}
	
	// The service and the window run under different accounts, so in service mode both use the system node
	public static Preferences getPrefs(boolean isService)
	{
		return isService ? Preferences.systemNodeForPackage(Main.class) : Preferences.userNodeForPackage(Main.class);
	}
	
	public static Preferences getPrefs()
	{
		return getPrefs(Main.isService());
	}
	
	public static int getPort(boolean isService)
	{
		// The port defaults to 22 when none has been stored.
		return getPrefs(isService).getInt("port", 22);
	}
	
	public void setup(boolean minimized)
	{
		Preferences prefs = getPrefs(isService);
		usernameField.setText(SshServerPasswordAuthenticator.getUsername());
		passwordField.setText(SshServerPasswordAuthenticator.getPasswordField());
		portField.setText("" + getPort(isService));
		hibernateBox.setSelected(prefs.getBoolean("hibernate", false));
		
		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(stateLabel);
		panel.add(startStopButton);
		panel.add(new JLabel("Username"));
		panel.add(usernameField);
		panel.add(new JLabel("Password"));
		panel.add(passwordField);
		panel.add(new JLabel("Port"));
		panel.add(portField);
		panel.add(hibernateBox);
		panel.add(saveButton);
		panel.add(new JLabel());
		panel.add(updateButton);
		setContentPane(panel);
		saveButton.addActionListener(e -> save());
		startStopButton.addActionListener(e -> startStop());
		updateButton.addActionListener(e -> update());
		// Bounds default to 100,100 with size 400x250; quit writes the current ones back.
		setBounds(prefs.getInt("x", 100), prefs.getInt("y", 100), prefs.getInt("w", 400), prefs.getInt("h", 250));
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		
		PopupMenu menu = new PopupMenu();
		MenuItem open = new MenuItem("Open");
		open.addActionListener(e -> setVisible(true));
		MenuItem quit = new MenuItem("Quit");
		quit.addActionListener(e -> quit());
		menu.add(open);
		menu.add(quit);
		trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "WakeUp Server", menu);
		trayIcon.setImageAutoSize(true);
		try {
			SystemTray.getSystemTray().add(trayIcon);
		} catch (AWTException e) {
			e.printStackTrace();
		}
		
		if (server == null)
		{
			// In service mode the label starts from the service manager's answer, using the port
			// from the system node. Later it changes only when a channel message arrives.
			setServerState(ServiceStatusWrapper.isRunning(SERVICE) ? "Server up on port " + getPort(true) : "Server down");
			try
			{
				channel = new JChannel();
				// Own messages are discarded, so commands this frame sends are not shown as server
				// states.
				channel.setDiscardOwnMessages(true);
				channel.setReceiver(new ReceiverAdapter()
				{
					@Override
					public void receive(Message msg)
					{
						// The text of every message received becomes the displayed state.
						setServerState("" + msg.getObject());
					}
				});
				channel.connect("WakeUpCluster");
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		// When minimized, the window stays hidden and only the tray icon shows.
		setVisible(!minimized);
	}
	
	public void setServerState(String state)
	{
		stateLabel.setText(state);
		trayIcon.setToolTip(state);
	}
	
	private void save()
	{
		Preferences prefs = getPrefs(isService);
		prefs.put("username", usernameField.getText());
		String password = new String(passwordField.getPassword());
		// The field starts out with getPasswordField's text, so a new hash is stored only when the
		// user has changed it. The new password's length is kept under "l".
		if (!password.equals(SshServerPasswordAuthenticator.getPasswordField()))
		{
			prefs.put("password", SshServerPasswordAuthenticator.hashPassword(password));
			prefs.putInt("l", password.length());
		}
		prefs.putBoolean("hibernate", hibernateBox.isSelected());
		// A port that is not a number throws here, after the earlier puts but before flush.
		int port = Integer.parseInt(portField.getText().trim());
		if (port != getPort(isService))
		{
			prefs.putInt("port", port);
			// An in-process server is moved to the new port directly. Otherwise the service is
			// sent "Change port:<n>", the same text ServiceTest sends.
			if (server != null)
				server.changePort(port);
			else
				send("Change port:" + port);
		}
		flush(prefs);
	}
	
	private void startStop()
	{
		// An in-process server is toggled on its own state. Only without one is the service
		// manager asked whether ZalteTia is running.
		if (server != null && server.isRunning())
			server.stop();
		else if (server != null)
			server.start();
		else if (ServiceStatusWrapper.isRunning(SERVICE))
			ServiceStatusWrapper.stopService(SERVICE);
		else
			ServiceStatusWrapper.startService(SERVICE);
	}
	
	private void update()
	{
		// In service mode the service is first sent "Shutdown server". The updater then runs on
		// its own thread so the Swing event thread is not blocked.
		if (server == null)
			send("Shutdown server");
		Main.unvalidateRun();
		new Thread(() -> Updater.main(new String[0])).start();
	}
	
	private void quit()
	{
		// Bounds are saved before the server is stopped and the channel closed, and the JVM exits
		// last.
		Preferences prefs = getPrefs(isService);
		prefs.putInt("x", getX());
		prefs.putInt("y", getY());
		prefs.putInt("w", getWidth());
		prefs.putInt("h", getHeight());
		flush(prefs);
		if (server != null)
			server.stop();
		if (channel != null)
			channel.close();
		System.exit(0);
	}
	
	private void send(String message)
	{
		try
		{
			// A null destination sends the message to every member of the cluster.
			channel.send(new Message(null, channel.getAddress(), message));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Flush failures are only printed and do not stop the caller.
	 */
	private static void flush(Preferences prefs)
	{
		try {
			prefs.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
