/*
 * JNA binding to the Windows PowrProf library, loaded once into INSTANCE, for suspending or
 * hibernating the machine and asking whether hibernation is allowed.
 */
package zaltetia;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface PowrProf extends Library 
{
	PowrProf INSTANCE = Native.load("PowrProf", PowrProf.class);
	
	boolean SetSuspendState(boolean hibernate, boolean force, boolean wakeupEventsDisabled);
	
	boolean IsPwrHibernateAllowed();
}
