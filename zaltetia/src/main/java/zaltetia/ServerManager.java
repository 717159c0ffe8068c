/*
 * Owns an Apache SSHD server and a JGroups channel and keeps them in step. The constructor sets
 * the port, a host key file, the command factory and the password authenticator. start and stop
 * toggle the running flag and report a state string both to the tray delegate and to every channel
 * member. As the channel's receiver, it acts on "Change port:<n>" and "Shutdown server" messages.
 * The shutdown message only sets a flag that Main.serviceMain polls. viewAccepted re-broadcasts
 * the current state whenever cluster membership changes.
 */
package zaltetia;

import java.io.File;

import org.apache.sshd.SshServer;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.server.auth.UserAuthNone;
import org.apache.sshd.server.auth.UserAuthPassword;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;

public class ServerManager extends ReceiverAdapter
{	
	private SshServer server;
	private boolean running;
	private boolean requestShutdown;
	private SystemTrayFrame delegate;
	private JChannel channel;
	
	public ServerManager(boolean isService)
	{
		// The port source depends on service mode, so the service and the desktop process can read
		// different settings.
		int port = SystemTrayFrame.getPort(isService);
		
		this.server = SshServer.setUpDefaultServer();
		this.server.setPort(port);
		// The host key lives in hostkey.ser under the JVM temp directory, so the same key can be
		// reused across restarts.
		this.server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(System.getProperty("java.io.tmpdir"), "hostkey.ser").getPath()));
		this.server.setCommandFactory(new WakeupCommandFactory());
		this.server.setPasswordAuthenticator(new SshServerPasswordAuthenticator());
		
		this.running = false;
		this.requestShutdown = false;
	}
	
	public void setDelegate(SystemTrayFrame delegate)
	{
		this.delegate = delegate;
		
		// Reporting right away covers a server that was started before the delegate was attached.
		if (isRunning())
			delegate.setServerState("Server up on port " + getPort());
		else
			delegate.setServerState("Server down");
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public void start()
	{
		try
		{
			server.start();
			
			// With the marker file present, "none" and "password" factories are each added only
			// when no factory of that name exists, so repeated start calls add no duplicates.
			if( Main.userAuthNoneEnabled() ) 
			{
				if( server.getUserAuthFactories() != null )
					if( NamedFactory.Utils.get(server.getUserAuthFactories(), "none") == null )
					{
						server.getUserAuthFactories().add( new UserAuthNone.Factory() );
					}
				if( server.getUserAuthFactories() != null )
					if( NamedFactory.Utils.get(server.getUserAuthFactories(), "password") == null )
					{
						server.getUserAuthFactories().add( new UserAuthPassword.Factory() );
					}
			}
			
			// If server.start throws, this line is skipped and running stays false; the exception
			// is only printed.
			running = true;
			if (delegate != null)
				delegate.setServerState("Server up on port " + getPort());
			if (channel != null)
				channel.send(new Message(null, channel.getAddress(), "Server up on port " + getPort()));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void stop()
	{
		stop(false);
	}
	
	public void stop(boolean immediately)
	{
		try
		{
			// true closes open sessions at once; false lets them finish.
			server.stop(immediately);
			running = false;
			if (delegate != null)
				delegate.setServerState("Server down");
			if (channel != null)
				channel.send(new Message(null, channel.getAddress(), "Server is down"));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void restart()
	{
		// Restarting always stops immediately.
		stop(true);
		start();
	}
	
	public int getPort()
	{
		return server.getPort();
	}
	
	public void changePort(int port)
	{
		try
		{
			// stop and start catch their own exceptions, so if the new port cannot be bound,
			// running simply stays false.
			stop(true);
			server.setPort(port);
			start();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void receive(Message msg)
	{
		try
		{
			// Concatenating with "" turns a null payload into "null" instead of throwing.
			String message = "" + msg.getObject();
			
			if (message.startsWith("Change port:"))
				changePort(Integer.parseInt(message.substring(12)));
			else if (message.startsWith("Shutdown server"))
				requestShutdown = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}			
	}
	
	@Override
	public void viewAccepted(View new_view) 
	{
		try
		{
			if (channel != null)
				channel.send(new Message(null, channel.getAddress(), (isRunning()) ? "Server up on port " + getPort() : "Server is down"));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void startChannel()
	{
		try
		{
			channel = new JChannel();
			channel.setReceiver(this);
			// Every process joining "WakeUpCluster" with the default stack shares these messages.
			channel.connect("WakeUpCluster");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void closeChannel()
	{
		if (channel != null)
			channel.close();
	}
	
	public boolean requestShutdown()
	{
		return requestShutdown;
	}
}
