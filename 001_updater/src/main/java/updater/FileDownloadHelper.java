package updater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownloadHelper 
{
	private File tempDir;
	
	public FileDownloadHelper(File tempDir) 
	{
		this.tempDir = tempDir;
	}
	
	// Downloads into the temporary folder, then moves the file onto dest
	public void downloadFile(URL url, File dest) throws IOException
	{
		tempDir.mkdirs();
		File temp = File.createTempFile("download", "", tempDir);
		URLConnection connection = url.openConnection();
		if(connection instanceof HttpURLConnection && ((HttpURLConnection)connection).getResponseCode() >= 400)
			throw new IOException("HTTP error " + ((HttpURLConnection)connection).getResponseCode() + " for " + url);
		InputStream in = connection.getInputStream();
		try
		{
			Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			in.close();
		}
		Files.move(temp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
