/*
 * Tests the webapp end to end by starting one VAR server process and one Jetty instance for the
 * whole class, both held in static fields that all tests share. Each test calls a SOAP operation
 * through call, and a reader thread copies every line the server process prints into received.
 * awaitRecord polls that list and then waits past the poster's next wake-up, so one test's sending
 * does not run into the next. Uncaught exceptions from any thread are gathered so that a test can
 * assert that none occurred.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the webapp in Jetty with the test settings of src/test/webapp laid over src/main/webapp,
 * calls it over SOAP and reads what the VAR server stand-in of stubs/ receives.
 */
public class VARAgentTest
{
	/** As in src/test/webapp/WEB-INF/config/VARAgent.xml. */
	private static final String VAR_SERVER_PORT = "18081";
	/**
	 * Tests count and check the data files kept in this folder, so start empties it first.
	 */
	private static final File STORAGE_FOLDER = new File("target/test-data");
	/**
	 * Tests use matches(), so a record must be exactly this header plus the expected fields. The
	 * escaped dot accepts only a literal "5.5".
	 */
	private static final String HEADER = "datetime=\\d{17}&tz=5\\.5&";

	/**
	 * Filled by the reader thread and read by the tests, so every access locks the list itself.
	 */
	private static final List<String> received = new ArrayList<String>();
	private static final List<Throwable> uncaught = new ArrayList<Throwable>();
	private static Process varServer;
	private static Server jetty;
	private static String endpoint;

