/*
 * Stand-in for the app's web service (kServiceRoot + "/ws"), its login service (kAuthService) and
 * its file server: a small HTTP server on loopback for tests and for a person to try the app. It
 * generates sample content once per JVM into a temp folder (two catalogues, four small magazines
 * made with PDFBox, page images, search index) and computes its answers from it. Its login knows no
 * user until a test calls setUsers. Not the real service.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class StandInServer {

	/** When true, getPostsplashes names a Movie (a tiny placeholder .mp4). */
	public static volatile boolean withMovie = false;

	/** id_catalogue, title, language, language_legend */
	static final String[][] CATALOGUES = {
		{"1", "English Library", "en", "English"},
		{"2", "Bibliothèque française", "fr", "Français"}};
	/** id_magazine, id_catalogue, title, year, language, language_legend, date_publication, price,
	 * multiscroll, double_page, page_per_page */
	static final String[][] MAGAZINES = {
		{"101", "1", "Alpine Review", "2024", "en", "English", "2024-03-01", "0", "1", "0", "0"},
		{"102", "1", "Harbour Weekly", "2023", "en", "English", "2023-11-15", "0", "0", "1", "0"},
		{"201", "2", "Le Verger", "2024", "fr", "Français", "2024-06-10", "-1", "0", "0", "1"},
		{"202", "2", "Atlas Mundi", "2025", "", "", "2025-01-20", "0", "0", "1", "0"}};
	/** Per magazine, per page: its text blocks (heading, sentence). */
	static final String[][][] TEXT = {
		{{"Alpine meadow", "Glacier light over the meadow."}, {"Granite summit", "Climbers reach the summit at dawn."},
			{"Edelweiss valley", "Flowers bloom in the quiet valley."}, {"Avalanche cabin", "Snow covers the wooden cabin."}},
		{{"Harbour lighthouse", "The lighthouse guards the harbour."}, {"Ferry anchor", "The ferry drops its anchor."},
			{"Tide quay", "High tide floods the quay."}, {"Gull compass", "A gull circles the compass rose."}},
		{{"Verger orchard", "Le verger en fleurs au printemps."}, {"Pommier cerise", "Un pommier et une cerise rouge."},
			{"Cidre abeille", "Une abeille et du cidre doux."}},
		{{"Atlas north", "Maps of the northern fjords."}, {"Granite coast", "Granite cliffs along the coast."},
			{"River delta", "A delta of many channels."}, {"Desert dunes", "Wind shapes the dunes."},
			{"Island chain", "Volcanic islands in a row."}, {"Forest plateau", "Pines on the high plateau."},
			{"Polar ice", "Ice shelves at the pole."}}};
	/** Per magazine: summary.xml entries (title, subtitle, 1-based first page); sections when multiscroll. */
	static final String[][][] SUMMARY = {
		{{"Mountains", "Meadow and summit", "1"}, {"Valleys", "Edelweiss and cabin", "3"}},
		{{"Harbour", "Lighthouse and ferry", "1"}, {"Coast", "Tide and gull", "3"}},
		{{"Verger", "Fleurs et pommier", "1"}, {"Cidre", "Abeille et cidre", "3"}},
		{{"North", "Fjords and coast", "1"}, {"South", "Dunes to ice", "4"}}};
	/** Slideshow id "1": picture, legend. The last name leaves the slideshow folder on purpose. */
	static final String[][] SLIDES = {
		{"slide1.png", "Sunrise over the ridge"}, {"slide2.png", "Boats at night"}, {"../evil.png", "Outside the folder"}};

	private static StandInServer instance;
	private static File root;

	private final HttpServer server;
	private final String base;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Properties users = new Properties();

	public static synchronized StandInServer start(int port) throws IOException {
		if (instance != null) return instance;
		if (root == null) root = generate("http://127.0.0.1:" + port);
		instance = new StandInServer(port);
		return instance;
	}

	public static void main(String[] args) throws Exception {
		start(8765);
		System.out.println("Stand-in server on http://127.0.0.1:8765/ (content in " + root + "); no login users");
		Thread.currentThread().join();
	}

	private StandInServer(int port) throws IOException {
		base = "http://127.0.0.1:" + port;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public void stop() {
		synchronized (StandInServer.class) {
			server.stop(0);
			instance = null;
		}
	}

	/** Folder holding the generated content, laid out as the URL paths. */
	public File root() {
		return root;
	}

	/** Every request received so far, as path?query (raw, as sent). */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** The requests (path?query) whose action parameter is action. */
	public List<String> recorded(String action) {
		List<String> out = new ArrayList<>();
		for (String r : requests()) if (action.equals(param(r, "action"))) out.add(r);
		return out;
	}

	public void clear() {
		requests.clear();
	}

	/** Replaces the login users with properties text ("user=password" lines). Default: none. */
	public void setUsers(String properties) throws IOException {
		synchronized (users) {
			users.clear();
			users.load(new StringReader(properties));
		}
	}

	/** The decoded value of a query parameter of a request (path?query or just the query), or null. */
	public static String param(String request, String name) {
		String q = request.substring(request.indexOf('?') + 1);
		for (String kv : q.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0 && kv.substring(0, eq).equals(name))
				return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	// ---- answers

	private void handle(HttpExchange ex) throws IOException {
		String req = ex.getRequestURI().toString();
		requests.add(req);
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/ws")) ws(ex, req);
			else if (path.equals("/auth") && "login".equals(param(req, "action"))) {
				String pass;
				synchronized (users) {
					pass = users.getProperty(String.valueOf(param(req, "user")));
				}
				send(ex, 200, "text/plain", pass != null && pass.equals(param(req, "pass")) ? "1" : "0");
			} else if (path.equals("/forgot") || path.equals("/offers") || path.equals("/site"))
				send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Stand-in " + path.substring(1)
					+ " page</h1><p>This page stands in for the publisher's " + path.substring(1) + " page.</p></body></html>");
			else {
				File f = new File(root, path).getCanonicalFile();
				if (f.getPath().startsWith(root.getCanonicalPath() + File.separator) && f.isFile())
					send(ex, 200, type(f.getName()), Files.readAllBytes(f.toPath()));
				else send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void ws(HttpExchange ex, String req) throws IOException {
		String action = String.valueOf(param(req, "action"));
		String cat = param(req, "id_catalogue");
		boolean allCats = cat == null || cat.isEmpty() || cat.equals("null");
		StringBuilder b = new StringBuilder();
		switch (action) {
		case "getPostsplashes":
			String pic = base + "/picture/postsplash/";
			String d = dict("PostSplash-Portrait", pic + "portrait.png", "PostSplash-Landscape", pic + "landscape.png",
				"PostSplash-Portrait_iphone", pic + "portrait.png", "PostSplash-Landscape_iphone", pic + "landscape.png");
			if (withMovie) d = d.replace("</dict>", "<key>Movie</key><string>" + pic + "movie.mp4</string></dict>");
			sendPlist(ex, d);
			return;
		case "getLayers":
			send(ex, 200, "application/json; charset=utf-8", layers());
			return;
		case "getCatalogues":
			for (String[] c : CATALOGUES)
				b.append(dict("id_catalogue", c[0], "title", c[1], "language", c[2], "language_legend", c[3]));
			sendPlist(ex, "<array>\n" + b + "</array>");
			return;
		case "getKiosk":
			for (String[] m : MAGAZINES)
				if (allCats || m[1].equals(cat))
					b.append(dict("id_magazine", m[0], "id_catalogue", m[1], "title", m[2], "year", m[3], "language", m[4],
						"language_legend", m[5], "date_publication", m[6], "price", m[7], "page", "0",
						"multiscroll", m[8], "double_page", m[9], "page_per_page", m[10]));
			sendPlist(ex, "<array>\n" + b + "</array>");
			return;
		case "search":
			sendPlist(ex, "<array>\n" + search(allCats ? null : cat, String.valueOf(param(req, "keywords"))) + "</array>");
			return;
		case "getSummary":
			int i = indexOf(param(req, "id_magazine"));
			if (i < 0) break;
			for (String[] s : SUMMARY[i]) b.append(dict("title", s[0], "subtitle", s[1], "page", s[2]));
			sendPlist(ex, "<array>\n" + b + "</array>");
			return;
		case "getSlideshow":
			if ("1".equals(param(req, "id_slideshow")))
				for (String[] s : SLIDES) b.append(dict("picture", s[0], "legend", s[1]));
			sendPlist(ex, "<array>\n" + b + "</array>");
			return;
		case "addDownloaded":
		case "registerDevice":
			send(ex, 200, "text/plain", "1");
			return;
		}
		send(ex, 404, "text/plain", "unknown action");
	}

	/** Hits per page where every keyword starts a word of the page (case-insensitive); page is
	 * 1-based (KioskUtils.RemoteResearcher subtracts 1). */
	private static String search(String cat, String keywords) {
		StringBuilder b = new StringBuilder();
		String[] words = keywords.trim().toLowerCase(Locale.ROOT).split("\\s+");
		if (words[0].isEmpty()) return "";
		String start = "(?iu)(?<![\\p{L}\\p{N}])(", rest = "[\\p{L}\\p{N}]*)";
		List<String> quoted = new ArrayList<>();
		for (String w : words) quoted.add(Pattern.quote(w));
		Pattern any = Pattern.compile(start + "(?:" + String.join("|", quoted) + ")" + rest);
		for (int m = 0; m < MAGAZINES.length; m++) {
			if (cat != null && !MAGAZINES[m][1].equals(cat)) continue;
			for (int p = 0; p < TEXT[m].length; p++) {
				String page = String.join(" ", TEXT[m][p]), snippet = null;
				boolean all = true;
				for (String q : quoted) all &= Pattern.compile(start + q + rest).matcher(page).find();
				if (!all) continue;
				for (String block : TEXT[m][p])
					if (snippet == null && any.matcher(block).find()) snippet = any.matcher(block).replaceAll("<b>$1</b>");
				String[] mg = MAGAZINES[m];
				b.append(dict("id_magazine", mg[0], "page", String.valueOf(p + 1), "snippet", snippet,
					"title", mg[2], "year", mg[3], "language", mg[4]));
			}
		}
		return b.toString();
	}

	private String layers() {
		String w = base + "/picture/wall/";
		return "{\"result\": {\"teaser\": ["
			+ json("title", "Visit the site", "subtitle", "External link", "picture", w + "teaser1.png", "link", base + "/site", "action", "external") + ","
			+ json("title", "Open the kiosk", "subtitle", "All magazines", "picture", w + "teaser2.png", "link", "", "action", "kiosk") + ","
			+ json("title", "Harbour Weekly", "subtitle", "Read page 3", "picture", w + "teaser3.png", "link", "", "action", "deeplink",
				"kiosk_id", "1", "mag_id", "102", "page", "2")
			+ "], \"service\": ["
			+ json("title", "Offers", "picture", w + "service1.png", "link", base + "/offers", "action", "external") + ","
			+ json("title", "Kiosk", "picture", w + "service2.png", "link", "", "action", "kiosk") + ","
			+ json("title", "Alpine Review", "picture", w + "service3.png", "link", "", "action", "deeplink",
				"kiosk_id", "1", "mag_id", "101", "page", "0")
			+ "], \"news\": ["
			+ json("title", "Spring issue out", "subtitle", "Le Verger is here", "picture", w + "news1.png",
				"date_publication", "2024-06-10", "link", base + "/site", "action", "external", "category", "Press")
			+ "," + json("title", "New in the kiosk", "subtitle", "Two catalogues", "date_publication", "2024-03-01",
				"link", "", "action", "kiosk", "category", "")
			+ "]}}";
	}

	// ---- content

	private static File generate(String base) throws IOException {
		System.setProperty("java.awt.headless", "true");
		File dir = Files.createTempDirectory("standin-content").toFile();
		String mags = "magazines/mipade/";
		Color[] colours = {new Color(0x2E7D32), new Color(0x1565C0), new Color(0xAD1457), new Color(0x00695C)};
		put(dir, "picture/postsplash/portrait.png", png(300, 400, new Color(0x37474F), "Welcome"));
		put(dir, "picture/postsplash/landscape.png", png(400, 300, new Color(0x37474F), "Welcome"));
		put(dir, "picture/postsplash/movie.mp4", tinyMp4());
		for (String n : new String[] {"teaser1", "teaser2", "teaser3", "service1", "service2", "service3", "news1"})
			put(dir, "picture/wall/" + n + ".png", png(320, 180, new Color(0x6D4C41), n));
		for (int c = 0; c < CATALOGUES.length; c++)
			put(dir, "picture/library/catalogue_" + CATALOGUES[c][0] + ".png", png(200, 280, colours[c], CATALOGUES[c][2].toUpperCase()));
		put(dir, "picture/library/h768/slide1.png", png(512, 768, new Color(0xEF6C00), "Slide 1"));
		put(dir, "picture/library/h768/slide2.png", png(512, 768, new Color(0x283593), "Slide 2"));
		put(dir, mags + "media/sound.wav", silentWav());
		put(dir, mags + "media/clip.mp4", tinyMp4());
		File db = new File(dir, "search.db");
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
			try (Statement st = con.createStatement()) {
				st.execute("create virtual table search using fts4(id_magazine, type, value)");
			}
			PreparedStatement ins = con.prepareStatement("insert into search values (?, ?, ?)");
			for (int m = 0; m < MAGAZINES.length; m++) {
				String id = MAGAZINES[m][0];
				put(dir, mags + id + "/thumbnails/cover_big.png", png(300, 420, colours[m], MAGAZINES[m][2]));
				Map<String, byte[]> zip = magazine(base, m);
				put(dir, mags + id + ".zip", zip(zip));
				for (int p = 0; p < TEXT[m].length; p++)
					for (String block : TEXT[m][p]) {
						ins.setString(1, id);
						ins.setString(2, String.valueOf(p + 1));
						ins.setString(3, block);
						ins.executeUpdate();
					}
			}
			ins.close();
		} catch (java.sql.SQLException e) {
			throw new IOException(e);
		}
		Map<String, byte[]> sdb = new LinkedHashMap<>();
		sdb.put("search.db", Files.readAllBytes(db.toPath()));
		put(dir, mags + "search.db.zip", zip(sdb));
		db.delete();
		return dir;
	}

	/** Link URIs of a magazine's page (0-based): two per page, drawn left and right. */
	static String[] links(String base, int m, int page) {
		switch (page) {
		case 0: return new String[] {"page:" + TEXT[m].length, "slideshow:1"};
		case 1: return new String[] {"audio:" + base + "/magazines/mipade/media/sound.wav",
			"videolink:" + base + "/magazines/mipade/media/clip.mp4"};
		case 2: return new String[] {"youtube:https://youtu.be/STANDIN0001", "slideup:panel.png"};
		case 4: return new String[] {"embed:" + base + "/magazines/mipade/media/clip.mp4", "page:1"};
		default: return new String[] {base + "/site", "page:1"};
		}
	}

	/** The magazine zip's entries: <id>.pdf, <n>.png pages, summary_<n>.png thumbs (n 0-based),
	 * search.json, slideups/panel.png. */
	private static Map<String, byte[]> magazine(String base, int m) throws IOException {
		Map<String, byte[]> out = new LinkedHashMap<>();
		String[] mg = MAGAZINES[m];
		StringBuilder json = new StringBuilder("{");
		try (PDDocument doc = new PDDocument()) {
			PDDocumentInformation info = doc.getDocumentInformation();
			info.setTitle(mg[2]);
			info.setAuthor("Stand-in publisher");
			info.setSubject("Sample magazine " + mg[0]);
			// the font PDFBox itself falls back to, embedded, so nothing depends on system fonts
			PDFont font = PDType0Font.load(doc, PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));
			for (int p = 0; p < TEXT[m].length; p++) {
				PDPage page = new PDPage(new PDRectangle(400, 560));
				doc.addPage(page);
				String[] uris = links(base, m, p);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.setNonStrokingColor(new Color(0xF5F0E6));
					cs.addRect(0, 0, 400, 560);
					cs.fill();
					text(cs, font, 26, 30, 490, TEXT[m][p][0], Color.BLACK);
					text(cs, font, 14, 30, 455, TEXT[m][p][1], Color.DARK_GRAY);
					for (int l = 0; l < uris.length; l++) {
						cs.setNonStrokingColor(new Color(0xFFE082));
						cs.addRect(30 + l * 180, 60, 160, 80);
						cs.fill();
						text(cs, font, 9, 36 + l * 180, 96, uris[l].length() > 32 ? uris[l].substring(0, 32) : uris[l], Color.BLACK);
					}
				}
				for (int l = 0; l < uris.length; l++) {
					PDAnnotationLink link = new PDAnnotationLink();
					link.setRectangle(new PDRectangle(30 + l * 180, 60, 160, 80));
					PDBorderStyleDictionary border = new PDBorderStyleDictionary();
					border.setWidth(0);
					link.setBorderStyle(border);
					PDActionURI action = new PDActionURI();
					action.setURI(uris[l]);
					link.setAction(action);
					page.getAnnotations().add(link);
				}
				json.append(p == 0 ? "" : ",").append("\"").append(p + 1).append("\":[\"")
					.append(esc(TEXT[m][p][0], true)).append("\",\"").append(esc(TEXT[m][p][1], true)).append("\"]");
			}
			PDDocumentOutline outline = new PDDocumentOutline();
			for (String[] s : SUMMARY[m]) {
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle(s[0]);
				PDPageFitDestination dest = new PDPageFitDestination();
				dest.setPage(doc.getPage(Integer.parseInt(s[2]) - 1));
				item.setDestination(dest);
				outline.addLast(item);
			}
			doc.getDocumentCatalog().setDocumentOutline(outline);
			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			doc.save(pdf);
			out.put(mg[0] + ".pdf", pdf.toByteArray());
			PDFRenderer r = new PDFRenderer(doc);
			for (int p = 0; p < doc.getNumberOfPages(); p++) {
				out.put(p + ".png", png(r.renderImageWithDPI(p, 72)));
				out.put("summary_" + p + ".png", png(r.renderImageWithDPI(p, 18)));
			}
		}
		out.put("search.json", json.append("}").toString().getBytes(StandardCharsets.UTF_8));
		out.put("slideups/panel.png", png(300, 900, new Color(0x00838F), "Slide-up"));
		return out;
	}

	private static void text(PDPageContentStream cs, PDFont font, float size, float x, float y, String s, Color c) throws IOException {
		cs.setNonStrokingColor(c);
		cs.beginText();
		cs.setFont(font, size);
		cs.newLineAtOffset(x, y);
		cs.showText(s);
		cs.endText();
	}

	// ---- helpers

	private static byte[] png(int w, int h, Color bg, String word) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, Math.min(w, h) / 10)));
		g.drawString(word, (w - g.getFontMetrics().stringWidth(word)) / 2, h / 2);
		g.dispose();
		return png(img);
	}

	private static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A quarter second of 8 kHz 16-bit mono silence. */
	private static byte[] silentWav() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[4000]),
			new AudioFormat(8000f, 16, 1, true, false), 2000), AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	/** Only an MP4 "ftyp" box: a file with a video's name and signature, not playable. */
	private static byte[] tinyMp4() {
		return new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
	}

	private static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue());
				z.closeEntry();
			}
		}
		return out.toByteArray();
	}

	private static void put(File dir, String rel, byte[] data) throws IOException {
		File f = new File(dir, rel);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	private static int indexOf(String magazineId) {
		for (int i = 0; i < MAGAZINES.length; i++) if (MAGAZINES[i][0].equals(magazineId)) return i;
		return -1;
	}

	private static String esc(String s, boolean json) {
		if (json) return s.replace("\\", "\\\\").replace("\"", "\\\"");
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String dict(String... kv) {
		StringBuilder b = new StringBuilder("<dict>");
		for (int i = 0; i < kv.length; i += 2)
			b.append("<key>").append(esc(kv[i], false)).append("</key><string>").append(esc(kv[i + 1], false)).append("</string>");
		return b.append("</dict>\n").toString();
	}

	private static String json(String... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			b.append(i == 0 ? "" : ", ").append('"').append(kv[i]).append("\": \"").append(esc(kv[i + 1], true)).append('"');
		return b.append('}').toString();
	}

	private static String type(String name) {
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".zip")) return "application/zip";
		if (name.endsWith(".wav")) return "audio/wav";
		if (name.endsWith(".mp4")) return "video/mp4";
		return "application/octet-stream";
	}

	private void sendPlist(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n" + body + "\n</plist>\n");
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
