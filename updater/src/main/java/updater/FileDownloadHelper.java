package updater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownloadHelper 
{
	private File tempDir;
	
	public FileDownloadHelper(File tempDir) 
	{
		this.tempDir = tempDir;
	}
	
	// Downloads into the temporary folder, then moves the file onto dest; an HTTP error throws
	public void downloadFile(URL url, File dest) throws IOException
	{
		tempDir.mkdirs();
		File temp = File.createTempFile("download", "", tempDir);
		try (InputStream in = url.openStream())
		{
			Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.move(temp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
