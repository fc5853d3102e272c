/*
 * Binds cursor rows that use the Index.PROJECTION_INDEX columns into a three-line row: a title, a
 * subtitle that falls back to the category name, an event count, a thumbnail with a placeholder
 * chosen by category, a highlight background and a favorite button. Headers come either from
 * automatic grouping over mGroupColumnIndexes or from a fixed default header, as mShowAutoHeader
 * selects. The setters and addGroupColumnIndexes change that header state for the rows bound after
 * the call. Settings flags turn the subtitle, count and thumbnail parts on or off for each row.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.ViewHolder;

public class IndexWithSubtitlesAdapter extends RowAdapter {
	private static final String TAG = "IndexWithSubtitlesAdapter";

	/** The fragment associated with the adapter */
	protected Fragment mFragment;
	/**
	 * When true, bindView builds group headers from mGroupColumnIndexes; when false, a header is
	 * drawn only if mDefaultHeader is non-empty.
	 */
	protected boolean mShowAutoHeader;
	/**
	 * In auto-header mode this is filled from Settings on the first bind that finds it empty, and
	 * is then reused for every later row.
	 */
	protected String mDefaultHeader;
	/**
	 * Stored on each favorite button under R.id.tag_GA_page_uri.
	 */
	protected String mGAPageUri;
	
	/** The Group column indexes to prioritize the group by. */
	private int[] mGroupColumnIndexes;

	/**
	 * No cursor is passed to the base class here. The group columns start with only the group_name
	 * column, so that column has the highest priority.
	 */
	public IndexWithSubtitlesAdapter(Fragment fragment, View.OnClickListener clickListener, String GAPageUri) {
		super(fragment.getActivity(), null, clickListener);
		
		this.mActivity = fragment.getActivity();
		this.mFragment = fragment;
		this.mGAPageUri = GAPageUri;
		
		// add index column
		mGroupColumnIndexes = new int[] {
				Index.PROJECTION_INDEX.index("event_type_event_type_category_links.group_name")
		};
	}
	
	/**
	 * The click listener expects the clicked view's tag to be a boxed Long holding the index
	 * serial, and it uses that serial to open the details page.
	 */
	public IndexWithSubtitlesAdapter(final Fragment fragment, String GAPageUri) {
		this(fragment, new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				long indexSerial = (Long) clickedView.getTag();			
				Index.launchDetailsPageFromIndexSerial(fragment, indexSerial);
			}
		}, GAPageUri);
	}

	/**
	 * Builds on the click-listener constructor and adds the auto-header switch.
	 */
	public IndexWithSubtitlesAdapter(Fragment fragment, boolean showAutoHeader, String GAPageUri) {
		this(fragment, GAPageUri);			
		this.mActivity = fragment.getActivity();
		this.mFragment = fragment;
		this.mShowAutoHeader = showAutoHeader;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_3lines;
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		final ViewHolder holder = getViewHolder(view);
		// Each column position is looked up by name in Index.PROJECTION_INDEX, so the cursor must
		// be queried with that projection and the exact same keys.
		final long indexSerial = cursor.getLong(Index.PROJECTION_INDEX.index("_id"));
		final String indexName = cursor.getString(Index.PROJECTION_INDEX.index("event_type.name"));
		final String indexSubtitle = cursor.getString(Index.PROJECTION_INDEX.index("event_type.subtitle"));
		final String indexPictureUrl = cursor.getString(Index.PROJECTION_INDEX.index("event_type.picture_url"));
		final int eventCount = cursor.getInt(Index.PROJECTION_INDEX.index("'event_type.event_count'"));
		final String indexCategoryName  = cursor.getString(Index.PROJECTION_INDEX.index("event_type_category__name"));
		
		// A display_style of exactly 1 highlights the row; any other value gives the normal
		// background.
		final boolean isHighlighted = cursor.getInt(Index.PROJECTION_INDEX.index("event_type.display_style")) == 1;

		// The serial stored here is what the default click listener reads back.
		setViewTag(view, indexSerial);
		
		// automatic group header
		if (mShowAutoHeader) {
			// get the default label when needed (i.e. when it's not set yet)
			if (TextUtils.isEmpty(mDefaultHeader)) {
				// The string for R.string.WhosHere is passed to Settings as the fallback label.
				mDefaultHeader = Settings.getString("SEMANTICS_search_index_header_M", context.getString(R.string.WhosHere));
			}
			displayAutoHeader(context, view, cursor, mGroupColumnIndexes, mDefaultHeader);
		} else if (!TextUtils.isEmpty(mDefaultHeader)) {
			// manage normal default header with provided default string
			displayDefaultHeader(context, view, cursor, mDefaultHeader);
		}
		
		// populate the row
		new Runnable() {
			// The anonymous Runnable is run at once on the same thread, so the row is fully filled
			// before bindView returns. It reads only the captured final locals.
			@Override
			public void run() {
				// Set text
				// Index name
				populateTextView((TextView) holder.getView(R.id.title), indexName);
				
				// Index subtitle
				TextView subtitleTV = (TextView) holder.getView(R.id.subtitle);
				// The explicit subtitle wins. An empty subtitle falls back to the category name,
				// and the view is hidden when both are empty. For example, a subtitle of "" with
				// the category "Speakers" shows "Speakers".
				if (Settings.getBoolean("CONFIG_show_index_row_subtitle", true)) {
					String subtitle = null;
					if (TextUtils.isEmpty(indexSubtitle)) {
						if (!TextUtils.isEmpty(indexCategoryName)) {
							subtitle = indexCategoryName;
						}
					} else {
						subtitle = indexSubtitle;
					}
					if (!TextUtils.isEmpty(subtitle)) {
						populateTextView(subtitleTV, subtitle);
						populateVisibleView(subtitleTV, true);
					} else {
						populateVisibleView(subtitleTV, false);
					}
				} else {
					populateVisibleView(subtitleTV, false);
				}

				// Index count
				TextView subtitle2 = (TextView) holder.getView(R.id.subtitle2);
				if (Settings.getBoolean("CONFIG_show_index_row_subtitle2", true)) {
					// The count shows only when it is positive and both flags are on. For example,
					// eventCount 3 passes 3 as both the plural quantity and the format argument,
					// while 0 hides the line.
					if (eventCount > 0 && Settings.getBoolean("CONFIG_index_show_event_count", true)) {
						populateTextView(subtitle2, context.getResources().getQuantityString(R.plurals.x_events, eventCount, eventCount));
						populateVisibleView(subtitle2, true);
					} else {
						populateVisibleView(subtitle2, false);
					}
				} else {
					populateVisibleView(subtitle2, false);
				}
				
				// Set image
				ImageView thumbnailIV = (ImageView) holder.getView(R.id.thumbnail);
				if (Settings.getBoolean("CONFIG_show_index_row_thumbnail", true)) {
					populateVisibleView(thumbnailIV, true);

					// The category is matched without regard to case. "Speakers" gets the speaker
					// placeholder and "EXHIBITORS" the exhibitor one, while any other value, empty
					// or null included, gets the index placeholder.
					if (!TextUtils.isEmpty(indexCategoryName) && indexCategoryName.equalsIgnoreCase("speakers")) {
						populateImageView(context, thumbnailIV, indexPictureUrl, ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.SPEAKER));
					} else if (!TextUtils.isEmpty(indexCategoryName) && indexCategoryName.equalsIgnoreCase("exhibitors")) {
						populateImageView(context, thumbnailIV, indexPictureUrl, ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.EXHIBITOR));
					} else {
						populateImageView(context, thumbnailIV, indexPictureUrl, ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.INDEX));
					}
				} else {
					populateVisibleView(thumbnailIV, false);
				}
				
				// Set favorite button
				ImageButton favoriteBtn = (ImageButton) holder.getView(R.id.favorite);

				setHighlightedIndex(holder, isHighlighted);

				favoriteBtn.setTag(R.id.tag_GA_page_uri, mGAPageUri);
				// The serial is cast to int for the favorite lookup. A null status hides the
				// button, and any other status is drawn along with the separator view.
				Integer favState = ViewUtil.getFavoriteStatus(favoriteBtn, "event_type", (int)indexSerial, mFragment, RegistrationSession.STATE.NONE);
				if (favState != null) {
					populateFavorite(favoriteBtn, view.findViewById(R.id.favorite_separator), favState);
					populateEnabledView(favoriteBtn, true);
				} else {
					populateVisibleView(favoriteBtn, false);
				}
			}
		}.run();
	}

	/**
	 * Protected so that subclasses can change how highlighting looks. Both branches set a
	 * background, so a reused row never keeps the previous row's highlight.
	 */
	protected void setHighlightedIndex(ViewHolder holder, boolean isHighlighted) {
		View bgView = holder.getView(R.id.row);
		if (isHighlighted) {
			populateBackgroundView(bgView, R.color.event_row_highlight);
		} else {
			populateBackgroundView(bgView, R.drawable.list_item_bg);
		}
	}
	
	public void setShowAutoHeader(boolean showAutoHeader) {
		mShowAutoHeader = showAutoHeader;
	}

	public void setDefaultHeader(String defaultHeader) {
		mDefaultHeader = defaultHeader;
	}

	/**
	 * Copies the array into one that is one slot longer and appends the new index, so the call
	 * order sets the priority. For example, after addGroupColumnIndexes(5) the array is
	 * {groupNameIndex, 5}.
	 */
	public void addGroupColumnIndexes(int groupColumnIndex) {
		int[] newGroupColumnIndexes = new int[mGroupColumnIndexes.length + 1];
		for (int i = 0; i < mGroupColumnIndexes.length; i++) {
			newGroupColumnIndexes[i] = mGroupColumnIndexes[i];
		}	
		newGroupColumnIndexes[newGroupColumnIndexes.length-1] = groupColumnIndex;
		mGroupColumnIndexes = newGroupColumnIndexes;
		
	}
}
