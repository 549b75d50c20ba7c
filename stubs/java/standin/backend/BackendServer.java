/*
 * Stand-in for the publications backend, which can't be reached from here. A small HTTP server on
 * 127.0.0.1 that computes every answer from a folder of sample issues (stubs/backend):
 *   <domain>/app.properties            the app, its groups and its subscription products
 *   <domain>/issues/<id>/issue.properties, cover.png
 *   <domain>/issues/<id>/sections/<section>/section.properties and the section's files
 * It answers ?command=getAppByDomain&params=D[&group=G], ?command=getMagazinesByAppDomain&params=D,
 * ?command=getResoucesByAppDomainAndKey&idApp=D&key=suscription, ?service=printWidgetAsXML&id=N,
 * each section as a tar under the issue's baseUrl and the covers (also under their @2x names).
 * An unknown domain or id answers <error>.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarOutputStream;

public class BackendServer implements HttpHandler {

	public static final String BASE_PATH = "/ViewerBE/";

	private final File samples;
	private HttpServer server;

	public BackendServer(File samples) {
		this.samples = samples;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(BASE_PATH, this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The server setting of the app: ends with "/", the app adds the query. */
	public String getServerURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			if (path.isEmpty()) {
				send(exchange, 200, "text/xml; charset=UTF-8", answer(query).getBytes("UTF-8"));
			} else {
				byte[] file = issueFile(path);
				if (file == null) {
					send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
				} else {
					send(exchange, 200, path.endsWith(".tar") ? "application/x-tar" : "image/png", file);
				}
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private String answer(Map<String, String> query) throws IOException {
		String command = query.get("command");
		if ("getAppByDomain".equals(command)) {
			return appXML(query.get("params"), query.get("group"));
		} else if ("getMagazinesByAppDomain".equals(command)) {
			return groupsXML(query.get("params"));
		} else if ("getResoucesByAppDomainAndKey".equals(command)) {
			return storeItemsXML(query.get("idApp"), query.get("key"));
		} else if ("printWidgetAsXML".equals(query.get("service"))) {
			return widgetXML(query.get("id"));
		}
		return error("unknown command");
	}

	//***************************************************************
	///	Sample folder
	//***************************************************************

	private File appDir(String domain) {
		if (domain == null || domain.contains("/") || domain.startsWith(".")) {
			return null;
		}
		File dir = new File(samples, domain);
		return new File(dir, "app.properties").isFile() ? dir : null;
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		InputStreamReader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	private static File[] sorted(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	/** The folder of the issue with that id, in whichever app holds it. */
	private File issueDir(String id) {
		if (id == null || !id.matches("\\d+")) {
			return null;
		}
		for (File app : sorted(samples)) {
			File issue = new File(app, "issues/" + id);
			if (new File(issue, "issue.properties").isFile()) {
				return issue;
			}
		}
		return null;
	}

	private String baseUrl(File issue) {
		return getServerURL() + "issues/" + issue.getName();
	}

	//***************************************************************
	///	Answers
	//***************************************************************

	private static String error(String text) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error>" + escape(text) + "</error>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void tag(StringBuilder xml, String name, Object value) {
		xml.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
	}

	private static void appHeader(StringBuilder xml, File app, Properties properties) {
		tag(xml, "id", properties.getProperty("id"));
		tag(xml, "idBundle", properties.getProperty("idBundle"));
		tag(xml, "platform", properties.getProperty("platform"));
		tag(xml, "domain", app.getName());
	}

	private String appXML(String domain, String group) throws IOException {
		File app = appDir(domain);
		if (app == null) {
			return error("unknown domain");
		}
		Properties appProperties = load(new File(app, "app.properties"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><app>");
		appHeader(xml, app, appProperties);
		xml.append("<publications>");
		for (File issue : sorted(new File(app, "issues"))) {
			Properties properties = load(new File(issue, "issue.properties"));
			if (group != null && !group.equals(properties.getProperty("group"))) {
				continue;
			}
			xml.append("<publication>");
			tag(xml, "id", issue.getName());
			tag(xml, "idBundle", appProperties.getProperty("idBundle"));
			for (String key : new String[] {"title", "subtitle", "price", "ios_purchase_item", "creation", "modification", "publicationDate"}) {
				tag(xml, key, properties.getProperty(key, ""));
			}
			tag(xml, "baseUrl", baseUrl(issue));
			xml.append("<resources>");
			for (String key : new String[] {"cover.portrait", "cover.landscape"}) {
				xml.append("<resource>");
				tag(xml, "id", issue.getName() + (key.endsWith("portrait") ? "1" : "2"));
				tag(xml, "idPublication", issue.getName());
				tag(xml, "action", "show");
				tag(xml, "key", key);
				tag(xml, "url", baseUrl(issue) + "/cover.png");
				tag(xml, "name", "cover");
				tag(xml, "type", "png");
				tag(xml, "retina", "true");
				xml.append("</resource>");
			}
			xml.append("</resources></publication>");
		}
		return xml.append("</publications></app>").toString();
	}

	private String groupsXML(String domain) throws IOException {
		File app = appDir(domain);
		if (app == null) {
			return error("unknown domain");
		}
		Properties properties = load(new File(app, "app.properties"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><groups>");
		appHeader(xml, app, properties);
		for (String group : properties.getProperty("groups", "").split(",")) {
			if (group.isEmpty()) {
				continue;
			}
			int downloads = 0;
			for (File issue : sorted(new File(app, "issues"))) {
				if (group.equals(load(new File(issue, "issue.properties")).getProperty("group"))) {
					downloads++;
				}
			}
			xml.append("<group>");
			tag(xml, "id", group);
			tag(xml, "idBundle", properties.getProperty("idBundle"));
			tag(xml, "name", properties.getProperty("group." + group + ".name"));
			tag(xml, "description", properties.getProperty("group." + group + ".description"));
			tag(xml, "active", "true");
			tag(xml, "anonymous", "true");
			tag(xml, "downloads", downloads);
			xml.append("</group>");
		}
		return xml.append("</groups>").toString();
	}

	/** The subscription products: the product id in url, a name with %@ for the price. */
	private String storeItemsXML(String domain, String key) throws IOException {
		File app = appDir(domain);
		if (app == null) {
			return error("unknown domain");
		}
		Properties properties = load(new File(app, "app.properties"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><resources>");
		String[] products = properties.getProperty(key + ".products", "").split(",");
		for (int i = 0; i < products.length; i++) {
			if (products[i].isEmpty()) {
				continue;
			}
			xml.append("<resource>");
			tag(xml, "id", i + 1);
			tag(xml, "idPublication", 0);
			tag(xml, "action", "buy");
			tag(xml, "key", key);
			tag(xml, "url", products[i]);
			tag(xml, "name", properties.getProperty(key + "." + products[i] + ".name"));
			tag(xml, "type", "subs");
			tag(xml, "retina", "false");
			xml.append("</resource>");
		}
		return xml.append("</resources>").toString();
	}

	private String widgetXML(String id) throws IOException {
		File issue = issueDir(id);
		if (issue == null) {
			return error("unknown issue");
		}
		Properties properties = load(new File(issue, "issue.properties"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><widget>");
		tag(xml, "id", id);
		tag(xml, "typeVersion", "1");
		xml.append("<widgetData>");
		tag(xml, "navigation", properties.getProperty("navigation", "both"));
		tag(xml, "toolBar", properties.getProperty("toolBar", "true"));
		tag(xml, "issueTitle", properties.getProperty("title"));
		tag(xml, "statusBar", properties.getProperty("statusBar", "false"));
		tag(xml, "description", properties.getProperty("description", ""));
		xml.append("</widgetData><sections>");
		for (File section : sorted(new File(issue, "sections"))) {
			Properties sectionProperties = load(new File(section, "section.properties"));
			xml.append("<section><sectionData>");
			tag(xml, "id", section.getName());
			tag(xml, "title", sectionProperties.getProperty("title", section.getName()));
			tag(xml, "baseDir", "sections/" + section.getName());
			tag(xml, "description", sectionProperties.getProperty("description", ""));
			tag(xml, "category", sectionProperties.getProperty("category", ""));
			tag(xml, "pageScroll", sectionProperties.getProperty("pageScroll", "false"));
			tag(xml, "contentLength", sectionTar(section).length);
			xml.append("</sectionData></section>");
		}
		return xml.append("</sections></widget>").toString();
	}

	/** issues/<id>/<section>.tar, issues/<id>/cover.png and issues/<id>/cover@2x.png */
	private byte[] issueFile(String path) throws IOException {
		String[] parts = path.split("/");
		File issue = parts.length == 3 && parts[0].equals("issues") ? issueDir(parts[1]) : null;
		if (issue == null) {
			return null;
		}
		if (parts[2].equals("cover.png") || parts[2].equals("cover@2x.png")) {
			return Files.readAllBytes(new File(issue, "cover.png").toPath());
		}
		if (parts[2].endsWith(".tar")) {
			File section = new File(issue, "sections/" + parts[2].substring(0, parts[2].length() - 4));
			if (!parts[2].startsWith(".") && new File(section, "section.properties").isFile()) {
				return sectionTar(section);
			}
		}
		return null;
	}

	/** The section's files under "<section>/", as the app unpacks them under its sections folder. */
	private static byte[] sectionTar(File section) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TarOutputStream tar = new TarOutputStream(bytes);
		for (File file : sorted(section)) {
			if (file.isFile() && !file.getName().equals("section.properties")) {
				tar.putNextEntry(new TarEntry(file, section.getName() + "/" + file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						tar.write(buffer, 0, read);
					}
				} finally {
					in.close();
				}
			}
		}
		tar.close();
		return bytes.toByteArray();
	}
}
