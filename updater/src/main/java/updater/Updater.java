/*
 * Brings the local install tree in line with a remote digest list. main claims a fixed port so
 * only one instance runs and clears the temp folder. run then waits for the ZalteTia service to
 * stop and digests the local tree. It downloads the remote digest, drops excluded or unchanged
 * entries, and downloads each remaining file to a temp file checked by MD5. Verified files are
 * then copied over their local paths. Progress text goes through delegate, which does nothing
 * until updaterView exists, and downloadedFiles is shared with a shutdown hook that removes the
 * temp copies.
 */
package updater;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Updater 
{
	/**
	 * The base URL can be overridden with the updater.url system property; paths from the digest
	 * are appended to it.
	 */
	private static final String UPDATE_URL = System.getProperty("updater.url", "http://www.updates.example/wakeup/server/ota/");
	private static final String DIGEST_URL = UPDATE_URL + "digest";
	private static final File tempDir = new File("."+File.separator+"temp"+File.separator);
	private static final String version = "1.0";
	/**
	 * Names in exclude are updated only when the file already exists locally; names in
	 * excludeForever are never updated.
	 */
	private static final Set<String> exclude = new HashSet<String>(Arrays.asList("commands.bat","WakeUpService32.exe","WakeUpService32.ini","WakeUpService64.exe","WakeUpService64.ini"));
	private static final Set<String> excludeForever = new HashSet<String>(Arrays.asList("ZalteTia.exe"));
	/**
	 * Holds the port bound by validateRun for the rest of the run.
	 */
	private static ServerSocket socket;
	private static FileDownloadHelper downloadHelper;
	private static UpdaterView updaterView;
	
	private static HashMap<String,File> downloadedFiles;
	
	public static void main(String[] args)
	{
		validateRun();
		emptyTempDir();
		try {
			run();
		} catch (Exception e) {
			e.printStackTrace();
			// Without a window there is nowhere to show the error, so the process exits; otherwise
			// the message stays in the text area.
			if(updaterView==null)
				System.exit(0);
			else
				delegate("\nError while updating, try again.");
		}
	}
	
	private static void run() throws Exception
	{
		updaterView = new UpdaterView();
		updaterView.setVisible(true);
		updaterView.textArea.append("WakeUp Updater v"+version+":");
		if(ServiceStatusWrapper.isInstalled("ZalteTia"))
		{
			delegate("Detected WakeUp Server service.");
			int state = ServiceStatusWrapper.getState("ZalteTia");
			if(state!=ServiceStatusWrapper.SERVICE_STOPPED)
			{
				delegate("Wait until the service is stopped...");
				// Polls once a second with no timeout; local files are only touched after the
				// service reports stopped.
				while(state!=ServiceStatusWrapper.SERVICE_STOPPED)
				{
					Thread.sleep(1000);
					state = ServiceStatusWrapper.getState("ZalteTia");
				}
			}
			else
				delegate("The service is not running.");
		}
		

		Digest srcDigest = new Digest("digest");
		// Writes the local digest to ./digest, which parse then reads back.
		srcDigest.make();
		
		HashMap<String,String> localMap = new HashMap<String,String>();
		try
		{
			delegate("Listing local file...");
			localMap = srcDigest.parse();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			delegate(e.getLocalizedMessage());
			throw e;
		}
		
		downloadHelper = new FileDownloadHelper(tempDir);

		HashMap<String,String> updateMap = new HashMap<String,String>();
		try
		{
			delegate("Retriving file list...");
			File lastDigest = File.createTempFile("digest","");
			downloadHelper.downloadFile(new URL(DIGEST_URL), lastDigest);
			lastDigest.deleteOnExit();
			
			Digest dstDigest = new Digest(lastDigest.getAbsolutePath());
			updateMap = dstDigest.parse();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			delegate(e.getLocalizedMessage());
			throw e;
		}
		
		// Iterates over a copy of the keys because entries are removed during the loop. A file
		// missing locally has a null local digest, so its entry stays and gets downloaded.
		for(String key: new ArrayList<String>(updateMap.keySet()))
		{
			try
			{
				File tempFile = new File(key);
				if(excludeForever.contains(tempFile.getName()))
					updateMap.remove(key);
				else if(exclude.contains(tempFile.getName()) && !tempFile.exists())
					updateMap.remove(key);
				else
				{
					if(updateMap.get(key).equals(localMap.get(key)))
						updateMap.remove(key);
				}
			}
			catch(Exception e)
			{
				
			}
		}
	
		delegate(updateMap.keySet().size()+" files need update:");
		for(String key : updateMap.keySet())
		{
			// Strips the leading "."+separator for display only.
			if(key.startsWith("."+File.separator))
				key=key.substring(2);
			delegate("· "+key);
		}
		
		downloadedFiles = new HashMap<String,File>();
		
		int count = 1;
		int size = updateMap.keySet().size();
		
		if(updaterView != null)
		{
			updaterView.setIndeterminate(false);
			updaterView.progressBar.setMinimum(0);
			updaterView.progressBar.setMaximum(size);
		}
		
		// The hook deletes every verified temp download at JVM exit, whether the copies below
		// finished or the process stopped midway.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{

			@Override
			public void run() 
			{
				for(String currentFile: downloadedFiles.keySet())
				{
					try
					{
						Files.delete(downloadedFiles.get(currentFile).toPath());
					}
					catch(Exception e)
					{
						
					}
				}
			}
		});
		
		for(String key : updateMap.keySet())
		{
			if(updaterView != null)
				updaterView.progressBar.setString(count+" file of "+size);
			// The leading "."+separator is stripped and separators become '/', so key ./lib/a.jar
			// maps to UPDATE_URL + "lib/a.jar".
			URL url = new URL(UPDATE_URL+key.substring(key.startsWith("."+File.separator)?2:0).replace(File.separatorChar, '/'));
			// The expected digest serves as the temp file prefix.
			File dest = File.createTempFile(updateMap.get(key), "");
			delegate("Downloading "+url.getFile().substring(url.getFile().lastIndexOf("/")+1)+"...");
			// Only files whose downloaded MD5 equals the listed digest enter downloadedFiles and
			// so get installed.
			if(downloadFile(url,dest,updateMap.get(key)))
			{
				delegate(" CRC OK!",false);
				downloadedFiles.put(key, dest);
			}
			else
				delegate(" ERROR!",false);
			if(updaterView != null)
				updaterView.progressBar.setValue(count);
			count++;
		}
		
		ArrayList<String> updatedFiles = new ArrayList<String>();
		
		for(String currentFile : downloadedFiles.keySet())
		{
			
			try
			{
				if(backupAndReplace(new File(currentFile), downloadedFiles.get(currentFile)))
					updatedFiles.add(currentFile);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				delegate(e.getLocalizedMessage());
			}
		}
		
		// The error count covers every listed file that was not copied, whether its digest check
		// or its copy failed.
		delegate(updatedFiles.size()+" files updated successfully, "+(updateMap.keySet().size()-updatedFiles.size())+" errors.");
	}

	/**
	 * Copies the download over the local path, replacing any existing file; no backup copy is made
	 * here. Any failure logs ERROR and returns false.
	 */
	private static boolean backupAndReplace(File oldFile, File newFile)
	{
		try
		{
			if(oldFile != null)
				delegate("Copying "+oldFile.getName()+"...");
			Files.copy(newFile.toPath(), oldFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			delegate(" OK!",false);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(oldFile != null)
				delegate(" ERROR!", false);
			return false;
		}
	}
	
	private static boolean downloadFile(URL url, File dest, String crc)
	{
		try
		{
			downloadHelper.downloadFile(url, dest);
			// The comparison is case-sensitive, so crc must use the uppercase hex that file2md5
			// produces.
			return crc.equals(Digest.file2md5(dest));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	// Binding a fixed port keeps a second instance from running
	private static void validateRun()
	{
		try
		{
			socket = new ServerSocket(1000);
			socket.getLocalPort();
		} 
		catch (Exception e) { System.exit(1); }
	}
	
	private static void emptyTempDir() 
	{
		// Only direct children are deleted; a non-empty subdirectory fails to delete and remains.
		if(tempDir.exists() && tempDir.isDirectory())
			for(File currentFile: tempDir.listFiles())
				currentFile.delete();
	}
	
	/**
	 * With newLine false the text continues the current line, as in "Downloading a.jar... CRC
	 * OK!".
	 */
	private static void delegate(String text, boolean newLine)
	{
		if(updaterView != null)
			updaterView.textArea.append(((newLine)?"\n":"")+text);
	}
	private static void delegate(String text)
	{
		delegate(text,true);
	}
}
