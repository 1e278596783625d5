package routines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;

import java.io.File;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.MyBoxServer;

public class ManageMyboxTest {

	private static final String KEY = "CLIENT_KEY_PLACEHOLDER";
	private static final String SECRET = "CLIENT_SECRET_PLACEHOLDER";
	/**
	 * Compared byte for byte after each transfer, so any byte the transfer changes or drops fails
	 * the test.
	 */
	private static final byte[] CONTENT = {'P', 'K', 3, 4, 0, (byte) 0xff, '\n', '\r'};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ManageMybox manageMybox = new ManageMybox();
	private HttpServer server;
	private File root;
	private String base;
	/**
	 * Collects ManageMybox's log output for one test, so the transfer tests can assert that the
	 * token never appears in it.
	 */
	private final StringWriter logged = new StringWriter();

	@Before
	public void startMyBox() throws Exception {
		root = folder.newFolder("root");
		FileUtils.writeByteArrayToFile(new File(root, "IN/a.zip"), CONTENT);
		// Port 0 lets the system pick a free port, so base is built from the port the server
		// actually got.
		server = MyBoxServer.start(0, root, KEY, SECRET);
		base = "http://localhost:" + server.getAddress().getPort() + "/mybox/";
		Logger.getLogger(ManageMybox.class).addAppender(new WriterAppender(new SimpleLayout(), logged));
	}

	@After
	public void stopMyBox() {
		server.stop(0);
		// The logger outlives the test instance, so without this each test's appender would stay
		// attached and keep writing to an old writer.
		Logger.getLogger(ManageMybox.class).removeAllAppenders();
	}

	private String token() throws Exception {
		return manageMybox.requestAutorizationToken(KEY, SECRET, base + "services/MyBox");
	}

	private String url(String service, String token, String fileName) {
		return base + "rest/" + service + ".html?authorizationToken=" + token + "&fileName=" + fileName;
	}

	@Test
	public void requestAutorizationTokenGivesATokenOnlyForTheRightSecret() throws Exception {
		assertFalse(token().isEmpty());
		Exception e = assertThrows(Exception.class, () -> manageMybox.requestAutorizationToken(KEY, "sbagliato", base + "services/MyBox"));
		assertThat(e.getMessage(), containsString("non pu\u00f2 contattare mybox"));
	}

	@Test
	public void downloadFileWritesTheServedBytesAndThrowsWithTheStatus() throws Exception {
		String token = token();
		File target = new File(folder.getRoot(), "a.zip");
		manageMybox.downloadFile(url("download", token, "/IN/a.zip"), target.getPath());
		assertArrayEquals(CONTENT, FileUtils.readFileToByteArray(target));
		assertFalse(logged.toString().contains(token));

		Exception missing = assertThrows(Exception.class, () -> manageMybox.downloadFile(url("download", token, "/IN/b.zip"), target.getPath()));
		assertThat(missing.getMessage(), containsString("codice: 404"));
		Exception unknownToken = assertThrows(Exception.class, () -> manageMybox.downloadFile(url("download", "ignoto", "/IN/a.zip"), target.getPath()));
		assertThat(unknownToken.getMessage(), containsString("codice: 401"));
	}

	@Test
	public void retriveFileCreatesTheMissingFolders() throws Exception {
		// Neither nuova nor cartella exists under the temporary root, so the write only succeeds
		// if retriveFile creates both.
		File target = new File(folder.getRoot(), "nuova/cartella/a.zip");
		String token = token();
		manageMybox.retriveFile(url("download", token, "/IN/a.zip"), target.getPath());
		assertArrayEquals(CONTENT, FileUtils.readFileToByteArray(target));
		assertFalse(logged.toString().contains(token));
	}

	@Test
	public void uploadFileStoresTheFileAndThrowsForAnUnknownToken() throws Exception {
		String source = new File(root, "IN/a.zip").getPath();
		String token = token();
		assertTrue(manageMybox.uploadFile(source, url("upload", token, "/OUT/c.zip")));
		assertArrayEquals(CONTENT, FileUtils.readFileToByteArray(new File(root, "OUT/c.zip")));
		assertFalse(logged.toString().contains(token));

		// The token check comes before the body is read, so the unknown token gives 401 and d.zip
		// is never written.
		Exception e = assertThrows(Exception.class, () -> manageMybox.uploadFile(source, url("upload", "ignoto", "/OUT/d.zip")));
		assertThat(e.getMessage(), containsString("codice: 401"));
	}

	@Test
	public void mainWritesTheFileItAsksFor() throws Exception {
		FileUtils.writeByteArrayToFile(new File(root, "AVVISATURA_DIGITALE/IN/80007580279_80015770235_20161128_03_AV_ACK.zip"), CONTENT);
		// The fixed absolute path main is expected to write to lies outside the temporary folder,
		// which is why finally deletes it.
		File written = new File("D:/E45/DATA/AVVISATURA_DIGITALE/C_D530/AV_ACK_FROM_AGID//80007580279_80015770235_20161128_03_AV_ACK.zip");
		// The proxy properties are JVM-wide, so they are saved here and restored in finally to
		// keep later tests off the proxy.
		Properties saved = (Properties) System.getProperties().clone();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			ManageMybox.main(new String[0]);
			assertArrayEquals(CONTENT, FileUtils.readFileToByteArray(written));
		} finally {
			System.setProperties(saved);
			// removes the file and then only the folders that it leaves empty
			for (File done = written; done != null && done.delete(); done = done.getParentFile()) {
			}
		}
	}
}
