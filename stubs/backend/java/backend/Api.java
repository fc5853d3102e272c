/*
 * Answers each HTTP request from the app or a test by its path: handle runs route, which picks a
 * handler that reads and writes the Store's SQL tables and builds JSON, text or generated PNG, PDF
 * and zip bytes. A handler can end at any depth by throwing a Reply, so handle treats a thrown
 * Reply like a returned one and turns any other exception into a 500 with the exception text. send
 * writes every reply the same way, cutting an open-ended "bytes=N-" range into a 206 and sending
 * headers only for HEAD. Sign-in under /v1/ issues token and refresh rows that user() later
 * checks; content and attendee changes go through Store.publish and are served as versions and
 * changelists.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackendServer.Req;

/**
 * Stand-in for the app's backend: the endpoints, answered in the form the app's request classes
 * read. Content: /api.php?method=… (databases, changelists, event catalog, picker banners,
 * gallery RSS, legacy feedback, quiz submissions). User services: /v1/… (login and tokens,
 * attendee list, profile, favourite/note/feedback/message/stream/poll sync, radar, session info,
 * friend share, game, my events, session registration). Also photo upload and rating
 * (/iphone_processor.php), photo and placeholder images, map tile zips, ticket counts, the
 * app-update check, a video feed, plain pages, and /admin/… calls for tests (publish content, run state SQL).
 */
final class Api {

	private static final String EXPIRED = "401 API AUTH FAILURE: Authtoken Expired";
	private final Store s;
	private final LinkedInStandIn linkedIn;

	Api(Store s) {
		this.s = s;
		linkedIn = new LinkedInStandIn(s);
	}

