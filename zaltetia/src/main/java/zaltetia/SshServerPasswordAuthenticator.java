/*
 * Checks SSH password logins against a username and password hash stored in the preferences node
 * that SystemTrayFrame.getPrefs chooses for the current service mode. A stored value is either
 * "salt:hex" from PBKDF2 or a bare hex MD5 digest with no colon. authenticate re-hashes the
 * offered password using the stored value as a template and compares the whole strings. The
 * username, which defaults to "admin", must also match.
 */
package zaltetia;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.prefs.Preferences;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshServerPasswordAuthenticator implements PasswordAuthenticator 
{
	/**
	 * Uses Main's class as the logger name, so entries appear under Main.
	 */
	protected static final Logger log = LoggerFactory.getLogger(Main.class);

	public boolean authenticate(String username, String password, ServerSession session) 
	{
        log.info("LOCAL: Username is " + getUsername() );
        log.info("RECEIVED: Username is " + username );

        String stored = getPassword();
        // The stored string supplies both the scheme and the salt, so the result equals stored
        // only for the right password.
        if( username != null && password != null && stored != null && hashPassword( password, stored ).equals( stored ) && username.equals( getUsername() ) )
        	return true;
        else 
        	return false;
	}

    public static String getPassword() 
    {
        Preferences prefs = SystemTrayFrame.getPrefs( isService() );
        return prefs.get( "password", null );
    }
    
    // Returns a placeholder string as long as the stored password (empty while none is stored)
    public static String getPasswordField() 
    {
        Preferences prefs = SystemTrayFrame.getPrefs( isService() );
        int l = prefs.getInt( "l", 0 );
  	    StringBuffer stringBuffer = new StringBuffer(l);
  	    // For example, l = 5 gives "aaaaa".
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

    // Hashes a new password with a random salt, stored as "salt:hash"
    static public String hashPassword(String password) 
    {
        byte[] salt = new byte[16];
        // For example, salt bytes 00 0a… become hex "a…", because BigInteger drops leading zeros,
        // so the salt text can be shorter than 32 characters.
        new SecureRandom().nextBytes(salt);
        // The trailing ':' with nothing after it steers the overload into the PBKDF2 branch.
        return hashPassword(password, new BigInteger(1, salt).toString(16) + ":");
    }

    // Hashes password as the stored one was: PBKDF2 with the salt before its ':', or plain MD5 where an earlier version stored that
    static String hashPassword(String password, String stored) 
    {
        String hashword = "";
        try 
        {
            int index = stored.indexOf(':');
            // No colon marks the MD5 form, which has no salt.
            if (index < 0) {
	        MessageDigest md5 = MessageDigest.getInstance("MD5");
	        md5.update(password.getBytes());
	        BigInteger hash = new BigInteger(1, md5.digest());
	        // The hex form has no leading zeros, matching how the stored value was produced.
	        hashword = hash.toString(16);
            } else {
	        // The salt passed in is the bytes of the hex text before the colon, in the platform
	        // charset, not the raw random bytes; 600000 iterations produce 256 bits.
	        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), stored.substring(0, index).getBytes(), 600000, 256);
	        BigInteger hash = new BigInteger(1, SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
	        // Keeping the "salt:" prefix makes the result directly comparable with the stored
	        // string.
	        hashword = stored.substring(0, index + 1) + hash.toString(16);
            }
        } catch (GeneralSecurityException e) {
            // On failure the error is logged and the empty string is returned.
            log.error("Error", e);
        }
        return hashword;
    }
    
    private static boolean isService() 
    {
    	return Main.isService();
    }
}
