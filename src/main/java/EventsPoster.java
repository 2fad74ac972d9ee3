/*
 * Runs as a thread that, every TransferInterval seconds, uploads the data files in the storage
 * folder to the server URL from Config and deletes each file the server accepts. run only sleeps
 * and calls postData; postData sends up to MAX_FILES_TO_PROCESS files per cycle, one HTTP POST
 * each, and leaves a file for a later cycle when no OK reply comes back. When the folder holds no
 * files the thread interrupts itself, and run's finally block clears the static isRunning flag.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class is responsible for sending the data collected by the eventsCollector
 * to the varServer.
 */
public class EventsPoster extends Thread
{

	private Util objUtil = new Util();
	private long delay;
	/**
	 * Static, so VARAgent sees the state of whichever poster thread last ran.
	 */
	public static boolean isRunning = false;
	private static final int MAX_FILES_TO_PROCESS = 25;

	public void run()
	{

		try
		{
			isRunning = true;
			objUtil.logMessage("Starting EventsPoster thread.");
			delay = Config.getTransferInterval();
			delay = delay * 1000;
			while(true)
			{
				sleep(delay);
				postData();
			}
		}
		catch(InterruptedException e)
		{}
		finally
		{ isRunning = false; }
	}

	/**
	 * Called on the poster thread, interrupt only sets the flag; the next sleep then throws and
	 * run returns.
	 */
	public void stopThread()
	{
		objUtil.logMessage("Stopping EventsPoster thread due to inactivity.");
		isRunning = false;
		Thread.currentThread().interrupt();
	}

	/**
	 * Posts the data to the varserver.
	 */
	private synchronized void postData()
	{

		String varServerURL = Config.getVARServerURL();
		String storageFolderPath;

		try
		{
			storageFolderPath = Config.getStorageFolderPath();
			
			//Validate the storage folder.
			File nextFile;
			File storageFolder = new File(storageFolderPath);
			if(!storageFolder.exists())
				objUtil.logMessage(storageFolderPath + " does not exist.");
			
			if(!storageFolder.isDirectory())
				objUtil.logMessage(storageFolderPath + " is not a folder");
			
			// listFiles returns null when the folder is missing or not a directory; its order is
			// unspecified, so which 25 files are sent first is not defined.
			File[] dataFiles = storageFolder.listFiles();
			if(dataFiles == null)
				dataFiles = new File[0];
			// An empty or missing folder stops the thread. The loop then does nothing, and the next
			// sleep throws, ending run().
			if(dataFiles.length == 0)
				stopThread();
			
			//Limit the files to be processed per batch.
			for(int currFileIndex = 0;currFileIndex < dataFiles.length && currFileIndex < MAX_FILES_TO_PROCESS ;currFileIndex++){
				nextFile = dataFiles[currFileIndex];
				FileReader fReader = new FileReader(nextFile);
				HttpURLConnection conn = (HttpURLConnection)new URL(varServerURL).openConnection();
				// setFollowRedirects is static and applies to connections created afterwards
				// anywhere in the JVM.
				HttpURLConnection.setFollowRedirects(false);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
	
				// send file
				OutputStream byteContent = conn.getOutputStream();
				int byteToPost;
				// Copies one character at a time; write(int) sends only the low eight bits of each
				// character.
				while((byteToPost = fReader.read()) != -1){
					byteContent.write(byteToPost);
				}
				byteContent.close();
				fReader.close();
	
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					BufferedReader istr = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String strLine;
					while ((strLine = istr.readLine()) != null)
					{
						// Only a line beginning with the OK result tag deletes the file; any other
						// reply keeps it for the next cycle.
						if(strLine.startsWith("<POST RESULT=\"OK\""))
						{
							objUtil.logMessage("Successfully posted : " + dataFiles[currFileIndex].toString());
							nextFile.delete();
							break;
						}
					}
					istr.close();
				}
				else
					objUtil.logMessage("Error while posting data to VAR Server:");
	
				conn.disconnect();
			}			
		}
		catch(IOException e)
		{ objUtil.logMessage("Caught an IOException while posting data to VAR Server." + e.getMessage()); }

	}

	public boolean isRunning() {
		return isRunning;
	}

}
