/*
 * Stand-in for the WinRun4J service launcher (WakeUpService.exe) and the Service Control Manager's view of it:
 * creates zaltetia.Main, writes 4 (running) to $STUB_STATE/services/ZalteTia, calls serviceMain, turns SIGTERM
 * into serviceRequest(SERVICE_CONTROL_STOP), and writes 1 (stopped) once the service has ended.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.boris.winrun4j.Service;

import sun.misc.Signal;

public class ServiceHost
{
	public static void main(String[] args) throws Exception
	{
		String dir = System.getenv("STUB_STATE");
		Path state = Paths.get(dir == null ? "/tmp/stub-state" : dir, "services", "ZalteTia");
		Files.createDirectories(state.getParent());
		zaltetia.Main service = new zaltetia.Main();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> write(state, "1")));
		Signal.handle(new Signal("TERM"), signal -> {
			try {
				service.serviceRequest(Service.SERVICE_CONTROL_STOP);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		write(state, "4");
		System.exit(service.serviceMain(args));
	}

	private static void write(Path state, String value)
	{
		try {
			Files.write(state, (value + "\n").getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
