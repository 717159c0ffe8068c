/*
 * Runs updater.Updater as a separate JVM inside an install folder, against a local HTTP server
 * that serves a folder together with its digest file. Afterwards the test checks which installed
 * files changed and which paths the updater requested.
 */
package updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UpdaterTest 
{
	/**
	 * The child JVM reuses this test's classpath, gets updater.url pointing at the server and
	 * STUB_STATE inside the folder, and shares this console through inheritIO.
	 */
	private static Process start(File dir, int port) throws Exception
	{
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dupdater.url=http://127.0.0.1:" + port + "/", "updater.Updater").directory(dir).inheritIO();
		builder.environment().put("STUB_STATE", new File(dir, "state").getAbsolutePath());
		return builder.start();
	}
	
	private static void write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}
	
	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()));
	}
	
	// U1 and U3: only the stale files are replaced, also two with the same content; a file that fails its MD5 is not copied,
	// an excluded file absent here is not fetched, and a second run exits
	@Test
	public void updatesStaleFilesOnceAtATime() throws Exception
	{
		File served = new File("target/u1/served");
		File install = new File("target/u1/install");
		write(new File(served, "stale.txt"), "new");
		write(new File(served, "current.txt"), "same");
		write(new File(served, "broken.txt"), "expected");
		write(new File(served, "commands.bat"), "new");
		write(new File(install, "stale.txt"), "old");
		write(new File(install, "twin.txt"), "old");
		write(new File(install, "current.txt"), "same");
		write(new File(install, "broken.txt"), "kept");
		String digest = Digest.file2md5(new File(served, "stale.txt")) + " ./stale.txt\n" + Digest.file2md5(new File(served, "current.txt")) + " ./current.txt\n"
				+ Digest.file2md5(new File(served, "broken.txt")) + " ./broken.txt\n" + Digest.file2md5(new File(served, "stale.txt")) + " ./twin.txt\n"
				+ Digest.file2md5(new File(served, "commands.bat")) + " ./commands.bat\n";
		write(new File(served, "digest"), digest);
		write(new File(served, "broken.txt"), "tampered");
		write(new File(served, "twin.txt"), "new");
		
		Set<String> requested = Collections.synchronizedSet(new HashSet<String>());
		// Port 0 lets the system pick a free port. The handler records every requested path and
		// answers with the file at that path under the served folder.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested.add(exchange.getRequestURI().getPath());
			byte[] body = Files.readAllBytes(new File(served, exchange.getRequestURI().getPath()).toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Process first = start(install, server.getAddress().getPort());
		try
		{
			// Polls up to 300 times at 100 ms, about 30 seconds, until both stale.txt and twin.txt
			// read "new".
			for (int i = 0; i < 300 && !(read(new File(install, "stale.txt")) + read(new File(install, "twin.txt"))).equals("newnew"); i++)
				Thread.sleep(100);
			assertEquals("new", read(new File(install, "stale.txt")));
			assertEquals("new", read(new File(install, "twin.txt")));
			assertFalse(new File(install, "commands.bat").exists());
			assertEquals("kept", read(new File(install, "broken.txt")));
			// broken.txt must have been downloaded yet left as "kept", while current.txt, whose
			// hash already matched, must never have been requested.
			assertTrue(requested.contains("/broken.txt"));
			assertFalse(requested.contains("/current.txt"));
			
			// A second updater started while the first is alive must exit with status 1.
			Process second = start(install, server.getAddress().getPort());
			assertEquals(1, second.waitFor());
			assertTrue(first.isAlive());
		}
		finally
		{
			// The first updater is still running at this point, so it has to be destroyed here.
			first.destroy();
			server.stop(0);
		}
	}
}
