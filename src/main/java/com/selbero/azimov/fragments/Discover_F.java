/*
 * Builds a discover screen: a list whose rows hold large tiles or small tiles, filled from a
 * database query that runs on a background thread. onCreate reads an optional top-filter serial
 * from the arguments and queries the discover objects. It sorts them by their size column into
 * small, large and filling lists, interleaves them into rows, and hands the rows to the adapter on
 * the UI thread. The adapter builds each row as a horizontal LinearLayout of equally weighted
 * previews, and populateViewFromDiscoverObject binds each preview's image, title, color bar,
 * friend badge, favorite, quick play and click. Portrait rows hold one large or two small items;
 * landscape rows hold two large or four small.
 */
package com.selbero.azimov.fragments;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.Ad;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Discover_F extends Azimov_F {

    private static final String TAG = Discover_F.class.getSimpleName();

    /**
     * Values of cursor column 7 that pick the list an object goes into; a row with any other value
     * is dropped, and fillings stand in wherever larges or smalls run out.
     */
    private static final int DISCOVER_SIZE_FILLING = 0;
    private static final int DISCOVER_SIZE_SMALL = 1;
    private static final int DISCOVER_SIZE_LARGE = 2;

    /**
     * Pixel size of discover_padding_list, used as the left gap between tiles in a row and as the
     * bottom gap under every tile.
     */
    private int mPaddingPreviewPx;

    private DiscoverAdapter mDiscoverAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.discover, container, false);
        final ListView lv = (ListView) view.findViewById(R.id.listView);
        lv.setAdapter(getAdapter());

        return view;
    }

    /**
     * Created lazily, so onCreateView and the loader thread's UI-thread callback get the same
     * instance whichever reaches it first.
     */
    private DiscoverAdapter getAdapter() {
        if (this.mDiscoverAdapter == null) {
            this.mDiscoverAdapter = new DiscoverAdapter();
        }

        return this.mDiscoverAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGA();

        mPaddingPreviewPx = (int) getResources().getDimension(R.dimen.discover_padding_list);

        final int topFilterSerial;

        // Without the key, -1 is passed to the query as the top-filter serial.
        if (getArguments() != null
                && getArguments().containsKey("com.selbero.azimov.model.TopFilter.KEY_SERIAL")) {

            topFilterSerial = getArguments().getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
        } else {

            topFilterSerial = -1;
        }

        final SqliteDB db = Database.getDB(getActivity());
        // Without a database nothing is loaded and the list stays empty.
        if (db != null) {
            // The query and the row building run off the UI thread; only setRows is posted back,
            // because adapter changes and notifyDataSetChanged belong on the UI thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final SQLiteCursor c = DataObject.discoverObjects(topFilterSerial, db);
                    if (c != null) {
                        final int count = c.getCount();
                        // An empty result returns before anything is posted, so the adapter keeps
                        // its initial empty list.
                        if (count == 0) {
                            c.close();
                            return;
                        }

                        // Split objects into 3 lists by size
                        final ArrayList<DiscoverObject> smalls = new ArrayList<DiscoverObject>(count);
                        final ArrayList<DiscoverObject> larges = new ArrayList<DiscoverObject>(count);
                        final ArrayList<DiscoverObject> fillings = new ArrayList<DiscoverObject>(count);

                        while (c.moveToNext()) {
                            DiscoverObject discoverObject = new DiscoverObject(c);
                            switch (c.getInt(7)) {
                                case DISCOVER_SIZE_FILLING:
                                    fillings.add(discoverObject);
                                    break;
                                case DISCOVER_SIZE_SMALL:
                                    smalls.add(discoverObject);
                                    break;
                                case DISCOVER_SIZE_LARGE:
                                    larges.add(discoverObject);
                                    break;
                            }
                        }
                        c.close();

                        // Orientation is read once for the whole build; getOrientation answers
                        // portrait if the fragment has already left its activity.
                        final boolean isLandscape = getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
                        final ArrayList<Row> rows = new ArrayList<Row>();

                        final Iterator<DiscoverObject> iterSmall = smalls.iterator();
                        final Iterator<DiscoverObject> iterLarge = larges.iterator();
                        final Iterator<DiscoverObject> iterFiller = fillings.iterator();

                        // Large rows draw from larges first and from fillings when there are no
                        // larges.
                        Iterator<DiscoverObject> iterLargeOrFilling;
                        if (larges.isEmpty()) {
                            iterLargeOrFilling = iterFiller;
                        } else {
                            iterLargeOrFilling = iterLarge;
                        }

                        // With only smalls, small rows are added until addSmall finds nothing left
                        // and signals it by returning true.
                        if (larges.isEmpty() && fillings.isEmpty() && !smalls.isEmpty()) {

                            // No large or filler
                            while (true) {
                                if (addSmall(isLandscape, rows, iterSmall, iterFiller)) {
                                    break;
                                }
                            }

                        } else {

                            // There are larges and or fillers

                            while (iterLargeOrFilling.hasNext()) {
                                final Row rowLarge = new Row();

                                rowLarge.addDiscoverObject(iterLargeOrFilling.next());

                                // In landscape a large row holds two items. The second is a
                                // filling if larges have run out. The hasNext checks on both
                                // iterators guarantee next() has an item.
                                if (isLandscape && (iterLarge.hasNext() || iterFiller.hasNext())) {

                                    if (iterLarge.hasNext()) {
                                        iterLargeOrFilling = iterLarge;
                                    } else {
                                        iterLargeOrFilling = iterFiller;
                                    }
                                    rowLarge.addDiscoverObject(iterLargeOrFilling.next());
                                }

                                rows.add(rowLarge);

                                // After each large row come at most two small rows, ended early
                                // once smalls and fillings are both gone. Example in portrait with
                                // larges L1 and L2, smalls S1 to S5 and filling F1: the rows are
                                // [L1], [S1 S2], [S3 S4], [L2], [S5 F1], and the loop then stops
                                // because no large or filling remains.
                                for (int i = 0; i < 2; ++i) {
                                    if (addSmall(isLandscape, rows, iterSmall, iterFiller)) {
                                        break;
                                    }
                                }

                                // Get the next large event
                                if (iterLarge.hasNext()) {
                                    iterLargeOrFilling = iterLarge;
                                } else {
                                    iterLargeOrFilling = iterFiller;
                                }
                            }

                        }

                        // Rows are handed over only after the full build, so the adapter never
                        // sees a partly built list.
                        Util.runOnUiThread(getActivity(), new Runnable() {

                            @Override
                            public void run() {
                                getAdapter().setRows(rows);
                            }
                        });
                    }
                }

                // Fills one small row of up to 4 items in landscape or 2 in portrait. It takes
                // smalls first and switches to fillings once smalls run out, even partway through
                // a row. It returns true, adding nothing, when both sources are empty; callers use
                // that as their stop signal.
                private boolean addSmall(boolean isLandscape, ArrayList<Row> rows,
                                         Iterator<DiscoverObject> iterSmall, Iterator<DiscoverObject> iterFiller) {
                    Iterator<DiscoverObject> iterSmallOrFilling;
                    if (iterSmall.hasNext()) {
                        iterSmallOrFilling = iterSmall;
                    } else {
                        iterSmallOrFilling = iterFiller;
                    }
                    final Row rowSmalls = new Row();
                    for (int i = 0; i < (isLandscape ? 4 : 2) && iterSmallOrFilling.hasNext(); ++i) {

                        rowSmalls.addDiscoverObject(iterSmallOrFilling.next());

                        // Get the next small event
                        if (iterSmall.hasNext()) {
                            iterSmallOrFilling = iterSmall;
                        } else {
                            iterSmallOrFilling = iterFiller;
                        }
                    }
                    // A row that never received an item still has a null list, hence the null
                    // check.
                    if (rowSmalls.discoverObjects != null && !rowSmalls.discoverObjects.isEmpty()) {
                        rows.add(rowSmalls);
                        return false;
                    } else {
                        return true;
                    }
                }

            }).start();
        }
    }

    /**
     * Also called from the loader thread, where the fragment may already be detached; portrait is
     * assumed then.
     */
    private int getOrientation() {
        if (getActivity() == null) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        return getActivity().getResources().getConfiguration().orientation;
    }

    /**
     * Items of one list row; the list is created on the first add with room for 4, the most a
     * landscape small row holds.
     */
    private class Row {
        private ArrayList<DiscoverObject> discoverObjects;

        public void addDiscoverObject(DiscoverObject discoverObject) {
            if (discoverObjects == null) {
                discoverObjects = new ArrayList<DiscoverObject>(4);
            }
            discoverObjects.add(discoverObject);
        }
    }

    private class DiscoverAdapter extends BaseAdapter {

        /**
         * Starts empty so getCount is 0 until setRows runs.
         */
        private List<Row> rows = Collections.emptyList();

        /**
         * Keeps the passed list itself rather than a copy, and must run on the UI thread, as
         * onCreate's thread ensures by posting it.
         */
        public void setRows(List<Row> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Every third row from 0 gets type 0, matching the large row followed by two small
            // rows that onCreate usually builds; getView still rebuilds children whenever a
            // recycled row's item count differs.
            return (position % 3) == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = (Row) getItem(position);

            LinearLayout rowView;

            // A recycled view is reused only if it is a LinearLayout; when its child count differs
            // from this row's item count, its children are removed and rebuilt below.
            if (convertView != null && convertView instanceof LinearLayout) {
                rowView = (LinearLayout) convertView;

                if (((LinearLayout) convertView).getChildCount() != row.discoverObjects.size()) {
                    rowView.removeAllViews();
                }
            } else {
                rowView = new LinearLayout(getActivity());
                rowView.setOrientation(LinearLayout.HORIZONTAL);
            }

            if (rowView.getChildCount() == 0) {
                for (int i = 0; i < row.discoverObjects.size(); ++i) {
                    View discoverObjectView = getLayoutInflater(getArguments()).inflate(R.layout.discover_preview, null);

                    // Width 0 with weight 1 splits the row evenly, e.g. halves for two items and
                    // quarters for four.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    // Only the first tile has no left margin, so the gaps fall between tiles;
                    // every tile gets the bottom gap.
                    if (i == 0) {
                        layoutParams.setMargins(0, 0, 0, mPaddingPreviewPx);
                    } else {
                        layoutParams.setMargins(mPaddingPreviewPx, 0, 0, mPaddingPreviewPx);
                    }
                    rowView.addView(discoverObjectView, layoutParams);
                }
            }

            // Tile size comes from the item count, not the size column: a row of exactly 1 item in
            // portrait or 2 in landscape is drawn large. For example, a portrait row holding one
            // leftover small item gets the 20dp title.
            int nbOfLargesByRow = getOrientation() == Configuration.ORIENTATION_PORTRAIT ? 1 : 2;
            int size = (row.discoverObjects.size() == nbOfLargesByRow) ? DISCOVER_SIZE_LARGE : DISCOVER_SIZE_SMALL;

            for (int i = 0; i < rowView.getChildCount(); ++i) {
                View discoverObjectView = rowView.getChildAt(i);
                populateViewFromDiscoverObject(discoverObjectView, row.discoverObjects.get(i), size);
            }

            return rowView;
        }

    }

    /**
     * Runs on every bind of a recycled view, so the image, text, visibilities and click listeners
     * are set again for the current item instead of keeping the previous item's.
     */
    private View populateViewFromDiscoverObject(View view, final DiscoverObject discoverObject, int size) {

        final ImageView iv = (ImageView) view.findViewById(R.id.image);
        final Drawable defDrawable = Theme.DrawableBuilder.with(getApplicationContext())
                .res(R.drawable.discover_placeholder)
                .build();

        // The placeholder is set first so a recycled view does not show the previous item's
        // picture while the new one loads.
        iv.setImageDrawable(defDrawable);
        ImageUtil.PopulateImageView
                .with(getActivity(), iv, discoverObject.pictureUrl)
                .placeholder(defDrawable)
                .fade(true)
                .run();

        final TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(discoverObject.title);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (size == DISCOVER_SIZE_LARGE) ? 20 : 16);


        final View topFilterColorBar = view.findViewById(R.id.top_filter_color_bar);
        setTopFilterColorBar(discoverObject, topFilterColorBar);

        boolean isFriendActive = false;
        int friendCount = 0;
        // Friend counts are looked up only when the friend_share endpoint is enabled; otherwise
        // the count stays 0 and the badge is hidden.
        if (APIEndpoint.friend_share.isEnabled()) {
            friendCount = ShareMySchedule.getInstance(getApplicationContext()).getFriendsCountByEvent(discoverObject.dataObject.serial());
            isFriendActive = friendCount > 0;
        }
        configFriendCount(view, isFriendActive, friendCount);

        if (Settings.getBoolean("CONFIG_enable_discover_favorites", false)) {
            final ImageButton ib = (ImageButton) view.findViewById(R.id.favorite);
            ViewUtil.configureFavButton(ib, discoverObject.dataObject, this, "btn_favorite");
        }

        final ImageView ivPlay = (ImageView) view.findViewById(R.id.quick_play);
        // The play button is wired only for items with a video or music link. Its click casts the
        // data object to EventObj and stops any quick-play music already playing before starting
        // this item's media.
        if (discoverObject.hasMedia()) {
            ivPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Azimov_Activity activity = (Azimov_Activity) getActivity();
                    if (activity.isQuickPlayMusicPlaying()) {
                        activity.stopQuickPlayMusic();
                    }
                    ((EventObj) discoverObject.dataObject).quickPlayMedia(activity);
                }
            });
            ivPlay.setVisibility(View.VISIBLE);

        } else {
            ivPlay.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final DataObject obj = discoverObject.dataObject;

                // Ads open their link in a browser after a prompt; indexes and all other objects
                // open details, as a dialog on a landscape tablet or as a page through the parent
                // fragment otherwise.
                if (obj instanceof Ad) {
                    Util.browser_intent(
                            getApplicationContext(),
                            ((Ad) obj).url_link(),
                            getString(R.string.open_in_browser_question));
                } else if (obj instanceof Index) {
                    if (Util.isTabletLandscape(getApplicationContext())) {
                        Index.launchDetailsDialogFragment(getActivity(), obj.serial());
                    } else {
                        Index.launchDetailsPageFromIndexSerial(getParentFragment(), obj.serial());
                    }

                } else { // Event launch details
                    if (Util.isTabletLandscape(getApplicationContext())) {
                        Event.launchDetailsDialogFragment(getActivity(), obj.serial());
                    } else {
                        Event.launchDetailsPageFromEventSerial(getParentFragment(), obj.serial(), null);
                    }
                }
            }
        });

        return view;
    }

    protected class DiscoverObject {
        public DataObject dataObject;
        public String title;
        public String pictureUrl;
        public String topFilterColor;
        public String videoLink;
        public String musicLink;

        /**
         * Reads columns 0 to 6 in order: 0 and 1 resolve the data object, then come title, picture
         * URL, top-filter color, video link and music link. Column 7, the size, is read by
         * onCreate instead.
         */
        private DiscoverObject(SQLiteCursor cursor) {
            this.dataObject = DataObject.getObject(cursor.getString(0), cursor.getInt(1));
            this.title = cursor.getString(2);
            this.pictureUrl = cursor.getString(3);
            this.topFilterColor = cursor.getString(4);
            this.videoLink = cursor.getString(5);
            this.musicLink = cursor.getString(6);
        }

        public boolean hasMedia(){
            return EventObj.hasMedia(videoLink, musicLink);
        }
    }

    /**
     * A count of zero or less hides the badge whatever friend_active says; a positive count is
     * written and then shown or hidden as friend_active says.
     */
    private void configFriendCount(View view, boolean friend_active, int friendCount) {
        if (friendCount <= 0) {
            friend_active = false;
        } else {
            setFriendCount(view, friendCount);
        }
        showFriendCount(view, friend_active);
    }

    private void setFriendCount(View view, int count) {
        if(view != null) {
            final TextView txtFriendCount = (TextView) view.findViewById(R.id.txt_friends_count);
            txtFriendCount.setText(String.valueOf(count));
        }
    }

    private void showFriendCount(View view, boolean isFriendActive) {
        if(view != null) {
            final View vgFriendCount = view.findViewById(R.id.vg_friend_count);
            if (isFriendActive) {
                vgFriendCount.setVisibility(View.VISIBLE);
            } else {
                vgFriendCount.setVisibility(View.GONE);
            }
        }
    }

    private void setTopFilterColorBar(DiscoverObject discoverObject, View topFilterColorBar) {
        // A null or empty color hides the bar; otherwise the text is parsed as a hex color and the
        // bar is shown.
        if(!TextUtils.isEmpty(discoverObject.topFilterColor)) {
            topFilterColorBar.setBackgroundColor(ViewUtil.parseHexaColor(discoverObject.topFilterColor));
            topFilterColorBar.setVisibility(View.VISIBLE);
        } else {
            topFilterColorBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initGA() {
        // The page URI joins the model pid and the activity title with a slash, so the activity
        // must be an Azimov_Activity.
        mGAPageUri = Model.getPid(getActivity()) + "/" + ((Azimov_Activity)getActivity()).getAzimovTitle();
        mGATrackPage = true;
    }
}
