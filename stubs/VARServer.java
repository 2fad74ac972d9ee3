/**
 * Stand-in for the VAR server, the outside server that turns call events into reports. It only
 * accepts what EventsPoster sends: a POST of a data file to the script path, records separated by
 * CRLF. Each well-formed record (one that begins with the "datetime=...&tz=...&" header that
 * EventsCollector writes) is printed to standard output, and the answer is
 * <POST RESULT="OK" RECORDS="n"/>. A body without any well-formed record gets an answer without
 * that marker, so the agent keeps its file and sends it again later. No reports are made.
 *
 * Run it with: java stubs/VARServer.java [port] [script path]
 * (defaults: 8081 and var/post, as in WEB-INF/config/VARAgent.xml).
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VARServer
{
	private static final Pattern RECORD_HEADER = Pattern.compile("^datetime=\\d+&tz=[^&]*&");

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		String path = "/" + (args.length > 1 ? args[1] : "var/post");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(path, exchange -> {
			try
			{
				if(!exchange.getRequestURI().getPath().equals(path))
					answer(exchange, 404, "");
				else if(!exchange.getRequestMethod().equals("POST"))
					answer(exchange, 405, "");
				else
					answer(exchange, 200, receive(exchange.getRequestBody()));
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
		System.out.println("VARServer stand-in listening on http://localhost:" + port + path);
	}

	/**
	 * Keeps every well-formed record of the posted body and says how many it kept.
	 */
	private static String receive(InputStream body) throws IOException
	{
		int kept = 0;
		for(String record : new String(body.readAllBytes(), StandardCharsets.ISO_8859_1).split("\r\n"))
		{
			if(RECORD_HEADER.matcher(record).find())
			{
				System.out.println(record);
				kept++;
			}
		}
		System.out.flush();
		return "<POST RESULT=\"" + (kept > 0 ? "OK" : "EMPTY") + "\" RECORDS=\"" + kept + "\"/>\n";
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
