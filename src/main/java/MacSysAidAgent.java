/*
 * Runs a background agent on macOS that polls a server over HTTP, reports who is logged in and
 * posts hardware inventory. init must run first. It creates the home, conf and logs folders, loads
 * sysaid.properties or creates it with defaults, fills the fields and picks the log stream.
 * mainLoop then ticks once a second, calling getMessages and checking the current user every
 * interval ticks; each result becomes an AgentTask that addTask handles at once. An AdminPort
 * thread on loopback sets the shared stop flag that ends the loop, and service chooses between
 * start, stop and a one-shot status submission.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.rmi.server.UID;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacSysAidAgent
{
	/**
	 * Root folder for conf and logs. It is set only by init and reused whenever the properties
	 * file is written again.
	 */
	private String homeFolder;
	/**
	 * Base URL that every request path is appended to. init and setAndCheckSettings add a trailing
	 * slash, so paths such as "agentmsg" join directly.
	 */
	private String serverURL;
	private String accountID;
	/**
	 * Sent as the password element of status messages and as the serial query parameter of
	 * inventory posts.
	 */
	private String serial;
	/**
	 * "MAC:" followed by the hardware serial number, or a UID string when none is found. It also
	 * forms the reply prefix that getMessages checks for.
	 */
	private String machineID;
	/**
	 * Stays true until an inventory run succeeds. It makes mainLoop send a status at startup, and
	 * it is persisted as "N" once cleared.
	 */
	private boolean firstTime;
	
	private Properties props;
	
	int adminPortNumber = 4229;
	/**
	 * Number of one-second loop ticks between server polls. init falls back to 30 when the
	 * property is missing or not a number.
	 */
	int interval;
	
	/**
	 * Either a file under logs or System.out. Each log call flushes, so entries are on disk even
	 * if the process exits right after.
	 */
	private PrintStream logWriter;
	
	private void log(String msg, Throwable t)
	{
		// With a throwable, ", " and its stack trace go to the same stream before the closing
		// newline.
		logWriter.print(new Date() + ": " + msg);
		if (t!=null)
		{
			logWriter.print(", ");
			t.printStackTrace(logWriter);
		}
		logWriter.print("\n");
		logWriter.flush();
	}

	private void log(String msg)
	{
		log(msg, null);
	}
	
	/**
	 * Returns true when setup completes. Any exception is logged and the process exits with status
	 * 0.
	 */
	public boolean init(String logFileName)
    {
		try
		{
			homeFolder = "/Library/SysAid";
			File homeDir = new File(homeFolder);
			homeDir.mkdirs();
			File confDir = new File(homeFolder + "/conf");
			confDir.mkdirs();
			File logDir = new File(homeFolder + "/logs");
			logDir.mkdirs();
			
			// A null name sends the log to standard output; the stop command uses this.
			if (logFileName!=null)
				logWriter = new PrintStream(new FileOutputStream(homeFolder + "/logs/" + logFileName));
			else
				logWriter = System.out;

		    try
			{
		        props = new Properties();
				File propFile = new File(homeFolder + "/conf/sysaid.properties");
				boolean loadedProperties = false;
				boolean saveFlag = false;
		        // A missing or unreadable file falls through to the placeholder defaults below.
		        if (propFile.exists())
		        {
			        try
					{
						FileInputStream fi = new FileInputStream(propFile);
						props.load(fi);
						fi.close();
						loadedProperties = true;
					}
					catch (Exception e)
					{
						log("Unable to open properties file, creating new file", e);
					}
		        }
		        if (!loadedProperties)
		        {
					props.setProperty("serverURL", "http://changeit");
					props.setProperty("accountID", "changeit");
					props.setProperty("serial", "changeit");
					props.setProperty("machineID", "MAC:changeit");
					props.setProperty("firstTime", "Y");
					saveFlag = true;
		        }
		        serverURL = props.getProperty("serverURL");
		        accountID = props.getProperty("accountID");
		        serial = props.getProperty("serial");
		        machineID = props.getProperty("machineID");
		        // Only an explicit "N" ends the first run; a missing key or any other value counts
		        // as a first run.
		        firstTime = props.getProperty("firstTime")==null || !props.getProperty("firstTime").equals("N");
		        if (machineID==null || machineID.equals("MAC:changeit") || machineID.trim().length()==0)
				{
				    // use the hardware serial number as machine id, or a generated id if none is found
					    String res;
						// Takes the hardware serial from the profiler report. For example, "Serial
						// Number: C02XYZ" gives machineID "MAC:C02XYZ".
						if ((res = runCommand("system_profiler SPHardwareDataType")) != null)
						{
							Pattern p = Pattern.compile("Serial Number\\: ([a-zA-Z0-9]+)");
							Matcher m = p.matcher(res);
							if (m.find() && m.groupCount()>=1)
							{
								machineID = "MAC:"+m.group(1);
							}
						}
				    // A generated UID is used when the profiler failed or found no serial and the
				    // id is still the placeholder, blank, or no longer than four characters.
				    if (machineID==null || machineID.equals("MAC:changeit") || machineID.trim().length()<=4)
				    {
				        machineID = new UID().toString();
				    }
				    props.setProperty("machineID", machineID);
				    saveFlag = true;
				}
		        try
				{
		        	// parseInt throws on a null or malformed value, so the catch both sets the
		        	// default and marks the file for saving.
		        	interval = Integer.parseInt(props.getProperty("interval"));
				}
				catch(Exception x)
				{
		        	interval = 30;
					props.setProperty("interval", "30");
					saveFlag = true;
				}
		        try
				{
		        	adminPortNumber = Integer.parseInt(props.getProperty("adminPort"));
				}
				catch(Exception x)
				{
		        	adminPortNumber = 4229;
					props.setProperty("adminPort", "4229");
					saveFlag = true;
				}
		        if (!serverURL.endsWith("/"))
		        	serverURL = serverURL.concat("/");
		        // The file is written only when a value was defaulted or generated, so a complete
		        // configuration is left untouched.
		        if (saveFlag)
		        {
		        	props.store(new FileOutputStream(propFile), "SysAid Agent configuration file");
		        }
			}
			catch(Exception e)
			{
				log("Fatal error in initialization", e);
				System.exit(0);
				return false;
			}
		}
		catch (Exception exc)
		{
			System.err.println("Fatal error in initialization.");
			exc.printStackTrace();
			System.exit(0);
			return false;
		}
		return true;
    }
	
    /**
     * Written by the AdminPort thread and read by mainLoop on each tick.
     */
    public boolean stop = false;
    
	/**
	 * Prefix that handleMessage matches against server messages, ignoring case.
	 */
	private static final String inventoryMessage="Inventory";
	private static final String remoteAccessMessage="RemoteAccess";
	private static final String eventMessage="Event";
	private static final String upgradeMessage="Upgrade";
    
	public void mainLoop()
    {
		log("Starting SysAid Agent.");
        AdminPort adminPort = new AdminPort();
    	Thread adminPortThread = new Thread(adminPort);
    	adminPortThread.start();
        // Tick counter. With interval 30, polls happen at ticks 0, 30, 60 and so on, roughly every
        // 30 seconds plus the time the requests take.
        int idx = 0;
        // "none" matches getCurrentUser's fallback, so no extra status is sent while nobody is
        // logged in.
        String lastUser = "none";
        if (firstTime)
        {
        	addTask(new AgentTask(AgentTask.ttStatus,"Status",0));
        }
	    while (!stop)
	    {
	        try
	        {
	            if ((idx % interval) == 0)
	            {
		            getMessages();
		            String userName = getCurrentUser();
		            // A change of logged-in user sends a fresh status, so the server sees who is
		            // at the machine.
		            if (!userName.equals(lastUser))
		            {
		            	log("current user is "+userName+" != lastuser is "+lastUser);
		            	addTask(new AgentTask(AgentTask.ttStatus,"Status",0));
		            	lastUser = userName;
		            }
	            }
	            Thread.sleep(1000);
	            idx++;
	        }
	        catch (Exception e)
	        {
	        	// idx is not advanced on this path, so the next pass retries the same tick after
	        	// the extra one-second pause.
	        	log("Exception in main loop", e);
	        	try
				{
					Thread.sleep(1000);
				}
				catch(InterruptedException ie){}
	        }
	    }
        log("SysAid Agent Stopped.");
    }	
	
	private void getMessages()
	{
		try
        {
			// The reply's first line is expected to begin with accountID_machineID. Text after
			// that prefix and one separator character goes to handleMessage. For example, account
			// "acc" with id "MAC:X1" turns "acc_MAC:X1 Inventory" into "Inventory". Lines with any
			// other prefix are ignored.
			URL url = new URL(serverURL + "agentmsg"
					+ "?accountID="+accountID
					+ "&computerID="+machineID
					+ "&register="+machineID);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            line = reader.readLine();
	        log("agentMsg=" + line);
            if (line!=null)
            {
                String reg = accountID + "_" + machineID;
                if (line.startsWith(reg))
                {
                    String msg = line.substring(reg.length() + 1);
                    handleMessage(msg);
                }
            }
            reader.close();
        }
		catch(Exception e)
		{
			log("Exception in getMessages", e);
		}
	}
	
	  /**
	   * Plain holder for a task. taskType selects the branch in addTask; for status tasks, param
	   * is the status message and paramInt is the action or status code.
	   */
	  public static class AgentTask
	  {
		  public static final int ttNone = 0;
		  public static final int ttStatus = 1;
		  public static final int ttInventory = 2;
		  public static final int ttRemoteAccess = 3;
		  public static final int ttEvent = 4;
		  public static final int ttUpgrade = 5;
		  
	      /**
	       * Action codes carried in paramInt of status tasks. addTask replaces the submit,
	       * register and submit-SR codes with SET_NONE.
	       */
	      public static final int SET_NONE = 100;
	      public static final int SUBMIT_ACTION = 200;
	      public static final int REGISTER_ACTION = 300;
	      public static final int USER_ACTION = 400;
	      public static final int SUBMIT_SR_ACTION = 500;
	      
	      public int taskType;
	      public String param;
	      public int paramInt;
	      
	      public AgentTask(int taskType, String param, int paramInt)
	      {
	    	  this.taskType = taskType;
	    	  this.param = param;
	    	  this.paramInt = paramInt;
	      }
	  }
	private void handleMessage(String msg)
	throws IOException
	{
		// Matches when msg starts with "Inventory" in any letter case, so "inventory now" runs an
		// inventory. Anything shorter or different is only logged.
		if (msg!=null && msg.length()>=inventoryMessage.length() && (msg.substring(0, inventoryMessage.length())).equalsIgnoreCase(inventoryMessage))
	        addTask(new AgentTask(AgentTask.ttInventory,"",-1));
		else
	        log("Not supported agent message: " + msg);
	}

	//set new task
	public void addTask(AgentTask agentTask)
	{
	  // Runs the task at once on the calling thread instead of queueing it. Any exception is
	  // logged here, so mainLoop keeps running.
	  try
	  {
		  if (agentTask.taskType == AgentTask.ttStatus)
		  {
			    StringBuffer sb = new StringBuffer();
			    String userName = getCurrentUser();
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				sb.append("<message><loginInformation>");
				sb.append("<account>").append(accountID).append("</account>");
				sb.append("<SenderID>").append(machineID).append("</SenderID>");
				sb.append("<userName>").append(userName).append("</userName>");
				sb.append("<password>").append(serial).append("</password>");
				sb.append("</loginInformation>\n");
				sb.append("<body><status><statusCode>");
				// The SUBMIT_ACTION task from service therefore sends status code 100, while the
				// startup task with paramInt 0 sends 0.
				if (agentTask.paramInt == AgentTask.SUBMIT_ACTION ||
					agentTask.paramInt == AgentTask.REGISTER_ACTION ||
					agentTask.paramInt == AgentTask.SUBMIT_SR_ACTION)
					sb.append(AgentTask.SET_NONE);
				else
				    sb.append(agentTask.paramInt);
				sb.append("</statusCode><statusMessage>").append(agentTask.param).append("</statusMessage>");
		        sb.append("</status></body></message>\n");
				StringBuffer res = postToServer(sb.toString(),"agententry?deflate=0");
				// For a submit, the reply's statusMessage holds a session token with no
				// whitespace. The token is used to upload a screenshot and then passed to the open
				// command with the login page URL.
				if (agentTask.paramInt == AgentTask.SUBMIT_ACTION)
				{
					Pattern p = Pattern.compile("<statusMessage>(\\S+)</statusMessage>");
					Matcher m = p.matcher(res);
					if (m.find() && m.groupCount()>=1)
					{
						String sess = m.group(1);
					    // post screen capture
						sendScreenShot(sess);
						// open the login page for this session
						StringBuffer command = new StringBuffer();
						command.append("open ").append(serverURL).append("Login.jsp?jsessionid=").append(sess);
						Runtime.getRuntime().exec(command.toString());
					}
				}
				log("Recieved agententry output: " + res);
		  }
		  else if (agentTask.taskType == AgentTask.ttInventory)
		  {
			 // The full XML profiler output is posted as-is. A null result means the command
			 // failed or exited with a non-zero code.
			 String str = runCommand("system_profiler -xml -detailLevel full");
			 if (str != null)
			 {
				 postToServer(str, "mac?accountID="+accountID+"&machineID="+machineID+"&serial="+serial);
				 // The first-run flag is cleared and written back only after the profiler output
				 // was obtained and posted.
				 if (firstTime)
				 {
					 firstTime = false;
					 props.setProperty("firstTime", "N");
					 File propFile = new File(homeFolder + "/conf/sysaid.properties");
			         props.store(new FileOutputStream(propFile), "SysAid Agent configuration file");
				 }
			 }
			 else
				 log("Inventory failed.");
		  }
		  else
		  {
			log("Not supported agent task type: "+agentTask.taskType);
		  }
	  }
	  catch(Exception e)
	  {
		  log("Exception in addTask",e);
	  }
	}

	/**
	 * Reads the file line by line and ends every line with a newline. On an IO error it logs and
	 * returns whatever text was read, possibly empty.
	 */
	public String getFileText(String fileName)
	{
		StringBuffer sbuf = new StringBuffer();
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String line;
			while ((line = reader.readLine()) != null)
			{
				sbuf.append(line);
				sbuf.append('\n');
			}
			reader.close();
		}
		catch(IOException e)
		{
			log("Error while get file text", e);
		}
		return sbuf.toString();
	}
	
	  private String getCurrentUser()
	  {
		  // Blank output or a failed script becomes "none". The result is trimmed so the trailing
		  // newline added by runCommand does not defeat the lastUser comparison.
		  String user = runCommand("/Library/SysAid/conf/getUser.sh");
		  if (user==null || user.trim().length()==0)
			  user = "none";
		  return user.trim();
	  }

	  /**
	   * Captures the screen to a fixed JPEG in /tmp, streams it as the POST body, deletes the file
	   * and reads the reply, which is not used.
	   */
	  private void sendScreenShot(String sess)
	  {
			try
			{
				runCommand("/usr/sbin/screencapture -tjpg /tmp/sysaidsc.jpg");
		        URL u = new URL(serverURL + "postscreencapture?jsessionid="+sess);
		        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		        connection.setDoOutput(true);
		        connection.setDoInput(true);
		        connection.setRequestProperty("Content-Type", "image/jpg");
		        connection.setRequestMethod("POST");
	
		        OutputStream out = connection.getOutputStream();
		        
		        File file = new File("/tmp/sysaidsc.jpg");
		        FileInputStream fis = new FileInputStream(file);
	            BufferedInputStream inp = new BufferedInputStream(fis);
	            byte[] buffer = new byte[1024];
	            int len;
	            while ((len = inp.read(buffer)) >= 0)
	            {
	            	// Zero-length reads are skipped; -1 ends the copy.
	            	if (len == 0)
	            		continue;
	                out.write(buffer, 0, len);
	            }
	            out.flush();
		        out.close();
		        fis.close();
		        file.delete();
				InputStream in = connection.getInputStream();
				BufferedReader br= new BufferedReader(new InputStreamReader(in));
				char buf[] = new char[1024];
				int i = 0;
				int waitcnt = 0;
				StringBuffer res = new StringBuffer();
				while (waitcnt < 1000)
				{
					i = br.read(buf);
					if (i<0)
						break;
					if (i>0)
					{
						res.append(buf, 0, i);
					}
				}
				in.close();
		        out.close();
		        connection.disconnect();
			}
			catch(Exception e)
			{
				log("Unable to send screen shot", e);
			}
	  }
	  
	  /**
	   * POSTs s as UTF-8 text/xml to serverURL plus uri and returns the whole reply text. On an
	   * IOException it logs and returns null.
	   */
	  private StringBuffer postToServer(String s, String uri)
	  {
			try
			{
				URL u = new URL(serverURL+uri);
		        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		        connection.setDoOutput(true);
		        connection.setDoInput(true);
		        connection.setRequestProperty("Content-Type", "text/xml");
		        connection.setRequestMethod("POST");
	
		        OutputStream out = connection.getOutputStream();
		        OutputStreamWriter wout = new OutputStreamWriter(out, "UTF-8");
		        wout.write(s);
		        wout.flush();
		        out.close();
				InputStream in = connection.getInputStream();
				BufferedReader br= new BufferedReader(new InputStreamReader(in));
				char buf[] = new char[1024];
				int i = 0;
				int waitcnt = 0;
				StringBuffer res = new StringBuffer();
				while (waitcnt < 1000)
				{
					// The reply is decoded with the platform default charset and read until the
					// stream ends.
					i = br.read(buf);
					if (i<0)
						break;
					if (i>0)
					{
						res.append(buf, 0, i);
					}
				}
				in.close();
		        out.close();
		        connection.disconnect();
		        return res;
			}
			catch(IOException e)
			{
				log("Unable to post to server", e);
				return null;
			}
	  }	
	  
	  private String runCommand(String command)
	  {
			// run command and return its output, or null if it fails
			try
			{
		        // exec splits the command string on whitespace without a shell, so pipes, quotes
		        // and redirections are not interpreted.
		        Process proc = Runtime.getRuntime().exec(command);
				BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				StringBuffer sb = new StringBuffer();
				String line;
				// Only standard output is captured, and it is read to the end before waitFor. Each
				// line is rejoined with a newline.
				while( (line = reader.readLine()) != null)
				{
					sb.append(line);
					sb.append("\n");
				}
				try
				{
					// A non-zero exit returns null even when output was produced.
					if (proc.waitFor() != 0)
					{
						log("Unable to run "+command+", exit value="+proc.exitValue());
						return null;
					}
				}
				catch(InterruptedException e)
				{
					log("Unable to run "+command, e);
					return null;
				}
				return sb.toString();
			}
			catch(Exception e)
			{
				log("Unable to run "+command, e);
				return null;
			}
	  }
	  
	public class AdminPort
	implements Runnable
	{
		  byte[] secret = new byte[] {1, 2, 3, 4, 5, 6, 7};
		  public AdminPort()
		  {
		  }
		  // listens on localhost until a client sends the stop secret
		  public void run()
		  {
			  try
			  {
				// Binding fails if the port is already in use, for example by another running
				// agent. The listener then stops, leaving no way to stop this agent through the
				// port.
				ServerSocket listenSocket = new ServerSocket(adminPortNumber, 0, InetAddress.getByAddress(new byte[] {127,0,0,1}));
				while (true)
				{
					try
					{
					    Socket clientSocket = listenSocket.accept();
					    InputStream is = clientSocket.getInputStream();
					    byte[] buff = new byte[secret.length];
					    is.read(buff);
					    boolean same = true;
					    for (int i=0;i<secret.length;i++)
					    {
					    	if (secret[i]!=buff[i])
					    	{
					    		same = false;
					    		break;
					    	}
					    }
					    if (same)
					    {
					    	log("Stopping SysAid Agent");
					    	stop = true;
					    	break;
					    }
					}
					catch (Exception e)
					{
						log("Error in AdminPort", e);
					}
				}
			  }
			  catch (Exception ee)
			  {
				  log("Fatal error in AdminPort server", ee);
			  }
		  }
		  
		  /**
		   * Connects to the same loopback port and writes secret; this is how "stop" ends a
		   * running agent. init must run first so adminPortNumber matches the configuration.
		   */
		  public void sendStopRequest()
		  {
			  try
			  {
				  log("Stopping SysAid Agent.");
				  Socket socket = new Socket(InetAddress.getByAddress(new byte[] {127,0,0,1}), adminPortNumber);
				  OutputStream os = socket.getOutputStream();
				  os.write(secret);
				  socket.close();
			  }
			  catch (Exception ex)
			  {
				  log("Error while sending stop command", ex);
			  }
		  }
	}
	
    /**
     * "start" logs to agent.log and runs mainLoop on this thread until stopped. "stop" logs to
     * standard output and sends the stop request. Any other argument, or none, sends one submit
     * status. If the URL is still the placeholder, AgentSetupJDialog.setup is called and init runs
     * again to reread the properties first.
     */
    public static void service(String args[])
    {
		if (args.length>0 && args[0].equalsIgnoreCase("start"))
		{
			MacSysAidAgent agent = new MacSysAidAgent();
			if (agent.init("agent.log"))
			{
	        	agent.mainLoop();
			}
		}
		else if (args.length>0 && args[0].equalsIgnoreCase("stop"))
		{
			MacSysAidAgent agent = new MacSysAidAgent();
			if (agent.init(null))
			{
	        	agent.terminate();
			}
		}
		else
		{
			MacSysAidAgent agent = new MacSysAidAgent();
			if (agent.init("submit.log"))
			{
				if (agent.serverURL.equals("http://changeit/"))
				{
					AgentSetupJDialog.setup();
					agent.init("submit.log");
				}
				agent.addTask(new AgentTask(AgentTask.ttStatus, "Set None", AgentTask.SUBMIT_ACTION));
			}
		}
    }
	
    /**
     * Returns "OK" on success or a message for the user. After checking the inputs are non-empty,
     * it loads the configuration, overrides the three values and asks deploylogin. The properties
     * are saved only when the reply's first line is exactly "OK".
     */
    public static String setAndCheckSettings(String serverURL, String accountID, String serial)
    {
    	try
    	{
		if (serverURL==null || serverURL.length()==0)
			return "Please enter server URL.";
		if (accountID==null || accountID.length()==0)
			return "Please enter account ID.";
		if (serial==null || serial.length()==0)
			return "Please enter serial key.";
    	MacSysAidAgent agent = new MacSysAidAgent();
        if (agent.init("check.log"))
        {
        	if (!serverURL.endsWith("/"))
        		serverURL = serverURL.concat("/");
        	agent.serverURL = serverURL;
        	agent.accountID = accountID;
        	agent.serial = serial;
        	agent.props.setProperty("serverURL", serverURL);
        	agent.props.setProperty("accountID", accountID);
        	agent.props.setProperty("serial", serial);
        }
        else
    	{
    		return "Initialization error.";
    	}
		try
		{
            URL url = new URL(serverURL+"deploylogin?accountID="+accountID+"&serial="+serial);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            line = reader.readLine();
            reader.close();
            if (line!=null && line.equals("OK"))
            {
    	        File propFile = new File(agent.homeFolder + "/conf/sysaid.properties");
    	        agent.props.store(new FileOutputStream(propFile), "SysAid Agent configuration file");
            	return "OK";
            }
            else
            	return "Account or serial validation failed.";
		}
		catch(Exception ex)
		{
			return "Connection error: "+ex.getMessage()+".";
		}
    	}
    	catch (Exception exc)
    	{
    		return "Initialization error: "+exc.getMessage()+".";
    	}
    }
	
	private void terminate()
    {
		// A new AdminPort is built only for its sendStopRequest; no listener thread is started.
		AdminPort adminPort = new AdminPort();
		adminPort.sendStopRequest();
    }
	
	public static void main(String[] args)
	{
			service(args);
	}
}
