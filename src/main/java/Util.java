/*
 * Holds helpers shared by the agent classes: a debug logger that appends timestamped lines to one
 * file per day in Config's debug log folder, and formatters that render the current instant in
 * GMT.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * This class contains utility function used commonly throughout the API.
 */

public class Util
{
	/**
	 * Platform line separator ending each log line.
	 */
	private static final String LINE_SEP = System.getProperty("line.separator");

	public void Util(){
	}
	/**
	 * Logs a message to the log file.
	 * @param strMessage The message to be logged.
	 */
	public void logMessage(String strMessage)
	{
		SimpleDateFormat sdf;
		File fLogFile;

		try
		{
			// Logging does nothing until Config has read DebugLog as "1" and set the folder path,
			// so messages before init are dropped.
			if(Config.getDebugLog() && Config.getDebugLogFolderPath() != null)
			{
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat sdfFile = new SimpleDateFormat("yyyy-MM-dd");
				Date currentDate = new Date();
				String strAppendString = sdf.format(currentDate);
				String strLogFileName = sdfFile.format(currentDate);
				StringBuffer sbFilePath = new StringBuffer();
				sbFilePath.append(Config.getDebugLogFolderPath());
				sbFilePath.append(File.separator);
				sbFilePath.append("VARAgent_");
				sbFilePath.append(strLogFileName);
				sbFilePath.append(".log");
				
				// The file name carries the yyyy-MM-dd local date, so each day starts a new file.
				fLogFile = new File(sbFilePath.toString());
				fLogFile.createNewFile();
				// Opened in append mode, so earlier lines of the day are kept.
				FileWriter fFileWriter = new FileWriter(sbFilePath.toString(),true);
				try { fFileWriter.write(strAppendString+":"+strMessage+LINE_SEP); } finally { fFileWriter.close(); }
			}
		}
		catch(IOException e)
		{
			System.err.println("Config.logMessage - IOExcpetion caught while trying to log a message. " + e.getMessage());
			e.printStackTrace(System.err);
		}
	}

	/**
	 * @return The current GMT time in the format yyyyMMddHHmmss
	 */
	public String getGMTTime()
	{
		SimpleDateFormat dateFormat 	= new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal 					= Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
		dateFormat.setCalendar(cal);
		Date currentDate 				= new Date();
		return dateFormat.format(currentDate);
	}

	/**
	 * @return The current GMT time in the format yyyyMMddHHmmssSSS
	 */
	public String getGMTTimeMS()
	{
		SimpleDateFormat dateFormat 	= new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// Offset zero forces GMT whatever the JVM zone; the 17-digit result heads each collected
		// event record.
		Calendar cal 					= Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
		dateFormat.setCalendar(cal);
		Date currentDate 				= new Date();
		return dateFormat.format(currentDate);
	}
}
