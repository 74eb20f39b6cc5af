/*
 * Tests MacSysAidAgent against an in-process SysAidServer on the loopback address, while the agent
 * reads and writes the real configuration file and log. Class setup saves the existing
 * configuration bytes, and class teardown writes them back, or deletes the file if none existed.
 * Each test gets a fresh folder, a server on a port the system picks, and an empty log. Tests
 * first write settings with configure, then run the agent, either on a thread through
 * service("start") or once through service with no arguments. They check results by polling the
 * files that the agent or server writes, using waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Runs the agent's jobs against the SysAid server stand-in from stubs/, on /Library/SysAid as the agent has it.
public class MacSysAidAgentTest
{
	static final File CONF = new File("/Library/SysAid/conf/sysaid.properties");
	static final File LOG = new File("/Library/SysAid/logs/agent.log");
	/**
	 * Configuration bytes as they were before any test ran, or null when the file was absent;
	 * restoreConfiguration treats null as "delete".
	 */
	static byte[] found;

	File folder;
	SysAidServer server;
	HttpServer http;
	String serverURL;

	@BeforeClass
	public static void keepConfiguration() throws IOException
	{
		found = CONF.exists() ? Files.readAllBytes(CONF.toPath()) : null;
	}

	@AfterClass
	public static void restoreConfiguration() throws IOException
	{
		if (found != null)
			Files.write(CONF.toPath(), found);
		else
			CONF.delete();
	}

	@Before
	public void startServer() throws IOException
	{
		// The parent folder "target" is resolved against the working directory and must already
		// exist, or createTempDirectory throws.
		folder = Files.createTempDirectory(new File("target").toPath(), "sysaid").toFile();
		server = new SysAidServer("acme", "s3cret", folder);
		// Port 0 lets the system choose; serverURL then reads the real port back and ends with a
		// slash.
		http = server.start(0);
		serverURL = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		// Clearing the log keeps waitFor from matching lines left by an earlier test.
		LOG.delete();
	}

	@After
	public void stopServer()
	{
		http.stop(0);
	}

	@Test
	public void setupChecksTheAccountWithTheServer() throws Exception
	{
		configure("serverURL", "http://changeit", "accountID", "changeit", "serial", "changeit");
		// The slash is stripped here, yet the check below expects serverURL with the slash, so the
		// saved URL must have it added back.
		String url = serverURL.substring(0, serverURL.length() - 1);
		assertEquals("Please enter server URL.", MacSysAidAgent.setAndCheckSettings("", "acme", "s3cret"));
		assertEquals("Please enter account ID.", MacSysAidAgent.setAndCheckSettings(url, "", "s3cret"));
		assertEquals("Please enter serial key.", MacSysAidAgent.setAndCheckSettings(url, "acme", ""));

		assertEquals("Account or serial validation failed.", MacSysAidAgent.setAndCheckSettings(url, "acme", "wrong"));
		// A rejected serial must leave the stored settings untouched.
		assertEquals("changeit", load().getProperty("serial"));

		assertEquals("OK", MacSysAidAgent.setAndCheckSettings(url, "acme", "s3cret"));
		Properties props = load();
		assertEquals(serverURL, props.getProperty("serverURL"));
		assertEquals("acme", props.getProperty("accountID"));
		assertEquals("s3cret", props.getProperty("serial"));

		// freePort returns a port whose socket is already closed, so nothing listens there and the
		// connection must fail.
		String res = MacSysAidAgent.setAndCheckSettings("http://127.0.0.1:" + freePort(), "acme", "s3cret");
		assertTrue(res, res.startsWith("Connection error: "));
	}

	@Test
	public void firstRunSendsStatusAndInventory() throws Exception
	{
		configure("firstTime", "Y");
		Thread agent = startAgent();
		try
		{
			String requests = waitFor(new File(folder, "requests.log"), "POST /mac?");
			// The inventory upload has arrived by now, and the status post must still be the very
			// first request logged.
			assertTrue(requests, requests.startsWith("POST /agententry?deflate=0\n"));
			String machineID = load().getProperty("machineID");
			assertTrue(machineID, machineID.startsWith("MAC:"));
			// The ID prefix "MAC:" is four characters, so "MAC:X1" must appear as
			// <string>X1</string> in the uploaded inventory.
			waitFor(new File(folder, machineID + ".xml"), "<string>" + machineID.substring(4) + "</string>");
			waitFor(CONF, "firstTime=N");
			assertFalse(read(LOG).contains("Unable to run"));
		}
		finally
		{
			stopAgent(agent);
		}
	}

	@Test
	public void stopEndsTheRunningAgent() throws Exception
	{
		configure("firstTime", "N");
		Thread agent = startAgent();
		// A poll line shows the agent is inside its loop before it is told to stop.
		waitFor(LOG, "agentMsg=");
		stopAgent(agent);
		// stopAgent joins for at most five seconds, so an agent that ignores stop is still alive
		// here and fails the test.
		assertFalse(agent.isAlive());
		assertTrue(read(LOG).trim().endsWith("SysAid Agent Stopped."));
	}

	@Test
	public void submitSendsStatusScreenshotAndOpensLoginPage() throws Exception
	{
		configure("firstTime", "N");
		MacSysAidAgent.service(new String[0]);
		String requests = waitFor(new File(folder, "requests.log"), "GET /Login.jsp?jsessionid=");
		// The session comes from the screenshot upload; the login page and the saved status file
		// (named by the server after the session it issued) must use the same one.
		Matcher m = Pattern.compile("POST /postscreencapture\\?jsessionid=(\\S+)").matcher(requests);
		assertTrue(requests, m.find());
		String session = m.group(1);
		assertTrue(requests, requests.contains("GET /Login.jsp?jsessionid=" + session + "\n"));
		assertTrue(read(new File(folder, session + ".xml")).contains("<statusCode>100</statusCode><statusMessage>Set None</statusMessage>"));
		byte[] jpeg = Files.readAllBytes(new File(folder, session + ".jpg").toPath());
		// JPEG data starts with the bytes 0xFF 0xD8.
		assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
	}

	@Test
	public void otherMessagesAreNotSupported() throws Exception
	{
		configure("firstTime", "N", "machineID", "MAC:TEST1");
		// With an inventory file already present, the server queues no Inventory message, so
		// RemoteAccess is the only message the agent gets.
		Files.write(new File(folder, "MAC:TEST1.xml").toPath(), "<plist/>".getBytes());
		server.messages.put("MAC:TEST1", "RemoteAccess");
		Thread agent = startAgent();
		try
		{
			waitFor(LOG, "Not supported agent message: RemoteAccess");
		}
		finally
		{
			stopAgent(agent);
		}
		assertFalse(read(new File(folder, "requests.log")).contains("/mac?"));
	}

	@Test
	public void startupItemStartsAndStopsTheInstalledAgent() throws Exception
	{
		configure("firstTime", "N");
		String startupItem = "src/main/mac/StartupItems/sysaid/sysaid";
		// The relative path assumes the project root as working directory; both start and stop
		// must exit with 0.
		assertEquals(0, new ProcessBuilder(startupItem, "start").inheritIO().start().waitFor());
		waitFor(LOG, "agentMsg=");
		assertEquals(0, new ProcessBuilder(startupItem, "stop").inheritIO().start().waitFor());
		waitFor(LOG, "SysAid Agent Stopped.");
	}

	// points the agent at the stand-in, polling every second, with an admin port of its own
	void configure(String... settings) throws IOException
	{
		Properties props = new Properties();
		props.setProperty("serverURL", serverURL);
		props.setProperty("accountID", "acme");
		props.setProperty("serial", "s3cret");
		props.setProperty("interval", "1");
		// Each call takes a new port, so agents from successive tests don't share one.
		props.setProperty("adminPort", String.valueOf(freePort()));
		// Settings come as key, value pairs that override the defaults above; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2)
			props.setProperty(settings[i], settings[i + 1]);
		FileOutputStream out = new FileOutputStream(CONF);
		props.store(out, null);
		out.close();
	}

	static Properties load() throws IOException
	{
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(CONF);
		props.load(in);
		in.close();
		return props;
	}

	static int freePort() throws IOException
	{
		// The port is free only at the moment of closing; another process may take it before it is
		// used.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	static Thread startAgent()
	{
		// service("start") runs the agent loop and does not return, so it needs its own thread.
		Thread agent = new Thread(() -> MacSysAidAgent.service(new String[] {"start"}));
		agent.start();
		return agent;
	}

	static void stopAgent(Thread agent) throws InterruptedException
	{
		MacSysAidAgent.service(new String[] {"stop"});
		agent.join(5000);
	}

	static String read(File file) throws IOException
	{
		// A missing file reads as empty, so waitFor keeps polling until the file appears.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	// waits until the file holds the text, as long as the agent may take
	static String waitFor(File file, String text) throws Exception
	{
		// 100 tries of 100 ms give the agent about ten seconds.
		for (int i = 0; i < 100; i++)
		{
			String content = read(file);
			if (content.contains(text))
				return content;
			Thread.sleep(100);
		}
		fail(file + " has no " + text + ":\n" + read(file));
		// fail always throws; this return only satisfies the compiler.
		return null;
	}
}
