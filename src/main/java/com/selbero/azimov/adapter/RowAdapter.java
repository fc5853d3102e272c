/*
 * Abstract CursorAdapter base for list rows that adds an optional trailing show more / show less
 * row, avoids recycling views across row layouts, applies themed row backgrounds and builds
 * section headers. getCount and getView insert the extra toggle row when show-more is enabled and
 * the cursor holds more rows than the collapse threshold. Every other position goes to
 * CursorAdapter, which calls newView and then bindView. Subclass bind code pushes view changes
 * through the populate, colorView and setViewWidth helpers; each wraps the view and value in a
 * small holder object and posts it to mHandler, so the changes run in send order on that handler's
 * thread. A second handler, handler_, refreshes a row's thumbnail when FileCache reports a uri
 * that was registered in uri_lookup_.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.util.ViewWalker;
import com.selbero.azimov.view.ViewHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Generic CursorAdapter for list rows
 * 
 * Automatically handle show more and show less
 * 
 */
public abstract class RowAdapter extends CursorAdapter implements
		FileCache.Listener {

	/**
	 * Default collapse threshold; getMaxCountToDisplayWhenCollapsed returns the Settings value
	 * "CONFIG_list_show_more_threshold" when one is present and falls back to this.
	 */
	public static final int MAX_COUNT_TO_DISPLAY_WHEN_COLLAPSED = 3;

	/**
	 * Keyed by image view; in this class it is only read by resourceMatchImageView and iterated by
	 * clearImageViews.
	 */
	private final HashMap<ImageView, String> mImageMap = new HashMap<ImageView, String>();

	/**
	 * Used only with handler_, so sharing the value 1 with MSG_THUMBNAIL, which goes to mHandler,
	 * does not clash.
	 */
	private static final int MSG_UPDATE_THUMB = 1;
	protected FragmentActivity mActivity;

	/**
	 * Message codes for mHandler; each code is paired with the holder class that handleMessage
	 * casts msg.obj to.
	 */
	private static final int MSG_THUMBNAIL = 1;
	private static final int MSG_TEXTVIEW = 2;
	private static final int MSG_FAVORITE = 3;
	private static final int MSG_VIEWVISIBLE = 4;
	private static final int MSG_VIEWSELECTED = 5;
	private static final int MSG_VIEWCLICKABLE = 6;
	private static final int MSG_VIEWENABLED = 7;
	private static final int MSG_CHANGEBG = 8;
	private static final int MSG_VIEWCOLORED = 9;
	private static final int MSG_VIEWWIDTH = 10;

	protected boolean mUseDetailsTheme;
	protected boolean mIsDarkTheme;

	/**
	 * Created with the no-argument constructor, so it runs on the Looper of the thread that built
	 * the adapter; each case casts msg.obj to the holder its sender created, and a mismatched pair
	 * would throw ClassCastException.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VIEWWIDTH: {
				IntegerViewObj integerViewObj = (IntegerViewObj) msg.obj;
				View widthView = integerViewObj.view;
				int widthValue = integerViewObj.value;

				// Mutates the existing layout params in place, so the view must already have
				// params; requestLayout is needed because changing the width field alone does not
				// trigger a new measure pass.
				widthView.getLayoutParams().width = widthValue;
				widthView.requestLayout();
			}
				break;
			case MSG_VIEWCOLORED: {
				IntegerViewObj coloredViewObj = (IntegerViewObj) msg.obj;
				View coloredView = coloredViewObj.view;
				int color = coloredViewObj.value;

				coloredView.setBackgroundColor(color);
				// Coloring also forces the view visible, undoing an earlier
				// populateVisibleView(view, false).
				coloredView.setVisibility(View.VISIBLE);
			}
				break;
			case MSG_CHANGEBG: {
				BgViewObj bgViewObj = (BgViewObj) msg.obj;
				View backgroundView = bgViewObj.bgView;
				Object bgObject = bgViewObj.bgObject;

				// A null background takes the Drawable branch and clears the background; an
				// Integer is treated as a resource id, and any other type is ignored.
				if (bgObject == null || bgObject instanceof Drawable) {
					Reflect.setViewBackgroundDrawable(backgroundView,
							(Drawable) bgObject);
				} else if (bgObject instanceof Integer) {
					backgroundView.setBackgroundResource((Integer) bgObject);
				}
			}
				break;
			case MSG_VIEWENABLED: {
				BooleanViewObj enabledBooleanView = (BooleanViewObj) msg.obj;
				View enabledView = enabledBooleanView.booleanView;
				boolean isEnabled = enabledBooleanView.value;

				enabledView.setEnabled(isEnabled);
			}
				break;
			case MSG_VIEWCLICKABLE: {
				BooleanViewObj clickableBooleanView = (BooleanViewObj) msg.obj;
				View clickableView = clickableBooleanView.booleanView;
				boolean isClickable = clickableBooleanView.value;

				clickableView.setClickable(isClickable);
			}
				break;
			case MSG_VIEWSELECTED: {
				BooleanViewObj selectedBooleanView = (BooleanViewObj) msg.obj;
				View selectedView = selectedBooleanView.booleanView;
				boolean isSelected = selectedBooleanView.value;

				selectedView.setSelected(isSelected);
			}
				break;
			case MSG_VIEWVISIBLE: {
				BooleanViewObj visibleBooleanView = (BooleanViewObj) msg.obj;
				View visibleView = visibleBooleanView.booleanView;
				boolean isVisible = visibleBooleanView.value;

				// Hidden views use GONE rather than INVISIBLE, so they take no space in the row.
				visibleView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			}
				break;
			case MSG_FAVORITE: {
				FavoriteViewObj favorite = (FavoriteViewObj) msg.obj;
				Integer favoriteStatus = favorite.favoriteStatus;

				ViewUtil.configureFavButtonUI(mActivity, favorite.favoriteBtn,
						favorite.favoriteSeparator, favoriteStatus);
			}
				break;
			case MSG_TEXTVIEW: {
				TextViewObj textViewObj = (TextViewObj) msg.obj;
				TextView textView = textViewObj.textView;
				String text = textViewObj.text;

				// Text is always replaced, but color and left drawable are set only when non-null,
				// so a null keeps whatever a recycled row had before.
				textView.setText(text);

				if (textViewObj.textColor != null) {
					textView.setTextColor(textViewObj.textColor);
				}

				if (textViewObj.leftDrawable != null) {
					textView.setCompoundDrawablesWithIntrinsicBounds(
							textViewObj.leftDrawable, null, null, null);
				}
			}
				break;
			case MSG_THUMBNAIL: {
				ThumbnailViewObj thumbnail = (ThumbnailViewObj) msg.obj;
				ImageView thumbnailIV = thumbnail.imageView;
				Bitmap bitmap = thumbnail.bitmap;

				// A null bitmap covers both an empty URL and a failed load, and shows the
				// placeholder instead.
				if (bitmap != null) {
					thumbnailIV.setImageBitmap(bitmap);
				} else {
					thumbnailIV.setImageDrawable(thumbnail.placeHolder);
				}
			}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Starts expanded; setEnableShowMore overwrites this with the opposite of its flag.
	 */
	protected boolean mExpanded = true;
	protected boolean mEnableShowMore = false;
	protected int mSideMargin = 0;
	protected View.OnClickListener mItemClickListener;

	public RowAdapter(Context context, Cursor c,
			View.OnClickListener itemClickListener) {
		super(context, c);

		mItemClickListener = itemClickListener;
	}

	/**
	 * Walks the inflated tree and indexes every visited view by id, then stores the holder under
	 * tag_view_holder_id so getViewHolder can fetch it without repeated findViewById calls.
	 */
	protected ViewHolder populateViewHolder(View view) {
		final ViewHolder holder = new ViewHolder();
		new ViewWalker().walk(view, new ViewWalker.ViewVisitor() {
			@Override
			public void visit(View v) {
				holder.put(v.getId(), v);
			}
		});

		view.setTag(R.id.tag_view_holder_id, holder);
		return holder;
	}

	protected ViewHolder getViewHolder(View view) {
		return (ViewHolder) view.getTag(R.id.tag_view_holder_id);
	}

	/**
	 * Returns 0 for views that were never tagged by newView, which never equals a real layout id,
	 * so getView discards such a convertView.
	 */
	protected int getLayoutResIdFromViewTag(View view) {
		Object tag = view.getTag(R.id.tag_layout_id);
		return (tag != null) ? (Integer) tag : 0;
	}

	protected abstract int getLayoutResId(Cursor cursor);

	/**
	 * Enabling show-more starts the list collapsed; disabling it forces the expanded state so
	 * getCount reports the plain cursor count.
	 */
	public void setEnableShowMore(boolean enabled) {
		this.mEnableShowMore = enabled;

		this.mExpanded = !mEnableShowMore;
	}

	/**
	 * The toggle row exists only when there are strictly more rows than the threshold; with a
	 * threshold of 3, a 3-row cursor gets no toggle row.
	 */
	private boolean isShowMoreLessActivated() {
		return mEnableShowMore && mCursor != null
				&& super.getCount() > getMaxCountToDisplayWhenCollapsed();
	}

	private int getMaxCountToDisplayWhenCollapsed() {
		return Settings.getInt("CONFIG_list_show_more_threshold", MAX_COUNT_TO_DISPLAY_WHEN_COLLAPSED);
	}

	@Override
	public int getCount() {
		// Example with threshold 3 and 10 cursor rows: collapsed gives 3 + 1 = 4, expanded gives
		// 10 + 1 = 11; with 2 rows the toggle is inactive and the count is 2.
		return isShowMoreLessActivated() ? mExpanded ? super.getCount() + 1
				: getMaxCountToDisplayWhenCollapsed() + 1 : super.getCount();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		LayoutInflater inflater = LayoutInflater.from(context);

		// The dark theme wraps the context so the inflated row resolves attributes from
		// Theme_AzimovTheme; it affects only views inflated after setDarkTheme.
		if (mIsDarkTheme) {
			final Context contextThemeWrapper = new ContextThemeWrapper(
					context, R.style.Theme_AzimovTheme);

			// clone the inflater using the ContextThemeWrapper
			inflater = inflater.cloneInContext(contextThemeWrapper);
		}

		final View view = inflater.inflate(getLayoutResId(cursor), viewGroup,
				false);

		// getContentLayout falls back to the root, so the cast needs the row's root or its
		// content_layout to be a ViewGroup.
		final ViewGroup contentLayout = (ViewGroup) getContentLayout(view);
		if (mSideMargin != 0 && contentLayout != null
				&& contentLayout.getLayoutParams() != null) {
			if (contentLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
				((ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams())
						.setMargins(mSideMargin, 0, mSideMargin, 0);
		}

		final View dividerView = view.findViewById(R.id.divider);
		if (mSideMargin != 0 && dividerView != null
				&& dividerView.getLayoutParams() != null) {
			// The divider only gets the side margin when its params are LinearLayout params,
			// meaning it must sit directly in a LinearLayout.
			if (dividerView.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams)
				((android.widget.LinearLayout.LayoutParams) dividerView
						.getLayoutParams()).setMargins(mSideMargin, 0,
						mSideMargin, 0);
		}

		// Assign default click listener to the row
		if (mItemClickListener != null && contentLayout != null) {
			contentLayout.setOnClickListener(mItemClickListener);
		}

		populateViewHolder(view);
		// Records which layout this view came from so getView can refuse to reuse it for a row
		// that needs a different layout.
		view.setTag(R.id.tag_layout_id, getLayoutResId(cursor));

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Background choice uses the cursor count, not the displayed count. Example with 5 rows:
		// position 0 gets first, 4 gets last, 1 to 3 get the plain details_row_bg. While the
		// toggle is active no cursor row gets last, because the toggle row takes that background
		// in getView. A single-row cursor gets single.
		if (mUseDetailsTheme) {
			final ViewGroup contentLayout = (ViewGroup) getContentLayout(view);
			if (contentLayout != null) {
				Drawable drawable = null;

				int position = cursor.getPosition();
				int count = cursor.getCount();

				if (count == 1) {
					drawable = Theme.getDrawableSelector(context,
							"details_row_bg_single", true);
				} else if (position == 0) {
					drawable = Theme.getDrawableSelector(context,
							"details_row_bg_first", true);
				} else if (position + 1 == count && !isShowMoreLessActivated()) {
					drawable = Theme.getDrawableSelector(context,
							"details_row_bg_last", true);
				}

				if (drawable == null) {
					drawable = Theme.getDrawableSelector(context,
							R.drawable.details_row_bg);
				}

				if (drawable != null) {
					Reflect.setViewBackgroundDrawable(contentLayout, drawable);
					view.findViewById(R.id.divider);
				}
			}

			// The details theme is applied after the background, so it sees the row's final
			// background.
			DynamicDetails_F.applyDetailsViewTheme(view, context);
		} else {
			final ViewGroup contentLayout = (ViewGroup) getContentLayout(view);
			if (contentLayout != null) {
				Drawable drawable = Theme.getDrawableSelector(context,
						R.drawable.row_bg_selector);
				if (drawable != null) {
					Reflect.setViewBackgroundDrawable(contentLayout, drawable);
				}
			}
		}
	}

	/**
	 * Rows without a content_layout child use the root view as their content area, so callers get
	 * null only if the view itself is null.
	 */
	protected View getContentLayout(View view) {
		View contentLayout = view.findViewById(R.id.content_layout);

		if (contentLayout == null) {
			contentLayout = view;
		}
		return contentLayout;
	}

	/**
	 * Tags both the content layout and the root, so the click listener attached to content_layout
	 * and handler_, which reads the root tag, see the same object.
	 */
	protected void setViewTag(View view, Object serial) {
		View contentLayout = view.findViewById(R.id.content_layout);

		if (contentLayout != null) {
			contentLayout.setTag(serial);
		}

		view.setTag(serial);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// The toggle row is inflated fresh on every call and never recycled, so its label and
		// arrow always match the current state.
		if (isShowMoreLess(position)) {
			final Context context = parent.getContext();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.row_showmore, parent, false);

			ViewGroup contentLayout = (ViewGroup) getContentLayout(view);
			// No null check is needed here because getContentLayout falls back to the inflated
			// root.
			if (mSideMargin != 0 && contentLayout.getLayoutParams() != null) {
				if (contentLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
					((ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams())
							.setMargins(mSideMargin, 0, mSideMargin, 0);
			}

			if (mUseDetailsTheme) {
				// The toggle row is always the visually last item, so it takes the details
				// last-row background, or the plain one if that lookup yields null.
				Drawable drawable = Theme.getDrawableSelector(context,
						"details_row_bg_last", true);

				if (drawable == null) {
					drawable = Theme.getDrawableSelector(context,
							R.drawable.details_row_bg);
				}

				if (drawable != null) {
					Reflect.setViewBackgroundDrawable(contentLayout, drawable);
				}
			}

			final TextView textView = (TextView) view.findViewById(R.id.label);

			if (mUseDetailsTheme) {
				textView.setTextColor(Theme.GetColor.with(context)
						.res(R.color.details_row_title_textColor).getColor());
			}

			final ImageView arrowRight = (ImageView) view
					.findViewById(R.id.image);

			configShowMoreLessUI(context, textView, arrowRight);

			// toggle between the expanded and the collapsed list
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Flips the state, relabels this row, then notifyDataSetChanged makes the list
					// call getCount again, which adds or removes the hidden rows.
					mExpanded = !mExpanded;

					configShowMoreLessUI(context, textView, arrowRight);

					notifyDataSetChanged();

				}
			});
		} else {
			// The cursor is moved first so getLayoutResId reads the row that is about to be shown.
			getCursor().moveToPosition(position);

			int currentLayoutResId = getLayoutResId(getCursor());
			// don't reuse a view inflated from another layout
			if (convertView != null
					&& getLayoutResIdFromViewTag(convertView) != currentLayoutResId) {
				// Dropping the mismatched convertView makes CursorAdapter call newView and inflate
				// the correct layout.
				convertView = null;
			}

			view = super.getView(position, convertView, parent);
		}
		return view;
	}

	/**
	 * Collapsed, the toggle sits right after the visible rows; expanded, it follows all rows. With
	 * threshold 3 and 10 rows it is position 3 when collapsed and position 10 when expanded.
	 */
	private boolean isShowMoreLess(int position) {
		return isShowMoreLessActivated()
				&& ((!mExpanded && position == getMaxCountToDisplayWhenCollapsed()) || (mExpanded && position == super
						.getCount()));
	}

	private void configShowMoreLessUI(final Context context,
			final TextView textView, final ImageView arrowRight) {
		if (mExpanded) {
			textView.setText(context.getString(R.string.show_less));
			arrowRight.setImageResource(R.drawable.showall_uparrow);
		} else {
			// The label shows how many rows are hidden: 10 rows with threshold 3 gives 7.
			textView.setText(context.getString(R.string.show_more_items,
					(getCursor().getCount() - getMaxCountToDisplayWhenCollapsed())));
			arrowRight.setImageResource(R.drawable.showall_downarrow);
		}
	}

	protected void refreshList() {
		// Hands notifyDataSetChanged to Util.runOnUiThread together with mActivity instead of
		// calling it directly.
		Util.runOnUiThread(mActivity, new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	protected void populateImageView(final Context context,
			final ImageView imageView, final String imageUrl,
			final Drawable placeHolder) {
		// The URL is tagged before loading, and even when it is empty, so callbacks for a URL this
		// view held earlier fail the check below and are dropped.
		imageView.setTag(ImageUtil.TAG_IMAGE_URL, imageUrl);

		if (!TextUtils.isEmpty(imageUrl)) {
			ImageUtil.loadBitmapFromUrl(context, imageUrl,
					new FileCache.ListenerBitmap() {

						@Override
						public void resourceLoaded(String uri,
								Bitmap fileDownloaded, boolean newThread) {
							// Only applies the bitmap if the view still wants this URI; a recycled
							// row that moved on to another image ignores the late result.
							if (uri.equals(imageView
									.getTag(ImageUtil.TAG_IMAGE_URL))) {
								populateImageView(fileDownloaded, imageView,
										placeHolder);
							}
						}
					});
		} else {
			// An empty or null URL shows the placeholder through the same handler path.
			populateImageView(null, imageView, placeHolder);
		}
	}

	private void populateImageView(Bitmap fileDownloaded,
			final ImageView imageView, final Drawable placeHolder) {
		// obtainMessage takes a pooled Message already targeted at mHandler; the update runs later
		// on the handler's thread, not inline.
		Message messageThumb = mHandler.obtainMessage();
		messageThumb.what = MSG_THUMBNAIL;
		messageThumb.obj = new ThumbnailViewObj(imageView, fileDownloaded,
				placeHolder);
		mHandler.sendMessage(messageThumb);
	}

	protected void colorView(View view, int color) {
		Message messageThumb = mHandler.obtainMessage();
		messageThumb.what = MSG_VIEWCOLORED;
		messageThumb.obj = new IntegerViewObj(view, color);
		mHandler.sendMessage(messageThumb);
	}

	protected void setViewWidth(View view, int width) {
		Message messageThumb = mHandler.obtainMessage();
		messageThumb.what = MSG_VIEWWIDTH;
		messageThumb.obj = new IntegerViewObj(view, width);
		mHandler.sendMessage(messageThumb);
	}

	/**
	 * Drops the bitmap of each view held in mImageMap.
	 */
	public void clearImageViews() {
		for (ImageView imageView : mImageMap.keySet()) {
			imageView.setImageBitmap(null);
		}
	}

	protected void populateTextView(TextView textView, String text) {
		populateTextView(textView, text, null, null);
	}

	/**
	 * Passing null for color or drawable leaves that property unchanged on the TextView.
	 */
	protected void populateTextView(TextView textView, String text,
			Integer textColor, Drawable leftDrawable) {
		Message messageEventName = mHandler.obtainMessage();
		messageEventName.what = MSG_TEXTVIEW;
		messageEventName.obj = new TextViewObj(textView, text, textColor,
				leftDrawable);
		mHandler.sendMessage(messageEventName);
	}

	protected void populateFavorite(ImageButton favoriteBtn,
			View favoriteSeparator, Integer favoriteStatus) {
		Message messageFavorite = mHandler.obtainMessage();
		messageFavorite.what = MSG_FAVORITE;
		messageFavorite.obj = new FavoriteViewObj(favoriteBtn,
				favoriteSeparator, favoriteStatus);
		mHandler.sendMessage(messageFavorite);
	}

	protected void populateVisibleView(View view, boolean visible) {
		Message messageVisible = mHandler.obtainMessage();
		messageVisible.what = MSG_VIEWVISIBLE;
		messageVisible.obj = new BooleanViewObj(view, visible);
		mHandler.sendMessage(messageVisible);
	}

	protected void populateSelectedView(View view, boolean selected) {
		Message messageSelected = mHandler.obtainMessage();
		messageSelected.what = MSG_VIEWSELECTED;
		messageSelected.obj = new BooleanViewObj(view, selected);
		mHandler.sendMessage(messageSelected);
	}

	protected void populateEnabledView(View view, boolean enabled) {
		Message messageEnabled = mHandler.obtainMessage();
		messageEnabled.what = MSG_VIEWENABLED;
		messageEnabled.obj = new BooleanViewObj(view, enabled);
		mHandler.sendMessage(messageEnabled);
	}

	protected void populateClickableView(View view, boolean clickable) {
		Message messageClickable = mHandler.obtainMessage();
		messageClickable.what = MSG_VIEWCLICKABLE;
		messageClickable.obj = new BooleanViewObj(view, clickable);
		mHandler.sendMessage(messageClickable);
	}

	protected void populateBackgroundView(View view, Object bgObj) {
		Message changeBg = mHandler.obtainMessage();
		changeBg.what = MSG_CHANGEBG;
		changeBg.obj = new BgViewObj(view, bgObj);
		mHandler.sendMessage(changeBg);
	}

	/**
	 * Returns false when the view has no entry or the stored URL differs; a null pictureUrl never
	 * matches.
	 */
	protected boolean resourceMatchImageView(ImageView thumbnail,
			String pictureUrl) {

		String mapUrl = mImageMap.get(thumbnail);

		return mapUrl != null && mapUrl.equals(pictureUrl);
	}

	/**
	 * The downloaded file and error message are not used; only the URI selects the registered row,
	 * which is refreshed once through handler_ and then unregistered.
	 */
	@Override
	public void resourceLoaded(String uri, File fileDownloaded,
			String errorMsg, boolean newThread) {
		View view = uri_lookup_.get(uri);
		if (view != null) {
			Message msg = Message.obtain();
			msg.setTarget(handler_);
			msg.what = MSG_UPDATE_THUMB;
			msg.obj = view;
			msg.sendToTarget();
			uri_lookup_.remove(uri);
		}

	}

	/**
	 * Hashtable is synchronized, so loader callbacks on other threads can look up and remove
	 * entries; this class only reads and removes them.
	 */
	protected Hashtable<String, View> uri_lookup_ = new Hashtable<String, View>();
	private Handler handler_ = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_THUMB: {
				View view = (View) msg.obj;
				Object objTag = view.getTag();
				// Root tag shapes handled: a DataObject directly, an Integer that skips the
				// update, or else an Object[] with the DataObject at index 1; any other type
				// throws ClassCastException.
				if (objTag != null) {
					DataObject obj = null;
					if (objTag instanceof DataObject) {
						obj = (DataObject) objTag;
					} else if (objTag instanceof Integer) {
						break;
					} else {
						// the tag is an array holding the data object at
						// index 1
						Object[] tags = (Object[]) objTag;
						obj = (DataObject) tags[1];
					}

					ImageView thumbnail = (ImageView) view
							.findViewById(R.id.thumbnail);
					// A null picture leaves the thumbnail as it was rather than clearing it.
					Bitmap thumb = obj.picture(null);
					if (thumb != null) {
						thumbnail.setImageBitmap(thumb);
					}
				}
			}
			}
		}
	};

	/**
	 * Holder passed with MSG_VIEWCOLORED and MSG_VIEWWIDTH.
	 */
	protected class IntegerViewObj {
		View view;
		Integer value;

		public IntegerViewObj(View view, int value) {
			this.view = view;
			this.value = value;
		}
	}

	private class ThumbnailViewObj {
		ImageView imageView;
		Bitmap bitmap;
		Drawable placeHolder;

		public ThumbnailViewObj(ImageView imageView, Bitmap bitmap,
				Drawable placeHolder) {
			this.imageView = imageView;
			this.bitmap = bitmap;
			this.placeHolder = placeHolder;
		}
	}

	private class BgViewObj {
		View bgView;
		Object bgObject;

		public BgViewObj(View bgView, Object bgObject) {
			this.bgView = bgView;
			this.bgObject = bgObject;
		}
	}

	private class BooleanViewObj {
		View booleanView;
		boolean value;

		public BooleanViewObj(View booleanView, boolean value) {
			this.booleanView = booleanView;
			this.value = value;
		}
	}

	protected class TextViewObj {
		TextView textView;
		String text;
		Integer textColor;
		Drawable leftDrawable;

		public TextViewObj(TextView textView, String text, Integer textColor,
				Drawable leftDrawable) {
			this.textView = textView;
			this.text = text;
			this.textColor = textColor;
			this.leftDrawable = leftDrawable;
		}
	}

	private class FavoriteViewObj {
		ImageButton favoriteBtn;
		View favoriteSeparator;
		Integer favoriteStatus;

		public FavoriteViewObj(ImageButton favoriteBtn,
				View favoriteSeparator, Integer favoriteStatus) {
			this.favoriteBtn = favoriteBtn;
			this.favoriteSeparator = favoriteSeparator;
			this.favoriteStatus = favoriteStatus;
		}
	}

	protected void displayAutoHeader(Context context, View view, Cursor cursor,
			int[] groupColumnIndexes, String defaultHeader1) {
		displayAutoHeader(context, view, cursor, groupColumnIndexes,
				defaultHeader1, null);
	}

	/**
	 * Headers group rows by a column: the last non-negative index in groupColumnIndexes wins, so
	 * {-1, 4, 2} groups by column 2. The header is first queued hidden and shown again only when
	 * content is built. Queued messages run in order, so the final visibility is correct.
	 */
	protected void displayAutoHeader(Context context, View view, Cursor cursor,
			int[] groupColumnIndexes, String defaultHeader1,
			String defaultHeader2) {
		final LinearLayout headerLayout = (LinearLayout) getViewHolder(view)
				.getView(R.id.header_layout);

		if (headerLayout != null) {
			populateVisibleView(headerLayout, false);
			int curPos = cursor.getPosition();
			int groupColumnIndex = -1;
			String curHeader = "";

			for (int i = 0; i < groupColumnIndexes.length; i++) {
				if (groupColumnIndexes[i] > -1) {
					groupColumnIndex = groupColumnIndexes[i];
					curHeader = cursor.getString(groupColumnIndex);
				}
			}

			boolean show = false;
			// Position 0 and a cursor with no position (-1) both count as the first row.
			if (curPos <= 0) {
				// the first row always gets a header
				show = true;
			} else if (groupColumnIndex > -1) {
				// show the header if it differs from the previous row's
				cursor.moveToPosition(curPos - 1);
				String prevHeader = cursor.getString(groupColumnIndex);
				// A null previous value never triggers a header, and neither does an equal one.
				if (prevHeader != null && !prevHeader.equals(curHeader)) {
					show = true;
				}

				cursor.moveToPosition(curPos);
			}

			if (show) {
				// Old header children are cleared only when a header is due; otherwise they stay,
				// but the layout remains hidden.
				headerLayout.removeAllViews();

				if (!TextUtils.isEmpty(curHeader)) {

					ViewUtil.MakeSectionHeaderItem makeSectionHeaderItem = ViewUtil.MakeSectionHeaderItem
							.with(context, curHeader).sidePadding(mSideMargin);
					if (mUseDetailsTheme) {
						makeSectionHeaderItem.prefix("details_");
					}
					View headerView = makeSectionHeaderItem.getView();

					headerLayout.addView(headerView,
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));

					populateVisibleView(headerLayout, true);
				} else if (curPos <= 0 && !TextUtils.isEmpty(defaultHeader1)) {

					View headerView;
					if (!TextUtils.isEmpty(defaultHeader2)) {
						headerView = ViewUtil.makeListHeaderItem2Lines(context,
								defaultHeader1, defaultHeader2);
					} else {
						ViewUtil.MakeSectionHeaderItem makeSectionHeaderItem = ViewUtil.MakeSectionHeaderItem
								.with(context, defaultHeader1).sidePadding(
										mSideMargin);
						if (mUseDetailsTheme) {
							makeSectionHeaderItem.prefix("details_");
						}
						headerView = makeSectionHeaderItem.getView();
					}

					headerLayout.addView(headerView,
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));

					populateVisibleView(headerLayout, true);
				}
			}
		}
	}

	/**
	 * Shows a fixed header only on the first row; the container is emptied on every bind, so
	 * recycled views lose earlier header content.
	 */
	protected void displayDefaultHeader(Context context, View view,
			Cursor cursor, String defaultHeader) {
		final LinearLayout headerLayout = (LinearLayout) getViewHolder(view)
				.getView(R.id.header_layout);

		if (headerLayout != null) {
			headerLayout.removeAllViews();

			int curPos = cursor.getPosition();
			String curHeader = defaultHeader;

			boolean show = curPos <= 0 && !TextUtils.isEmpty(curHeader);

			if (show) {
				ViewUtil.MakeSectionHeaderItem makeSectionHeaderItem = ViewUtil.MakeSectionHeaderItem
						.with(context, curHeader).sidePadding(mSideMargin);
				if (mUseDetailsTheme) {
					makeSectionHeaderItem.prefix("details_");
				}
				View headerView = makeSectionHeaderItem.getView();

				headerLayout.addView(headerView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				populateVisibleView(headerLayout, true);
			}
		}
	}

	/**
	 * Read in newView, getView and header building; views inflated before a change keep their old
	 * margins.
	 */
	public void setSideMargin(int margin) {
		this.mSideMargin = margin;
	}

	public void setUseDetailsTheme() {
		this.mUseDetailsTheme = true;
	}

	/**
	 * Marks the currently attached children before notifying, so bind code can check
	 * isFullRefresh. Child indexes are relative: if positions 5 to 12 are visible, children 0 to 7
	 * are tagged.
	 */
	public void refreshListViewWithoutFlashing(ListView listView) {
		final int first = 0;
		int last = listView.getLastVisiblePosition()
				- listView.getFirstVisiblePosition();

		for (int i = first; i <= last; i++) {
			View view = listView.getChildAt(i);
			if (view != null) {
				view.setTag(R.id.tag_refresh_no_flash, Boolean.TRUE);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * True for untagged views, so anything not marked by refreshListViewWithoutFlashing counts as
	 * a full refresh.
	 */
	protected boolean isFullRefresh(View view) {
		Object tag = view.getTag(R.id.tag_refresh_no_flash);
		return tag == null
				|| (tag instanceof Boolean && (Boolean) tag == Boolean.FALSE);
	}

	/**
	 * Read only in newView, so already inflated rows keep their theme until they are inflated
	 * again.
	 */
	public void setDarkTheme(boolean isDarkTheme) {
		this.mIsDarkTheme = isDarkTheme;
	}
}
