/*
 * Reports a Windows service's state or start type by running sc.exe with "query" or "qc" and the
 * service name, then scanning its output line by line. A value line is cut to the text after its
 * first colon, lowercased and stripped of all whitespace. It counts only if it appears in a fixed
 * set of digit-plus-name tokens, whose leading digits become the result. An "[SC]" line instead
 * yields its error code negated, and anything else leaves -1. The boolean helpers compare these
 * results with the constants.
 */
package updater;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceStatusWrapper 
{
	public static final int SERVICE_UNKNOWN_ERROR=-1;
	public static final int SERVICE_NOT_INSTALLED_ERROR=-1060;
	public static final int SERVICE_BOOT_START=0;
	public static final int SERVICE_SYSTEM_START=1;
	public static final int SERVICE_AUTO_START=2;
	public static final int SERVICE_DEMAND_START=3;
	public static final int SERVICE_DISABLED=4;
	public static final int SERVICE_STOPPED=1;
	public static final int SERVICE_START_PENDING=2;
	public static final int SERVICE_STOP_PENDING=3;
	public static final int SERVICE_RUNNING=4;
	public static final int SERVICE_CONTINUE_PENDING=5;
	public static final int SERVICE_PAUSE_PENDING=6;
	public static final int SERVICE_PAUSED=7;
	
	/**
	 * A line such as "STATE : 4 RUNNING" is squeezed to "4running" before the lookup, and its
	 * digit is the value returned; start types are matched the same way against the second set.
	 */
	private static final Set<String> serviceState=new HashSet<String>(Arrays.asList("1stopped","2start_pending","3stop_pending","4running","5continue_pending","6pause_pending","7paused"));
	private static final Set<String> startType=new HashSet<String>(Arrays.asList("0boot_start","1system_start","2auto_start","3demand_start","4disabled"));

	public static int getState(String service)
	{
		return query(service,"query","state");
	}
	
	public static boolean isRunning(String service)
	{
		if(getState(service)==SERVICE_RUNNING)
			return true;
		else
			return false;
	}
	
	/**
	 * Only the exact code -1060 counts as absent, so a -1 from a failed sc.exe run still reports
	 * the service as installed.
	 */
	public static boolean isInstalled(String service)
	{
		if(getState(service)!=SERVICE_NOT_INSTALLED_ERROR)
			return true;
		else
			return false;
	}
	
	public static int getStartType(String service)
	{
		return query(service,"qc","start_type");
	}
	
	public static boolean isAuto(String service)
	{
		if(getStartType(service)==SERVICE_AUTO_START)
			return true;
		else
			return false;
	}
	
	private static int query(String service, String cmd, String key)
	{
		// Stays -1 when no line is recognised or the process cannot run; when several lines match,
		// the last one wins.
		int query=SERVICE_UNKNOWN_ERROR;
		try 
		{
			Runtime rt = Runtime.getRuntime();
			String[] commands = {"sc.exe", cmd, service};
			Process proc = rt.exec(commands);

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			
			String s;
			while((s=stdInput.readLine()) != null)
			{
				if(s.toLowerCase().trim().startsWith("[sc]") && s.indexOf(':')>=0)
				{
					// sc.exe error lines carry the error code; report it as a negative value
					s = s.toLowerCase().substring(0, s.lastIndexOf(':'));
					// Digits are searched only before the last colon, so "[SC] OpenService FAILED
					// 1060:" gives 1060, returned as -1060.
					Pattern p = Pattern.compile("\\d+");
					Matcher m = p.matcher(s);
					if(m.find())
						query=-1*Integer.parseInt(m.group());
				}
				else
				{
					if(s.indexOf(':')>=0)
					{
						s = s.toLowerCase().substring(s.indexOf(':')+1).trim().replaceAll("\\s", "");				
						if( key.equalsIgnoreCase("state") && serviceState.contains(s))
							query=parseNumber(s);
						else if ( key.equalsIgnoreCase("start_type") && startType.contains(s))
							query=parseNumber(s);
					}
				}
			}
			// Standard error is read only after standard output has ended, and is echoed to
			// standard output.
			while((s=stdError.readLine()) != null)
			{
				System.out.println(s);
			}
			stdInput.close();
			stdError.close();
		}
		catch(Exception e) 
		{
			e.printStackTrace(); 
		}
		return query;
	}
	
	/**
	 * Returns the first run of digits in a token, for example 2 for "2auto_start", or -1 when
	 * there are none or the number does not fit in an int.
	 */
	private static int parseNumber(String s)
	{
		Pattern p = Pattern.compile("\\d+");
		Matcher m = p.matcher(s);
		try
		{
			if(m.find())
				return Integer.parseInt(m.group());
			else
				return SERVICE_UNKNOWN_ERROR;
		}
		catch(Exception e)
		{
			return SERVICE_UNKNOWN_ERROR;
		}
	}
}
