/*
 * Loads the agent's settings once, from the XML resource at RELATIVE_CONFIGFILE_PATH inside the
 * running web application, and keeps them in static fields that static getters read. init must run
 * inside an Axis request, because both the application directory and the servlet context come from
 * the current MessageContext. init parses the file, passes the document to readConfigFile, and
 * only then sets bInit. readConfigFile copies each recognised Key element into a field, derives
 * the storage and debug-log folders, creates them, and assembles the server URL. Until init
 * succeeds, the getters return null, false or the interval defaults.
 */
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Config
{

	/**
	 * Values of the NAME attribute on Key elements that readConfigFile recognises; any other NAME
	 * is skipped.
	 */
	static final String VAR_SERVER_HTTP_PROTOCOL 	= "VARServerHTTPProtocol";
	static final String VAR_SERVER_NAME				= "VARServerName";
	static final String VAR_SERVER_HTTP_PORT		= "VARServerHTTPPort";
	static final String VAR_SERVER_SCRIPT_PATH 		= "VARServerScriptPath";
	static final String BINFOLDER_PATH 				= "BinFolderPath";
	static final String LOGGING_INTERVAL 			= "LoggingInterval";
	static final String TRANSFER_INTERVAL 			= "TransferInterval";
	static final String AUTO_DETECT_LOCALE 			= "AutoDetectLocale";
	static final String CURRENT_GMT_OFFSET 			= "CurrentGMTOffset";
	static final String DEBUG_LOG 					= "DebugLog";

	/**
	 * Folder names joined under java.io.tmpdir to form the debug log folder and the default data
	 * folder.
	 */
	static final String VARAGENT_FOLDER				= "VARAgent";
	static final String LOG_FOLDER					= "logs";
	static final String DATA_FOLDER					= "data";

	static final String	RELATIVE_CONFIGFILE_PATH 	= "/WEB-INF/config/VARAgent.xml";

	/**
	 * Fallbacks, in seconds, used when the interval keys are absent or empty.
	 */
	static final long DEFAULT_LOG_INTERVAL	= 10;
	static final long DEFAULT_TRANSFER_INTERVAL	= 30;
	static Document document;

	static String	strVARServerHTTPProtocol;
	static String	strVARServerName;
	static String	strVARServerHTTPPort;
	static String 	strVARServerScriptPath;
	static String 	strVarServerURL;
	static String	strBinFolderPath;
	static String 	strLoggingInterval;
	static String 	strTransferInterval;
	static boolean 	bAutoDetectLocale		= false;
	static String 	strCurrentGMTOffset;
	static String 	strDebugLog;
	static boolean 	bDebugLog 				= false;
	static String	strDebugLogFolderPath; //Folder inwhich debug log files will be stored.
	static String 	strAppDirPath;
	static String 	strStorageFolderPath; // Default folder inwhich data files will be stored.
	/**
	 * Set only after parsing and reading both complete in init; VARAgent calls init again on each
	 * log call while this is false.
	 */
	static boolean 	bInit				= false;

	private void Config() {
	}

	/**
	 * Initializes the Config class.
	 */
	public static void init()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			// Do not resolve external entities in the config file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			ServletContext scInstance = getServletContext();
			// Throws NullPointerException, caught below, when there is no current Axis context or
			// request.
			HttpServletRequest httpRequest = (HttpServletRequest)MessageContext.getCurrentContext().getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
			strAppDirPath = httpRequest.getRequestURL().toString();
			strAppDirPath = strAppDirPath.substring(strAppDirPath.indexOf("/",strAppDirPath.indexOf("//")+2)+1,strAppDirPath.lastIndexOf("/",strAppDirPath.lastIndexOf("/") -1)); // The current app directory.
			// A missing resource makes getResource return null, which surfaces as the
			// NullPointerException handled below.
			document = builder.parse( scInstance.getResource( RELATIVE_CONFIGFILE_PATH).openStream() );
			readConfigFile();
			bInit = true;

		}
		catch (SAXException e)
		{
			// A SAXException may wrap the real cause; that cause's trace is printed instead.
			Exception e1 = e;
			if (e.getException() != null)
				e1 = e.getException();
			e1.printStackTrace(System.err);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace(System.err);
		}
		catch (IOException e)
		{
			e.printStackTrace(System.err);
		}
		catch(NullPointerException e)
		{
			// bInit is set only at the end of the try, so every failure path leaves it false and
			// the next startThreads retries.
			bInit = false;
			e.printStackTrace(System.err);
		}
	}

	/**
	 * This methods reads the config file and stores each value of key in a static member.
	 */
	private static void readConfigFile()
	{
		NamedNodeMap nodemap = null;
		Node vkey 	= null;
		Node value 	= null;
		String key 	= "";
		String strValue = "";
		String strAutoDetectLocale = "";
		String  strTempDir ="";
		
		// Reads every Key element's NAME and Value attributes; a later duplicate NAME overwrites
		// an earlier one.
		NodeList nodeList = document.getElementsByTagName("Key");
		for (int i = 0; i < nodeList.getLength(); ++i)
		{
			nodemap = nodeList.item(i).getAttributes();
			vkey 	= nodemap.getNamedItem("NAME");
			value 	= nodemap.getNamedItem("Value");

			// A Key without NAME or Value throws NullPointerException here, outside the try below,
			// so it reaches init's handler and bInit stays false.
			key 	= vkey.getNodeValue();
			strValue = value.getNodeValue();

			if(key.equals(VAR_SERVER_NAME))
				strVARServerName = strValue;
			else if(key.equals(VAR_SERVER_HTTP_PROTOCOL))
				strVARServerHTTPProtocol = strValue;
			else if(key.equals(VAR_SERVER_HTTP_PORT))
				strVARServerHTTPPort = strValue;
			else if(key.equals(VAR_SERVER_SCRIPT_PATH))
				strVARServerScriptPath = strValue;
			else if(key.equals(BINFOLDER_PATH))
				strBinFolderPath= strValue;
			else if(key.equals(LOGGING_INTERVAL))
				strLoggingInterval = strValue;
			else if(key.equals(TRANSFER_INTERVAL))
				strTransferInterval = strValue;
			else if(key.equals(AUTO_DETECT_LOCALE))
				strAutoDetectLocale = strValue;
			else if(key.equals(CURRENT_GMT_OFFSET))
				strCurrentGMTOffset = strValue;
			else if(key.equals(DEBUG_LOG))
				strDebugLog = strValue;

		}

		try
		{
			
			// Called only for its check: it throws when no servlet is attached to the current
			// context, skipping all folder and URL setup.
			getServletContext();
			strTempDir = System.getProperty("java.io.tmpdir");
			System.err.println("VARAgent temperory directories created under:" + strTempDir);
			
			// An empty or absent BinFolderPath falls back to <tmpdir>/VARAgent/data/<app dir>, for
			// example "/tmp/VARAgent/data/app".
			if(strBinFolderPath == null || strBinFolderPath.length() <= 0)
				strStorageFolderPath = strTempDir + File.separator + VARAGENT_FOLDER + File.separator +  DATA_FOLDER + File.separator + strAppDirPath;
			else
				strStorageFolderPath = strBinFolderPath;

			// The debug log folder is always under the temp directory, whatever BinFolderPath
			// says.
			strDebugLogFolderPath = strTempDir + File.separator + VARAGENT_FOLDER + File.separator +  LOG_FOLDER ;

			File folder = new File(strDebugLogFolderPath);
			if(!folder.isDirectory())
				folder.mkdirs();

			folder = new File(strStorageFolderPath);
			if(!folder.isDirectory())
				folder.mkdirs();

			// Only the exact value "1" turns debug logging on.
			if(strDebugLog != null && strDebugLog.equals("1"))
				bDebugLog = true;

			StringBuffer sbVarServerURL = new StringBuffer();
			sbVarServerURL.append(getVARServerHTTPProtocol());
			sbVarServerURL.append("://");
			sbVarServerURL.append(getVARServerName());
			sbVarServerURL.append(":") ;
			sbVarServerURL.append(getVARServerHTTPPort());
			sbVarServerURL.append("/");
			sbVarServerURL.append(getVARServerScriptPath());
			strVarServerURL = sbVarServerURL.toString();

			// Any non-empty value other than "0" enables auto-detection; an absent key leaves the
			// local "" and so false.
			if(!strAutoDetectLocale.equals(null) && strAutoDetectLocale.length() != 0 && ! strAutoDetectLocale.equals("0"))
				bAutoDetectLocale = true;
			else
				bAutoDetectLocale = false;
		}
		catch(NullPointerException e)
		{
			System.err.println("NullPointerException exception caught in Config.readConfigFile(). " + e.getMessage());
			e.printStackTrace(System.err);
		}
	}

	/**
	 * @return VARServerName
	 */
	public static String getVARServerName()
	{
		return strVARServerName;
	}

	/**
	 * @return VARServerHTTP Protocol
	 */
	public static String getVARServerHTTPProtocol()
	{
		return strVARServerHTTPProtocol;
	}

	/**
	 * @return VARServerHTTPPort
	 */
	public static String getVARServerHTTPPort()
	{
		return strVARServerHTTPPort;
	}

	/**
	 * @return VARServerScriptPath
	 */
	public static String getVARServerScriptPath()
	{
		return strVARServerScriptPath;
	}

	/**
	 * @return The Data Bin folder path.
	 */
	public static String getStorageFolderPath()
	{
		return strStorageFolderPath;

	}

	/**
	 * @return BinFolderPath
	 */
	public static String getBinFolderPath()
	{
		return strBinFolderPath;
	}

	/**
	 * @return The interval, secs, for which the logging thread will be sleeping
	 */
	public static long getLoggingInterval()
	{
		// A value that is not a whole number makes parseLong throw NumberFormatException to the
		// caller.
		long logInterval = DEFAULT_LOG_INTERVAL;
		if(strLoggingInterval == null || strLoggingInterval.length() == 0)
			logInterval = DEFAULT_LOG_INTERVAL;
		else
			logInterval = Long.parseLong(strLoggingInterval);

		return logInterval;
	}

	/**
	 * @return The interval, secs, for which the posting thread will be sleeping
	 */
	public static long getTransferInterval()
	{
		long tInterval = DEFAULT_TRANSFER_INTERVAL;
		if(strTransferInterval == null || strTransferInterval.length() == 0)
			tInterval = DEFAULT_TRANSFER_INTERVAL;
		else
			tInterval = Long.parseLong(strTransferInterval);

		return tInterval;
	}

	/**
	 * @return auto determine locale if true.
	 */
	public static boolean getAutoDetectLocale()
	{
		return bAutoDetectLocale;
	}

	/**
	 * @return The GMT offset of the locale (incl DST) inwhich the agent is running
	 */
	public static String getCurrentGMTOffset()
	{
		float currentGMTOffset = 0;
		String strCurrentGMTOffset = "";
		// With auto-detection off, the configured text is returned unchanged, null if the key was
		// absent.
		if(!getAutoDetectLocale())
			return Config.strCurrentGMTOffset;

		Calendar calendar = Calendar.getInstance();
		// Raw and daylight offsets in milliseconds; 19800000 / 3600000 gives 5.5, so the result is
		// "5.5", and zero gives "0.0".
		currentGMTOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

		if(currentGMTOffset != 0)
			currentGMTOffset = currentGMTOffset/(60*60*1000);
		else
			currentGMTOffset=0;

		strCurrentGMTOffset=String.valueOf(currentGMTOffset);

		return strCurrentGMTOffset;
	}

	/**
	 * @return a boolean value of the debug Log flag.
	 */
	public static boolean getDebugLog()
	{
		return bDebugLog;
	}

	/**
	 * @return The path of the VARServer
	 */
	public static String getVARServerURL()
	{
		return strVarServerURL;
	}

	/**
	 * @return The path of the temperory directory where 
	 * debug log files will be written.
	 */
	public static String getDebugLogFolderPath()
	{
		return strDebugLogFolderPath;
	}

	public static ServletContext getServletContext() {

		try {
			// Fails with NullPointerException outside an Axis request; it is logged and rethrown
			// to the caller.
			HttpServlet httpServlet = (HttpServlet)MessageContext.getCurrentContext().getProperty(HTTPConstants.MC_HTTP_SERVLET);
			return httpServlet.getServletContext();
		}
		catch (NullPointerException e) {
			System.err.println("Config::getServletContext:Failed to initialize Config object.");
			throw e;
		}

	}
	
	public static boolean isInitialized(){
		return bInit;
	}

}
