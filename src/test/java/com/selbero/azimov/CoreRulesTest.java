package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.StringDownloader;
import com.selbero.azimov.util.SqlQuery;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules of the core classes that every job stands on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private SQLiteDatabase contentDb(Context ctx) {
        File f = new File(Database.getDatabasePath(ctx));
        f.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE info (serial INTEGER, db_version INTEGER)");
        db.execSQL("INSERT INTO info VALUES (1, 3)");
        return db;
    }

    @Test
    public void modelQueriesRunAgainstTheContentDatabase() {
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = contentDb(ctx);
        db.execSQL("CREATE TABLE map_region (serial INTEGER, name TEXT, subtitle TEXT, tiles_url TEXT, gps_lat REAL,"
                + " gps_long REAL, zoom_level INTEGER, show_main_map INTEGER, min_zoom TEXT, max_zoom TEXT,"
                + " sort_order INTEGER, ocean_map INTEGER)");
        db.execSQL("INSERT INTO map_region (serial, name, show_main_map, sort_order) VALUES"
                + " (7, 'Hidden hall', 0, 0), (8, 'North', 1, 2), (9, 'Centre', 1, 1)");
        db.close();

        // hidden regions are left out; the lowest sort order comes first, read through the alias
        assertEquals(9, MapRegion.getFirstMapRegionSerial(ctx));
        assertEquals(0, MapRegion.PROJECTION_MAP_REGION_LIST.index("_id"));
        assertEquals(1, MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.name"));
        assertEquals(-1, MapRegion.PROJECTION_MAP_REGION_LIST.index("missing"));

        // arguments are bound in the order they were appended
        SqlQuery q = new SqlQuery();
        q.sqlAppend("SELECT name FROM map_region WHERE show_main_map = ? AND sort_order > ?");
        q.sqlArgsAppend("1");
        q.sqlArgsAppend("1");
        Cursor c = Database.getDB(ctx).query(q);
        assertTrue(c.moveToFirst());
        assertEquals("North", c.getString(0));
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void settingsLookUpAndroidRowThenRowThenResourceThenDefault() {
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = contentDb(ctx);
        db.execSQL("CREATE TABLE settings_kv (key TEXT, value TEXT, default_value TEXT)");
        db.execSQL("INSERT INTO settings_kv VALUES ('ANDROID_INFO_event_name', 'Android name', NULL),"
                + " ('INFO_event_name', 'Plain name', NULL), ('cid', '', NULL), ('CONFIG_x', NULL, 'fallback')");
        Settings.setSettingsDbTable(db, "settings_kv", "key", "value", "default_value");

        assertEquals("Android name", Settings.getString("INFO_event_name"));
        // an empty row under the plain key gives way to the resource of that name
        assertEquals(ctx.getString(R.string.cid), Settings.getString("cid", "none"));
        // a NULL value is read from the default column
        assertEquals("fallback", Settings.getString("CONFIG_x"));
        assertEquals("given", Settings.getString("CONFIG_not_there", "given"));
        db.close();
    }

    @Test
    public void httpQueueRunsStringDownloads() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                boolean found = ex.getRequestURI().getPath().equals("/hello");
                byte[] body = (found ? "hello there" : "no such page").getBytes("UTF-8");
                ex.sendResponseHeaders(found ? 200 : 404, body.length);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        try {
            String root = "http://localhost:" + server.getAddress().getPort();
            final String[] results = new String[2];
            final boolean[] ok = new boolean[2];
            final CountDownLatch done = new CountDownLatch(2);
            for (int i = 0; i < 2; i++) {
                final int n = i;
                HttpQueue.addTask(new StringDownloader(root + (i == 0 ? "/hello" : "/nothing"), new OnStringListener() {
                    @Override
                    public void onStringReady(boolean success, String string, boolean onNewThread) {
                        ok[n] = success;
                        results[n] = string;
                        done.countDown();
                    }
                }));
            }
            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertTrue(ok[0]);
            assertEquals("hello there", results[0]);
            assertFalse(ok[1]);
        } finally {
            server.stop(0);
        }
    }
}
