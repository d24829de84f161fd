/*
 * Stand-in for the setup collector that SetupSenderThread uploads to, which cannot be had here.
 * It takes HTTPS PUTs at /WebUploader/Upload on port 8443 and keeps each upload as a file
 * <n>.txt in the given folder: the request's path and query on the first line, then the body.
 * It answers 200 to every PUT there and 405 to anything else.
 *
 * Start: java stubs/setup-collector/SetupCollector.java KEYSTORE.p12 PASSWORD UPLOAD_FOLDER
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SetupCollector {

	public static void main(String[] args) throws Exception {
		char[] password = args[1].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);

		Path uploads = Files.createDirectories(Path.of(args[2]));
		AtomicInteger count = new AtomicInteger();

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/WebUploader/Upload", exchange -> {
			if (!"PUT".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			String upload = exchange.getRequestURI() + "\n" + new String(body, StandardCharsets.UTF_8);
			Files.writeString(uploads.resolve(count.incrementAndGet() + ".txt"), upload);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Setup collector listening on https://127.0.0.1:8443/WebUploader/Upload");
	}
}
