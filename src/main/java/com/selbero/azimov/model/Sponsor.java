package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.SQLException;

import com.selbero.azimov.util.SqliteDB;

public class Sponsor extends DataObject {

    public static final String TABLE_NAME = "sponsor";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    private static final RowQuery HYDRATION_QUERY = new RowQuery("SELECT title, logo_url, visit_url FROM " + TABLE_NAME + " WHERE serial = ?1") {
        protected String signature(final DataObject obj) {
            return new StringBuffer("hydrate( ").append(obj.serial()).append(" )").toString();
        }

        protected void onRow(final DataObject obj, final Cursor c) throws SQLException {
            Sponsor spon = (Sponsor) obj;
            spon.mName = SqliteDB.string(c, 0, null);
            spon.mPicture_url = SqliteDB.string(c, 1, null);
            spon.mActionUrl = SqliteDB.string(c, 2, null);
        }
    };

    private String mActionUrl;

    /**
     * Creates a sponsor for the given database key.
     *
     * @param serial the object's database key
     */
    public Sponsor(final int serial) {
        super(serial);
    }

    protected void do_hydrate() {
        HYDRATION_QUERY.run(this);
    }

    /**
     * Returns the url that the sponsor link contains.
     *
     * @return the url of the sponsor ad
     */
    public String getActionUrl() {
        return mActionUrl;
    }
}