	@BeforeClass
	public static void start() throws Exception
	{
		// listFiles returns null when the folder does not exist yet, hence the null check.
		// Emptying the folder lets the down-server test expect exactly one file.
		File[] leftOver = STORAGE_FOLDER.listFiles();
		for(int i = 0; leftOver != null && i < leftOver.length; i++)
			leftOver[i].delete();
		STORAGE_FOLDER.mkdirs();
		// Blocks until the process prints its listening line, so the server is up before any call.
		startVARServer();
		// Collects exceptions that escape any thread, including webapp threads, for the check in
		// the storage-folder test.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			public void uncaughtException(Thread thread, Throwable e)
			{
				e.printStackTrace();
				synchronized(uncaught) { uncaught.add(e); }
			}
		});

		// Port 0 lets the system pick a free port, which is read back once Jetty has started.
		jetty = new Server(0);
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath("/varagent");
		// Jetty takes a file from the first folder that has it, so test settings override the main
		// ones.
		webapp.setBaseResource(new ResourceCollection(new String[] {"src/test/webapp", "src/main/webapp"}));
		webapp.setParentLoaderPriority(true);
		jetty.setHandler(webapp);
		jetty.start();
		endpoint = "http://localhost:" + ((ServerConnector)jetty.getConnectors()[0]).getLocalPort() + "/varagent/services/VARAgent";
	}

	@AfterClass
	public static void stop() throws Exception
	{
		jetty.stop();
		varServer.destroy();
	}

	@Test
	public void logCallStartRecordReachesTheVARServer() throws Exception
	{
		assertEquals(0, call("logCallStart", "prod", "start-1", "app7", "5551234", "8005550100", "Billing", "LANG=en"));
		assertTrue(awaitRecord("start-1").matches(HEADER
			+ "EVENT=01&TYPE=prod&CALL_ID=start-1&APPID=app7&ANI=5551234&DNIS=8005550100&APPNAME=Billing&LANG=en"));
	}

	@Test
	public void logCallEndRecordReachesTheVARServer() throws Exception
	{
		assertEquals(0, call("logCallEnd", "prod", "end-1", "app7", "hangup", "success", "paid", "card", "LANG=en"));
		assertTrue(awaitRecord("end-1").matches(HEADER
			+ "EVENT=02&TYPE=prod&CALL_ID=end-1&APPID=app7&END_ACTION=hangup&IVR_RESULT=success&IVR_REASON=paid&IVR_NOTE=card&LANG=en"));
	}

	@Test
	public void logSendsTheRawDataAfterTheHeader() throws Exception
	{
		assertEquals(0, call("log", "CALL_ID=log-1&STEP=menu"));
		assertTrue(awaitRecord("log-1").matches(HEADER + "CALL_ID=log-1&STEP=menu"));
	}

	@Test
	public void blankMandatoryFieldIsRefusedAndNothingIsSent() throws Exception
	{
		// The blank fourth argument, ANI in the first call and the note in the second, makes each
		// call return -1.
		assertEquals(-1, call("logCallStart", "prod", "blank-1", "app7", "", "8005550100", "Billing", ""));
		assertEquals(-1, call("logCallEnd", "prod", "blank-2", "app7", "hangup", "success", "paid", "", ""));
		// Waiting for this later record gives the refused records time to reach the server if they
		// had been sent.
		assertEquals(0, call("log", "CALL_ID=after-blank"));
		awaitRecord("after-blank");
		synchronized(received)
		{
			assertFalse(received.toString().contains("blank-1"));
			assertFalse(received.toString().contains("blank-2"));
		}
	}

	@Test
	public void dataFileStaysWhileTheVARServerIsDownAndIsDeletedOnceItAnswersOK() throws Exception
	{
		varServer.destroy();
		// waitFor makes sure the process has ended before the call, so the first post fails.
		varServer.waitFor();
		assertEquals(0, call("log", "CALL_ID=down-1"));
		// Waits at most 50 × 100 ms = 5 s for the data file to appear.
		for(int i = 0; i < 50 && STORAGE_FOLDER.list().length == 0; i++)
			Thread.sleep(100);
		String[] dataFiles = STORAGE_FOLDER.list();
		assertEquals(1, dataFiles.length);
		Thread.sleep(4500); // two failed posts
		assertTrue(new File(STORAGE_FOLDER, dataFiles[0]).exists());

		startVARServer();
		awaitRecord("down-1");
		assertFalse(new File(STORAGE_FOLDER, dataFiles[0]).exists());
	}

	@Test
	public void recordsWaitWhileTheStorageFolderIsGoneAndAreSentOnceItIsBack() throws Exception
	{
		File away = new File("target/test-data-away");
		// A plain file in the folder's place makes writing into the folder fail.
		assertTrue(STORAGE_FOLDER.renameTo(away) && STORAGE_FOLDER.createNewFile()); // a file in its place
		assertEquals(0, call("log", "CALL_ID=gone-1"));
		Thread.sleep(3000); // the collector fails to write, and the poster wakes to no folder
		assertTrue(STORAGE_FOLDER.delete() && away.renameTo(STORAGE_FOLDER));
		assertEquals(0, call("log", "CALL_ID=gone-2"));
		awaitRecord("gone-1");
		awaitRecord("gone-2");
		synchronized(uncaught) { assertTrue(uncaught.toString(), uncaught.isEmpty()); }
	}

	@Test
	public void missingIntervalKeysFallBackToTheDefaults()
	{
		// The static values are restored in finally so that later tests see the loaded
		// configuration.
		String loggingInterval = Config.strLoggingInterval, transferInterval = Config.strTransferInterval;
		Config.strLoggingInterval = null;
		Config.strTransferInterval = null;
		try
		{
			assertEquals(Config.DEFAULT_LOG_INTERVAL, Config.getLoggingInterval());
			assertEquals(Config.DEFAULT_TRANSFER_INTERVAL, Config.getTransferInterval());
		}
		finally
		{
			Config.strLoggingInterval = loggingInterval;
			Config.strTransferInterval = transferInterval;
		}
	}

	private static int call(String operation, String... args) throws Exception
	{
		Call call = (Call)new Service().createCall();
		call.setTargetEndpointAddress(new URL(endpoint));
		call.setOperationName(operation);
		// Each string becomes one SOAP parameter, and the operation's result comes back as an
		// Integer.
		return ((Integer)call.invoke((Object[])args)).intValue();
	}

	/**
	 * Waits for the VAR server to receive the record of the call, then past the poster's next
	 * wake-up, when it finds the storage folder empty and stops, so that the next test's call
	 * starts it again.
	 */
	private static String awaitRecord(String callID) throws InterruptedException
	{
		// Polls at most 150 × 100 ms = 15 s.
		for(int i = 0; i < 150; i++)
		{
			String found = null;
			synchronized(received)
			{
				// Appending "&" gives an exact match, even at the end of a record: "log-1" matches
				// "…&CALL_ID=log-1&" but not "…&CALL_ID=log-10&".
				for(String record : received)
					if((record + "&").contains("&CALL_ID=" + callID + "&"))
						found = record;
			}
			if(found != null)
			{
				Thread.sleep(2500);
				return found;
			}
			Thread.sleep(100);
		}
		// fail throws, so this return is only there to satisfy the compiler.
		fail("no record of " + callID + " reached the VAR server");
		return null;
	}

	private static void startVARServer() throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs the source file with the same Java that runs the tests. Error output is merged so
		// the reader thread drains both streams.
		varServer = new ProcessBuilder(java, "stubs/VARServer.java", VAR_SERVER_PORT).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(varServer.getInputStream(), "ISO-8859-1"));
		String line = out.readLine();
		// The first line must be the listening banner, and reading it blocks until the server is
		// ready.
		assertTrue(line, line.startsWith("VARServer stand-in listening"));
		// Reads every printed record until the stream ends when the process is destroyed. The
		// empty catch lets the thread simply end.
		new Thread()
		{
			public void run()
			{
				try
				{
					for(String record; (record = out.readLine()) != null;)
						synchronized(received) { received.add(record); }
				}
				catch(Exception e) {}
			}
		}.start();
	}
}
