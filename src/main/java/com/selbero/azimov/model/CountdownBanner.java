package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * CountdownBanner object<br/><br/>
 *
 * CountdownBanner will get a countdown with its picture<br/>
 * You can override buildView and draw your own view<br/>
 */
public class CountdownBanner extends DataObject{

    /**
     * One second between counter updates unless a subclass overrides getCountdownDurationTick.
     */
    private static final long DEFAULT_COUNTDOWN_DURATION_TICK = 1000;
    private Date mCountdownToTime;
    private Date mCountdownDisableTime;

    /** Database Table **/
    public static final String TABLE_NAME = "advertising_banners";

    public CountdownBanner(int serial) {
        super(serial);
    }

    /**
     * Gets the table name. (Used for custom tables).
     * Subclasses should override this method for this functionality.
     * @return The table name.
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void do_hydrate() {

        // The column order must match the reads in onRow.
        String sql = "";
        sql += "SELECT text, countdown_to_time, countdown_disable_time FROM " + TABLE_NAME + " ";
        sql += "WHERE ";
        sql += "    serial = ?1";

       new RowQuery(sql) {

            @Override
            protected String signature(DataObject obj) {
                StringBuffer sb = new StringBuffer();
                sb.append("hydrate( ").append(obj.serial()).append(" )");
                return sb.toString();
            }

            @Override
            protected void onRow(DataObject obj, Cursor c) throws SQLException {

                //populate the fields
                CountdownBanner countdownBanner = (CountdownBanner)obj;
                int cnum = 0;

                // A null text becomes "".
                countdownBanner.mName = SqliteDB.string(c,cnum++,"");
                countdownBanner.mCountdownToTime = SqliteDB.datetime(c, cnum++);
                countdownBanner.mCountdownDisableTime = SqliteDB.datetime(c,cnum++);

            }

        }.run(this);
    }

    public Date countdown_to_time() {
        hydrate();
        return mCountdownToTime;
    }

    public Date countdown_disable_time() {
        hydrate();
        return mCountdownDisableTime;
    }

    /**
     * Load a picture
     * @param listener An optional load listener
     * @return The bitmap or <code>null</code> if not loaded yet.
     *         The listener will be notified when it is loaded
     */
    @Override
    public Bitmap picture(FileCache.Listener listener) {

        // With no picture_url the image named "picture" is used. Otherwise the picture comes
        // through the file cache with the listener.
        return TextUtils.isEmpty(picture_url()) ? getImage("picture"): super.picture(listener);
    }

    /**
     * Get the picture, waiting for it to load if needed
     */
    private synchronized Bitmap getPicture (){

        // The listener wakes this thread when the download finishes. The picture is then read
        // again with no listener.
        Bitmap bmp = picture(new FileCache.Listener(){

            @Override
            public void resourceLoaded(String uri, File fileDownloaded, String errorMsg, boolean newThread) {

                synchronized (CountdownBanner.this) {
                    CountdownBanner.this.notify();
                }

            }

        });

        if(bmp==null){
            try {wait();}catch(InterruptedException ex){}
            bmp = picture(null);
        }


        return bmp;
    }

    private View mView;

    /**
     * The view is built once and reused. With a null context it returns whatever was built before,
     * possibly null.
     */
    public View getView(Context context) {

        if(mView==null && context!=null){
            mView = buildView(context);
        }

        return mView;
    }

    protected long getCountdownDurationTick()
    {
        return DEFAULT_COUNTDOWN_DURATION_TICK;
    }

    /**
     * Build the default view, if resources exist in the current application
     *
     * Override this method if you want to custom build your view
     */
    protected View buildView(Context context) {

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.fragment_countdown_banner, null, false);
        buildBackground(view);
        buildCounter(context, view);