	/** An answer thrown from anywhere in a handler. */
	static final class Reply extends RuntimeException {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			super(null, null, false, false);
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	static Reply json(int code, Object o) {
		return new Reply(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Reply text(int code, String t, String type) {
		return new Reply(code, type + "; charset=utf-8", t.getBytes(StandardCharsets.UTF_8));
	}

	static Reply error(int code, String message) throws JSONException {
		return json(code, new JSONObject().put("message", message));
	}

	void handle(Req r) throws IOException {
		Reply reply;
		try {
			reply = route(r);
		} catch (Reply e) {
			reply = e;
		} catch (Exception e) {
			e.printStackTrace();
			reply = text(500, String.valueOf(e), "text/plain");
		}
		send(r, reply);
	}

	/** Sends a reply; a byte range asked for is sent as 206. HEAD gets the headers only. */
	private static void send(Req r, Reply reply) throws IOException {
		byte[] body = reply.body;
		int code = reply.code;
		r.ex.getResponseHeaders().set("Content-Type", reply.type);
		String range = r.header("Range");
		if (code == 200 && range != null && range.matches("bytes=\\d+-")) {
			int from = Math.min(body.length, Integer.parseInt(range.substring(6, range.length() - 1)));
			r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			byte[] part = new byte[body.length - from];
			System.arraycopy(body, from, part, 0, part.length);
			body = part;
			code = 206;
		}
		if (r.method.equals("HEAD")) {
			r.ex.sendResponseHeaders(code, -1);
		} else {
			r.ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			OutputStream out = r.ex.getResponseBody();
			out.write(body);
		}
		r.ex.close();
	}

	private Reply route(Req r) throws Exception {
		String path = r.path;
		if (path.equals("/api.php")) {
			return apiPhp(r);
		} else if (path.equals("/iphone_processor.php")) {
			return processor(r);
		} else if (path.startsWith("/v1/")) {
			return v1(r, path.substring(4).replaceAll("/+$", ""));
		} else if (path.matches("/graph/.*/me(/friends)?")) {
			// Stands in for the Facebook Graph API's "me" and "me/friends"; the access token is the caller's Facebook id.
			String me = "fb:::" + r.get("access_token", ""), who = "SELECT substr(fb_id, 6) AS id, username AS name, username || '@localhost' AS email FROM users WHERE fb_id ";
			// Unlike the Graph API, which answers an unknown access token with an OAuth error,
			// here "me" for a token with no matching fb_id row fails in getJSONObject(0) and comes
			// back as a 500 through handle. "me/friends" gives every other user with a Facebook
			// id, not only the caller's friends who use the app, in a single "data" page with no
			// paging. Both always carry exactly id, name and email, whatever fields the request
			// names.
			return json(200, path.endsWith("/me") ? array(s.rows(who + "= ?", me)).getJSONObject(0) : new JSONObject().put("data", array(s.rows(who + "LIKE 'fb:::%' AND fb_id <> ?", me))));
		} else if (path.startsWith("/linkedin/")) {
			return linkedIn.route(r, path.substring(9));
		} else if (path.startsWith("/admin/")) {
			return admin(r, path.substring(7));
		} else if (path.matches("/event/[^/]+/[^/]+/live/\\d+(/full|/thumb)?")) {
			return photo(path);
		} else if (path.startsWith("/img/")) {
			return new Reply(200, "image/png", png(path.contains("big") ? 320 : 96, path.hashCode()));
		} else if (path.startsWith("/tiles/")) {
			return tiles(path);
		} else if (path.equals("/app/version.json")) {
			return json(200, new JSONObject().put("version", Integer.parseInt(kv("app_version"))).put("title", kv("app_title")).put("description", kv("app_description")));
		} else if (path.equals("/eventbrite/ticket_classes")) {
			return json(200, new JSONObject().put("ticket_classes", array(s.rows("SELECT eventbrite_id AS id, quantity_sold, quantity_total FROM tickets"))));
		} else if (path.equals("/media/videos.rss")) {
			return text(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Videos</title><link>http://localhost:" + s.port + "/media/</link><description>Event videos</description>\n"
					+ "<item><title>Keynote highlights</title><link>https://www.youtube.com/watch?v=KeynoteDemo</link></item>\n"
					+ "<item><title>Expo walkthrough</title><link>https://www.youtube.com/watch?v=ExpoWalk001</link></item>\n</channel></rss>\n", "application/rss+xml");
		} else if (path.endsWith(".pdf")) {
			return new Reply(200, "application/pdf", pdf(path));
		} else if (path.startsWith("/event/") || path.startsWith("/account/") || path.startsWith("/eventbrite/") || path.startsWith("/social/") || path.startsWith("/media/")) {
			String title = path.substring(path.lastIndexOf('/') + 1);
			return text(200, "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>Page " + path + " of the local backend.</p></body></html>", "text/html");
		}
		return text(404, "not found: " + path, "text/plain");
	}

	private String kv(String key) throws Exception {
		return String.valueOf(s.one("SELECT value FROM kv WHERE key = ?", key));
	}

	// ---------------------------------------------------------------- api.php (content)

	private Reply apiPhp(Req r) throws Exception {
		String method = r.get("method", "");
		String pid = r.get("pid", "");
		if (method.startsWith("db_") && s.contentFile(pid) == null) {
			return text(404, "unknown pid " + pid, "text/plain");
		}
		if (method.equals("db_version")) {
			return text(200, String.valueOf(s.version("db_version:" + pid)), "text/plain");
		} else if (method.equals("db_content")) {
			return file(s.contentFile(pid));
		} else if (method.equals("db_size")) {
			return text(200, String.valueOf(s.contentFile(pid).length()), "text/plain");
		} else if (method.equals("db_with_version")) {
			int v;
			try {
				v = Integer.parseInt(r.get("v", "0").trim());
			} catch (NumberFormatException e) {
				v = 0;
			}
			if (v == s.version("db_version:" + pid)) {
				return text(200, "DO NOTHING", "text/plain");
			}
			String changes = s.changelist(pid, false, v);
			return text(200, changes == null ? "FULL DOWNLOAD" : changes, "text/plain");
		} else if (method.equals("pid_featured_category_json")) {
			return json(200, new JSONObject().put("featured", pids("featured = 1", null)).put("events", pids("1 = 1", null)).put("categories",
					array(s.rows("SELECT c.cat_id, c.cat_id AS id, c.title, COUNT(p.pid) AS count, c.thumb_image FROM catalog_category c LEFT JOIN catalog p ON p.category = c.cat_id GROUP BY c.cat_id ORDER BY c.cat_id"))));
		} else if (method.equals("pid_list")) {
			return json(200, pids("1 = 1", null));
		} else if (method.equals("pid_category_json")) {
			return json(200, pids("category = ?", r.get("category", "-1")));
		} else if (method.equals("pidpicker_banners")) {
			return json(200, new JSONObject().put("banners", array(s.rows("SELECT img_url, action_link FROM picker_banner ORDER BY sort_order")))
					.put("settings", new JSONObject().put("duration_sec", 5).put("animation_sec", 1)));
		} else if (method.equals("rss_stories")) {
			return rss(r.get("cid", ""), pid, r.get("type", "default"));
		} else if (method.equals("feedback")) {
			JSONObject in = new JSONObject(r.get("json", "{}"));
			s.exec("INSERT INTO feedback_post (pid, object_id, device, data) VALUES (?, ?, ?, ?)", pid, in.optString("event"), in.optString("user"), String.valueOf(in.optJSONObject("data")));
			return json(200, new JSONObject().put("success", "true"));
		} else if (method.equals("quiz_submit")) {
			return quiz(r);
		}
		return text(400, "unknown method " + method, "text/plain");
	}

	private JSONArray pids(String where, String arg) throws Exception {
		JSONArray list = new JSONArray();
		List<Map<String, Object>> rows = arg == null ? s.rows("SELECT * FROM catalog WHERE " + where + " ORDER BY sort_order")
				: s.rows("SELECT * FROM catalog WHERE " + where + " ORDER BY sort_order", arg);
		for (Map<String, Object> p : rows) {
			Object start = s.one("SELECT datetime('now', 'start of day', ? || ' days', '+8 hours')", p.get("start_days").toString());
			Object end = s.one("SELECT datetime('now', 'start of day', ? || ' days', '+22 hours')", String.valueOf(((Number) p.get("start_days")).intValue() + ((Number) p.get("days")).intValue() - 1));
			list.put(new JSONObject().put("id", p.get("pid")).put("title", p.get("title")).put("active", p.get("active")).put("start_date", start).put("end_date", end)
					.put("city", p.get("city")).put("country", p.get("country")).put("gps_lat", p.get("gps_lat")).put("gps_lng", p.get("gps_lng"))
					.put("image", p.get("image")).put("description", p.get("description")).put("website", p.get("website")).put("thumb_image", p.get("thumb_image"))
					.put("venue", p.get("venue")).put("original_id", p.get("original_id")).put("original_code", p.get("original_code"))
					.put("registration_url", p.get("registration_url")).put("category", p.get("category"))
					.put("store_links", new JSONObject().put("android", new JSONObject().put("launch", p.get("store_link")))));
		}
		return list;
	}

	private Reply file(File f) throws IOException {
		Reply reply = new Reply(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		return reply;
	}

	private Reply quiz(Req r) throws Exception {
		String body = r.text().trim();
		JSONObject in = body.startsWith("{") ? new JSONObject(body) : new JSONObject(r.p.containsKey("json") ? r.get("json") : "{}");
		if (!body.startsWith("{") && !r.p.containsKey("json")) {
			for (Map.Entry<String, String> e : r.p.entrySet()) {
				in.put(e.getKey(), e.getValue());
			}
		}
		String pid = in.optString("pid", r.get("pid", ""));
		JSONArray answers = in.optJSONArray("answers") != null ? in.optJSONArray("answers") : new JSONArray(in.optString("answers", "[]"));
		int score = 0;
		for (int i = 0; i < answers.length(); i++) {
			score += s.query(pid, false, "SELECT serial FROM quiz_answer WHERE serial = ? AND correct = 1", answers.optLong(i)).size();
		}
		s.exec("INSERT INTO quiz_submission (pid, quiz_id, user_name, email, phone, device, subscribe, answers, score) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", pid,
				in.optString("quiz_id"), in.optString("user_name"), in.optString("email"), in.optString("phone"), in.optString("user_device"), in.optInt("email_subscribe"),
				answers.toString(), score);
		return json(200, new JSONObject().put("success", true).put("score", score).put("total", answers.length()));
	}

	// ---------------------------------------------------------------- gallery

	private Reply rss(String cid, String pid, String type) throws Exception {
		String base = "http://localhost:" + s.port + "/event/" + cid + "/" + pid + "/live/";
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Photos " + x(pid) + "</title><link>" + base + "</link><description>Event photos</description>\n");
		for (Map<String, Object> p : s.rows("SELECT p.id, p.title, p.author, p.created, (SELECT COUNT(*) FROM comments c WHERE c.photo_id = p.id) AS count_comments, "
				+ "(SELECT IFNULL(CAST(ROUND(AVG(rating)) AS INTEGER), 0) FROM ratings g WHERE g.photo_id = p.id) AS rating FROM photos p WHERE LOWER(p.cid) = LOWER(?) AND LOWER(p.pid) = LOWER(?) ORDER BY "
				+ (type.equals("popular") ? "rating DESC, p.id DESC" : "p.created DESC, p.id DESC"), cid, pid)) {
			String id = p.get("id").toString();
			sb.append("<item><title>").append(x(p.get("title"))).append("</title><link>").append(base).append(id).append("</link><guid>").append(base).append(id)
					.append("</guid><pubDate>").append(x(p.get("created"))).append("</pubDate><id>").append(id).append("</id><description>").append(x(p.get("title")))
					.append("</description><author>").append(x(p.get("author"))).append("</author><count_comments>").append(p.get("count_comments"))
					.append("</count_comments><rating>").append(p.get("rating")).append("</rating><image_url>").append(base).append(id).append("/full</image_url><thumbnail_url>")
					.append(base).append(id).append("/thumb</thumbnail_url></item>\n");
		}
		return text(200, sb.append("</channel></rss>\n").toString(), "application/rss+xml");
	}

	private static String x(Object o) {
		return String.valueOf(o == null ? "" : o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Photo upload (multipart, answers the new id) or rating (form body, answers the photo id). */
	private Reply processor(Req r) throws Exception {
		if (r.p.containsKey("rating")) {
			int rating = Integer.parseInt(r.get("rating", "0"));
			if (s.one("SELECT id FROM photos WHERE id = ?", r.get("id", "-1")) == null) {
				return text(200, "-1", "text/plain");
			}
			s.exec("INSERT OR REPLACE INTO ratings (photo_id, user_id, rating) VALUES (?, ?, ?)", Long.parseLong(r.get("id")), r.get("user_id", ""), rating);
			return text(200, r.get("id"), "text/plain");
		}
		byte[] image = r.files.isEmpty() ? null : r.files.values().iterator().next();
		if (image == null || image.length == 0) {
			return text(200, "-1", "text/plain");
		}
		s.exec("INSERT INTO photos (cid, pid, title, email, author, user_id, image, created) VALUES (LOWER(?), LOWER(?), ?, ?, ?, ?, ?, datetime('now'))", r.get("cid", ""),
				r.get("pid", ""), r.get("content", ""), r.get("email_address", ""), r.get("author", ""), r.get("user_id", ""), image);
		return text(200, String.valueOf(s.one("SELECT MAX(id) FROM photos")), "text/plain");
	}

	private Reply photo(String path) throws Exception {
		String[] parts = path.split("/");
		List<Map<String, Object>> rows = s.rows("SELECT image FROM photos WHERE id = ?", Long.parseLong(parts[5]));
		if (rows.isEmpty()) {
			return text(404, "no photo", "text/plain");
		}
		byte[] image = (byte[]) rows.get(0).get("image");
		return image != null ? new Reply(200, "image/jpeg", image) : new Reply(200, "image/png", png(path.endsWith("/thumb") ? 80 : 400, path.hashCode()));
	}

	/** A plain one-colour PNG. */
	static byte[] png(int size, int seed) throws IOException {
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int y = 0; y < size; y++) {
			for (int i = 0; i < size * 3; i++) {
				raw[y * (1 + size * 3) + 1 + i] = (byte) (seed >> (8 * (i % 3)) | 0x40);
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, (byte) (size >> 8), (byte) size, 0, 0, (byte) (size >> 8), (byte) size, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		out.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	private static byte[] pdf(String path) {
		String text = "BT /F1 18 Tf 72 720 Td (" + path.replaceAll("[()\\\\]", "") + ") Tj ET";
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < objs.length; i++) {
			offsets.add(sb.length());
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int o : offsets) {
			sb.append(String.format("%010d 00000 n \n", o));
		}
		sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * A zip of TMS tiles (y counted from the south) around the region or overlay whose tiles_url
	 * names this file, in a folder named after it with an entry for each folder, as the app unzips it.
	 */
	private Reply tiles(String path) throws Exception {
		String[] parts = path.split("/");
		String pid = parts.length > 2 ? parts[2] : "";
		String like = "%" + path;
		List<Map<String, Object>> rows = s.query(pid, false, "SELECT gps_lat, gps_long, min_zoom, max_zoom FROM map_region WHERE tiles_url LIKE ? "
				+ "UNION ALL SELECT gps_lat, gps_long, min_zoom, max_zoom FROM overlay_map WHERE tiles_url LIKE ?", like, like);
		if (rows.isEmpty()) {
			return text(404, "no tiles for " + path, "text/plain");
		}
		Map<String, Object> m = rows.get(0);
		double lat = ((Number) m.get("gps_lat")).doubleValue();
		double lng = ((Number) m.get("gps_long")).doubleValue();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bo);
		byte[] tile = png(256, path.hashCode());
		String top = parts[parts.length - 1].replace(".zip", "") + "/";
		zip.putNextEntry(new ZipEntry(top));
		for (int z = ((Number) m.get("min_zoom")).intValue(); z <= Math.min(((Number) m.get("max_zoom")).intValue(), 18); z++) {
			zip.putNextEntry(new ZipEntry(top + z + "/"));
			int n = 1 << z;
			int tx = (int) ((lng + 180) / 360 * n);
			double rad = Math.toRadians(lat);
			int ty = (int) ((1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * n);
			for (int x = tx - 1; x <= tx + 1; x++) {
				zip.putNextEntry(new ZipEntry(top + z + "/" + x + "/"));
				for (int y = ty - 1; y <= ty + 1; y++) {
					zip.putNextEntry(new ZipEntry(top + z + "/" + x + "/" + (n - 1 - y) + ".png"));
					zip.write(tile);
					zip.closeEntry();
				}
			}
		}
		zip.close();
		return new Reply(200, "application/zip", bo.toByteArray());
	}

	// ---------------------------------------------------------------- v1 (user services)

	private Reply v1(Req r, String ep) throws Exception {
		if (ep.equals("live/authenticate")) {
			return authenticate(r, false);
		} else if (ep.equals("live/add-identity")) {
			return authenticate(r, true);
		} else if (ep.equals("session/info") || ep.equals("radar/view")) {
			String pid = r.get("pid", "demo-event");
			String session = r.get("session_id", "");
			if (ep.equals("radar/view")) {
				s.exec("UPDATE radar SET views = views + 1 WHERE pid = ? AND session_id = ?", pid, session);
			}
			return json(200, new JSONObject().put("users", s.one("SELECT COUNT(*) FROM radar WHERE pid = ? AND session_id = ? AND active = 1", pid, session))
					.put("messages", s.one("SELECT COUNT(*) FROM stream WHERE pid = ? AND stream_id = ? AND visible = 1", pid, session))
					.put("polls", s.one("SELECT COUNT(*) FROM polls WHERE pid = ? AND session_id = ? AND active = 1", pid, session)));
		} else if (ep.equals("myevents")) {
			return myEvents(r);
		}
		Map<String, Object> u = user(r);
		long uid = ((Number) u.get("id")).longValue();
		String pid = r.get("pid", (String) u.get("token_pid"));
		String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		if (ep.equals("attendee-list/get-updates")) {
			allow(u, "attendee.list");
			int current = s.version("attendee_version:" + pid);
			String v = r.get("version", "");
			String base = "http://localhost:" + s.port + "/v1/attendee-list/";
			String content = base + "sqlite/" + pid + ".sqlite";
			if (v.equals(String.valueOf(current))) {
				content = "";
			} else if (v.matches("\\d+") && s.changelist(pid, true, Integer.parseInt(v)) != null) {
				content = base + "changelist?pid=" + pid + "&from=" + v;
			}
			return json(200, new JSONObject().put("version", String.valueOf(current)).put("content", content));
		} else if (ep.startsWith("attendee-list/sqlite/")) {
			allow(u, "attendee.list");
			File f = s.attendeeFile(ep.substring(21).replace(".sqlite", ""));
			return f == null ? text(404, "no attendee list", "text/plain") : file(f);
		} else if (ep.equals("attendee-list/changelist")) {
			String changes = s.changelist(pid, true, Integer.parseInt(r.get("from", "0")));
			return changes == null ? text(404, "no changelist", "text/plain") : text(200, changes, "text/plain");
		} else if (ep.equals("profile/get-categories")) {
			return json(200, array(s.query(pid, true, "SELECT serial AS id, title AS category, CAST(active AS TEXT) AS active FROM attendee_category ORDER BY sort_order")));
		} else if (ep.equals("profile/update")) {
			return profile(r, u, pid);
		} else if (ep.equals("favorite/sync")) {
			JSONObject in = new JSONObject(r.get("favorites", "{}"));
			for (String list : keys(in)) {
				JSONArray items = in.optJSONArray(list);
				for (int i = 0; items != null && i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					if (newer("favorites", uid, pid, list, o.getString("object_id"), o.optString("timestamp"))) {
						s.exec("INSERT OR REPLACE INTO favorites (user_id, pid, list, object_id, value, timestamp, version) VALUES (?, ?, ?, ?, ?, ?, ?)", uid, pid, list,
								o.getString("object_id"), o.optInt("value"), o.optString("timestamp"), s.next());
					}
				}
			}
			return json(200, new JSONObject().put("favorites", grouped(s.rows("SELECT list, object_id, value, timestamp FROM favorites WHERE user_id = ? AND pid = ? AND version > ? ORDER BY version",
					uid, pid, since(r)))).put("version", String.valueOf(s.lastVersion())));
		} else if (ep.equals("note/sync")) {
			JSONObject in = new JSONObject(r.get("notes", "{}"));
			for (String list : keys(in)) {
				JSONArray items = in.optJSONArray(list);
				for (int i = 0; items != null && i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					if (newer("notes", uid, pid, list, o.getString("object_id"), o.optString("timestamp"))) {
						s.exec("INSERT OR REPLACE INTO notes (user_id, pid, list, object_id, note, timestamp, active, version) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", uid, pid, list,
								o.getString("object_id"), o.optString("note"), o.optString("timestamp"), o.optInt("active", 1), s.next());
					}
				}
			}
			return json(200, new JSONObject().put("notes", grouped(s.rows("SELECT list, object_id, note, timestamp, active FROM notes WHERE user_id = ? AND pid = ? AND version > ? ORDER BY version",
					uid, pid, since(r)))).put("version", String.valueOf(s.lastVersion())));
		} else if (ep.equals("feedback/sync")) {
			JSONObject in = new JSONObject(r.get("feedback", "{}"));
			for (String list : keys(in)) {
				JSONArray items = in.optJSONArray(list);
				for (int i = 0; items != null && i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					s.exec("INSERT OR REPLACE INTO feedback (user_id, pid, list, object_id, question_id, value, timestamp, version) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", uid, pid, list,
							o.getString("object_id"), o.getString("question_id"), o.optString("value"), o.optString("timestamp"), s.next());
				}
			}
			return json(200, new JSONObject().put("feedback", grouped(s.rows("SELECT list, object_id, question_id, value, timestamp FROM feedback WHERE user_id = ? AND pid = ? AND version > ? ORDER BY version",
					uid, pid, since(r)))).put("version", String.valueOf(s.lastVersion())));
		} else if (ep.equals("message/sync")) {
			allow(u, "attendee.messaging.instant");
			JSONArray in = new JSONArray(r.get("messages", "[]"));
			for (int i = 0; i < in.length(); i++) {
				JSONObject m = in.getJSONObject(i);
				s.exec("INSERT OR IGNORE INTO messages (version, pid, sender_id, recipient_id, message, timestamp, uuid) VALUES (?, ?, ?, ?, ?, ?, ?)", s.next(), pid, uid,
						m.getLong("recipient_id"), m.optString("message"), m.optString("timestamp", now), m.optString("uuid", UUID.randomUUID().toString()));
			}
			return json(200, new JSONObject().put("messages", array(s.rows("SELECT sender_id, recipient_id, message, timestamp, uuid FROM messages WHERE pid = ? AND (sender_id = ? OR recipient_id = ?) AND version > ? ORDER BY version",
					pid, uid, uid, since(r)))).put("version", String.valueOf(s.lastVersion())));
		} else if (ep.equals("message/email")) {
			allow(u, "attendee.messaging.email");
			String to = r.get("recipient_id", "0");
			if (!s.query(pid, true, "SELECT serial_ref FROM data_extensions WHERE serial_ref = ? AND key = 'allow_email' AND value = '0'", Long.parseLong(to)).isEmpty()) {
				throw error(403, "This attendee does not accept e-mail");
			}
			s.exec("INSERT INTO emails (pid, sender_id, recipient_id, subject, message, sent) VALUES (?, ?, ?, ?, ?, ?)", pid, uid, Long.parseLong(to), r.get("subject", ""),
					r.get("message", ""), now);
			return json(200, new JSONObject().put("success", true));
		} else if (ep.equals("radar/join") || ep.equals("radar/leave")) {
			s.exec("INSERT OR REPLACE INTO radar (pid, session_id, user_id, modified, active, views) VALUES (?, ?, ?, ?, ?, (SELECT IFNULL(MAX(views), 0) FROM radar WHERE pid = ? AND session_id = ?))",
					pid, r.get("session_id", ""), uid, now, ep.equals("radar/join") ? 1 : 0, pid, r.get("session_id", ""));
			return json(200, new JSONObject().put("success", true).put("users", s.one("SELECT COUNT(*) FROM radar WHERE pid = ? AND session_id = ? AND active = 1", pid, r.get("session_id", ""))));
		} else if (ep.equals("radar/details")) {
			return json(200, array(s.rows("SELECT user_id, modified, active FROM radar WHERE pid = ? AND session_id = ? ORDER BY modified DESC", pid, r.get("session_id", ""))));
		} else if (ep.equals("stream/sync")) {
			allow(u, "attendee.stream");
			String stream = r.get("stream_id", "");
			JSONArray in = new JSONArray(r.get("messages", "[]"));
			for (int i = 0; i < in.length(); i++) {
				JSONObject m = in.getJSONObject(i);
				s.exec("INSERT OR IGNORE INTO stream (version, pid, stream_id, uuid, sender_id, stream_type, message, timestamp, parent_uuid, status, visible) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'allowed', 1)",
						s.next(), pid, stream, m.optString("uuid", UUID.randomUUID().toString()), uid, m.optString("stream_type", "m"), m.optString("message"), m.optString("timestamp", now),
						m.isNull("parent_uuid") ? null : m.optString("parent_uuid"));
			}
			return json(200, new JSONObject().put("messages", array(s.rows("SELECT uuid, sender_id, stream_type, message, timestamp, parent_uuid, status, visible FROM stream WHERE pid = ? AND stream_id = ? AND version > ? ORDER BY version",
					pid, stream, since(r)))).put("version", String.valueOf(s.lastVersion())));
		} else if (ep.equals("poll/sync")) {
			return polls(r, uid, pid);
		} else if (ep.equals("friend/share")) {
			JSONArray ids = new JSONArray(r.get("ids", "[]"));
			JSONObject out = new JSONObject();
			for (int i = 0; i < ids.length(); i++) {
				for (Map<String, Object> f : s.rows("SELECT id FROM users WHERE " + column(ids.getString(i)) + " = ? AND share_my_schedule = 1", ids.getString(i))) {
					JSONObject lists = new JSONObject();
					for (String list : new String[] { "schedule_list", "index_list", "venue_list", "attendee_list" }) {
						lists.put(list, array(s.rows("SELECT object_id AS id, '1' AS active FROM favorites WHERE user_id = ? AND pid = ? AND list = ? AND value > 0", f.get("id"), pid, list)));
					}
					out.put(ids.getString(i), lists);
				}
			}
			return json(200, out);
		} else if (ep.startsWith("game/")) {
			return game(r, ep.substring(5), uid, pid, u);
		} else if (ep.startsWith("registration/")) {
			String session = r.get("session", r.get("session_id", r.get("original_serial", "")));
			if (ep.endsWith("/register") && session.length() > 0) {
				s.exec(r.get("cancel", "0").matches("1|true") ? "DELETE FROM registration WHERE user_id = ? AND pid = ? AND session = ?"
						: "INSERT OR IGNORE INTO registration (user_id, pid, session) VALUES (?, ?, ?)", uid, pid, session);
			}
			JSONArray mine = new JSONArray();
			for (Map<String, Object> row : s.rows("SELECT session FROM registration WHERE user_id = ? AND pid = ?", uid, pid)) {
				mine.put(row.get("session"));
			}
			int seats = Integer.parseInt(kv("seats_per_session")) - ((Number) s.one("SELECT COUNT(*) FROM registration WHERE pid = ? AND session = ?", pid, session)).intValue();
			return json(200, new JSONObject().put("success", true).put("user_id", uid).put("pid", pid).put("sessions", mine).put("seats", seats));
		}
		return text(404, "unknown endpoint v1/" + ep, "text/plain");
	}

	/** The user of the token sent as a value, or in an Authorization(-Token) header. */
	private Map<String, Object> user(Req r) throws Exception {
		List<Map<String, Object>> rows = s.rows("SELECT u.*, t.pid AS token_pid, t.expires FROM tokens t JOIN users u ON u.id = t.user_id WHERE t.token = ?", token(r));
		if (rows.isEmpty()) {
			throw json(401, new JSONObject().put("error_code", 4001).put("message", "401 API AUTH FAILURE: Invalid token"));
		}
		if (((Number) rows.get(0).get("expires")).longValue() < System.currentTimeMillis()) {
			throw json(401, new JSONObject().put("error_code", 4009).put("message", EXPIRED));
		}
		return rows.get(0);
	}

	private static String token(Req r) {
		String token = r.get("token");
		if (token == null) {
			token = r.header("Authorization-Token");
		}
		if (token == null && r.header("Authorization") != null && !r.header("Authorization").startsWith("Basic ")) {
			token = r.header("Authorization");
		}
		return token;
	}

	private static void allow(Map<String, Object> u, String permission) throws Exception {
		if (new JSONObject((String) u.get("permissions")).optInt(permission) != 1) {
			throw error(403, "Permission " + permission + " is missing");
		}
	}

	private Reply authenticate(Req r, boolean addIdentity) throws Exception {
		String pid = r.get("pid", "demo-event");
		Map<String, Object> u;
		if (r.get("refresh") != null) {
			List<Map<String, Object>> rows = s.rows("SELECT user_id, pid FROM tokens WHERE refresh = ?", r.get("refresh"));
			if (rows.isEmpty()) {
				throw error(401, "Invalid refresh token");
			}
			s.exec("DELETE FROM tokens WHERE refresh = ?", r.get("refresh"));
			u = s.rows("SELECT * FROM users WHERE id = ?", rows.get(0).get("user_id")).get(0);
			pid = (String) rows.get(0).get("pid");
		} else {
			Map<String, Object> current = addIdentity && r.get("user") == null ? user(r) : null;
			String sso = r.get("sso_id");
			if (current != null && r.get("user") == null && sso == null && r.get("merge_ids") != null) {
				JSONObject merge = new JSONObject(r.get("merge_ids"));
				for (String id : keys(merge)) {
					if (social(id) && !md5(id + "SSO_SALT_PLACEHOLDER").equalsIgnoreCase(merge.optString(id))) {
						throw error(401, "Invalid social network token");
					}
					String column = column(id);
					s.exec("UPDATE users SET " + column + " = '' WHERE " + column + " = ?", id);
					s.exec("UPDATE users SET " + column + " = ? WHERE id = ?", id, current.get("id"));
				}
				u = s.rows("SELECT * FROM users WHERE id = ?", current.get("id")).get(0);
			} else if (r.get("user") != null) {
				List<Map<String, Object>> rows = s.rows("SELECT * FROM users WHERE username = ? AND password = ?", r.get("user"), r.get("pass", ""));
				if (rows.isEmpty()) {
					throw error(401, "Wrong username or password");
				}
				u = rows.get(0);
			} else if (sso != null) {
				boolean social = social(sso);
				if (social && !md5(sso + "SSO_SALT_PLACEHOLDER").equalsIgnoreCase(r.get("sso_token", ""))) {
					throw error(401, "Invalid social network token");
				}
				String column = column(sso);
				if (current != null) {
					s.exec("UPDATE users SET " + column + " = ? WHERE id = ?", sso, current.get("id"));
				} else if (s.one("SELECT id FROM users WHERE " + column + " = ?", sso) == null) {
					s.exec("INSERT INTO users (username, password, permissions, roles, secret, populated, share_my_schedule, " + column + ") VALUES (?, '', '{\"attendee.list\":1}', '[\"attendee\"]', ?, 0, 0, ?)",
							sso, "word" + (System.nanoTime() % 10000), sso);
				}
				u = s.rows("SELECT * FROM users WHERE " + column + " = ?", sso).get(0);
			} else {
				throw error(401, "Missing credentials");
			}
		}
		String token = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		int seconds = Integer.parseInt(kv("token_seconds"));
		s.exec("INSERT INTO tokens (token, refresh, user_id, pid, expires) VALUES (?, ?, ?, ?, ?)", token, refresh, u.get("id"), pid, System.currentTimeMillis() + seconds * 1000L);
		JSONObject data = new JSONObject().put("share_my_schedule", String.valueOf(u.get("share_my_schedule")));
		for (Map<String, Object> de : s.query(pid, true, "SELECT key, value FROM data_extensions WHERE serial_ref = ?", u.get("id"))) {
			data.put((String) de.get("key"), de.get("value"));
		}
		return json(200, new JSONObject().put("token", token).put("seconds", seconds).put("refresh", refresh)
				.put("user", new JSONObject().put("id", u.get("id")).put("username", u.get("username"))
						.put("profile", new JSONObject().put("populated", ((Number) u.get("populated")).intValue() == 1).put("data", data)))
				.put("permissions", new JSONObject((String) u.get("permissions"))).put("roles", new JSONArray((String) u.get("roles")))
				.put("modules", new JSONObject().put("game", new JSONObject().put("secret", u.get("secret")))));
	}

	/** The users column that keeps an id: LinkedIn's, Facebook's or a single sign-on id. */
	private static String column(String id) {
		return id.startsWith("li:::") ? "li_id" : social(id) ? "fb_id" : "sso_id";
	}

	/** A social network id as the app sends it ("fb:::id", "li:::id"); other ids with ":::" are single sign-on ids. */
	private static boolean social(String id) {
		return !id.contains(":::") || id.startsWith("fb:::") || id.startsWith("li:::");
	}

	static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** Events of the token's user (or of the latest login when the app sends no token). */
	private Reply myEvents(Req r) throws Exception {
		Object uid;
		if (token(r) != null) {
			uid = user(r).get("id");
		} else {
			uid = s.one("SELECT user_id FROM tokens WHERE expires > ? ORDER BY expires DESC LIMIT 1", System.currentTimeMillis());
		}
		if (uid == null) {
			throw error(401, "Login required");
		}
		return json(200, array(s.rows("SELECT c.original_id AS EventID FROM my_events m JOIN catalog c ON c.pid = m.pid WHERE m.user_id = ?", uid)));
	}

	/** Profile edits become attendee-database statements: applied, versioned, and sent back. */
	private Reply profile(Req r, Map<String, Object> u, String pid) throws Exception {
		long uid = ((Number) u.get("id")).longValue();
		JSONObject updates = new JSONObject(r.get("updates", "{}"));
		JSONObject data = updates.optJSONObject("data") == null ? new JSONObject() : updates.optJSONObject("data");
		List<String> sql = new ArrayList<String>();
		sql.add("INSERT OR IGNORE INTO attendee (serial, first_name, last_name, active, sort_order, search) VALUES (" + uid + ", '', '', 1, " + uid + ", '')");
		for (String key : keys(data)) {
			String value = data.optString(key);
			if (key.matches("first_name|last_name|subtitle|picture_url")) {
				sql.add("UPDATE attendee SET " + key + " = " + q(value) + " WHERE serial = " + uid);
			}
			sql.add("INSERT OR REPLACE INTO data_extensions (serial_ref, table_name, key, value, title, sort_order) VALUES (" + uid + ", 'a', " + q(key) + ", " + q(value) + ", '', 0)");
			if (key.equals("share_my_schedule")) {
				s.exec("UPDATE users SET share_my_schedule = ? WHERE id = ?", value.equals("1") ? 1 : 0, uid);
			}
		}
		sql.add("UPDATE attendee SET search = LOWER(first_name || ' ' || last_name || ' ' || IFNULL(subtitle, '')) WHERE serial = " + uid);
		if (updates.has("categories")) {
			sql.add("DELETE FROM attendee_category_links WHERE attendee = " + uid);
			sql.add("INSERT INTO attendee_category_links (attendee, category) VALUES (" + uid + ", " + updates.optLong("categories") + ")");
		}
		int version = s.publish(pid, true, sql, false);
		s.exec("UPDATE users SET populated = 1 WHERE id = ?", uid);
		return json(200, new JSONObject().put("version", String.valueOf(version))
				.put("changelist", Base64.getEncoder().encodeToString(s.changelist(pid, true, version - 1).getBytes(StandardCharsets.UTF_8))));
	}

	private static String q(String v) {
		return "'" + v.replace("'", "''") + "'";
	}

	private Reply polls(Req r, long uid, String pid) throws Exception {
		String session = r.get("session_id", "");
		JSONArray in = new JSONArray(r.get("answers", "[]"));
		for (int i = 0; i < in.length(); i++) {
			JSONObject a = in.getJSONObject(i);
			long v = s.next();
			s.exec("INSERT OR REPLACE INTO poll_answers (poll_id, user_id, answers, version) VALUES (?, ?, ?, ?)", a.getLong("poll_id"), uid, a.getJSONArray("answers").toString(), v);
			s.exec("UPDATE polls SET version = ? WHERE id = ?", v, a.getLong("poll_id"));
		}
		long since = since(r);
		JSONArray polls = new JSONArray();
		for (Map<String, Object> p : s.rows("SELECT * FROM polls WHERE pid = ? AND session_id = ? AND (version > ? OR ? = 0) ORDER BY id", pid, session, since, since)) {
			JSONArray options = new JSONArray((String) p.get("options"));
			int[] counts = new int[options.length()];
			List<Map<String, Object>> answers = s.rows("SELECT answers FROM poll_answers WHERE poll_id = ?", p.get("id"));
			for (Map<String, Object> a : answers) {
				JSONArray picked = new JSONArray((String) a.get("answers"));
				for (int i = 0; i < picked.length(); i++) {
					int k = picked.optInt(i, -1);
					if (k >= 0 && k < counts.length) {
						counts[k]++;
					}
				}
			}
			JSONArray results = new JSONArray();
			for (int c : counts) {
				results.put(c);
			}
			JSONObject o = new JSONObject().put("id", p.get("id")).put("question", p.get("question")).put("type", p.get("type")).put("options", options.toString())
					.put("added", p.get("added")).put("results", results.toString()).put("num_users", answers.size()).put("open", p.get("open"))
					.put("active", String.valueOf(p.get("active")));
			if (p.get("closed") != null && p.get("closed").toString().length() > 0) {
				o.put("closed", p.get("closed"));
			}
			polls.put(o);
		}
		JSONArray mine = new JSONArray();
		for (Map<String, Object> a : s.rows("SELECT a.poll_id, a.answers FROM poll_answers a JOIN polls p ON p.id = a.poll_id WHERE a.user_id = ? AND p.pid = ? AND p.session_id = ? AND a.version > ?",
				uid, pid, session, since)) {
			mine.put(new JSONObject().put("poll_id", a.get("poll_id")).put("answers", new JSONArray((String) a.get("answers"))));
		}
		return json(200, new JSONObject().put("polls", polls).put("answers", mine).put("version", String.valueOf(s.lastVersion())));
	}

	/** Ice-breaker: 10 points a connection, 5 off a penalty; rank among the event's players. */
	private Reply game(Req r, String ep, long uid, String pid, Map<String, Object> u) throws Exception {
		JSONObject out = new JSONObject();
		if (ep.equals("add-connection")) {
			String word = r.get("word", "").trim();
			Object other = s.one("SELECT id FROM users WHERE LOWER(secret) = LOWER(?) AND id <> ?", word, uid);
			if (word.equalsIgnoreCase(String.valueOf(u.get("secret")))) {
				out.put("action", "user_self_guess_penalty");
			} else if (other == null) {
				out.put("action", "user_penalty");
			} else if (s.exec("INSERT OR IGNORE INTO game_connection (pid, user_id, other_id, at) VALUES (?, ?, ?, datetime('now'))", pid, uid, other) == 0) {
				out.put("action", "user_duplicate_penalty");
			} else {
				out.put("action", "user_connect");
			}
		} else if (ep.equals("add-action")) {
			s.exec("INSERT INTO game_penalty (pid, user_id, action, at) VALUES (?, ?, ?, datetime('now'))", pid, uid, r.get("action", ""));
		} else if (ep.equals("leaderboard")) {
			return json(200, array(board(pid)));
		}
		out.put("total", 0).put("rank", 0);
		for (Map<String, Object> row : board(pid)) {
			if (((Number) row.get("id")).longValue() == uid) {
				out.put("total", row.get("total")).put("rank", row.get("rank"));
			}
		}
		return json(200, out);
	}

	private List<Map<String, Object>> board(String pid) throws Exception {
		List<Map<String, Object>> rows = s.rows("SELECT u.id, 10 * (SELECT COUNT(*) FROM game_connection c WHERE c.pid = ? AND c.user_id = u.id) - 5 * "
				+ "(SELECT COUNT(*) FROM game_penalty g WHERE g.pid = ? AND g.user_id = u.id) AS total, (SELECT COUNT(*) FROM game_penalty g WHERE g.pid = ? AND g.user_id = u.id) AS penalties "
				+ "FROM users u WHERE u.id IN (SELECT user_id FROM game_connection WHERE pid = ? UNION SELECT user_id FROM game_penalty WHERE pid = ? UNION SELECT user_id FROM tokens WHERE pid = ?) "
				+ "ORDER BY total DESC, u.id", pid, pid, pid, pid, pid, pid);
		for (Map<String, Object> row : rows) {
			int rank = 1;
			for (Map<String, Object> other : rows) {
				rank += ((Number) other.get("total")).intValue() > ((Number) row.get("total")).intValue() ? 1 : 0;
			}
			row.put("rank", rank);
		}
		return rows;
	}

	// ---------------------------------------------------------------- helpers

	private boolean newer(String table, long uid, String pid, String list, String objectId, String timestamp) throws Exception {
		Object old = s.one("SELECT timestamp FROM " + table + " WHERE user_id = ? AND pid = ? AND list = ? AND object_id = ?", uid, pid, list, objectId);
		return old == null || timestamp.compareTo(old.toString()) >= 0;
	}

	private static long since(Req r) {
		String v = r.get("version", "0");
		return v.matches("\\d+") ? Long.parseLong(v) : 0;
	}

	private static List<String> keys(JSONObject o) {
		List<String> list = new ArrayList<String>();
		for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
			list.add(it.next());
		}
		Collections.sort(list);
		return list;
	}

	static JSONArray array(List<Map<String, Object>> rows) throws JSONException {
		JSONArray a = new JSONArray();
		for (Map<String, Object> row : rows) {
			JSONObject o = new JSONObject();
			for (Map.Entry<String, Object> e : row.entrySet()) {
				o.putOpt(e.getKey(), e.getValue());
			}
			a.put(o);
		}
		return a;
	}

	/** Rows with a "list" column as {list: [rows without it]}. */
	private static JSONObject grouped(List<Map<String, Object>> rows) throws JSONException {
		JSONObject out = new JSONObject();
		for (Map<String, Object> row : rows) {
			String list = (String) row.remove("list");
			if (!out.has(list)) {
				out.put(list, new JSONArray());
			}
			out.getJSONArray(list).put(array(Collections.singletonList(row)).get(0));
		}
		return out;
	}

	// ---------------------------------------------------------------- admin (tests, README)

	private Reply admin(Req r, String ep) throws Exception {
		if (ep.equals("publish")) {
			String pid = r.get("pid", "demo-event");
			boolean attendee = r.get("db", "content").equals("attendees");
			if ((attendee ? s.attendeeFile(pid) : s.contentFile(pid)) == null) {
				return text(404, "unknown pid " + pid, "text/plain");
			}
			int v = s.publish(pid, attendee, Store.split(s.local(r.text())), r.get("full", "0").equals("1"));
			return json(200, new JSONObject().put("pid", pid).put("version", v));
		} else if (ep.equals("state")) {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (String sql : Store.split(s.local(r.text()))) {
				rows = s.rows(sql);
			}
			return json(200, array(rows));
		}
		return text(404, "unknown admin call", "text/plain");
	}
}
