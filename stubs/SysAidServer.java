// A plain stand-in for the SysAid server, which commands the agents: not the real server. It knows one account,
// answers the agent's requests on the loopback address and keeps what agents send in a folder.
// Usage: java stubs/SysAidServer.java PORT ACCOUNT SERIAL FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SysAidServer implements HttpHandler
{
	private final String account;
	private final String serial;
	private final File folder;
	// messages waiting for a computer, by its ID, before its Inventory
	public final Map<String, String> messages = new ConcurrentHashMap<String, String>();

	public SysAidServer(String account, String serial, File folder)
	{
		this.account = account;
		this.serial = serial;
		this.folder = folder;
		folder.mkdirs();
	}

	public HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		new SysAidServer(args[1], args[2], new File(args[3])).start(Integer.parseInt(args[0]));
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String line = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query);
		System.out.println(line);
		write(new File(folder, "requests.log"), (line + "\n").getBytes("UTF-8"), true);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			int eq = pair.indexOf('=');
			params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		byte[] body = read(exchange.getRequestBody());
		String name = path.substring(path.lastIndexOf('/') + 1);
		String answer = "";
		int code = 200;
		if (name.equals("deploylogin"))
			answer = account.equals(params.get("accountID")) && serial.equals(params.get("serial")) ? "OK\n" : "Unknown account or serial\n";
		else if (name.equals("agentmsg"))
		{
			String computer = params.get("computerID");
			String message = messages.remove(computer);
			if (message == null && !new File(folder, computer + ".xml").exists())
				message = "Inventory";
			answer = message == null ? "" : account + "_" + computer + " " + message + "\n";
		}
		else if (name.equals("agententry"))
		{
			String status = new String(body, "UTF-8");
			if (status.contains("<account>" + account + "</account>") && status.contains("<password>" + serial + "</password>"))
			{
				String session = UUID.randomUUID().toString();
				write(new File(folder, session + ".xml"), body, false);
				answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<message><body><status><statusCode>0</statusCode><statusMessage>"
						+ session + "</statusMessage></status></body></message>\n";
			}
			else
				code = 403;
		}
		else if (name.equals("mac"))
			write(new File(folder, params.get("machineID") + ".xml"), body, false);
		else if (name.equals("postscreencapture"))
			write(new File(folder, params.get("jsessionid") + ".jpg"), body, false);
		else if (name.equals("Login.jsp"))
			answer = "<html><body><h1>SysAid</h1><p>Service request for session " + params.get("jsessionid") + "</p></body></html>\n";
		else
			code = 404;
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) >= 0)
			bytes.write(buffer, 0, len);
		return bytes.toByteArray();
	}

	private static void write(File file, byte[] bytes, boolean append) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file, append);
		out.write(bytes);
		out.close();
	}
}
