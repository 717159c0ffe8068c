/*
 * Callbacks reporting a URL download's start size, byte progress, and final file or failure.
 */
package updater;

import java.io.File;
import java.net.URL;

public interface FileDownloadListener 
{
	void flowSizeChanged(URL url,long flowBytes);
	void downloadedDataChanged(URL url,long downloadedBytes);
	void downloadDone(URL url,File f);
	void downloadFailed(URL url);
	
	void downloadStarted(URL url,long fileSize);
}
