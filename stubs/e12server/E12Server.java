/*
 * Stand-in for the E12 server, which can't be had here. It serves POST
 * /ibase/rest/E12ExtService/updateSignStatus on this machine, keeps and prints each request's form
 * fields (ACTION_CODE, XML_STRING, UUID, DATA_FORMAT), and answers <Root><status>…</status></Root>:
 * "error" when XML_STRING is not well-formed XML or one of its Detail fields is blank, else the
 * status that XML_STRING carries (S or R). The app reaches it through the push payload's SERVER_URL.
 *
 * By hand: java -cp target/classes e12server.E12Server [port]
 */
package e12server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class E12Server {

	public static final String PATH = "/ibase/rest/E12ExtService/updateSignStatus";

	private final HttpServer server;
	private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Starts serving on this machine's loopback address; port 0 takes a free one. */
	public E12Server(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/** The SERVER_URL that points the app here. */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** The form fields of each request, in the order they came. */
	public List<Map<String, String>> getRequests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 405;
		String answer = "";
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			requests.add(form);
			System.out.println("E12Server " + PATH + " " + form);
			code = 200;
			answer = "<Root><status>" + status(form.get("XML_STRING")) + "</status></Root>";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** The status XML_STRING carries, or "error" when it is not well-formed or a Detail field is blank. */
	private static String status(String xml) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			String status = "error";
			NodeList details = root.getElementsByTagName("Detail");
			for (int d = 0; d < details.getLength(); d++) {
				for (Node field = details.item(d).getFirstChild(); field != null; field = field.getNextSibling()) {
					if (field.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					String text = field.getTextContent().trim();
					if (text.isEmpty()) {
						return "error";
					}
					if ("status".equals(field.getNodeName())) {
						status = text;
					}
				}
			}
			return status;
		} catch (Exception e) {
			return "error";
		}
	}

	public static void main(String[] args) throws IOException {
		E12Server server = new E12Server(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("E12Server listening: SERVER_URL " + server.getUrl());
	}
}
