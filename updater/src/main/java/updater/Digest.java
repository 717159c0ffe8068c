/*
 * Builds and reads a text list that maps file paths to MD5 hex digests. make walks a directory
 * tree depth-first and writes one "DIGEST path" line per regular file into the file named by
 * filename. The previous list is kept aside as filename_backup and put back if writing fails.
 * parse reads such a list back into a map keyed by path. file2md5 computes the digests for the
 * writer and for callers checking downloads.
 */
package updater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;

public class Digest 
{
	private String filename;
	public Digest(String filename) 
	{
		this.filename = filename;
	}
	
	public String getFilename() 
	{
		return filename;
	}
	
	public void make()
	{
		make(new File("."));
	}
	
	public void make(File root)
	{
		// The old list is moved to name_backup before writing, so the catch block below can
		// restore it if the write fails.
		File file = new File(filename);
		File backup = new File(filename+"_backup");
		if(file.exists())
		{
			if(backup.exists())
				backup.delete();
			file.renameTo(backup);
		}
		try
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			
			make(root,bw);
			
			bw.close();
			if(backup.exists())
				backup.delete();
			// After a successful write the new list is scheduled for deletion when the JVM exits,
			// so it exists only for this run.
			file.deleteOnExit();
		}
		catch(Exception e)
		{
			if(backup.exists())
			{
				file.delete();
				backup.renameTo(file);
				backup.deleteOnExit();
			}
		}
	}
	
	/**
	 * Each file's digest failure is printed and skipped, so one unreadable file does not abort the
	 * list; only files named like the backup are left out.
	 */
	private void make(File root, BufferedWriter bw)
	{
		if(root.exists() && root.isDirectory())
		{
			for(File currentFile: root.listFiles())
			{
				if(currentFile.isDirectory())
					make(currentFile,bw);
				else if(!currentFile.getName().equals(filename+"_backup"))
					try
					{
						bw.write(file2md5(currentFile) + " " + currentFile.getPath());
						bw.newLine();
					}
					catch(Exception e)
					{
						System.out.println("Fail to hash " + currentFile.getPath());
					}
			}
		}
	}
	
	public HashMap<String,String> parse() throws Exception
	{
		return parse(new File(filename));
	}
	
	public HashMap<String,String> parse(File src) throws Exception
	{
		BufferedReader br = new BufferedReader(new FileReader(src));
		String line;
		HashMap<String,String> mapFiles = new HashMap<String,String>();
		while((line = br.readLine()) != null)
		{
			line = line.trim();
			int index = line.indexOf(' ');
			// A line is 32 hex characters, a space and a path, so length > 34 requires a path of
			// at least two characters (32+1+2 = 35). Lines without a space after position 0 are
			// ignored, and a repeated path keeps the last digest.
			if(line.length()>34 && index>0)
				mapFiles.put(line.substring(index+1), line.substring(0,index));
		}
		br.close();
		return mapFiles;
	}
	
	public static String file2md5(File file) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		byte[] buf  = new byte[8192];
		int len;
		while((len = in.read(buf)) != -1)
			md.update(buf, 0, len);
		in.close();
		byte[] bytes = md.digest();
		StringBuilder sb = new StringBuilder( 2 * bytes.length );
		for( byte b: bytes )
		{
			// Each byte becomes two uppercase hex digits, high nibble first: 0x3C gives "3C", so a
			// 16-byte MD5 yields 32 characters.
			sb.append( "0123456789ABCDEF".charAt( ( b & 0xF0 ) >> 4 ) );
			sb.append( "0123456789ABCDEF".charAt( b & 0x0F ) );
		}
		return sb.toString();
	}
	
	protected void print()
	{
		try {
			HashMap<String,String> mapFiles = parse();
			for(String key: mapFiles.keySet())
			{
				System.out.println(key + " -> " + mapFiles.get(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
