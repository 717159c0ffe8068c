package zaltetia;

import com.sun.jna.platform.win32.W32Service;
import com.sun.jna.platform.win32.W32ServiceManager;
import com.sun.jna.platform.win32.Winsvc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceStatusWrapper 
{
    public final static int SERVICE_UNKNOWN_ERROR = -1;
    public final static int SERVICE_NOT_INSTALLED_ERROR = -1060;

    /** Service start types. */
    public final static int SERVICE_BOOT_START = 0x00000000;
    public final static int SERVICE_SYSTEM_START = 0x00000001;
    public final static int SERVICE_AUTO_START = 0x00000002;
    public final static int SERVICE_DEMAND_START = 0x00000003;
    public final static int SERVICE_DISABLED = 0x00000004;

    /** The service control states. */
    public static final int SERVICE_STOPPED = 0x00000001;
    public static final int SERVICE_START_PENDING = 0x00000002;
    public static final int SERVICE_STOP_PENDING = 0x00000003;
    public static final int SERVICE_RUNNING = 0x00000004;
    public static final int SERVICE_CONTINUE_PENDING = 0x00000005;
    public static final int SERVICE_PAUSE_PENDING = 0x00000006;
    public static final int SERVICE_PAUSED = 0x00000007;

    /** Opens a connection to the Service Control Manager and creates the appropriate service object. 
     *  @param serviceName Specifies the name of the service
     *  @return W32Service
     */
    private static W32Service getService(String serviceName)
    {
        try {
            W32ServiceManager serviceManager = new W32ServiceManager();
            serviceManager.open (Winsvc.SC_MANAGER_ALL_ACCESS);

            try {
                return serviceManager.openService(serviceName, Winsvc.SC_MANAGER_ALL_ACCESS);
            } finally {
                serviceManager.close();
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /** Returns a service state of the associated service 
     *  @param serviceName Specifies the name of the service
     *  @return The service state can be one of the following data:
     *      SERVICE_STOPPED = 0x00000001;
     *      SERVICE_START_PENDING = 0x00000002;
     *      SERVICE_STOP_PENDING = 0x00000003;
     *      SERVICE_RUNNING = 0x00000004;
     *      SERVICE_CONTINUE_PENDING = 0x00000005;
     *      SERVICE_PAUSE_PENDING = 0x00000006;
     *      SERVICE_PAUSED = 0x00000007;
     *  and the following error data:
     *      SERVICE_UNKNOWN_ERROR = -1;
     *      SERVICE_NOT_INSTALLED_ERROR = -1060
     */
    public static int getState(String serviceName)
    {
        int state = SERVICE_UNKNOWN_ERROR;

        try {
            W32Service service = getService(serviceName);

            if (service == null) 
                return SERVICE_NOT_INSTALLED_ERROR;
            
            Winsvc.SERVICE_STATUS_PROCESS status = service.queryStatus();
            service.close();

            switch(status.dwCurrentState)
            {
                case SERVICE_STOPPED: state = SERVICE_STOPPED; break;
                case SERVICE_START_PENDING: state = SERVICE_START_PENDING; break;
                case SERVICE_STOP_PENDING: state = SERVICE_STOP_PENDING; break;
                case SERVICE_RUNNING: state = SERVICE_RUNNING; break;
                case SERVICE_CONTINUE_PENDING: state = SERVICE_CONTINUE_PENDING; break;
                case SERVICE_PAUSE_PENDING: state = SERVICE_PAUSE_PENDING; break;
                case SERVICE_PAUSED: state = SERVICE_PAUSED; break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return state;
    }

    /** Returns true if the associated service has a state of running
     *  @param serviceName Specifies the name of the service
     */
    public static boolean isRunning(String serviceName)
    {
        try {
            W32Service service = getService(serviceName);
            Winsvc.SERVICE_STATUS_PROCESS status = service.queryStatus();
            service.close();

            return (status.dwCurrentState == SERVICE_RUNNING);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /** Returns true if the associated service is installed, false Otherwise
     *  @param serviceName Specifies the name of the service
     */
    public static boolean isInstalled(String serviceName)
    {
        try {
            W32Service service = getService(serviceName);
            if (service != null)
                service.close();
            return (service != null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }
    
    /** Attempts to start the service represented by the W32Service object
     *  @param serviceName Specifies the name of the service to start
     */
    public static void startService(String serviceName)
    {
        try {
            W32Service service = getService(serviceName);

            service.startService();
            service.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Sends a stop code to the associated service 
     *  @param serviceName Specifies the name of the service to stop
     */
    public static void stopService(String serviceName)
    {
        try {
            W32Service service = getService(serviceName);

            service.stopService();
            service.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private final static Set<String> startType = new HashSet<String>(
        Arrays.asList(
                            "0boot_start",                            
                            "1system_start",
                            "2auto_start",
                            "3demand_start",
                            "4disabled"
        )
    );
    
    /** Queries the start type of associated service
     *  @param service Specifies the name of the service
     *  @return start type of associated service Can be one of the following:
     *     SERVICE_BOOT_START = 0x00000000;
     *     SERVICE_SYSTEM_START = 0x00000001;
     *     SERVICE_AUTO_START = 0x00000002;
     *     SERVICE_DEMAND_START = 0x00000003;
     *     SERVICE_DISABLED = 0x00000004;
     *  or a negated sc.exe error code (e.g. SERVICE_NOT_INSTALLED_ERROR = -1060),
     *  or SERVICE_UNKNOWN_ERROR = -1
     */
    public static int getStartType(String service) 
    {
    	return query( service, "qc", "start_type" );
    }
    
    public static boolean isAuto( String service ) 
    {
        if(getStartType(service) == SERVICE_AUTO_START) 
            return true;
        return false;
    }
    
    private static int query(String service, String cmd, String key) 
    {
    	int query = SERVICE_UNKNOWN_ERROR;
        try {
            Runtime rt = Runtime.getRuntime();

            String[] commands = {"sc.exe", cmd, service};
            Process proc = rt.exec(commands);

            BufferedReader stdInput = new BufferedReader(new 
                 InputStreamReader(proc.getInputStream()));

            BufferedReader stdError = new BufferedReader(new 
                 InputStreamReader(proc.getErrorStream()));

            String s = null;
            while ((s = stdInput.readLine()) != null) {            	
            	
            	if( s.toLowerCase().trim().startsWith("[sc]") && s.indexOf(':') >= 0 ) 
            	{
            		// sc.exe reports failures as "[SC] ... FAILED <code>:"; return the code negated
            		s = s.toLowerCase().substring( 0, s.lastIndexOf(':') );

            		Pattern p = Pattern.compile("\\d+");
            		Matcher m = p.matcher( s );
            		if( m.find() ) 
            			query = -1 * Integer.parseInt( m.group() );
            	}

            	else if( s.indexOf(':') >= 0 ) 
            	{
            		s = s.toLowerCase().substring( s.indexOf(':') + 1 ).trim().replaceAll("\\s","");

            		if( key.equalsIgnoreCase("start_type") 
            				&& startType.contains(s) ) 
            			query =  parseNumber(s);
            	}

            }
            
            while ((s = stdError.readLine()) != null) 
            {
                System.out.println(s);
            }
            
            stdInput.close();
            stdError.close();
            
            return query;

        } catch(Exception e) {
                e.printStackTrace();
        }
        return query;
    }
    
    private static int parseNumber(String s) 
    {
    	Pattern p = Pattern.compile("\\d+");
		Matcher m = p.matcher( s );
		try {
			if( ! m.find() )
					return SERVICE_UNKNOWN_ERROR;
			
			return Integer.parseInt( m.group() );
		} catch( Exception e ) 
		{ }
		return SERVICE_UNKNOWN_ERROR;
    }
}
