import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** This class is responsible for collecting events from the application to be used
 * when computing the VAR. It will collect the data and write them out to a file.
 */
public class EventsCollector extends Thread
{

	private static final String RECORD_SEPERATOR = "\r\n";
	private static final String KV_SEPERATOR	= "&";



	private static final String  KEY_TYPE 		= "TYPE";
	private static final String  KEY_CALLID		= "CALL_ID";
	private static final String  KEY_DATETIME	= "datetime";
	private static final String  KEY_TIMEZONE	= "tz";
	private static final String  KEY_ANI		= "ANI";
	private static final String  KEY_DNIS		= "DNIS";
	private static final String  KEY_APPID		= "APPID";
	private static final String  KEY_APPNAME	= "APPNAME";
	private static final String  KEY_ENDACTION	= "END_ACTION";
	private static final String  KEY_IVRRESULT	= "IVR_RESULT";
	private static final String  KEY_IVRREASON	= "IVR_REASON";
	private static final String  KEY_IVRNOTE	= "IVR_NOTE";
	private static final String  KEY_EVENT 		= "EVENT";

	private static final String EVENT_START	= "01";
	private static final String EVENT_END	= "02";

	/**
	 * The number of consecutive empty wake-ups allowed before the thread stops. With the default
	 * 10 s interval, the 51st empty cycle stops it after about 510 s.
	 */
	private static final int MAX_INACTIVITY_COUNT = 50;

	private static long delay;
	private static Util objUtil = new Util();
	/**
	 * Static, so queued records survive when VARAgent replaces a stopped collector. It is appended
	 * to and drained only under the class lock.
	 */
	private static StringBuffer eventsData = new StringBuffer(32000);
	/**
	 * Set just before each flush, so every flush writes a fresh file named "VARAgent<epoch
	 * millis>.txt".
	 */
	private static String currDataFileName;
	public static boolean isRunning = false;

	/**
	 * Collects data and stores into a memebr variable, this format is used
	 * when calling the web service.
	 * @param dataFormat a string in the format: KV=KV&KV=KV..., with a couple of reserved keys.
	 */
	public void collectEvents(String dataFormat){
		StringBuffer sbData = new StringBuffer(getDataRecordHeader());
		sbData.append(dataFormat);
		sbData.append(RECORD_SEPERATOR);
		appendToEventsData(sbData.toString());
	}

	/**
	 * Collects a call start event with the supplied parameters.
	 */
	public void collectEvents(String type, String callID, String appID, String ANI, String DNIS, String AppName, String userData)
	{
		StringBuffer sbData = new StringBuffer(1024);
		sbData.append(getDataRecordHeader());

		sbData.append(KEY_EVENT);
		sbData.append("=");
		sbData.append(EVENT_START);
		sbData.append(KV_SEPERATOR);

		sbData.append(KEY_TYPE);
		sbData.append("=");
		sbData.append(type);
		sbData.append(KV_SEPERATOR);

		sbData.append(KEY_CALLID);
		sbData.append("=");
		sbData.append(callID);
		sbData.append(KV_SEPERATOR);

		sbData.append(KEY_APPID);
		sbData.append("=");
		sbData.append(appID);
		sbData.append(KV_SEPERATOR);

		sbData.append(KEY_ANI);
		sbData.append("=");
		sbData.append(ANI);
		sbData.append(KV_SEPERATOR);

		sbData.append(KEY_DNIS);
		sbData.append("=");
		sbData.append(DNIS);
		sbData.append(KV_SEPERATOR);

		sbData.append(KEY_APPNAME);
		sbData.append("=");
		sbData.append(AppName);
		sbData.append(KV_SEPERATOR);

		sbData.append(userData);

		sbData.append(RECORD_SEPERATOR);
		appendToEventsData(sbData.toString());
	}

