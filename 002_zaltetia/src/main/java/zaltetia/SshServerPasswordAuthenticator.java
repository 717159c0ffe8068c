package zaltetia;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.prefs.Preferences;

import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshServerPasswordAuthenticator implements PasswordAuthenticator 
{
	protected static final Logger log = LoggerFactory.getLogger(Main.class);
	private static final String defaultPassword = "21116c86a1014b6bfdd29734201ca434";

	public boolean authenticate(String username, String password, ServerSession session) 
	{
        log.info("LOCAL: Username is " + getUsername() );
        log.info("RECEIVED: Username is " + username );

        if( username != null && password != null && hashPassword( password ).equals( getPassword() ) && username.equals( getUsername() ) )
        	return true;
        else 
        	return false;
	}

    public static String getPassword() 
    {
        Preferences prefs = SystemTrayFrame.getPrefs( isService() );
        return prefs.get( "password", defaultPassword );
    }
    
    // Returns a placeholder string as long as the stored password (default 5 characters)
    public static String getPasswordField() 
    {
        Preferences prefs = SystemTrayFrame.getPrefs( isService() );
        int l = prefs.getInt( "l", 5 );
  	    StringBuffer stringBuffer = new StringBuffer(l);
  	    for (int i=0;i<l;i++) {
  	        stringBuffer.append('a');
  	    }
  	    return stringBuffer.toString();
    }

    public static String getUsername() 
    {
        Preferences prefs = SystemTrayFrame.getPrefs( isService() );
        return prefs.get("username", "admin");
    }

    static public String hashPassword(String password) 
    {
        String hashword = "";
        try 
        {
	        MessageDigest md5 = MessageDigest.getInstance("MD5");
	        md5.update(password.getBytes());
	        BigInteger hash = new BigInteger(1, md5.digest());
	        hashword = hash.toString(16);
        } catch (NoSuchAlgorithmException e) {
            log.error("Error", e);
        }
        return hashword;
    }
    
    private static boolean isService() 
    {
    	return Main.isService();
    }
}
