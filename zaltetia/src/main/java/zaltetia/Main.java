/*
 * Runs an SSH server either inside a Windows service (through winrun4j's AbstractService) or as a
 * desktop process with a system tray window. main first handles the "uninstall" and "minimized"
 * arguments. It then binds port 1000 as a single-instance lock and checks for WakeUpService.exe in
 * the working directory. Outside service mode it starts the server before the GUI. serviceMain
 * starts the server, joins the cluster channel and polls every two seconds for a shutdown request
 * before stopping everything and exiting. The static fields hold the one server, tray and lock
 * socket shared by both paths.
 */
package zaltetia;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends AbstractService 
{
	protected static final Logger log = LoggerFactory.getLogger(Main.class);
	
	private static ServerManager server;
	private static SystemTrayFrame systemTray;
	private static ServerSocket socket;

	// Called when the service is starting.
	public int serviceMain( String[] args ) throws ServiceException	
	{
		// Passing true makes ServerManager read its port through SystemTrayFrame.getPort(true).
		startServerIfNeeded( true );

		// Joining the channel lets "Change port:" and "Shutdown server" messages reach
		// ServerManager.receive.
		server.startChannel();
		
		// Start a loop to keep the service alive and check to see if the service needs to be stopped.
		while( !shutdown ) 
		{
			try {
				// Two-second polling means a channel shutdown request takes effect up to two
				// seconds late.
				Thread.sleep( 2000 );
				if (server.requestShutdown())
					shutdown = true;
			} catch( InterruptedException e ) {
			}
		}

		if (shutdown)
		{
			server.stop(true);
			server.closeChannel();
			// Stops the server immediately and leaves the cluster before the JVM exits.
			System.exit(0);
		}
				
		return 0;
	}

	public static void main(String[] args)
	{
		boolean minimized = false;
		
		if( args.length > 0 ) 
		{
			// Uninstall clears stored window and login preferences and exits before the single-run
			// lock is taken, so it works while another instance is running.
			if( args[0].equals( "uninstall" ) ) 
			{
				Preferences prefs = SystemTrayFrame.getPrefs();
				prefs.remove("x");
				prefs.remove("y");
				prefs.remove("w");
				prefs.remove("h");
				prefs.remove("l");
				prefs.remove( "password" );
				prefs.remove( "username" );
				prefs.remove( "port" );
				prefs.remove( "autoupdate" );
				try {
					// sync pushes the removals to the backing store; a failure is ignored.
					prefs.sync();
				} catch (Exception e) {}
				System.exit( 0 );
			} 
			if( args[0].equals( "minimized" ) ) 
			{
				minimized = true;
			}
		}

		// A second instance exits here with status 1 because port 1000 is already bound.
		validateRun();
		
		/** We first check if the WakeUpService.exe exists */
		boolean isService = Main.isService();
		log.debug("Service: " + isService);
		
		/** We run the system tray */
		if (!isService)
			startServerIfNeeded(isService);
		
		initGUI(isService, minimized);
	}
	
	public static boolean isService()
	{
        // The relative name resolves against the current working directory.
        File file = new File(Paths.get("WakeUpService.exe").toAbsolutePath().toUri());
        return file.exists();
	}

	/*
	 *	If this file exists, the "none" user authentication is enabled. 
	 */
	public static boolean userAuthNoneEnabled()
	{
        File file = new File(Paths.get("enableUserAuthNone").toAbsolutePath().toUri());
        return file.exists();
	}
	
	/*
	 * Validate a single run occurance
	 */

	private static void validateRun() 
	{
		try 
		{
			// The socket is kept open in a static field; holding the bound port is the lock.
			socket = new ServerSocket(1000);
			socket.getLocalPort();
		}
		catch (Exception e) 
		{
	        System.exit(1);
		}
	}
	
	public static void unvalidateRun()
	{
		try {
			socket.close();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	private static void startServerIfNeeded(boolean isService) 
	{
		// The server is created only once; later calls only start it again if it is not running.
		if (server == null)
			server = new ServerManager(isService);
		
		if (!server.isRunning())
			server.start();
	}
	
	private static void initGUI(boolean isService, boolean minimized)
	{
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (systemTray == null)
		{
			// In service mode the tray gets no server reference and is never shown minimized.
			systemTray = new SystemTrayFrame(isService ? null : server, isService);
			systemTray.setup(!isService && minimized);
			if (!isService)
				server.setDelegate(systemTray);
		}
	}
}
