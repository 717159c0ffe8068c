package zaltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.apache.sshd.ClientChannel;
import org.apache.sshd.ClientSession;
import org.apache.sshd.SshClient;
import org.apache.sshd.common.SshException;
import org.junit.Test;

// Z4 to Z8 through the server as Main builds it; the PowrProf and shutdown stand-ins log to $STUB_STATE/calls.log
public class SshCommandsTest 
{
	private static final File calls = new File(System.getenv("STUB_STATE"), "calls.log");
	
	/**
	 * Stores user admin, the hash of "secret", hibernate off and a currently free port, then
	 * starts the server and returns the port it reports.
	 */
	private static int startServer() throws Exception
	{
		Preferences prefs = SystemTrayFrame.getPrefs(false);
		prefs.put("username", "admin");
		prefs.put("password", SshServerPasswordAuthenticator.hashPassword("secret"));
		prefs.putBoolean("hibernate", false);
		ServerSocket socket = new ServerSocket(0);
		prefs.putInt("port", socket.getLocalPort());
		socket.close();
		ServerManager server = new ServerManager(false);
		server.start();
		return server.getPort();
	}
	
	private static ClientSession login(int port, String password) throws Exception
	{
		SshClient client = SshClient.setUpDefaultClient();
		client.start();
		ClientSession session = client.connect("admin", "127.0.0.1", port).await().getSession();
		if (password != null)
			session.addPasswordIdentity(password);
		session.auth().await().verify();
		return session;
	}
	
	private static void run(ClientSession session, String command, String logged) throws Exception
	{
		// The log is deleted first, so the wait below can only see this command's call. The
		// channel gets up to 10 seconds to close with status 0, and the log another 10 seconds to
		// appear.
		calls.delete();
		ClientChannel channel = session.createExecChannel(command);
		channel.open().await().verify();
		channel.waitFor(ClientChannel.CLOSED, 10000);
		assertEquals(Integer.valueOf(0), channel.getExitStatus());
		for (int i = 0; i < 100 && !calls.exists(); i++)
			Thread.sleep(100);
		assertEquals(logged, new String(Files.readAllBytes(calls.toPath())).trim());
	}
	
	private static String osascript(String action)
	{
		return "osascript -e 'tell application \"System Events\" to " + action + "'";
	}
	
	@Test
	public void passwordLoginRunsEachCommand() throws Exception
	{
		ClientSession session = login(startServer(), "secret");
		// With hibernate off the first argument is 0. Setting it on before the next command turns
		// it into 1, so the preference is read for each command.
		run(session, osascript("sleep"), "SetSuspendState 0 1 0");
		SystemTrayFrame.getPrefs(false).putBoolean("hibernate", true);
		run(session, osascript("sleep"), "SetSuspendState 1 1 0");
		run(session, osascript("shut down"), "shutdown -s -t 0");
		run(session, osascript("restart"), "shutdown -r -t 0");
		// an unknown command ends with an error status instead of leaving the client waiting
		ClientChannel channel = session.createExecChannel("sleep");
		channel.open().await().verify();
		channel.waitFor(ClientChannel.CLOSED, 10000);
		assertEquals(Integer.valueOf(2), channel.getExitStatus());
	}
	
	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		int port = startServer();
		try
		{
			login(port, "wrong");
			fail("logged in with a wrong password");
		}
		catch (SshException e)
		{
		}
	}
	
	@Test
	public void md5PasswordStoredByAnEarlierVersionStillLetsIn() throws Exception
	{
		// Stores a 32-hex-digit value directly instead of going through hashPassword, and expects
		// authenticate to accept "secret" against it.
		SystemTrayFrame.getPrefs(false).put("password", "5eb65d433a752f20d1da4eb86c784c8a");
		assertTrue(new SshServerPasswordAuthenticator().authenticate(SshServerPasswordAuthenticator.getUsername(), "secret", null));
	}
	
	@Test
	public void loginWithoutPasswordWhenEnabled() throws Exception
	{
		// While a file named enableUserAuthNone exists in the working directory, logging in
		// without a password must succeed. The file is removed afterwards so other tests are
		// unaffected.
		File enable = new File("enableUserAuthNone");
		enable.createNewFile();
		try
		{
			run(login(startServer(), null), "sleep", "SetSuspendState 0 1 0");
		}
		finally
		{
			enable.delete();
		}
	}
}
