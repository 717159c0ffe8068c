package updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// Reads the answers of the sc.exe stand-in, which the tests find first on PATH
public class ServiceStatusWrapperTest 
{
	@Test
	public void readsStateAndStartTypeFromScAnswers() throws Exception
	{
		File services = new File(System.getenv("STUB_STATE"), "services");
		services.mkdirs();
		// The asserts expect the first line of a file to be the state and the second the start
		// type. "4\n2\n" means running with auto start, a file holding only "1" means stopped and
		// not auto, and no file means -1060.
		Files.write(new File(services, "TestRunning").toPath(), "4\n2\n".getBytes());
		Files.write(new File(services, "TestStopped").toPath(), "1\n".getBytes());
		
		assertTrue(ServiceStatusWrapper.isRunning("TestRunning"));
		assertTrue(ServiceStatusWrapper.isAuto("TestRunning"));
		assertEquals(ServiceStatusWrapper.SERVICE_STOPPED, ServiceStatusWrapper.getState("TestStopped"));
		assertFalse(ServiceStatusWrapper.isAuto("TestStopped"));
		assertEquals(ServiceStatusWrapper.SERVICE_NOT_INSTALLED_ERROR, ServiceStatusWrapper.getState("TestMissing"));
		assertFalse(ServiceStatusWrapper.isInstalled("TestMissing"));
	}
}
