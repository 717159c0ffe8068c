/*
 * Handles an SSH exec command by matching its text against fixed command lines and running a
 * Windows power action. The constructor turns the argument array into a bracketed list string that
 * serves as the match key. start runs the work on its own thread. run accepts three macOS
 * osascript command lines. When the none-auth marker file exists, it also accepts the bare words
 * sleep, shutdown and restart. It reports the exit status to the client before acting, and the I/O
 * streams are ignored.
 */
package zaltetia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.sshd.server.Command;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WakeupCommand implements Command, Runnable 
{
	protected final static Logger log = LoggerFactory.getLogger( WakeupCommand.class );
	
	/**
	 * Exit codes passed to ExitCallback.onExit.
	 */
	protected static final int OK = 0;
	protected static final int WARNING = 1;
	protected static final int ERROR = 2;
	
	protected String name;
	protected ExitCallback callback;
	
	public WakeupCommand( String[] args ) 
	{
		// For args {"sleep"} this gives "[sleep]"; elements are joined with ", ", so osascript
		// arguments must match the literals in run exactly.
		this.name = Arrays.asList(args).toString();
        log.info( "Executing command {}", name );
	}
	
	public void destroy() 
	{
		
	}

	public void setErrorStream(OutputStream errorStream) 
	{
		
	}

	public void setExitCallback(ExitCallback callback) 
	{
		this.callback = callback;
	}

	public void setInputStream(InputStream inputStream) 
	{
		
	}

	public void setOutputStream(OutputStream outputStream) 
	{
		
	}

	public void start(Environment env) throws IOException 
	{
		// start returns at once, leaving the SSH session free while the thread runs.
		new Thread( this, "WakeupCommand: " + name ).start();
	}

	public void run() 
	{
		int exitValue = OK;
        String exitMessage = null;
        
		try {
			boolean userAuthNone = Main.userAuthNoneEnabled();
			
            if( name.equals( "[osascript, -e, 'tell application \"System Events\" to sleep']" ) 
            			|| ( userAuthNone && name.equals( "[sleep]") ) ) 
            {
                log.info( "Hybernate windows" );
                // The exit status is sent first so the client gets its reply before the machine
                // suspends.
                callback( exitValue, exitMessage );
            	 
            	 PowrProf lib = PowrProf.INSTANCE;
            	 boolean isHibernateEnabled = lib.IsPwrHibernateAllowed();
            	 boolean hibernatePreferred = SystemTrayFrame.getPrefs( Main.isService() ).getBoolean( "hibernate", false );
            	 // The arguments are hibernate, force and disable-wake-events; it hibernates only
            	 // when Windows allows it and the "hibernate" preference is true, and sleeps
            	 // otherwise.
            	 lib.SetSuspendState( ( isHibernateEnabled && hibernatePreferred ), true, false );
            	 
            } else if( name.equals( "[osascript, -e, 'tell application \"System Events\" to shut down']" ) 
            			|| ( userAuthNone && name.equals( "[shutdown]") ) )  
            {
                log.info( "Shut down windows" );
                callback( exitValue, exitMessage );
        		// -s -t 0 shuts down with no delay; the restart branch uses -r.
        		Runtime.getRuntime().exec( "shutdown -s -t 0" );

            } else if( name.equals( "[osascript, -e, 'tell application \"System Events\" to restart']" ) 
            			|| ( userAuthNone && name.equals( "[restart]") ) )  
            {
                log.info( "Restarting windows" );
                callback( exitValue, exitMessage );
                Runtime.getRuntime().exec( "shutdown -r -t 0" );
            } else
                callback( ERROR, "Unknown command " + name );
		} catch( Exception ex ) {
			log.warn( "Error ", ex );
            // The exception ends only this command thread; if it comes after OK was already
            // reported, the client is not told.
            throw new RuntimeException("Interrupted", ex );
		}
	}

	private void callback( int exitValue, String exitMessage ) 
	{
        // No status is sent if setExitCallback was never called.
        if( callback != null ) 
        {
            callback.onExit(exitValue, exitMessage);
        }
	}
}
