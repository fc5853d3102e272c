/*
 * Builds a category list as a stack of pieces inside one merge adapter. For the top level the
 * order is an "All" header and "All" row, then a categories header, the cursor-backed category
 * rows and a hidden empty-state placeholder. For a chosen category the order is a category header,
 * an "All <name>" row, the rows and the placeholder. initDataset assembles the stack and restarts
 * loader 0. onCreateLoader turns arguments and settings into filter serials and hands query
 * construction to subclasses through getCursorLoader. onLoadFinished swaps the cursor in, reveals
 * the list and toggles the placeholder, while every click is reported to the parent fragment.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.CategoryAdapter;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.interfaces.OnCategorySelectedListener;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

/**
 * Show categories
 */
public abstract class AbsCategoryList_F extends ListWithAdBanners_F {

    /**
     * Set only when the arguments carry Category.KEY_SERIAL and null for the top-level list;
     * initGA uses this difference to choose the tracked page path.
     */
    protected Category category;

    /**
     * Loader id shared by launchLoader and onCreateLoader; any other id makes onCreateLoader
     * return a null loader.
     */
    protected static final int LOADER_ADAPTER = 0;

    // Reference to the adapter which populates the listview
    protected CategoryAdapter mAdapter;

    // Views methods
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The parent fragment receives the category selections
        try {
            // Casting a null parent does not throw, so with no parent fragment the listener is
            // simply null, which is why every click handler below checks it before use.
            mOnSelectedListener = (OnCategorySelectedListener) getParentFragment();
        } catch (Exception e) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement OnCategorySelectedListener");
        }
    }

    @Override
    public void initDataset() {
        super.initDataset();

        // -1 marks the top-level list; onCreateLoader reads the same argument again to pick the
        // query.
        int categorySerial = -1;
        // A category item has been selected
        if (getArguments() != null
                && getArguments().containsKey(Category.KEY_SERIAL)) {
            categorySerial = getArguments().getInt(Category.KEY_SERIAL);
            category = new Category(getTableName(), categorySerial);
        } else {
            // Top level only: the All header and All row are added before initHeader runs, so they
            // appear above the categories header.
            initAll(mMergeAdapter);
        }

        // Adding rows in this order fixes what is shown on screen, because the merge adapter
        // displays pieces in the order they are added.
        initHeader(mMergeAdapter, categorySerial, category);
        // The "All <name>" row exists only for a chosen category, placed directly under its
        // header.
        if (categorySerial != -1)
            initAllSubCategories(mMergeAdapter, category);

        initGA();

        // Category rows come after every static header and row but before the placeholder.
        initCategories(mMergeAdapter);

        initEmptyView(mMergeAdapter);

        // The list stays hidden until onLoadFinished receives the first cursor.
        setListShown(false);
        launchLoader();
    }

    /**
     * An empty view adapter
     */
    private EmptyViewAdapter mEmptyViewAdapter;

    /**
     * Added last so the placeholder, when shown, sits below the (empty) category rows.
     */
    protected void initEmptyView(MergeAdapter _adapter) {
        mEmptyViewAdapter = new EmptyViewAdapter(getString(R.string.tba_title),
                getString(R.string.tba_subtitle), R.drawable.megaphone);
        // Hidden until the loader reports an empty result
        mEmptyViewAdapter.hide();

        _adapter.addAdapter(mEmptyViewAdapter);
    }

    /**
     * The interface we are talking to
     */
    protected OnCategorySelectedListener mOnSelectedListener;

    /**
     * Initialise GA
     * <p>
     * Override in child Fragments
     */
    @Override
    protected void initGA() {
        // Example: pid "p1" and title "Events" give "p1/Events/categories" at the top level, or
        // "p1/Events/category/Music" for a category named Music.
        mGAPageUri = Model.getPid(getActivity()) + "/"
                + ((Azimov_Activity) getActivity()).getAzimovTitle();

        if (category != null) {
            mGAPageUri += "/category/" + category.name();
        } else {
            mGAPageUri += "/categories";
        }
        // Flags the page URI built above for tracking.
        mGATrackPage = true;
    }

    /**
     * Init header
     * 
     * @param _mergeAdapter
     */
    protected void initHeader(MergeAdapter _mergeAdapter, int categorySerial,
            Category category) {
        // Top level: the header text comes from a setting, falling back to the localized
        // "categories" string.
        if (categorySerial == -1) {
            _mergeAdapter.addView(ViewUtil.MakeSectionHeaderItem
                    .with(getActivity(), Settings.getString(
                            "SEMANTICS_detail_event_header_categories",
                            getString(R.string.categories))).getView());
        } else {
            String categoryName = category.name();
            if (Settings.getBoolean(
                    "CONFIG_enable_subcategory_list_headers", false)) {
                // A parent serial of 0 means no parent, so parentCategoryName stays null and only
                // the category name is supplied for the two-line header.
                long parentCategorySerial = Category.getParentSerial(
                        getTableName(), categorySerial);
                String parentCategoryName = null;
                if (parentCategorySerial != 0)
                    parentCategoryName = Category.getName(getTableName(),
                            parentCategorySerial);
                _mergeAdapter.addView(ViewUtil.makeListHeaderItem2Lines(
                        getActivity(), categoryName, parentCategoryName));
            } else
                _mergeAdapter.addView(ViewUtil.MakeSectionHeaderItem.with(
                        getActivity(), categoryName).getView());
        }
    }

    /**
     * Init sub category all cell
     * 
     * @param _adapter
     * @param category
     */
    protected void initAllSubCategories(MergeAdapter _adapter,
            final Category category) {
        // The row is shown unless the config flag is true; the default is to show it.
        if (!Settings.getBoolean(
                "CONFIG_sub_category_list_hide_all_cell", false)) {
            View allView = getActivity()
                    .getLayoutInflater().inflate(R.layout.row_1line,
                            null, false);
            TextView allViewTitle = (TextView) allView
                    .findViewById(R.id.title);
            ImageView thumbIV = (ImageView) allView
                    .findViewById(R.id.thumbnail);

            // Thumbnails
            if (Settings.getBoolean("CONFIG_show_category_row_thumbnail",
                    true)) {
                thumbIV.setVisibility(View.VISIBLE);
                // Uses the selected category's picture URL, passing the default icon for the image
                // helper.
                ImageUtil.populateImageView(getActivity(), thumbIV,
                        category.picture_url(), getDefaultIcon());

            } else {
                thumbIV.setVisibility(View.GONE);
            }

            // Example: for a category named Music the row reads "All Music".
            allViewTitle.setText(getString(R.string.all) + " "
                    + category.name());

            applyAllTheme(allViewTitle);

            allView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Passes the category's own serial with true, unlike ordinary category rows,
                    // which pass false.
                    if (mOnSelectedListener != null)
                        mOnSelectedListener.onCategorySelected(
                                category.serial(),
                                true);
                }
            });
            _adapter.addView(allView);
        }
    }

    /**
     * Applies the theme to the All text
     * @param allViewTitle
     */
    private void applyAllTheme(TextView allViewTitle) {
        Context c = getApplicationContext();
        CustomFont.getInstance(c).applyfont(allViewTitle, Theme.getTextStyle(c, "category_list_all_textStyle", R.integer.category_list_all_textStyle));
    }

    /**
     * Init the all cell
     * 
     * @param _adapter
     */
    protected void initAll(MergeAdapter _adapter) {
        // Hidden only when the config flag is true; initAllHeader is skipped together with the
        // row.
        if (!Settings.getBoolean("CONFIG_category_list_hide_all_cell",
                false)) {
            // All cell header
            initAllHeader(_adapter);

            // All cell
            View allView = getActivity()
                    .getLayoutInflater().inflate(R.layout.row_1line,
                            null, false);
            TextView allViewTitle = (TextView) allView
                    .findViewById(R.id.title);
            ImageView thumbIV = (ImageView) allView
                    .findViewById(R.id.thumbnail);

            // Thumbnails
            if (Settings.getBoolean("CONFIG_show_category_row_thumbnail",
                    true)) {
                thumbIV.setVisibility(View.VISIBLE);
                // The top-level All row has no category picture, so it always shows the default
                // icon.
                thumbIV.setImageDrawable(getDefaultIcon());
            } else {
                thumbIV.setVisibility(View.GONE);
            }

            allViewTitle.setText(getAllText());

            applyAllTheme(allViewTitle);

            allView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // -1 with false is how "all categories" is reported to the parent.
                    if (mOnSelectedListener != null)
                        mOnSelectedListener
                                .onCategorySelected(-1, false);
                }
            });
            _adapter.addView(allView);
        }
    }

    /**
     * Returns the text for the all button
     * 
     * @return
     */
    protected String getAllText() {
        return Settings.getString("SEMANTICS_category_all_cell_text",
                getString(R.string.all));
    }

    /**
     * Include header
     * @param _mergeAdapter
     */
    protected void initAllHeader(MergeAdapter _mergeAdapter) {
        _mergeAdapter.addView(ViewUtil.MakeSectionHeaderItem
                .with(getActivity(), R.string.all).getView());
    }

    /**
     * Add adapter to list
     * 
     * @param _adapter
     */
    protected void initCategories(MergeAdapter _adapter) {
        // Starts with no cursor; the data arrives later through swapCursor in onLoadFinished, and
        // rows share mOnClickListener.
        mAdapter = new CategoryAdapter(getActivity(), null, mOnClickListener,
                getTableName());

        _adapter.addAdapter(mAdapter);
    }

    protected void launchLoader() {
        // restartLoader discards any existing loader with this id, so each call re-runs the query
        // instead of reusing an older result.
        getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
    }

    /**
     * Click listener for the Category Item
     */
    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // This is called when a category row has been clicked
            if (mOnSelectedListener != null) {
                // Relies on each category row carrying its serial as an Integer tag.
                Integer serial = (Integer) view.getTag();
                mOnSelectedListener.onCategorySelected(serial, false);
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SqlCursorLoader loader = null;
        switch (id) {
            case LOADER_ADAPTER:
                // Top filter resolution: an explicit argument wins; otherwise a per-table flag
                // (e.g. table "events" reads CONFIG_enable_events_top_filter) enables the stored
                // selection; otherwise it stays -1.
                int topFilterSerial = -1;
                if (getArguments() != null
                        && getArguments().containsKey(
                                "com.selbero.azimov.model.TopFilter.KEY_SERIAL")) {
                    topFilterSerial = getArguments().getInt(
                            "com.selbero.azimov.model.TopFilter.KEY_SERIAL");
                } else {
                    if (Settings.getBoolean(
                            "CONFIG_enable_" + getTableName()
                                    + "_top_filter", false)) {

                        topFilterSerial = TopFilter
                                .getSelected(getActivity());
                    }
                }

                // Read again from the arguments, matching the value initDataset used, so the query
                // and header refer to the same category.
                int categorySerial = -1;
                if (getArguments() != null
                        && getArguments().containsKey(Category.KEY_SERIAL)) {
                    categorySerial = getArguments().getInt(
                            Category.KEY_SERIAL);
                }

                // A null search string and false mark this as a plain listing rather than a search
                // result.
                loader = getCursorLoader(topFilterSerial, categorySerial, null, false);
                break;

            default:
                break;
        }
        return loader;
    }

    /**
     * Returns the loader for the category list
     */
    protected abstract SqlCursorLoader getCursorLoader(int topFilterSerial, int categorySerial, String searchString, boolean isSearchResult);

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // The adapter receives the new cursor before the list is revealed, so the first visible
        // frame already has data.
        mAdapter.swapCursor(data);

        // Animates the reveal only while resumed; otherwise it appears without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        toggleEmptyView(data);
    }

    /**
     * Shows the empty view or not
     * 
     * @param data - the cursor
     */
    protected void toggleEmptyView(Cursor data) {
        if (mEmptyViewAdapter != null) {
            // A null cursor or zero rows shows the placeholder; any row hides it.
            if (data != null && data.getCount() > 0) {
                mEmptyViewAdapter.hide();
            } else {
                mEmptyViewAdapter.show();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to invalidate.
        mAdapter.swapCursor(null);
    }

    /**
     * Table name used for Category lookups, the adapter, the top-filter setting key and the
     * subclass query.
     */
    protected abstract String getTableName();

    /**
     * Icon used for the All rows, both as-is and as a fallback for the category picture.
     */
    protected abstract Drawable getDefaultIcon();

}
