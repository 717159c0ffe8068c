/*
 * Turns each SSH exec line into a WakeupCommand, splitting it on spaces into at most three parts
 * so that everything after the second space stays whole.
 */
package zaltetia;

import org.apache.sshd.server.Command;
import org.apache.sshd.server.CommandFactory;

public class WakeupCommandFactory implements CommandFactory 
{
	public Command createCommand(String command) 
	{
		return new WakeupCommand(command.split(" ", 3));
	}
}