        return view;
    }

    protected void buildBackground(View view) {
        ImageView background = (ImageView)view.findViewById(R.id.background);

        background.setImageBitmap(getPicture());

        // Scaled to the countdown_banner_height dimension, then cached under the fixed key
        // "countdownbanner".
        Bitmap bannerBitmap = ImageUtil.resizeImageFixedHeight
                (getPicture(), view.getContext().getResources().getDimensionPixelSize(R.dimen.countdown_banner_height));

        FileCache.getInstance(view.getContext()).addBitmapToCache("countdownbanner", bannerBitmap);
        background.setImageBitmap(bannerBitmap);
    }

    protected void buildCounter(Context context, View view) {

        // Uses the adjusted clock. A target now or in the past shows zeros and starts no timer.
        long millisUntilFinished = countdown_to_time().getTime() - DateUtil.currentTimeMillisAdjusted(context);
        if(millisUntilFinished <= 0){
            update(0, view);
        }
        else{
            update(millisUntilFinished, view);

            final long durationTick = getCountdownDurationTick();
            // The counter is drawn once before starting, so it is filled in before the first tick.
            new CountDownTimer(millisUntilFinished, durationTick) {

                @Override
                public void onTick(final long millisUntilFinished) {

                    update(millisUntilFinished, view);

                    // on the last full tick, schedule one more tick ourselves
                    if (millisUntilFinished < durationTick * 2 && millisUntilFinished >= durationTick) {
                        if(mView!=null) {
                            mView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onTick(millisUntilFinished - durationTick);
                                }
                            }, durationTick);
                        }
                    }
                }

                @Override
                public void onFinish() {
                    update(0, view);
                }
            }.start();
        }
    }

    /**
     * Only counter_layout is required. Any of the days, hours, minutes or seconds fields may be
     * missing and is then skipped. A null format from settings clears that field.
     */
    protected void update(long millisUntilFinished, View view) {

        View period = view.findViewById(R.id.counter_layout);

        TextView days = (TextView)period.findViewById(R.id.days);
        TextView hours = (TextView)period.findViewById(R.id.hours);
        TextView minutes = (TextView)period.findViewById(R.id.minutes);
        TextView seconds = (TextView)period.findViewById(R.id.seconds);

        String format;


        // days goes first, will be default labelled as "n", days
        if (days != null) {
            format = Settings.getString("CONFIG_countdown_banner_counter_format_days", "%d");
            // Days have no padding by default, for example 3 rather than 03.
            days.setText(format == null ? null : String.format(format, DateUtil.getDaysFromMilliseconds(millisUntilFinished)));
        }

        // hours goes second, will be default labelled as "nn:", 23 hours
        if (hours != null) {
            format = Settings.getString("CONFIG_countdown_banner_counter_format_hours", "%02d:");
            hours.setText(format == null ? null : String.format(format, DateUtil.getTimeHoursFromMilliseconds(millisUntilFinished)));
        }

        // minutes goes third, will be default labelled as "nn:", 59 minutes
        if (minutes != null) {
            format = Settings.getString("CONFIG_countdown_banner_counter_format_minutes", "%02d:");
            minutes.setText(format == null ? null : String.format(format, DateUtil.getTimeMinutesFromMilliseconds(millisUntilFinished)));
        }

        // seconds goes last, will be default labelled as "ss", 59 seconds
        if (seconds != null) {
            format = Settings.getString("CONFIG_countdown_banner_counter_format_seconds", "%02d");
            seconds.setText(format == null ? null : String.format(format, DateUtil.getTimeSecondsFromMilliseconds(millisUntilFinished)));
        }
    }

    /**
     * Static utility method that will return an array list of countdown banners

     * @param context The database context
     * @param  from Calendar object for earliest time needed
     * @param to Calendar object for latest time needed

     * @return An array list of CountdownBanner objects
     */
    public static ArrayList<CountdownBanner> getCountdownBanners(Context context, Calendar from, Calendar to) {

        ArrayList<CountdownBanner> ret = new ArrayList<>();

        // A null from, or a to that is not after from, gives an empty list.
        if (from == null || (to != null && to.compareTo(from) <= 0)) {
            return ret;
        }

        Date fromDate = from.getTime();
        Date toDate = (to == null) ? null : to.getTime();

        String sql = "";
        sql += "SELECT serial FROM " + TABLE_NAME + " ";
        sql += "WHERE ";
        sql += "    ad_type = 'countdown' AND ";
        // ?1 and ?2 are from and to. Banners whose target time falls within that range, ends
        // included, are returned earliest first.
        sql += "    countdown_to_time <= ?2 AND ";
        sql += "    countdown_to_time >= ?1 ";
        sql += "ORDER BY countdown_to_time ASC";

        Cursor cursor = null;
        try {
            // A query error is swallowed and an empty list is returned.
            cursor = Database.getDB(context).query(sql,Event.listEventsParams(fromDate, toDate));
        } catch (SQLException e) {
            // error handled below
        }

        if(cursor!=null){
            populateCountdownBannerList(cursor, ret);
            cursor.close();
        }

        return ret;
    }

    /**
     * Static utility method to return a list containing all countdown banners
     */
    public static ArrayList<CountdownBanner> getAllCountdownBanners(Context context) {

        ArrayList<CountdownBanner> ret = new ArrayList<>();

        String sql = "";
        sql += "SELECT serial FROM " + TABLE_NAME + " ";
        sql += "WHERE ";
        sql += "    ad_type = 'countdown' ";
        sql += "ORDER BY countdown_to_time ASC";

        Cursor cursor = null;
        try {
            cursor = Database.getDB(context).query(sql);
        } catch (SQLException e) {
            // error handled below
            e.printStackTrace();
        }

        if(cursor!=null){
            populateCountdownBannerList(cursor, ret);
            cursor.close();
        }

        return ret;
    }

    public static void populateCountdownBannerList(Cursor cursor, List<CountdownBanner> list){
        if(cursor != null && list != null){
            // The setting can name a subclass to build instead. The first constructor of that
            // class is called with the serial as an int. A row that fails is printed and skipped.
            String clsName = Settings.getString("countdown_banner_class",
                    "com.selbero.azimov.model.CountdownBanner");
            Class<? extends CountdownBanner> cls = (Class<? extends CountdownBanner>) Util.getClassFromString(clsName);
            while(cursor.moveToNext()){
                try {
                    list.add((CountdownBanner) cls.getConstructors()[0].newInstance(cursor.getInt(0)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
