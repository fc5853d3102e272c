/*
 * Binds each row of an action-link cursor to a list row and turns clicks into actions. bindView
 * picks a layout by action type. Banner and photo-creation rows show a single header image, and a
 * gallery-preview row hosts the one shared GalleryThumbsView. A ROW builds a nested grid of tiles
 * by recursing over child cursors, and any other type shows a titled row with an icon or
 * downloaded picture. Clickable rows and tiles go through onItemClick, which records analytics and
 * an Elrozo tag before takeAction dispatches on the type to a protected handler that opens an
 * activity, adds a fragment, or fills the detail pane on a dual-pane tablet. newInstance lets a
 * settings entry substitute a subclass that overrides those handlers.
 */
package com.selbero.azimov.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.DataExtensionCategoryList_Activity;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.Slideshow_Activity;
import com.selbero.azimov.fragments.About_Activity_Fragment;
import com.selbero.azimov.fragments.About_F;
import com.selbero.azimov.fragments.ActionLinks_F;
import com.selbero.azimov.fragments.GalleryPreview_Activity_Fragment;
import com.selbero.azimov.fragments.GalleryUpload_Activity_Fragment;
import com.selbero.azimov.fragments.Navigation_Activity_Fragment;
import com.selbero.azimov.fragments.PushMessageList_Activity_Fragment;
import com.selbero.azimov.fragments.RssFeed_Activity_Fragment;
import com.selbero.azimov.fragments.WebView_F;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.ActionLink;
import com.selbero.azimov.model.ActionLink.ActionType;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.FileCacher;
import com.selbero.azimov.model.NavigationOptions;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Elrozo;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.GalleryThumbsView;
import com.selbero.azimov.view.ResizableImageView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionLinksAdapter extends CursorAdapter {

	/**
	 * Page identifier passed as the first argument of every analytics event sent from onItemClick.
	 */
	private String mGAPageUri;
	/**
	 * Top-level navigation index, forwarded as an intent extra to both gallery activities.
	 */
	private int mNavIndex;
	/**
	 * Told the clicked row's id when a SUBGROUP link is clicked.
	 */
	private ActionLinks_F.OnParentGroupSelected mOnParentGroupSelected;

	private final LayoutInflater mLayoutInflater;
	/**
	 * mContext and mActivity hold the same activity taken from the fragment. mContext is cast to
	 * Activity for croutons and the PDF callback, and mActivity is cast to Azimov_Activity in
	 * onItemClick.
	 */
	private Context mContext;
	private Fragment mFragment;
	private FragmentActivity mActivity;

	/**
	 * Single shared thumbnail strip. Until setGalleryThumbsView supplies it, GALLERYPREVIEW rows
	 * fall through to the plain titled-row branch of bindView.
	 */
	private GalleryThumbsView mGalleryThumbsView;
	/**
	 * Notified after a plain-row click, and only in dual-pane tablet layout.
	 */
	private ActionLinks_F.OnRowSelectedListener mOnRowSelectedListener;

	private static final String TAG = "ActionLinksAdapter";

	/**
	 * Static constructor for the {@link ActionLinksAdapter} in case there is a
	 * subclass defined in the settings
	 * 
	 * @param fragment
	 * @param c
	 * @param gaPageUri
	 * @param navIndex
	 * @param onParentGroupSelected
	 * @return
	 */
	public static ActionLinksAdapter newInstance(final Fragment fragment, final Cursor c,
			final String gaPageUri, final Integer navIndex, final ActionLinks_F.OnParentGroupSelected onParentGroupSelected, final ActionLinks_F.OnRowSelectedListener oRowSelectedList) {
		ActionLinksAdapter actionLinksAdapter;
		
		try {
			// Reads the class named under CONFIG_action_links_adapter_class, defaulting to this
			// class. The class must declare a constructor with exactly these six parameter types,
			// with a primitive int for the index.
			Class<?> clazz = Util.getClassFromSettings("CONFIG_action_links_adapter_class", ActionLinksAdapter.class);
			Constructor<?> constructor = clazz.getDeclaredConstructor(Fragment.class, Cursor.class, String.class, int.class, ActionLinks_F.OnParentGroupSelected.class, ActionLinks_F.OnRowSelectedListener.class);
			// Allows a non-public subclass constructor to be invoked.
			constructor.setAccessible(true);
			actionLinksAdapter = (ActionLinksAdapter) constructor.newInstance(fragment, c, gaPageUri, navIndex, onParentGroupSelected, oRowSelectedList);
		} catch (Exception e) {
			// Any failure is logged and the base adapter is built instead, whether the class is
			// missing, has no matching constructor, or throws from its constructor.
			Logger.e(TAG, e);
			actionLinksAdapter = new ActionLinksAdapter(fragment, c, gaPageUri, navIndex, onParentGroupSelected, oRowSelectedList);
		}
		
		return actionLinksAdapter;
	}
	
	public ActionLinksAdapter(Fragment fragment, Cursor c,
			String gaPageUri, int navIndex, ActionLinks_F.OnParentGroupSelected onParentGroupSelected, ActionLinks_F.OnRowSelectedListener oRow) {
		// The fragment must already be attached, since getActivity supplies the context, the
		// inflater and both activity fields.
		super(fragment.getActivity(), c);
		mGAPageUri = gaPageUri;
		mNavIndex = navIndex;
		mOnParentGroupSelected = onParentGroupSelected;
		mLayoutInflater = LayoutInflater.from(fragment.getActivity());
		mContext = fragment.getActivity();
		mActivity = fragment.getActivity();
		mFragment = fragment;
		mOnRowSelectedListener = oRow;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Every row type shares this one layout, and bindView toggles which parts show. With a
		// null root, the layout's own root layout params are not applied here.
		return mLayoutInflater.inflate(R.layout.row_action_links, null);
	}
	
	/**
	 * Must be called before rows bind, or GALLERYPREVIEW rows render as plain rows.
	 */
	public void setGalleryThumbsView(GalleryThumbsView gallery) {
		mGalleryThumbsView = gallery;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewGroup ll = (ViewGroup) view.findViewById(R.id.generic_layout);
		ViewGroup textLayout = (ViewGroup) view.findViewById(R.id.text_layout);
		ImageView genericImageItem = (ImageView) view .findViewById(R.id.generic_image_item);
		View divider = view.findViewById(R.id.divider);
		ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
		TextView title = (TextView) view.findViewById(R.id.title);

		// Rows are recycled, so every part any branch may change is reset first. The container is
		// emptied and hidden, text and divider are shown, the header image is hidden and any old
		// click listener is dropped.
		ll.removeAllViews();
		ll.setVisibility(View.GONE);
		textLayout.setVisibility(View.VISIBLE);
		genericImageItem.setVisibility(View.GONE);
		divider.setVisibility(View.VISIBLE);
		view.setOnClickListener(null);

		// Columns are found by name and throw if absent. action_type is upper-cased with the root
		// locale and must then equal an ActionType constant, so 'website' becomes WEBSITE; an
		// unknown name makes valueOf throw.
		final String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
		final ActionLink.ActionType type = ActionLink.ActionType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("action_type")).toUpperCase(Locale.ROOT));
		final String value = cursor.getString(cursor.getColumnIndexOrThrow("action_value"));
		final String titleStr = cursor.getString(cursor.getColumnIndexOrThrow("title"));

		// Only the themed banner drawable shows. If the theme yields none, the row is blank but
		// still clickable, and takeAction opens a BANNER's value as a website.
		if (type == ActionLink.ActionType.BANNER) {
			Drawable d = Theme.DrawableBuilder.with(context).res(R.drawable.social_banner).build();
			if (d != null) {
				genericImageItem.setImageDrawable(d);
				genericImageItem.setVisibility(View.VISIBLE);
			}
			title.setVisibility(View.INVISIBLE);
			textLayout.setVisibility(View.GONE);
			thumbnail.setVisibility(View.INVISIBLE);
			divider.setVisibility(View.GONE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemClick(context, view, id, type, value, titleStr);
				}
			});
		} else if (type == ActionLink.ActionType.PHOTOCREATION) {
			// The drawable is found by name at runtime. When the build lacks it, the id is 0, no
			// image shows, and the row still reacts to clicks.
			int resId = Reflect.getResourceId(context, "drawable", "experience_table_header");
			if (resId > 0) {
				genericImageItem.setImageResource(resId);
				genericImageItem.setVisibility(View.VISIBLE);
			}
			title.setVisibility(View.INVISIBLE);
			textLayout.setVisibility(View.GONE);
			thumbnail.setVisibility(View.INVISIBLE);
			divider.setVisibility(View.GONE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemClick(context, view, id, type, value, titleStr);
				}
			});
		} else if (type == ActionLink.ActionType.GALLERYPREVIEW && mGalleryThumbsView != null) {
			ll.setVisibility(View.VISIBLE);
			textLayout.setVisibility(View.GONE);
			// A view can have only one parent, so the strip is detached from the row that last
			// held it. With several GALLERYPREVIEW rows, only the most recently bound one shows
			// it.
			synchronized (mGalleryThumbsView) {
				// Make sure we don't already have a parent before putting
				// it in another layout
				ViewGroup gPar = (ViewGroup) mGalleryThumbsView.getParent();
				if (gPar != null) {
					gPar.removeView(mGalleryThumbsView);
				}
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.CENTER_IN_PARENT);
				ll.addView(mGalleryThumbsView, param);
			}
		} else if (type == ActionLink.ActionType.ROW) {
			// clear the row background so that only the tiles are visible
			Reflect.setViewBackgroundDrawable(view, null);
			view.setBackgroundColor(Color.TRANSPARENT);
			ll.setVisibility(View.VISIBLE);
			textLayout.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);

			// Only serial, type and value are filled. getTableElementView uses the row's value as
			// the picture ratio for its children and queries those children by serial.
			ActionLink actionLink = new ActionLink();
			actionLink.serial = id;
			actionLink.actionType = type;
			actionLink.actionValue = value;

			// The whole nested grid is rebuilt, with fresh database queries, on every bind of this
			// row.
			View v = getTableElementView(actionLink);
			ll.addView(v);
		} else {
			thumbnail.setVisibility(View.VISIBLE);
			title.setText(titleStr);
			title.setVisibility(View.VISIBLE);

			// A non-empty picture URL is loaded into the thumbnail over a themed placeholder.
			// Otherwise setIcon chooses a built-in icon from the title and type.
			String pictureUrl = cursor.getString(cursor.getColumnIndexOrThrow("picture_url_android"));
			if (!TextUtils.isEmpty(pictureUrl)) {
				Drawable d = Theme.DrawableBuilder.with(context).res(R.drawable.visitwebsite).build();
				ImageUtil.PopulateImageView.with(context, thumbnail, pictureUrl).placeholder(d).run();
			} else {
				setIcon(thumbnail, titleStr, type);
			}

			// Only UAINBOX rows show the badge, with the unread count read from storage on each
			// bind. A count of zero hides it, and every other type hides it too, so a recycled row
			// never keeps a stale badge.
			if (type == ActionLink.ActionType.UAINBOX) {
				// Obtain the current # of push messages
				TextView notificationCount = (TextView) view.findViewById(R.id.count);
				int  mCount = getUnreadPushMessageCount(context);
	
				if ( mCount > 0 ) {
					notificationCount.setVisibility(View.VISIBLE);
					notificationCount.setText(Integer.toString(mCount));
				} else {
					notificationCount.setVisibility(View.GONE);
				}
			}
			else {
				TextView notificationCount = (TextView) view.findViewById(R.id.count);
				notificationCount.setVisibility(View.GONE);
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemClick(context, view, id, type, value, titleStr);
					// Runs after the action, and only for plain rows. Banner, header and tile
					// clicks never reach the row listener.
					if ( Util.isTabletDualPane(mActivity)) {
						mOnRowSelectedListener.onRowSelected(view);
					}
				}
			});
		}
	}

	/**
	 * Create the table elements view, to be a feature tile or a linear layout. If the
	 * action link is a {@link ActionLink.ActionType.ROW} or a {@link ActionLink.ActionType.COLUMN}
	 * then we have to create a linear layout, with its set of children elements that will be
	 * inside a row or a column depending of its parent element
	 * 
	 * @param actionLink
	 * @return
	 */
	private View getTableElementView(ActionLink actionLink) {
		
		View v = null; 
		
		// ROW and COLUMN become LinearLayouts that hold their children, built by recursion; any
		// other type ends the recursion as a feature tile. A ROW lays children side by side, and a
		// COLUMN stacks them.
		if ((actionLink.actionType == ActionLink.ActionType.ROW) || (actionLink.actionType == ActionLink.ActionType.COLUMN)) {
			/*
			 * create the linear layout
			 */
			v = new LinearLayout(mContext);
			LinearLayout ll = (LinearLayout) v;
			ll.setOrientation((actionLink.actionType == ActionLink.ActionType.ROW) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			
			/*
			 * define its layout parameters, is it depends on its parent type which can be
			 * a Column or a ROW
			 */
			ViewGroup.LayoutParams params;
			if (actionLink.actionType == ActionLink.ActionType.COLUMN) {
				/*
				 * in case of a column, then we will have to place column inside a row with
				 * a weight parameter since we don't any width information propagated
				 */
				int weight = 1;
	
				// overwrite the "1" if it's set in the action value.
				if (!TextUtils.isEmpty(actionLink.actionValue) && TextUtils.isDigitsOnly(actionLink.actionValue)) {
					// The value must be digits only. For example, '3' gives weight 3, so a
					// weight-3 column beside a weight-1 column takes three quarters of the row.
					// '1.5' or '-2' keep the default 1, and a digits-only value beyond int range
					// makes parseInt throw.
					weight = Integer.parseInt(actionLink.actionValue);
				}
	
				// Zero width with a weight lets the enclosing row share its width among columns by
				// weight.
				params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
				((LinearLayout.LayoutParams) params).weight = weight;
			} else {
				/*
				 * in case of a row, we are fine by using full width * wrap height
				 */
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
	
			// add the children to the linear layout
			Cursor childrenCursor = ActionLink.getChildrenCursor(mContext, actionLink.serial);
			// Child columns are read by position: serial, title, picture URL, type and value. The
			// order must match what getChildrenCursor returns.
			while (childrenCursor.moveToNext()) {
				ActionLink childActionLink = new ActionLink();
				childActionLink.serial = childrenCursor.getString(0);
				childActionLink.title = childrenCursor.getString(1);
				childActionLink.pictureUrl = childrenCursor.getString(2);
				// As in bindView, an unknown child type makes valueOf throw, which aborts the bind
				// of the whole row.
				childActionLink.actionType = ActionLink.ActionType.valueOf(childrenCursor.getString(3).toUpperCase(Locale.ROOT));
				childActionLink.actionValue = childrenCursor.getString(4);
				
				/*
				 * we have to propagate to the children the ratio in case of parent row, so that
				 * each image, won't have different size
				 */
				if ((actionLink.actionType == ActionLink.ActionType.ROW) && (!TextUtils.isEmpty(actionLink.actionValue))) {
					// The row's value is a ratio string handed to every direct child, so all tiles
					// in one row apply the same ratio through setFixedRatioFromString. Only direct
					// children receive it, and nested rows and columns pass on their own value.
					childActionLink.pictureRatio = actionLink.actionValue;
				}
					
				View childView = getTableElementView(childActionLink);
				// Leaf tiles directly inside a row get width 0 and weight 1, so three tiles each
				// take a third. The cast relies on getFeatureTileView having set LinearLayout
				// params, while nested ROW or COLUMN children keep their own params.
				if ((actionLink.actionType == ActionLink.ActionType.ROW) && (childActionLink.actionType != ActionLink.ActionType.ROW) && (childActionLink.actionType != ActionLink.ActionType.COLUMN)) {
					LinearLayout.LayoutParams tileParams = (LinearLayout.LayoutParams) childView.getLayoutParams();
					tileParams.width = 0;
					tileParams.weight = 1;
				}
				ll.addView(childView);
			}
			childrenCursor.close();
			/*
			 * set layout params
			 */
			ll.setLayoutParams(params);
		} else {
			/*
			 * in case of a feature tile, just create the view
			 */
			v = getFeatureTileView(actionLink);
		}

		return v;
	}

	/**
	 * Create a feature tile view
	 * 
	 * @param actionLink
	 * @return
	 */
	private View getFeatureTileView(final ActionLink actionLink) {
		View v = View.inflate(mContext, R.layout.action_link_tile, null);
		ResizableImageView image = (ResizableImageView) v.findViewById(R.id.image);

		// A ratio, normally inherited from the parent row, fixes the shape of the tile image.
		if (!TextUtils.isEmpty(actionLink.pictureRatio)) {
			image.setFixedRatioFromString(actionLink.pictureRatio);					
		}

		// Tiles without a picture show the placeholder itself, and tiles with one use it while the
		// URL loads.
		Drawable placeholderDrawable = Theme.DrawableBuilder.with(mContext).res(R.drawable.action_links_tile_place_holder).build();
		if (!TextUtils.isEmpty(actionLink.pictureUrl)) {
			ImageUtil.PopulateImageView.with(mContext, image, actionLink.pictureUrl).placeholder(placeholderDrawable).run();
		} else {
			image.setImageDrawable(placeholderDrawable);
		}

		TextView titleCentered = (TextView) v.findViewById(R.id.title_centered);
		TextView title = (TextView) v.findViewById(R.id.title);

		// Without a picture, the title is centred in the tile's text colour. With a picture, a
		// non-empty title uses the normal title view. With a picture and no title, neither text
		// view shows.
		if (TextUtils.isEmpty(actionLink.pictureUrl)) {
			titleCentered.setText(actionLink.title);
			titleCentered.setTextColor(Theme.getColor(mContext, R.color.action_links_tile_textColor));
			titleCentered.setVisibility(View.VISIBLE);
			title.setVisibility(View.GONE);
		} else if (!TextUtils.isEmpty(actionLink.title)) {
			title.setText(actionLink.title);
			title.setVisibility(View.VISIBLE);
			titleCentered.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.GONE);
			titleCentered.setVisibility(View.GONE);
		}

		// Non-BLANK tiles route clicks through onItemClick with the tile's own fields. BLANK tiles
		// act as spacers: they cannot be clicked, and when the root is a FrameLayout its
		// foreground is removed.
		if (actionLink.actionType != ActionLink.ActionType.BLANK) {
			v.setClickable(true);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(mContext, v, actionLink.serial, actionLink.actionType, actionLink.actionValue, actionLink.title);
				}
			});
		} else {
			if (v instanceof FrameLayout) {
				((FrameLayout) v).setForeground(null);
			}
			v.setClickable(false);
			v.setOnClickListener(null);
		}

		// Full-width params with the same action_tiles_margin on all four sides. A parent ROW
		// later overrides the width and weight for leaf tiles.
		LinearLayout.LayoutParams featureTileLayout = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin = mContext.getResources().getDimensionPixelSize(R.dimen.action_tiles_margin);
		featureTileLayout.setMargins(margin, margin, margin, margin);

		v.setLayoutParams(featureTileLayout);

		return v;
	}

	/**
	 * Handle when an item is touched
	 * @param view
	 * @param id
	 * @param type
	 * @param value
	 * @param titleStr
	 */
	private void onItemClick(Context context, View view, String id, ActionLink.ActionType type, String value, String titleStr) {
		// track
			if ( type == ActionType.HTML && !DataUtil.isStringEmpty(value) )
		{
			// HTML links log the fixed label "html content" because their value is the raw HTML
			// rather than a URL. The Elrozo tag that follows casts the host to Azimov_Activity and
			// replaces null parts with "".
			AnalyticsUtils.getInstance(context).trackEvent(
					mGAPageUri,
					(titleStr == null ? "" : titleStr),
					"html content",
					0);
		}
		else
		{
			// For every non-HTML click, or HTML with an empty value, the value itself (possibly
			// null) is the third analytics field.
			AnalyticsUtils.getInstance(context).trackEvent(
					mGAPageUri,
					(titleStr == null ? "" : titleStr),
					value,
					0);
		}
		// Elrozo - send action & title and section
		Elrozo.getInstance(mContext).tag(new String[]{
				((Azimov_Activity) mActivity).getAzimovTitle(),
				value == null ? "" : value,
				titleStr == null ? "" : titleStr
		});
		// Tracking and tagging run first, so if either throws, no action runs.
		takeAction(view, id, type, value, titleStr);
	}

	/**
	 * Add an icon to the left side based on the item title
	 * @param iv
	 * @param title
	 * @param type
	 */
	protected void setIcon(ImageView iv, final String title, ActionLink.ActionType type) {
		
		// Checks run top to bottom and the first match wins, so the title can override the type.
		// An RSS link titled 'About our feed' gets the help icon, not the RSS icon. toLowerCase
		// uses the default locale, and a null title throws.
		String t = title.toLowerCase();
		
		if (t.contains("youtube") || type == ActionLink.ActionType.YOUTUBE) {
			iv.setImageResource(R.drawable.youtube_gray);
		} else if (t.contains("twitter") || t.contains("tweet")) {
			iv.setImageResource(R.drawable.twitter_gray);
		} else if (t.contains("about") || type == ActionLink.ActionType.ABOUTUS) {
			iv.setImageResource(R.drawable.help2_gray);
		} else if (t.contains("facebook")) {
			iv.setImageResource(R.drawable.facebook_gray);
		} else if (type == ActionLink.ActionType.LXPGALLERY) {
			iv.setImageResource(R.drawable.photo_gallery_gray);
		} else if (type == ActionLink.ActionType.LXPPOSTPHOTO) {
			iv.setImageResource(R.drawable.camera_gray);
		} else if (type == ActionType.FLICKR_PHOTO_GALLERY || type == ActionType.FLICKR_SET_PHOTO_GALLERY) {
			iv.setImageResource(R.drawable.flickr_gray);
		} else if (type == ActionType.FLICKR_POST_PHOTO) {
			iv.setImageResource(R.drawable.flickr_gray);
		} else if (type == ActionType.SLIDESHOW) {
			iv.setImageResource(R.drawable.photo_gallery_gray);
		} else if (type == ActionLink.ActionType.EMAIL) {
			iv.setImageResource(R.drawable.email_gray);
		} else if (type == ActionLink.ActionType.UAINBOX) {
			iv.setImageResource(R.drawable.email_gray);
		} else if (type == ActionLink.ActionType.RSS) {
			iv.setImageResource(R.drawable.rss_gray);
		} else if (type == ActionLink.ActionType.AURASMA) {
			iv.setImageResource(R.drawable.aurasma_grey_icon);
		} else if (t.matches("(l|L)inked.*(i|I)n.*")) {
			iv.setImageResource(R.drawable.linked_in_gray);
		} else if (t.matches("(?i).*Instagram.*")) {
			iv.setImageResource(R.drawable.instagram2_gray);
		}
		else if (type == ActionLink.ActionType.APP_PREFERENCES) {
			iv.setImageResource(R.drawable.footer_preferences);
		}
		else if (type == ActionLink.ActionType.RATE_THIS_APP) {
			iv.setImageResource(R.drawable.star_gray);
		}
		else if (type == ActionLink.ActionType.TELL_A_FRIEND) {
			iv.setImageResource(R.drawable.sponsor_partner_gray);
		}
		else if (type == ActionLink.ActionType.SEND_FEEDBACK) {
			iv.setImageResource(R.drawable.email_gray);
		}
		else if (type == ActionLink.ActionType.DISABLE_GOOGLE_ANALYTICS) {
				// The icon shows the state of the disable option: with analytics enabled the box
				// is unchecked, and with it disabled the checkmark shows. takeAction swaps the
				// same two icons on click.
				if ( AnalyticsUtils.isAnalyticsEnabled(mContext) ) {
					iv.setImageResource(R.drawable.btn_check_off_holo_dark);
				}
				else {
					iv.setImageResource(R.drawable.checkmark_gray);
				}
		}
		// set default icon (globe)
		else {
			iv.setImageResource(R.drawable.globe_gray);
		}
	}

	/**
	 * Do action depending on the {@link ActionLink.ActionType}
	 * @param view
	 * @param id
	 * @param type
	 * @param value
	 * @param title
	 */
	protected void takeAction(View view, String id, ActionLink.ActionType type, String value, String title) {
		// Types whose handler needs a value require DataUtil to report it non-empty. Otherwise, as
		// with any type that has no branch, the click does nothing beyond tracking.
		if (type == ActionLink.ActionType.YOUTUBE && !DataUtil.isStringEmpty(value)) {
			youtube(value);
		} else if ((type == ActionLink.ActionType.WEBSITE || type == ActionLink.ActionType.BANNER) && !DataUtil.isStringEmpty(value)) {
			website(value);
		} else if (type == ActionLink.ActionType.HTML && !DataUtil.isStringEmpty(value)) {
			html(value);
		} else if (type == ActionLink.ActionType.PDF && !DataUtil.isStringEmpty(value)) {
			pdf(value);
		} else if (type == ActionLink.ActionType.ABOUTUS) {
			aboutUs();
		} else if (type == ActionLink.ActionType.RSS && !DataUtil.isStringEmpty(value)) {
			rss(value);
		} else if (type == ActionLink.ActionType.LXPGALLERY) {
			lxpGallery();
		} else if (type == ActionLink.ActionType.LXPPOSTPHOTO) {
			lxpPostPhoto();
		} else if (type == ActionLink.ActionType.SUBGROUP) {
			// SUBGROUP passes the row's own id, not its value, to the listener.
			mOnParentGroupSelected.onParentGroupSelected(id);
		} else if (type == ActionType.INSTAGRAM_PHOTO_GALLERY) {
			instagram();
		} else if (type == ActionType.FLICKR_PHOTO_GALLERY) {
			// An empty value falls back to the settings key API_flickr_group_id, or '' if that is
			// unset.
			String groupId = !TextUtils.isEmpty(value) ? value : Settings.getString("API_flickr_group_id", "");
			flickrGroupGallery(groupId);
		} else if (type == ActionType.FLICKR_SET_PHOTO_GALLERY) {
			flickrSetGallery(value);
		} else if (type == ActionType.FLICKR_POST_PHOTO) {
			flickrPost();
		} else if (type == ActionType.EMAIL) {
			email(value);
		} else if (type == ActionType.SLIDESHOW) {
			slideshow();
		} else if (type == ActionType.UAINBOX) {
			uaInbox();
		} else if (type == ActionType.AURASMA) {
			aurasma(value);
		} else if (type == ActionType.GROUPME) {
			groupMe();
		} else if (type == ActionType.DATA_EXTENSION) {
			dataExtensions(value);
		} else if (type == ActionType.PHOTOCREATION) {
			photoCreation();
		} else if (type == ActionType.APP_PREFERENCES) {
			About_F.launchAppPreferences(mActivity);
		} else if (type == ActionType.RATE_THIS_APP) {
			About_F.rateThisApp(mActivity);
		} else if (type == ActionType.TELL_A_FRIEND) {
			About_F.tellAFriend(mActivity);
		} else if (type == ActionType.SEND_FEEDBACK) {
			About_F.sendFeedback(mActivity);
		} else if (type == ActionType.DISABLE_GOOGLE_ANALYTICS)
		{
			if ( AnalyticsUtils.isAnalyticsEnabled(mContext) ) {
				AnalyticsUtils.disableAnalytics(mContext);
				// The icon on the clicked view is changed directly, so it updates without a
				// rebind.
				ImageView iv = (ImageView) view.findViewById(R.id.thumbnail);
				iv.setImageResource(R.drawable.checkmark_gray);
			}
			else {
				AnalyticsUtils.enableAnalytics(mContext);
				ImageView iv = (ImageView) view.findViewById(R.id.thumbnail);
				iv.setImageResource(R.drawable.btn_check_off_holo_dark);
			}
		}
	}

	protected void photoCreation() {
		// The fragment class is loaded by name, and when that yields null nothing happens.
		Fragment f = Util.getFragmentFromString("com.selbero.PhotoFrameV1Xomo.PostIntro_Activity_Fragment", null);
		if (f != null) {
			Navigation_Activity.addFragment(mActivity, f);
		}
	}

	protected void groupMe() {
		// Likewise, when the activity class cannot be loaded, no activity is started.
		Class<?> xomoGroupMe_activity = Util.getClassFromString("com.selbero.groupmexomo.activity.XomoGroupMe_Activity");
		if (xomoGroupMe_activity != null) {
			Intent xomoGroupMeIntent = new Intent(mContext, xomoGroupMe_activity);
			mContext.startActivity(xomoGroupMeIntent);
		}
	}

	protected void aurasma(String value) {
		// Needs a connection; otherwise an info crouton appears in R.id.crouton_place.
		if (!NetworkUtil.isInternetConnected(mContext)) {
			Crouton.showText((Activity) mContext, R.string.internet_connection_required, Style.INFO, R.id.crouton_place);
		} else {
			try {
				// Every class and method here is reached by reflection. Any failure, including the
				// class being absent, is logged and an alert crouton is shown.
				Class<?> customOptionsClass = Util.getClassFromString("com.aurasma.aurasma.CustomOptions");
				Constructor<?> customOptionsConstructor = customOptionsClass.getConstructor();
				Object customOptions = customOptionsConstructor.newInstance();
				Method customOptionsHideGuide = customOptionsClass.getMethod("hideGuide");
				customOptionsHideGuide.invoke(customOptions);
				
				
				Class<?> aurasmaCustomIntentFactoryClass = Util.getClassFromString("com.aurasma.aurasma.AurasmaCustomIntentFactory");
				Method getAurasmaLaunchIntentMethod = aurasmaCustomIntentFactoryClass.getMethod("getAurasmaLaunchIntent", Context.class,
						String.class, String.class, int.class, customOptionsClass);
				// Static call with a null receiver, taking the link's value, a fixed version
				// string, the raw key resource and the configured options.
				Intent aurasmaIntent = (Intent) getAurasmaLaunchIntentMethod.invoke(null, mContext, value, "1.0.0", R.raw.aurasmakey, customOptions);
				mContext.startActivity(aurasmaIntent);
			} catch (Exception e) {
				Logger.e(mContext, TAG, "Error launching aurasma", e);
				Crouton.showText((Activity) mContext, mContext.getString(R.string.aurasma_not_supported), Style.ALERT, R.id.crouton_place);
			}
		}
	}


	protected void uaInbox() {
		Navigation_Activity.addFragment(mActivity, new PushMessageList_Activity_Fragment());
	}

	protected void slideshow() {
		Intent slideshow = new Intent(mContext, Slideshow_Activity.class);
		mContext.startActivity(slideshow);
	}

	protected void email(String value) {
		String email = "";
		String subject = "";
		String body = "";

		if (!TextUtils.isEmpty(value)) {
			// getString throws on a missing email key, leaving every field "". A missing subject
			// or body stays "".
			try {
				JSONObject jObject = new JSONObject(value);
				email = jObject.getString("email");
				subject = jObject.optString("subject", "");
				body = jObject.optString("body", "");
			} catch (JSONException e) {
				Logger.e(TAG, "Unable to parse email json");
			}
		}
		// The recipient list always has exactly one entry, '' when the value was empty or
		// unparsable.
		Util.email(mContext, new String[]{ email }, subject, body, null, null);
	}

	protected void instagram() {
		Fragment f = Util.getFragmentFromString("com.selbero.instagram.view.InstagramPreview_Activity_Fragment", null);
		Navigation_Activity.addFragment(mActivity, f);
	}

	protected void flickrGroupGallery(String groupId) {
		Intent intent = new Intent(mContext, Util.getClassFromString("com.selbero.flickr.view.FlickrPreview_Activity"));
		// The group id goes under its own extra key, separate from the set id used by
		// flickrSetGallery. Both carry the top-level index.
		intent.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_TOP_LEVEL_INDEX", this.mNavIndex);
		intent.putExtra("EXTRA_INTENT_GROUP_ID", groupId);
		propagateTitleToChild(intent);

		mContext.startActivity(intent);
	}

	protected void flickrSetGallery(String setId) {
		Intent intent = new Intent(mContext, Util.getClassFromString("com.selbero.flickr.view.FlickrPreview_Activity"));
		intent.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_TOP_LEVEL_INDEX", this.mNavIndex);
		intent.putExtra("EXTRA_INTENT_SET_ID", setId);
		propagateTitleToChild(intent);

		mContext.startActivity(intent);
	}

	protected void flickrPost() {
		Intent intent = new Intent(mContext, Util.getClassFromString("com.selbero.flickr.view.FlickrPostPhoto_Activity"));
		propagateTitleToChild(intent);

		mContext.startActivity(intent);
	}

	protected void lxpPostPhoto() {
		if (!NetworkUtil.isInternetConnected(mContext)) {
			Crouton.showText((Activity) mContext, R.string.internet_connection_required, Style.INFO, R.id.crouton_place);
		} else {
			Navigation_Activity.addFragment(mActivity, new GalleryUpload_Activity_Fragment());
		}
	}

	protected void lxpGallery() {
		if (!NetworkUtil.isInternetConnected(mContext)) {
			Crouton.showText((Activity) mContext, R.string.internet_connection_required, Style.INFO, R.id.crouton_place);
		} else {
			Navigation_Activity.addFragment(mActivity, new GalleryPreview_Activity_Fragment());
		}
	}

	protected void rss(String value) {
		if (!NetworkUtil.isInternetConnected(mContext)) {
			Crouton.showText((Activity) mContext, R.string.internet_connection_required, Style.INFO, R.id.crouton_place);
		} else {
			Bundle b = new Bundle();
			// The feed URL reaches the fragment only through its arguments bundle.
			b.putString("com.selbero.azimov.RssFeed_Activity.EXTRA_FEED_URL", value);

			RssFeed_Activity_Fragment f = new RssFeed_Activity_Fragment();
			f.setArguments(b);
			Navigation_Activity.addFragment(mActivity, f);
		}
	}

	protected void aboutUs() {
		// On a dual-pane tablet, About_F replaces the right pane. Otherwise the full About
		// fragment is added to the navigation stack.
		if ( Util.isTabletDualPane(mActivity)) {
			setDualPaneDetailsFragment(new About_F());
		}
		else {
			Navigation_Activity.addFragment(mActivity, new About_Activity_Fragment());
		}
	}

	protected void pdf(String value) {
		// Define a dialog to be displayed during load of document
		ProgressDialog d = new ProgressDialog(mContext) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		d.setTitle(R.string.eventdetail_doc_loading);
		// It cannot be cancelled, so it stays until the load callback dismisses it.
		d.setCancelable(false);
		d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Kept in a static so the progress listener can reach it, and that listener null-checks it
		// before each update.
		FileCacher.sDIALOG_LOAD_DOC = d;
		// Dismissal and opening of the loaded file are posted to the UI thread. A null file only
		// dismisses the dialog.
		FileCacher.loadPdf(mContext, value, false, null, new FileCache.Listener() {
			@Override
			public void resourceLoaded(String resourceName, final File pdfLoaded, String actualLoadedLocation, boolean loadedFromCache) {
				Util.runOnUiThread((Activity) mContext, new Runnable() {
					@Override
					public void run() {
						d.dismiss();
						if (pdfLoaded != null) {
							Util.openPdf(mContext, pdfLoaded);
						}
					}
				});
			}
		}, new OnProgressListener() {
			@Override
			public void onProgressChange(long progressBytes, long maxBytes) {
				if (FileCacher.sDIALOG_LOAD_DOC != null) {
					// Progress is a percentage: 512 of 2048 bytes gives 100 * 512 / 2048 = 25.
					// Multiplying before dividing, in long arithmetic, avoids truncating to 0.
					FileCacher.sDIALOG_LOAD_DOC.setProgress((int) (100 * progressBytes / maxBytes));
				}
			}
		});
	}

	protected void html(String html) {
		Util.OpenWebSite.withHtml(mActivity, html).open();
	}

	protected void website(String url) {
		if (!TextUtils.isEmpty(url)) {
			// A bare path such as '/news' becomes '<scheme>:///news' using the app's own URL
			// scheme, so the next check treats it as a deep link.
			if (url.startsWith("/")) {
				url = mContext.getString(R.string.app_url_scheme) + "://" + url;
			}

			// Deep links become a fragment in the right pane on dual-pane tablets. Elsewhere they
			// go through OpenWebSite.
			if (url.startsWith(mContext.getString(R.string.app_url_scheme))) {
				if ( Util.isTabletDualPane(mFragment) ) {
					Fragment f = Navigation_Activity_Fragment.getFragmentFromDeepLink(mContext, Uri.parse(url));
					setDualPaneDetailsFragment(f);
				}
				else {
					Util.OpenWebSite.with(mActivity, url).open();
				}
			} else {
				// External URLs load in a WebView_F in the right pane only on dual-pane tablets
				// whose fragment is not full screen. Otherwise they open through OpenWebSite.
				if ( !Util.isTabletDualPane(mFragment) || isFullScreen()) {
					Util.OpenWebSite.with(mActivity, url).open();
				}
				else {
					setDualPaneDetailsFragment(WebView_F.getInstance(url));
				}
			}
		}
	}
	
	private boolean isFullScreen() {
		boolean isFullScreen = false;
		Bundle b = mFragment.getArguments();
		if ( b != null ) {
			NavigationOptions opts = (NavigationOptions )b.getSerializable("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS");
			// && binds tighter than ||, so either serialized options with fullscreen set or the
			// boolean extra set to true makes this full screen. Missing arguments mean not full
			// screen.
			if ( ( opts != null && opts.isFullscreen() || b.containsKey("com.selbero.azimov.fragments.ActionLinks_F.EXTRA_IS_FULLSCREEN") && b.getBoolean("com.selbero.azimov.fragments.ActionLinks_F.EXTRA_IS_FULLSCREEN")) ) {
				isFullScreen = true;
			}
		}
		
		return isFullScreen;
	}

	
	private void setDualPaneDetailsFragment(Fragment f) {
		// Replaces whatever sits in layout_right of the navigation fragment's child manager.
		// commit schedules the transaction rather than running it at once.
		Fragment parentFrag = DataObject.getNavigationFragment(mFragment);
		parentFrag.getChildFragmentManager().beginTransaction().replace(R.id.layout_right, f).commit();
	}
	
	protected void youtube(String videoId) {
		EventObj.quickPlayVideo(mActivity, videoId);
	}

	protected void dataExtensions(String section) {
		Intent i = new Intent(mContext, DataExtensionCategoryList_Activity.class);
		// The link's value becomes the key_section extra.
		i.putExtra("key_section", section);
		propagateTitleToChild(i);
		mContext.startActivity(i);
	}

	/**
	 * Opens storage, counts messages with the flag false, and closes it again. This runs on every
	 * bind of an inbox row.
	 */
	protected int getUnreadPushMessageCount(Context context) {
		PersistentStorage storage = new PersistentStorage();
		storage.open(context);
		int numMessages = storage.pushMessageCount(false);
		storage.close();
		return numMessages;
	}

	protected void propagateTitleToChild(Intent intent) {
		// Only an Azimov_Activity host passes its title on; otherwise the intent is left
		// unchanged.
		if (mActivity instanceof Azimov_Activity) {
			((Azimov_Activity) mActivity).propagateTitleToChild(intent);
		}
	}

}