	/**
	 * Collects a call end event with the supplied parameters.
	 */
	public void collectEvents(String type, String callID, String appID, String endAction, String ivrResult, String ivrReason, String ivrNote, String userData)
	{
		StringBuffer sbData = new StringBuffer(1024);
		sbData.append(getDataRecordHeader());

		sbData.append(KEY_EVENT);
		sbData.append("=");
		sbData.append(EVENT_END);
		sbData.append(KV_SEPERATOR);

		sbData.append(KEY_TYPE);
		sbData.append("=");
		sbData.append(type);
		sbData.append(KV_SEPERATOR);

		sbData.append(KEY_CALLID);
		sbData.append("=");
		sbData.append(callID);
		sbData.append(KV_SEPERATOR);

		sbData.append(KEY_APPID);
		sbData.append("=");
		sbData.append(appID);
		sbData.append(KV_SEPERATOR);

		sbData.append(KEY_ENDACTION);
		sbData.append("=");
		sbData.append(endAction);
		sbData.append(KV_SEPERATOR);

		sbData.append(KEY_IVRRESULT);
		sbData.append("=");
		sbData.append(ivrResult);
		sbData.append(KV_SEPERATOR);

		sbData.append(KEY_IVRREASON);
		sbData.append("=");
		sbData.append(ivrReason);
		sbData.append(KV_SEPERATOR);
		
		sbData.append(KEY_IVRNOTE);
		sbData.append("=");
		sbData.append(ivrNote);
		sbData.append(KV_SEPERATOR);
		
		sbData.append(userData);

		sbData.append(RECORD_SEPERATOR);
		appendToEventsData(sbData.toString());
	}

	/**
	 * The first flush happens only after one full delay.
	 */
	public void run()
	{
		int inactivityCount;
		try
		{
			isRunning = true;
			objUtil.logMessage("Starting EventsCollector thread.");

			inactivityCount = 0;
			delay = Config.getLoggingInterval();
			delay = delay * 1000;
			while(true)
			{
				sleep(delay);
				// This length check runs outside the lock. storeDataAndResetEvents checks again
				// under the lock.
				if(eventsData.length() > 0)//If there is data to log.
				{
					inactivityCount = 0;
					currDataFileName = "VARAgent"
						+ System.currentTimeMillis() + ".txt";
					storeDataAndResetEvents();
				}
				else
					inactivityCount++;

				if(inactivityCount > MAX_INACTIVITY_COUNT)
				{
					stopThread();
				}
			}
		}
		catch(InterruptedException e)
		{}
		finally
		{ isRunning = false; }
	}

	/**
	 * Stops the eventsCollector thread
	 */
	public void stopThread()
	{
		// Must be called from the collector thread itself, because it interrupts the current
		// thread. The next sleep then throws and run() returns.
		objUtil.logMessage("Stopping EventsCollector thread due to inactivity.");
		isRunning = false;
		Thread.currentThread().interrupt();
	}

	/**
	 * Stores the data received in the specified directory. The name of the
	 * current data file is referenced using the member variable currDataFileName
	 * @param strData
	 * @return 0, or -1 if the data could not be written.
	 */
	private static int storeData(String strData)
	{
		try
		{
			if(strData.length() > 0)
			{
				String filePath = Config.getStorageFolderPath() +
					File.separator + currDataFileName;
				File destFile = new File(filePath);
				destFile.createNewFile();
				FileWriter fileWriter = new FileWriter(filePath, true);
				try { fileWriter.write(strData); } finally { fileWriter.close(); }
			}
		}
		catch(IOException e)
		{objUtil.logMessage("IOExcpetion caused while writing data to a file:" + currDataFileName + "\n" + e.getMessage()); return -1; }

		return 0;
	}

	/**
	 * Returns a header string to be used at the beginning of each log entry.
	 * @return the datetime and timezone header
	 */
	private String getDataRecordHeader()
	{
		// For example, "datetime=<17-digit GMT time>&tz=5.5&". Every record starts with this.
		StringBuffer dataLogHeader = new StringBuffer(100);
		dataLogHeader.append(KEY_DATETIME);
		dataLogHeader.append("=");
		dataLogHeader.append(objUtil.getGMTTimeMS());
		dataLogHeader.append(KV_SEPERATOR);

		dataLogHeader.append(KEY_TIMEZONE);
		dataLogHeader.append("=");
		dataLogHeader.append(Config.getCurrentGMTOffset());
		dataLogHeader.append(KV_SEPERATOR);

		return dataLogHeader.toString();
	}

	/**
	 * Appends a string to a global variable used for keeping track of logging events
	 * Synchronized to assure that this static method will be thread safe.
	 * @param strData
	 */
	private static synchronized void appendToEventsData(String strData)
	{
		eventsData.append(strData);
	}

	/**
	 * Synchronized to guarantee that the eventsData won't be modified while
	 * it is being written out to a file.
	 */
	private static synchronized void storeDataAndResetEvents()
	{
		// Kept for the next flush if the write failed.
		if(eventsData.length() > 0 && storeData(eventsData.toString()) != 0)
			return;
		eventsData.setLength(0);
	}

	public boolean isRunning() {
		return isRunning;
	}
}
