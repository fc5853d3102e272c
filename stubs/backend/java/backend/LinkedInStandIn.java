package backend;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import backend.Api.Reply;
import backend.BackendServer.Req;

/**
 * Plain stand-in for LinkedIn, a sign-in service that is not rebuilt: its OAuth 1.0a server (request
 * token, authorize page, access token) and the API calls the app makes through linkedin-j (the
 * member's profile and connections, the share post and messages). Its members are the backend's users
 * with a li_id; the tokens it issues, the shares posted and the messages sent are kept in the state
 * database. Signatures are not checked. Tests
 * send api.linkedin.com and www.linkedin.com here, under /linkedin.
 */
final class LinkedInStandIn {

	private final Store s;

	LinkedInStandIn(Store s) {
		this.s = s;
	}

	Reply route(Req r, String path) throws Exception {
		Map<String, String> oauth = oauth(r.header("Authorization"));
		if (path.equals("/uas/oauth/requestToken")) {
			return issue("request", oauth.get("oauth_callback"), null, 599);
		} else if (path.equals("/uas/oauth/authorize")) {
			return authorize(r);
		} else if (path.equals("/uas/oauth/accessToken")) {
			Object user = s.one("SELECT user_id FROM li_tokens WHERE kind = 'request' AND token = ? AND verifier = ?", oauth.get("oauth_token"),
					oauth.get("oauth_verifier"));
			if (user == null) {
				return Api.text(401, "oauth_problem=token_rejected", "text/plain");
			}
			s.exec("DELETE FROM li_tokens WHERE token = ?", oauth.get("oauth_token"));
			return issue("access", null, user, 5183999);
		}
		Object user = s.one("SELECT user_id FROM li_tokens WHERE kind = 'access' AND token = ?", oauth.get("oauth_token"));
		if (user == null) {
			return xml(401, "<error><status>401</status><message>Invalid access token</message></error>");
		} else if (path.equals("/v1/people/~/shares") && r.method.equals("POST")) {
			Document share = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(r.body));
			s.exec("INSERT INTO li_shares (user_id, comment, title, description, url, image_url, visibility) VALUES (?, ?, ?, ?, ?, ?, ?)", user,
					text(share, "comment"), text(share, "title"), text(share, "description"), text(share, "submitted-url"),
					text(share, "submitted-image-url"), text(share, "code"));
			return xml(201, "<update><update-key>UPDATE-" + s.one("SELECT MAX(id) FROM li_shares") + "</update-key></update>");
		} else if (path.equals("/v1/people/~/mailbox") && r.method.equals("POST")) {
			Document message = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(r.body));
			StringBuilder recipients = new StringBuilder();
			for (int i = 0; i < message.getElementsByTagName("person").getLength(); i++) {
				String to = ((Element) message.getElementsByTagName("person").item(i)).getAttribute("path");
				recipients.append(recipients.length() == 0 ? "" : ",").append(to.substring(to.lastIndexOf('/') + 1));
			}
			s.exec("INSERT INTO li_messages (sender_id, recipients, subject, body) VALUES (?, ?, ?, ?)", user, recipients.toString(), text(message, "subject"),
					text(message, "body"));
			return Api.text(201, "", "text/xml");
		} else if (path.startsWith("/v1/people/~")) {
			// the member's event is that of its latest login to the backend; names, work and picture come from its attendee rows there
			Object pid = s.one("SELECT pid FROM tokens WHERE user_id = ? ORDER BY expires DESC LIMIT 1", user);
			if (path.contains("connections")) {
				StringBuilder people = new StringBuilder();
				List<Map<String, Object>> others = s.rows("SELECT id FROM users WHERE li_id LIKE 'li:::%' AND id <> ? ORDER BY id", user);
				for (Map<String, Object> other : others) {
					people.append(person(other.get("id"), pid, false));
				}
				return xml(200, "<person><connections total=\"" + others.size() + "\">" + people + "</connections></person>");
			}
			return xml(200, person(user, pid, true));
		}
		return Api.text(404, "not found: " + path, "text/plain");
	}

	/** A new token and secret, answered in the form body OAuth asks for. */
	private Reply issue(String kind, String callback, Object user, int seconds) throws Exception {
		String token = UUID.randomUUID().toString();
		String secret = UUID.randomUUID().toString();
		s.exec("INSERT INTO li_tokens (token, secret, kind, callback, user_id) VALUES (?, ?, ?, ?, ?)", token, secret, kind, callback, user);
		return Api.text(200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true&oauth_expires_in=" + seconds,
				"application/x-www-form-urlencoded");
	}

	/**
	 * The sign-in form of a request token; a member's username and password answer the page whose
	 * "Allow access" link goes to the app's callback with the token and a verifier. "Cancel" goes there
	 * with oauth_problem=user_refused.
	 */
	private Reply authorize(Req r) throws Exception {
		String token = r.get("oauth_token", "");
		Object callback = s.one("SELECT callback FROM li_tokens WHERE kind = 'request' AND token = ?", token);
		if (callback == null) {
			return Api.text(400, "<html><body><p>Unknown request token.</p></body></html>", "text/html");
		}
		String back = callback + (String.valueOf(callback).contains("?") ? "&" : "?");
		String page = "<p><a href=\"" + back + "oauth_problem=user_refused\">Cancel</a></p></body></html>";
		Object user = s.one("SELECT id FROM users WHERE username = ? AND password = ? AND li_id <> ''", r.get("session_key", ""),
				r.get("session_password", ""));
		if (user == null) {
			return Api.text(200, "<html><body><form action=\"/uas/oauth/authorize\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + token
					+ "\"><input name=\"session_key\"><input type=\"password\" name=\"session_password\"><input type=\"submit\" value=\"Sign in\"></form>"
					+ page, "text/html");
		}
		String verifier = String.valueOf(100000 + new java.util.Random().nextInt(900000));
		s.exec("UPDATE li_tokens SET user_id = ?, verifier = ? WHERE token = ?", user, verifier, token);
		return Api.text(200, "<html><body><p><a href=\"" + back + "oauth_token=" + token + "&oauth_verifier=" + verifier + "\">Allow access</a></p>" + page,
				"text/html");
	}

	/** A member as a person element: id, names and picture, and with full the position, location, summary and profile URL. */
	private String person(Object user, Object pid, boolean full) throws Exception {
		Map<String, Object> u = s.rows("SELECT substr(li_id, 6) AS id, username FROM users WHERE id = ?", user).get(0);
		Map<String, Object> a = new HashMap<String, Object>();
		for (Map<String, Object> row : s.query(String.valueOf(pid), true, "SELECT first_name, last_name, picture_url FROM attendee WHERE serial = ?", user)) {
			a.putAll(row);
		}
		for (Map<String, Object> row : s.query(String.valueOf(pid), true, "SELECT key, value FROM data_extensions WHERE serial_ref = ?", user)) {
			a.put((String) row.get("key"), row.get("value"));
		}
		String out = "<person><id>" + u.get("id") + "</id><first-name>" + esc(a.containsKey("first_name") ? a.get("first_name") : u.get("username"))
				+ "</first-name><last-name>" + esc(a.get("last_name")) + "</last-name><picture-url>" + esc(a.get("picture_url")) + "</picture-url>";
		if (full) {
			out += (a.containsKey("company") ? "<positions total=\"1\"><position><title>" + esc(a.containsKey("job") ? a.get("job") : a.get("position"))
					+ "</title><company><name>" + esc(a.get("company")) + "</name></company><is-current>true</is-current></position></positions>"
					: "<positions total=\"0\"/>") + "<location><name>" + esc(a.get("address")) + "</name></location><summary>" + esc(a.get("bio"))
					+ "</summary><public-profile-url>http://www.linkedin.com/in/" + u.get("username") + "</public-profile-url>";
		}
		return out + "</person>";
	}

	private static String esc(Object value) {
		return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The values of an "OAuth k=\"v\", …" Authorization header. */
	private static Map<String, String> oauth(String header) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(header));
		while (m.find()) {
			values.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		}
		return values;
	}

	private static String text(Document d, String tag) {
		return d.getElementsByTagName(tag).getLength() == 0 ? "" : d.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static Reply xml(int code, String body) {
		return Api.text(code, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + body, "text/xml");
	}
}
