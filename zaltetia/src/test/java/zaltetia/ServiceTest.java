package zaltetia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.junit.Test;

// Z11: the service started by the WakeUpService.exe stand-in, driven over the WakeUpCluster channel
public class ServiceTest 
{
	/**
	 * The port comes from a socket bound to port 0 and then closed, so it is free at that moment
	 * but not reserved.
	 */
	private static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}
	
	/**
	 * Waits up to 60 seconds for each message and skips any that differ. A timeout leaves null,
	 * which then fails the assert.
	 */
	private static void await(BlockingQueue<String> messages, String expected) throws Exception
	{
		String message;
		do
			message = messages.poll(60, TimeUnit.SECONDS);
		while (message != null && !message.equals(expected));
		assertEquals(expected, message);
	}
	
	@Test
	public void serviceObeysClusterMessages() throws Exception
	{
		File dir = new File("target/service").getAbsoluteFile();
		File systemRoot = new File(dir, "prefs");
		// Writes prefs.xml in the Java preferences XML format, so the system node for package
		// zaltetia holds the chosen port.
		new File(systemRoot, ".systemPrefs/zaltetia").mkdirs();
		int port = freePort();
		Files.write(new File(systemRoot, ".systemPrefs/zaltetia/prefs.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE map SYSTEM "
				+ "\"http://java.sun.com/dtd/preferences.dtd\"><map MAP_XML_VERSION=\"1.0\"><entry key=\"port\" value=\"" + port + "\"/></map>").getBytes());
		Path launcher = dir.toPath().resolve("WakeUpService.exe");
		Files.deleteIfExists(launcher);
		Files.createSymbolicLink(launcher, new File("../stubs/WakeUpService.exe").getAbsoluteFile().toPath());
		ProcessBuilder builder = new ProcessBuilder(launcher.toString()).directory(dir).inheritIO();
		builder.environment().put("STUB_STATE", new File(dir, "state").getPath());
		// The launcher receives the classpath through CLASSPATH and the preferences root through
		// JDK_JAVA_OPTIONS, which the java launcher reads.
		builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
		builder.environment().put("JDK_JAVA_OPTIONS", "-Djava.util.prefs.systemRoot=" + systemRoot);
		Process service = builder.start();
		
		BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		JChannel channel = new JChannel();
		channel.setDiscardOwnMessages(true);
		channel.setReceiver(new ReceiverAdapter()
		{
			@Override
			public void receive(Message msg)
			{
				messages.add("" + msg.getObject());
			}
		});
		try
		{
			channel.connect("WakeUpCluster");
			await(messages, "Server up on port " + port);
			int newPort = freePort();
			channel.send(new Message(null, channel.getAddress(), "Change port:" + newPort));
			await(messages, "Server up on port " + newPort);
			// Connecting proves that the new port actually accepts connections.
			new Socket("127.0.0.1", newPort).close();
			
			channel.send(new Message(null, channel.getAddress(), "Shutdown server"));
			assertEquals(0, service.waitFor());
			assertEquals("1", new String(Files.readAllBytes(new File(dir, "state/services/ZalteTia").toPath())).trim());
		}
		finally
		{
			channel.close();
			service.destroy();
		}
	}
}
