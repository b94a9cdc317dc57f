/*
 * Runs the reader tasks of this package against a JDK HttpServer on a free loopback port, which
 * answers each path with a fixed body from BODIES and records every path it receives. Each test
 * fills a spec, executes a task and waits for it through run, which fails on an error result and
 * returns the filled specs. The download and unzip tests work in temp folders and check that names
 * reaching outside the target folder are refused or skipped. The last test removes the active
 * network so that the executeOnline variants throw.
 */
package eu.alnerio.android.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.dd.plist.NSDictionary;
import com.sun.net.httpserver.HttpServer;

import eu.alnerio.java.text.SimpleRSSParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The reader tasks against a tiny server of fixed bodies on an ephemeral loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ReaderAsyncTaskTest {

	/**
	 * Item One has both linkAndroid and link and an escaped CDATA wrapper, and Iso has an ISO-8601
	 * date. Two has no link, so Three, which follows it, must not be returned.
	 */
	private static final String RSS = "<rss><channel>"
		+ "<item><title>One</title><description>&lt;![CDATA[Hi]]&gt;</description><linkAndroid>app://1</linkAndroid>"
		+ "<link>http://one</link><pubDate>Sat, 01 Jun 2024 10:00:00 GMT</pubDate></item>"
		+ "<item><title>Iso</title><description>d</description><link>http://iso</link><pubDate>2024-06-01T10:00:00Z</pubDate></item>"
		+ "<item><title>Two</title><description>No link</description></item>"
		+ "<item><title>Three</title><description>After</description><link>http://three</link></item></channel></rss>";
	/**
	 * Pairs of path and body; a path not listed here gets an empty body. /file and /chunked share
	 * one body so that their byte counts can be compared.
	 */
	private static final String[][] BODIES = {
		{"/plist", "<plist version=\"1.0\"><dict><key>name</key><string>Alpine</string></dict></plist>"},
		{"/object", "{\"pages\": 4}"}, {"/array", "[\"a\", \"b\"]"}, {"/text", "hello"}, {"/void", ""},
		{"/xml", "<root><leaf/></root>"}, {"/rss", RSS}, {"/file", "file body"}, {"/chunked", "file body"}};
	private static HttpServer http;
	private static String base;
	private static final List<String> seen = new ArrayList<>();

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build base, so runs
		// never contend for a fixed port.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			seen.add(path);
			byte[] body = "".getBytes();
			for (String[] b : BODIES) if (b[0].equals(path)) body = b[1].getBytes(StandardCharsets.UTF_8);
			// The query, for example report.txt in /file?report.txt, becomes the attachment
			// filename that the download task uses for the file.
			if (ex.getRequestURI().getQuery() != null)
				ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + ex.getRequestURI().getQuery() + "\"");
			// In HttpServer a length of 0 selects chunked encoding, so /chunked sends no
			// Content-Length. A length of -1 means no body, which /void and unknown paths get.
			ex.sendResponseHeaders(200, path.equals("/chunked") ? 0 : body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		http.stop(0);
	}

	/**
	 * Waits at most ten seconds and fails with the error's text if the task reported one. A task
	 * still running when the wait ends throws TimeoutException.
	 */
	private static <T> T run(AsyncTask<?, ?, AsyncTaskResult<T>> task) throws Exception {
		AsyncTaskResult<T> r = task.get(10, TimeUnit.SECONDS);
		assertFalse(String.valueOf(r.getError()), r.isError());
		return r.getResult();
	}

	/** plist, JSON object and array, text, void, XML and RSS readers fill their specs from the body. */
	@Test
	public void readersParseBodies() throws Exception {
		PListReaderAsyncTask.PListSpec p = new PListReaderAsyncTask.PListSpec();
		p.url = base + "/plist";
		// Each reader returns an array of specs, and element 0 holds the parsed body of the single
		// spec it was given.
		assertEquals("Alpine", ((NSDictionary) run(new PListReaderAsyncTask().execute(p))[0].plist).getString("name"));
		JSONObjectReaderAsyncTask.JSONSpec o = new JSONObjectReaderAsyncTask.JSONSpec();
		o.url = base + "/object";
		assertEquals(4, run(new JSONObjectReaderAsyncTask().execute(o))[0].json.getInt("pages"));
		JSONArrayReaderAsyncTask.JSONSpec a = new JSONArrayReaderAsyncTask.JSONSpec();
		a.url = base + "/array";
		assertEquals("b", run(new JSONArrayReaderAsyncTask().execute(a))[0].json.getString(1));
		TextReaderAsyncTask.TextSpec t = new TextReaderAsyncTask.TextSpec();
		t.url = base + "/text";
		assertEquals("hello", run(new TextReaderAsyncTask().execute(t))[0].text);
		VoidReaderAsyncTask.Spec v = new VoidReaderAsyncTask.Spec();
		v.url = base + "/void";
		run(new VoidReaderAsyncTask().execute(v));
		// The void reader returns nothing to check, so only the server's record shows that the
		// request was made.
		assertTrue(seen.contains("/void"));
		XMLReaderAsyncTask.XMLSpec x = new XMLReaderAsyncTask.XMLSpec();
		x.url = base + "/xml";
		assertEquals("leaf", run(new XMLReaderAsyncTask().execute(x))[0].xml.getDocumentElement().getFirstChild().getNodeName());

		// SimpleRSSParser: linkAndroid wins over link, a literal CDATA wrapper is stripped, a date in
		// another format is left unset, and the list stops before the first item without a link.
		RSSReaderAsyncTask.RSSSpec r = new RSSReaderAsyncTask.RSSSpec();
		r.url = base + "/rss";
		SimpleRSSParser.RSSItems items = run(new RSSReaderAsyncTask().execute(r))[0].rss;
		assertEquals(2, items.size());
		assertEquals(null, items.get(1).date);
		assertEquals("app://1", items.get(0).link);
		assertEquals("Hi", items.get(0).description);
		assertEquals("One".hashCode(), items.get(0).title_hash);
		// These are fixed epoch milliseconds for One's pubDate, which carries GMT, so the check
		// does not depend on the machine's time zone.
		assertEquals(1717236000000L, items.get(0).date.getTime());
	}

	/**
	 * Runs a FileReaderAsyncTask that appends each progress update to progress. It then idles the
	 * main looper so that updates posted there arrive before the caller reads the list.
	 */
	private static void download(FileReaderAsyncTask.FileSpec f, final List<Long[]> progress) throws Exception {
		run(new FileReaderAsyncTask() {
			@Override
			protected void onProgressUpdate(Long... values) {
				progress.add(values);
			}
		}.execute(f));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A file spec ending in "/" or null takes its name from Content-Disposition, with progress; a name leaving the folder fails. */
	@Test
	public void fileNamedByContentDisposition() throws Exception {
		File dir = Files.createTempDirectory("files").toFile();
		final List<Long[]> progress = new ArrayList<>();
		FileReaderAsyncTask.FileSpec f = new FileReaderAsyncTask.FileSpec();
		f.url = base + "/file?report.txt";
		// A trailing separator marks a folder, so the task takes the name from Content-Disposition
		// and writes the full path back into filename.
		f.filename = dir + "/";
		download(f, progress);
		assertEquals(new File(dir, "report.txt").getPath(), f.filename);
		assertEquals("file body", new String(Files.readAllBytes(new File(dir, "report.txt").toPath())));
		// The last update ends with 9, 9: the nine bytes of "file body" that were read, out of a
		// Content-Length of nine.
		assertArrayEquals(new Long[] {1L, 1L, 9L, 9L}, progress.get(progress.size() - 1));

		// No file spec: the named file goes in the working folder; without Content-Length the last
		// progress still counts the bytes read.
		File own = new File("chunked.txt");
		f.url = base + "/chunked?chunked.txt";
		f.filename = null;
		try {
			download(f, progress);
			assertEquals("file body", new String(Files.readAllBytes(own.toPath())));
			assertArrayEquals(new Long[] {1L, 1L, 9L, -1L}, progress.get(progress.size() - 1));
		} finally {
			// The file lands in the process's working folder, so it is deleted even if an
			// assertion fails.
			own.delete();
		}

		f.url = base + "/file?../escape.txt";
		f.filename = dir + "/";
		// This case does not use run, because run would fail the test on the error it expects
		// here.
		AsyncTaskResult<FileReaderAsyncTask.FileSpec[]> bad = new FileReaderAsyncTask().execute(f).get(10, TimeUnit.SECONDS);
		assertTrue(bad.getError() instanceof IllegalArgumentException);
		assertFalse(new File(dir.getParentFile(), "escape.txt").exists());
	}

	/** Unzip extracts into the folder, skips entries leaving it and deletes the zip. */
	@Test
	public void unzipKeepsInsideFolder() throws Exception {
		File dir = Files.createTempDirectory("unzip").toFile();
		File zip = new File(dir, "m.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			// The second name climbs out of the target folder. Each entry's content is its own
			// name, so reading the file back checks both its path and its bytes.
			for (String name : new String[] {"pages/1.png", "../outside.txt"}) {
				z.putNextEntry(new ZipEntry(name));
				z.write(name.getBytes());
			}
		}
		UnzipAsyncTask.Spec s = new UnzipAsyncTask.Spec();
		s.filename = zip.getPath();
		s.path = dir + "/m";
		run(new UnzipAsyncTask().execute(s));
		assertEquals("pages/1.png", new String(Files.readAllBytes(new File(dir, "m/pages/1.png").toPath())));
		assertFalse(new File(dir, "outside.txt").exists());
		assertFalse(zip.exists());
	}

	/** executeOnline and executeOnlineOnExecutor refuse to start without a network. */
	@Test
	public void offlineThrowsConnectException() {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final TextReaderAsyncTask.TextSpec t = new TextReaderAsyncTask.TextSpec();
		t.url = base + "/text";
		// Both variants throw at the call itself instead of reporting the failure through the
		// task's result.
		assertThrows(ConnectException.class, () -> new TextReaderAsyncTask().executeOnline(ctx, t));
		assertThrows(ConnectException.class, () -> new TextReaderAsyncTask().executeOnlineOnExecutor(ctx, AsyncTask.THREAD_POOL_EXECUTOR, t));
	}
}
