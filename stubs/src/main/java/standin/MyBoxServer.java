// Stand-in, in stubs/, for a MyBox file-exchange server, which can't be had here. It serves the files
// under a root folder to the routines in ManageMybox:
//   POST /mybox/services/MyBox                  form clientKey, clientSecret: 200 with a new token, else 401
//   GET|POST /mybox/rest/download.html?authorizationToken=T&fileName=/path: 200 with ROOT/path, 401, 404
//   POST /mybox/rest/upload.html?authorizationToken=T&fileName=/path: multipart part "bin" stored at
//                                               ROOT/path: 200, 401, or 400 with no part "bin"
// Start: java standin.MyBoxServer PORT ROOT CLIENT_KEY CLIENT_SECRET
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MyBoxServer {

	private final File root;
	private final String clientKey;
	private final String clientSecret;
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

	private MyBoxServer(File root, String clientKey, String clientSecret) {
		this.root = root;
		this.clientKey = clientKey;
		this.clientSecret = clientSecret;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		System.out.println(new StringBuilder("MyBox stand-in in ascolto sulla porta ").append(args[0]).toString());
	}

	/**
	 * Starts a stand-in on port (0 takes a free one); the returned server tells the port and stops it.
	 */
	public static HttpServer start(int port, File root, String clientKey, String clientSecret) throws IOException {
		MyBoxServer myBox = new MyBoxServer(root, clientKey, clientSecret);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/mybox/services/MyBox", myBox::authorize);
		server.createContext("/mybox/rest/download.html", myBox::download);
		server.createContext("/mybox/rest/upload.html", myBox::upload);
		server.start();
		return server;
	}

	private void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
		if (clientKey.equals(form.get("clientKey")) && clientSecret.equals(form.get("clientSecret"))) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			reply(exchange, 200, token.getBytes("UTF-8"));
		} else {
			reply(exchange, 401, "Credenziali non valide".getBytes("UTF-8"));
		}
	}

	private void download(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		File file = new File(root, query.get("fileName"));
		if (!tokens.contains(query.get("authorizationToken"))) {
			reply(exchange, 401, new byte[0]);
		} else if (!file.isFile()) {
			reply(exchange, 404, new byte[0]);
		} else {
			reply(exchange, 200, FileUtils.readFileToByteArray(file));
		}
	}

	private void upload(final HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		if (!tokens.contains(query.get("authorizationToken"))) {
			reply(exchange, 401, new byte[0]);
			return;
		}
		RequestContext context = new RequestContext() {
			public String getCharacterEncoding() {
				return null;
			}

			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			public int getContentLength() {
				return -1;
			}

			public InputStream getInputStream() {
				return exchange.getRequestBody();
			}
		};
		try {
			FileItemIterator items = new FileUpload().getItemIterator(context);
			while (items.hasNext()) {
				FileItemStream item = items.next();
				if ("bin".equals(item.getFieldName())) {
					FileUtils.copyInputStreamToFile(item.openStream(), new File(root, query.get("fileName")));
					reply(exchange, 200, new byte[0]);
					return;
				}
			}
		} catch (FileUploadException e) {
			throw new IOException(e);
		}
		reply(exchange, 400, new byte[0]);
	}

	private static Map<String, String> parse(String encoded) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
