package backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the app's backend: its storage. Builds, from the SQL text in the content folder,
 * one content database and one attendee database per event of the catalog (SQLite files in a temp
 * folder, served as they are), and keeps the backend's own state (users, tokens and everything the
 * app sends) in a SQLite database of its own. Published changes become new files plus the
 * changelists the app downloads.
 */
final class Store {

	static final String SEPARATOR = "\n;;;;;\n";

	final File dir;
	final int port;
	private final File contentDir;
	private final Connection state;
	private final Map<String, File> content = new HashMap<String, File>();
	private final Map<String, File> attendees = new HashMap<String, File>();

	Store(File contentDir, int port) throws Exception {
		this.contentDir = contentDir;
		this.port = port;
		dir = Files.createTempDirectory("backend").toFile();
		state = open(new File(dir, "server.sqlite"));
		run(state, sql("server.sql"));
		for (Map<String, Object> row : rows("SELECT pid FROM catalog")) {
			String pid = (String) row.get("pid");
			content.put(pid, build(pid + "-1.sqlite", sql("common.sql") + "\n" + sql(pid + ".sql")));
			attendees.put(pid, build(pid + "_attendees-1.sqlite", sql("attendees.sql")));
			exec("INSERT INTO kv (key, value) VALUES (?, '1'), (?, '1')", "db_version:" + pid, "attendee_version:" + pid);
		}
	}

	/** SQL text of a content file, with the default port replaced by the one listened on. */
	String sql(String name) throws Exception {
		return local(new String(Files.readAllBytes(new File(contentDir, name).toPath()), StandardCharsets.UTF_8));
	}

	String local(String text) {
		return text.replace("localhost:8765", "localhost:" + port);
	}

	private File build(String name, String sql) throws Exception {
		File f = new File(dir, name);
		Connection c = open(f);
		run(c, sql);
		c.close();
		return f;
	}

	/** Straight from the driver: DriverManager may refuse a driver loaded by a test's class loader. */
	static Connection open(File f) throws SQLException {
		return new org.sqlite.JDBC().connect("jdbc:sqlite:" + f.getPath(), new Properties());
	}

	private static void run(Connection c, String sql) throws SQLException {
		Statement st = c.createStatement();
		st.executeUpdate(sql);
		st.close();
	}

	File contentFile(String pid) {
		return content.get(pid);
	}

	File attendeeFile(String pid) {
		return attendees.get(pid);
	}

	static List<Map<String, Object>> rows(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement st = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			st.setObject(i + 1, args[i]);
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (st.execute()) {
			ResultSet rs = st.getResultSet();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i), rs.getObject(i));
				}
				list.add(row);
			}
			rs.close();
		}
		st.close();
		return list;
	}

	/** Rows of a query on the event's content (c) or attendee (a) database. */
	List<Map<String, Object>> query(String pid, boolean attendeeDb, String sql, Object... args) throws SQLException {
		File f = attendeeDb ? attendees.get(pid) : content.get(pid);
		if (f == null) {
			return new ArrayList<Map<String, Object>>();
		}
		Connection c = open(f);
		try {
			return rows(c, sql, args);
		} finally {
			c.close();
		}
	}

	synchronized List<Map<String, Object>> rows(String sql, Object... args) throws SQLException {
		return rows(state, sql, args);
	}

	synchronized Object one(String sql, Object... args) throws SQLException {
		List<Map<String, Object>> list = rows(state, sql, args);
		return list.isEmpty() ? null : list.get(0).values().iterator().next();
	}

	synchronized int exec(String sql, Object... args) throws SQLException {
		PreparedStatement st = state.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			st.setObject(i + 1, args[i]);
		}
		int n = st.executeUpdate();
		st.close();
		return n;
	}

	/** Next value of the backend-wide change counter; sync versions are taken from it. */
	synchronized long next() throws SQLException {
		exec("INSERT INTO seq (at) VALUES (datetime('now'))");
		return ((Number) one("SELECT last_insert_rowid()")).longValue();
	}

	synchronized long lastVersion() throws SQLException {
		Object v = one("SELECT MAX(id) FROM seq");
		return v == null ? 0 : ((Number) v).longValue();
	}

	int version(String key) throws SQLException {
		Object v = one("SELECT value FROM kv WHERE key = ?", key);
		return v == null ? 0 : Integer.parseInt(v.toString());
	}

	/** Statements of a SQL text: split on ";;;;;" or on a ";" that ends a line. */
	static List<String> split(String sql) {
		List<String> list = new ArrayList<String>();
		for (String s : sql.split(";;;;;|;[ \\t]*(\\r?\\n|$)")) {
			if (s.trim().length() > 0) {
				list.add(s.trim());
			}
		}
		return list;
	}

	/**
	 * Applies statements to a copy of the event's content (attendee=false) or attendee database,
	 * stamps the new version into its info table, makes the copy current and keeps the statements
	 * as the changelist from the previous version. Returns the new version.
	 */
	synchronized int publish(String pid, boolean attendee, List<String> statements, boolean full) throws Exception {
		Map<String, File> files = attendee ? attendees : content;
		String key = (attendee ? "attendee_version:" : "db_version:") + pid;
		int v = version(key) + 1;
		statements = new ArrayList<String>(statements);
		statements.add(attendee ? "UPDATE info SET value = '" + v + "' WHERE key = 'version'" : "UPDATE info SET db_version = " + v + " WHERE serial = 1");
		File f = new File(dir, pid + (attendee ? "_attendees-" : "-") + v + ".sqlite");
		Files.copy(files.get(pid).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Connection c = open(f);
		c.setAutoCommit(false);
		Statement st = c.createStatement();
		for (String s : statements) {
			st.executeUpdate(s);
		}
		c.commit();
		c.close();
		files.put(pid, f);
		StringBuilder sb = new StringBuilder();
		for (String s : statements) {
			sb.append(sb.length() == 0 ? "" : SEPARATOR).append(s);
		}
		if (attendee) {
			exec("INSERT INTO attendee_change (pid, version, sql) VALUES (?, ?, ?)", pid, v, sb.toString());
		} else {
			exec("INSERT INTO content_change (pid, version, full, sql) VALUES (?, ?, ?, ?)", pid, v, full ? 1 : 0, sb.toString());
		}
		exec("UPDATE kv SET value = ? WHERE key = ?", String.valueOf(v), key);
		return v;
	}

	/** The changelist from version "from" to the current one, or null when none reaches it. */
	String changelist(String pid, boolean attendee, int from) throws SQLException {
		int current = version((attendee ? "attendee_version:" : "db_version:") + pid);
		List<Map<String, Object>> list = rows(attendee ? "SELECT sql, 0 AS full FROM attendee_change WHERE pid = ? AND version > ? ORDER BY version"
				: "SELECT sql, full FROM content_change WHERE pid = ? AND version > ? ORDER BY version", pid, from);
		if (from < 1 || from > current || list.size() != current - from) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> row : list) {
			if (((Number) row.get("full")).intValue() != 0) {
				return null;
			}
			sb.append(sb.length() == 0 ? "" : SEPARATOR).append(row.get("sql"));
		}
		return sb.toString();
	}

	void close() {
		try {
			state.close();
		} catch (SQLException e) {
			// already closed
		}
	}
}
