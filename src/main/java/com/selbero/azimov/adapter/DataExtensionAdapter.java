/*
 * Binds cursor rows of detail entries to list rows whose layout, text, icon and tap action all
 * follow one display style fixed at construction. The constructor picks a layout. newView builds
 * either a feedback group or the inherited row, and bindView reads columns 1 to 7 of the current
 * row and dispatches by style to description, document, feedback, question or generic action
 * rendering. Generic rows resolve a title through a fallback chain and get a click listener that
 * opens mail, dialer, media, Flickr, deep links or web pages. mTitleTV and mRadioGroup are
 * overwritten on each bind, so they refer to the most recently bound row.
 */
package com.selbero.azimov.adapter;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Doc;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.services.GetDocumentsRequest;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovRadioButton;
import com.selbero.azimov.view.FeedbackViewGroup;
import com.selbero.azimov.view.ViewHolder;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataExtensionAdapter extends RowAdapter {

	/**
	 * Class.toString yields the class name prefixed with "class ", and that full string is the log
	 * tag.
	 */
	public static final String TAG = DataExtensionAdapter.class.toString();

	protected String mKey;
	/**
	 * Page label passed to analytics when a row is tapped or a document is opened.
	 */
	protected String mGAPageUri;
	/**
	 * False until switchToEditMode is called; it drives layout choice, skips the title fallbacks,
	 * enables radio buttons and applies placeholder and default value options.
	 */
	protected boolean mIsEditMode;
	protected Fragment mFragment;
	/**
	 * May be null. Keys read here are title_txt, subtitle_txt, thumb-android, placeholder,
	 * default_value, trim, android_package_name and answers.
	 */
	protected JSONObject mOptions;
	/**
	 * Title or description view of the last bound row, exposed through getTitleTV.
	 */
	private TextView mTitleTV;
	private int mLayoutResId;
	/**
	 * Answer group of the last bound question row.
	 */
	private RadioGroup mRadioGroup;

	private final DetailsDisplay.IStyle mStyle;
	private final boolean mShowDataObj;
	/**
	 * Source for the feedback data set and for placeholder substitution in LINK_REPLACE links.
	 */
	private DataObject mDataObject;
	private String mHeader;
	/**
	 * The section header is drawn only when this is true and only on the first row.
	 */
	private boolean mShowHeader = true;

	public DataExtensionAdapter(final Fragment fragment, final Cursor cursor,
			final String header, final DetailsDisplay.IStyle style, final boolean showDataObj,
			final String GAPageUri, final String key,final JSONObject options, final DataObject
        dataObject) {
		super(fragment.getActivity(), cursor, null);
		mHeader = header;
		mStyle = style;
		mShowDataObj = showDataObj;
		mGAPageUri = GAPageUri;
		mActivity = fragment.getActivity();
		mKey = key;
		mOptions = options;
		mFragment = fragment;
    mDataObject = dataObject;
		// mIsEditMode is still false here, so the edit layouts are chosen only when
		// switchToEditMode re-runs this selection.
		initLayoutResId();
	}

	/**
	 * Style checks come before edit mode: QUESTION keeps details_question even in edit mode, and
	 * DESCRIPTION_SHOW_MORE has its own edit variant. Other styles use edit_row_2lines_inverted in
	 * edit mode, row_3lines_inverted when the data object line is shown, and row_2lines otherwise.
	 */
	private void initLayoutResId() {
		if (mStyle.equals(DetailsDisplay.EStyle.DESCRIPTION_SHOW_MORE)) {
			mLayoutResId = mIsEditMode ? R.layout.edit_description : R.layout.description_show_more;
		} else if (mStyle.equals(DetailsDisplay.EStyle.QUESTION)) {
			mLayoutResId = R.layout.details_question;
		}
		else if (mIsEditMode) {
			mLayoutResId = (R.layout.edit_row_2lines_inverted);
		} else if (mShowDataObj) {
			mLayoutResId = (R.layout.row_3lines_inverted);
		} else {
			mLayoutResId = (R.layout.row_2lines);
		}
	}

	/**
	 * Every row uses the same layout regardless of the cursor row.
	 */
	@Override
	protected int getLayoutResId(final Cursor cursor) {
		return mLayoutResId;
	}


	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		View v;
		// Feedback rows are built in code rather than inflated, so the view holder is populated
		// here so that getViewHolder works in bindView.
		if (mStyle.equals(DetailsDisplay.EStyle.FEEDBACK)) {
			v = new FeedbackViewGroup(mActivity, mSideMargin);
			populateViewHolder(v);
		} else {
			v = super.newView(context, cursor, parent);
		}
		return v;
	}


	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {

		// The inherited binding runs first, and the style-specific population below writes over
		// the shared row views.
		super.bindView(view, context, cursor);

		LinearLayout headerLayout = null;
    ViewHolder viewHolder = getViewHolder(view);
    if(viewHolder != null) {
      headerLayout = (LinearLayout) viewHolder.getView(R.id.header_layout);
      if (headerLayout != null) {

        // Rows are recycled, so a header added for an earlier position is removed before deciding
        // whether this position needs one.
        headerLayout.removeAllViews();

        // Add section header
        if (cursor.getPosition() <= 0 && !TextUtils.isEmpty(mHeader) && mShowHeader) {

          // Example: with header "Links" and three rows, only the row at position 0 gets a section
          // header reading "LINKS".
          ViewUtil.MakeSectionHeaderItem makeHeader = ViewUtil.MakeSectionHeaderItem
              .with(context, mHeader.toUpperCase())
              .sidePadding(mSideMargin);


          // The details_ prefix selects the details-themed variant of the header styling.
          if(mUseDetailsTheme) makeHeader.prefix("details_");
          headerLayout.addView(makeHeader.getView());
          populateVisibleView(headerLayout, true);
        }
      }
    }

		// Column order read here is value, name, subtitle, more value, picture URL, semantics and
		// serial; column 0 is not read.
		final String value = cursor.getString(1);
		String name = cursor.getString(2);
		final String subtitle = cursor.getString(3);
		final String valueMore = cursor.getString(4);
		final String picUrl = cursor.getString(5);
		final String semantics = cursor.getString(6);
		final long serial = cursor.getLong(7);

		if (mStyle.equals(DetailsDisplay.EStyle.DESCRIPTION_SHOW_MORE)) {
			// An empty description outside edit mode collapses the row. The header is cleared and
			// the content height is set to 0, so nothing of the row stays visible.
			if (TextUtils.isEmpty(value) && !mIsEditMode) {

				if (headerLayout != null) {
					headerLayout.removeAllViews();
				}

				getViewHolder(view).getView(R.id.content_layout).getLayoutParams().height = 0;

			} else if (mIsEditMode) {

				// In edit mode the raw value goes into the editable description field, which
				// getTitleTV then exposes.
				mTitleTV = (TextView) view.findViewById(R.id.descriptionText);
				mTitleTV.setText(value);

			} else {

				ViewUtil.populateDescriptionShowMoreView(view, value);
				Drawable selector = Theme.getDrawableSelector(context,
						R.drawable.details_row_bg);
				// The selector background gives the row the details row look with state-dependent
				// drawing.
				Reflect.setViewBackgroundDrawable(getContentLayout(view), selector);

			}
		} else if (mStyle.equals(DetailsDisplay.EStyle.DOCUMENTS)) {
			// The value is the document key, and the serial identifies the event the document
			// belongs to.
			populateDocument(view, value, serial);
		} else if (mStyle.equals(DetailsDisplay.EStyle.FEEDBACK)) {
			populateFeedback(view, value);
		} else if (mStyle.equals(DetailsDisplay.EStyle.QUESTION)) {
			populateQuestion(view, value);
		} else {

			// Title fallback chain outside edit mode: cursor name, then options title_txt, then a
			// label from semantics, then the value. Example: an empty name with options holding
			// title_txt "Tickets" shows "Tickets". optString returns an empty string for a missing
			// key, so the chain continues.
			if (TextUtils.isEmpty(name) && mOptions != null && !mIsEditMode) {
				name = mOptions.optString("title_txt");
			}

			// No name found try using the semantics key to find a name
			if (TextUtils.isEmpty(name) && !mIsEditMode) {
				// getTitleFromSemantics returns null for styles it has no label for, which leaves
				// the value fallback below.
				name = getTitleFromSemantics(semantics);
			}

			// Default to the value
			if (TextUtils.isEmpty(name)) {
				name = value;
			}

			// In edit mode the row is filled even with an empty name, so the editable field is
			// always set up.
			if (!TextUtils.isEmpty(name) || mIsEditMode) {
				mTitleTV = ((TextView) view.findViewById(R.id.title));
				mTitleTV.setText(name);

				final TextView subtitleTV = ((TextView) view.findViewById(R.id.subtitle));

				// Access the option to fill the subtitle
				String subtitleStr = subtitle;

				// The options subtitle_txt is used only when the cursor subtitle is empty, and the
				// subtitle view is hidden when both are empty.
				if (TextUtils.isEmpty(subtitleStr) && mOptions != null) {
					subtitleStr = mOptions.optString("subtitle_txt");
				}

				if (!TextUtils.isEmpty(subtitleStr)) {
					ViewUtil.setDescriptionText(subtitleStr, subtitleTV);
					subtitleTV.setVisibility(View.VISIBLE);
				} else {
					subtitleTV.setVisibility(View.GONE);
				}

				ImageView thumbIV = ((ImageView) view.findViewById(R.id.thumbnail));

				// Try to use a custom icon found in the options
				Drawable drawable = null;
				// A theme drawable named by thumb-android overrides the style icon, and the style
				// icon is used when the theme lookup gives null.
				if (mOptions != null && mOptions.has("thumb-android")) {
					final String iconRes = mOptions.optString("thumb-android");
					drawable = Theme.getDrawable(context, iconRes, true);
				}

				if (drawable == null) {
					drawable = getIconDrawable(context);
				}

				// The thumbnail is hidden only when there is neither an icon nor a picture URL.
				// Otherwise the URL is loaded with the icon as placeholder; for example, an
				// ACTION_EMAIL row without a picture shows the gray email icon.
				if (drawable == null && TextUtils.isEmpty(picUrl))
					thumbIV.setVisibility(View.GONE);
				else {// Try to use an image
					ImageUtil.PopulateImageView.with(context, thumbIV, picUrl).placeholder(
							drawable).run();
				}

				// If more is empty use the value for link
				String link = TextUtils.isEmpty(valueMore) ? value : valueMore;

				setOnClickListener(view, context, link, name);

				// Edit mode use optional placeholder / default value
				if (mOptions != null && mIsEditMode && mTitleTV != null) {

					if (mOptions.has("placeholder")) {
						mTitleTV.setHint(mOptions.optString("placeholder"));
					}

					if (mOptions.has("default_value")) {
						// The default value is inserted only when the field gains focus while
						// empty, so text the user already typed is kept.
						mTitleTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View view, boolean gainFocus) {
								if (gainFocus && TextUtils.isEmpty(((TextView) view).getText())) {
									((TextView) view).setText(mOptions.optString("default_value"));
								}
							}
						});
					}
				}

				// subtitle2 is set only when semantics is "e", showing the Event's name in upper
				// case; otherwise it keeps whatever the layout or a previous bind left.
				if (mShowDataObj) {
					final TextView subTitle2TV = ((TextView) view.findViewById(R.id.subtitle2));

					DataObject dataObj = null;

					// TODO use generics in the DataObject
					if (semantics.equals("e")) {
						dataObj = new Event(serial);
					} else if (semantics.equals("e")) {
						dataObj = new Index(serial);
					}

					if (dataObj != null) {
						subTitle2TV.setText(dataObj.name().toUpperCase());
						subTitle2TV.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Builds a settings key from the semantics prefix and the style's action. Example: semantics
	 * "v" with ACTION_PHONE reads "SEMANTICS_detail_venue_action_call" with R.string.Call given
	 * alongside it. Unrecognised semantics keep the "event" prefix, and the Flickr styles ignore
	 * the prefix entirely.
	 */
	private String getTitleFromSemantics(final String semantics) {
		String semanticsPrefix = "event";
		if (semantics.equals("e"))
			semanticsPrefix = "event";
		else if (semantics.equals("et"))
			semanticsPrefix = "event_type";
		else if (semantics.equals("v"))
			semanticsPrefix = "venue";
		else if (semantics.equals("a"))
			semanticsPrefix = "attendees.attendee";

		String value;
		// Map the different types of actions to a semantics title key
		if (mStyle.equals(DetailsDisplay.EStyle.ACTION_FACEBOOK)) {
			value = Settings.getString("SEMANTICS_detail_" + semanticsPrefix
					+ "_action_view_facebook", R.string.visit_facebook_page);

		} else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_TWITTER)) {
			value = Settings.getString("SEMANTICS_detail_" + semanticsPrefix
					+ "_action_view_twitter", R.string.visit_twitter);

		} else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_LINKEDIN)) {
			value = Settings.getString("SEMANTICS_detail_" + semanticsPrefix
					+ "_action_view_linkedin", R.string.visit_linkedin);

		} else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_EMAIL)) {
			value = Settings.getString("SEMANTICS_detail_" + semanticsPrefix
					+ "_action_exchange_email", R.string.email);

		} else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_PHONE)) {

			value = Settings.getString("SEMANTICS_detail_" + semanticsPrefix
					+ "_action_call", R.string.Call);

		} else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_WEB) || mStyle.equals(DetailsDisplay.EStyle.LINK_REPLACE)) {

			value = Settings.getString("SEMANTICS_detail_" + semanticsPrefix
					+ "_action_visit_website", R.string.visit_website);

		} else if (mStyle.equals(DetailsDisplay.EStyle.MUSIC)) {

			value = Settings.getString("SEMANTICS_detail_" + semanticsPrefix
					+ "_action_play_music", R.string.Listen);

		} else if (mStyle.equals(DetailsDisplay.EStyle.GOOGLE_PLAY)) {

			value = Settings.getString("SEMANTICS_detail_" + semanticsPrefix
					+ "_action_google_play", R.string.eventdetail_action_google_play);

		} else if (mStyle.equals(DetailsDisplay.EStyle.VIDEO)) {

			value = Settings.getString("SEMANTICS_detail_" + semanticsPrefix
					+ "_action_watch_video", R.string.Play_Video);

		} else if (mStyle.equals(DetailsDisplay.EStyle.FLICKR_GROUP) || mStyle.equals(DetailsDisplay.EStyle.FLICKR_SET)) {
			value = Settings.getString("SEMANTICS_flickr_title", R.string
					.view_flickr);

		} else {
			value = null;
		}
		return value;
	}

	/**
	 * Set the click listener
	 */
	private void setOnClickListener(final View view, final Context context, final String link, final String name) {

		// Add a click listener on the whole row for simple actions
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				// The link and name are captured at bind time. An empty link makes the tap do
				// nothing, not even analytics.
				if (!TextUtils.isEmpty(link)) {

					AnalyticsUtils.getInstance(mContext).trackEvent(mGAPageUri, "Clicked", name, 0);

					if (mStyle.equals(DetailsDisplay.EStyle.ACTION_EMAIL)) {
						// Make sure the "mailto:" is in the mail address
						final String mailTo = link.startsWith("mailto:") ? link : "mailto:" + link;
						Util.email(context, mailTo);
					} else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_PHONE)) {
						Util.dial_intent(context, link, null);
					} else if (mStyle.equals(DetailsDisplay.EStyle.VIDEO)) {
						EventObj.quickPlayVideo(mFragment.getActivity(), link);
					} else if (mStyle.equals(DetailsDisplay.EStyle.MUSIC)) {
						EventObj.playMusicLink(context, link);
					} else if (mStyle.equals(DetailsDisplay.EStyle.GOOGLE_PLAY)) {
						EventObj.playGooglePlayLink(context, link);
					} else if (mStyle.equals(DetailsDisplay.EStyle.FLICKR_GROUP)) {
						// The Flickr preview class is resolved from its name at run time. Groups
						// and sets share the activity and differ only in the extra key that
						// carries the link.
						Intent intent = new Intent(mContext, Util.getClassFromString("com" +
								".selbero.flickr.view.FlickrPreview_Activity"));
						intent.putExtra("EXTRA_INTENT_GROUP_ID", link);
						mContext.startActivity(intent);

					} else if (mStyle.equals(DetailsDisplay.EStyle.FLICKR_SET)) {

						Intent intent = new Intent(mContext, Util.getClassFromString("com" +
								".selbero.flickr.view.FlickrPreview_Activity"));
						intent.putExtra("EXTRA_INTENT_SET_ID", link);
						mContext.startActivity(intent);

					}
					// Open deep link
					else if (mStyle.equals(DetailsDisplay.EStyle.DEEP_LINK) || mStyle.equals(DetailsDisplay.EStyle.DEEP_LINK_FIX)) {

						try {
							Intent newsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
							// NEW_TASK is added because the start goes through the passed context,
							// which may not be an activity.
							newsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(newsIntent);
						} catch (ActivityNotFoundException e) {
							// Take user to the market if we have a package name.
							if (mOptions != null) {
								try {
									// Open the market to install /
									// update the app.
									Util.openInMarket(context, mOptions.getString("android_package_name"));
								} catch (JSONException e1) {
									Logger.e(context, TAG,
											"Error when reading the package name for the deeplink: "
													+ link + " in the options: " + mOptions, e);
								}
							}
						}
					} else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_WEB)
							|| mStyle.equals(DetailsDisplay.EStyle.LINK_REPLACE)
							|| mStyle.equals(DetailsDisplay.EStyle.ACTION_TWITTER)
							|| mStyle.equals(DetailsDisplay.EStyle.ACTION_FACEBOOK)) {

						String url = link;

						// Fill in template place holder
						if (mStyle.equals(DetailsDisplay.EStyle.LINK_REPLACE)) {
							// Template placeholders are filled before the scheme checks, so the
							// finished link is what gets prefixed.
							url = replaceInLink(url, context);
						}

						// A bare Twitter handle gets the mobile Twitter prefix, which already
						// carries a scheme and so skips the next step.
						if (mStyle.equals(DetailsDisplay.EStyle.ACTION_TWITTER) && !url.startsWith("http://") && !url.startsWith("https://")) {
							url = "http://mobile.twitter.com/" + url;
						}

						if (!url.startsWith("http://") && !url.startsWith("https://")) {
							url = "http://" + url;
						}

						final String websiteUrl = url;
						Util.OpenWebSite.with(mFragment.getActivity(), websiteUrl).open();
					}
				}
			}
		});
	}

	/**
	 * Replace any place holder in the given link
	 */
	private String replaceInLink(final String linkP, final Context context) {

		String link = linkP;

		// Replace client token ( hard coded list for now )
		link = link.replace("{:client_auth_token:}", PrefsGlobal.getInstance(context).get(
				"external_token", ""));
		link = link.replace("{:client_auth_user_id:}", PrefsGlobal.getInstance(context).get(
				"external_user_id", ""));

		// Replace by the value found in a data object
		if (mDataObject != null) {

			Map<String,String> trimValues = null;

			// Strip part when formatting the values
			if(mOptions!=null && mOptions.has("trim")){
				trimValues = Util.jsonObjectToMapOfStrings(mOptions.optJSONObject("trim"));
			}

			link = mDataObject.formatObjectValues(context, link, trimValues);
		}

		return link;
	}

	/**
	 * Returns null for styles without an action icon, such as DOCUMENTS or plain rows, which
	 * leaves the thumbnail hidden unless a picture URL exists.
	 */
	private Drawable getIconDrawable(final Context context) {
		Drawable drawable = null;

		if (mStyle.equals(DetailsDisplay.EStyle.VIDEO) || mStyle.equals(DetailsDisplay.EStyle.MUSIC)
				|| mStyle.equals(DetailsDisplay.EStyle.GOOGLE_PLAY)) {
			drawable = Theme.DrawableBuilder.with(context).res(R.drawable.play_gray).build();

		} else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_EMAIL)) {
			drawable = Theme.DrawableBuilder.with(context).res(R.drawable.email_gray).build();

		} else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_PHONE)) {
			drawable = Theme.DrawableBuilder.with(context).res(R.drawable.phone_gray).build();

		} else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_FACEBOOK)) {
			drawable = Theme.DrawableBuilder.with(context).res(R.drawable.facebook_gray).build();

		} else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_TWITTER)) {
			drawable = Theme.DrawableBuilder.with(context).res(R.drawable.twitter_gray).build();

		} else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_LINKEDIN)) {
			drawable = Theme.DrawableBuilder.with(context).res(R.drawable.linked_in_gray).build();

		} else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_WEB) || mStyle.equals(DetailsDisplay.EStyle.LINK_REPLACE)) {
			drawable = Theme.DrawableBuilder.with(context).res(R.drawable.globe_gray).build();

		} else if (mStyle.equals(DetailsDisplay.EStyle.DEEP_LINK) || mStyle.equals(DetailsDisplay.EStyle.DEEP_LINK_FIX)) {
			// The deep link icon is looked up by the theme name "deeplink", with share_gray as its
			// resource.
			drawable = Theme.DrawableBuilder.with(context).name("deeplink").res(R.drawable.share_gray).build();

		} else if (mStyle.equals(DetailsDisplay.EStyle.FLICKR_GROUP) || mStyle.equals(DetailsDisplay.EStyle.FLICKR_SET)) {

			drawable = Theme.DrawableBuilder.with(context).res(R.drawable.flickr_gray).build();
		}
		return drawable;
	}

	@Override
	public int getCount() {
		// A single placeholder row is reported when the no-document message applies, because the
		// cursor itself has no rows then.
		return displayNoDocument() ? 1 : super.getCount();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View view;

		// The placeholder view is built fresh on every call, ignoring convertView. Its header is
		// added without checking mShowHeader or the position.
		if (displayNoDocument()) {
			view = newView(mContext, getCursor(), parent);
			LinearLayout headerLayout = (LinearLayout) getViewHolder(view).getView(R.id
					.header_layout);

			headerLayout.addView(ViewUtil.MakeSectionHeaderItem.with(mContext, mHeader
					.toUpperCase()).sidePadding(mSideMargin).getView());

			populateVisibleView(headerLayout, true);
			populateNoDocumentAvailable(view);

		} else {
			view = super.getView(position, convertView, parent);
		}
		return view;
	}

	private boolean displayNoDocument() {
		// All four conditions must hold: DOCUMENTS style, a cursor, zero cursor rows, and the
		// CONFIG_document_show_no_doc setting, which defaults to false.
		return mStyle.equals(DetailsDisplay.EStyle.DOCUMENTS) && getCursor() != null
				&& super.getCount() == 0
				&& Settings.getBoolean("CONFIG_document_show_no_doc", false);
	}

	private void populateNoDocumentAvailable(final View view) {
		// Set the title
		ViewUtil.setTvTextRes(
				(TextView) view.findViewById(R.id.title),
				R.string.eventdetail_doc_unavailable, mContext);

		// Hide subtitle
		view.findViewById(R.id.subtitle).setVisibility(View.GONE);

		// Hide download icon
		view.findViewById(R.id.thumbnail).setVisibility(View.GONE);

		// Remove any click listener set
		view.setOnClickListener(null);

		// setOnClickListener marks a view clickable even when given null, so clickability is
		// turned off afterwards to keep the placeholder inert.
		view.setClickable(false);
	}

	/**
	 * Populate the document
	 */
	private void populateDocument(final View view, final String value, final long serial) {

		// Get the document associated with the value
		final Doc doc = GetDocumentsRequest.getDoc(value);

		// A value that maps to no known document shows the unavailable message instead of a
		// download row.
		if (doc == null) {
			populateNoDocumentAvailable(view);
		} else {

			// Set the title
			((TextView) view.findViewById(R.id.title)).setText(doc.getName());

			// Set the subtitle / file size
			final String fileSize = doc.getSize();
			if (!TextUtils.isEmpty(fileSize)) {
				((TextView) view.findViewById(R.id.subtitle)).setText(fileSize);
				view.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.subtitle).setVisibility(View.GONE);
			}

			// Set the download icon
			view.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);

			// The cached file is looked up by the original serial of the event together with the
			// original code of the current pid, so the icon shows whether this document was
			// downloaded before.
			final String eventOriginalPid = Event.getOriginalSerial_from_serial(serial);

			// Check if the file has already been downloaded
			if (GetDocumentsRequest.exists(mContext,
					CachePidTable.getInstance(mContext).getOriginalCodeFromPid(Model.getPid
							(mContext)), eventOriginalPid, doc)) {
				((ImageView) view.findViewById(R.id.thumbnail))
						.setImageResource(R.drawable.ic_download_completed);
			} else {
				((ImageView) view.findViewById(R.id.thumbnail))
						.setImageResource(R.drawable.ic_download);
			}

			// Add a click listener on the whole row to download the file
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					// Do not allow multiple click while loading
					v.setClickable(false);

					// Overriding onSearchRequested keeps the search key from interrupting the
					// non-cancelable dialog.
					final ProgressDialog progressDlg = new ProgressDialog(mContext) {
						public boolean onSearchRequested() {
							return false;
						}
					};
					progressDlg.setTitle(R.string.eventdetail_doc_loading);
					progressDlg.setCancelable(false);
					progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDlg.show();

					// Start downloading the file
					GetDocumentsRequest.run(DataExtensionAdapter.this.mActivity,
							CachePidTable.getInstance(DataExtensionAdapter.this.mContext)
									.getOriginalCodeFromPid(Model.getPid(mContext)),
							eventOriginalPid,
							doc, new FileCache.Listener() {
								@Override
								public void resourceLoaded(final String url,
										final File fileCopied, final String errorMessage,
										final boolean fromMemCache) {

									// Make sure we are still connected to an
									// activity
									if (DataExtensionAdapter.this.mContext != null) {
										// Download callbacks are posted to the UI thread because
										// they touch the dialog and row views.
										Util.runOnUiThread(mActivity, new Runnable() {
											@Override
											public void run() {

												// Dismiss the progress dialog
												progressDlg.dismiss();

												v.setClickable(true);

												// Open the document in a viewer
												if (fileCopied != null) {

													// Log an event when opening
													// the PDF
													AnalyticsUtils.getInstance(mContext)
															.trackEvent(mGAPageUri, "Open Doc",
																	doc.getName(), 0);

													Util.openPdf(mContext, fileCopied);

													// Change the icon to the
													// completed one
													((ImageView) v.findViewById(R.id.thumbnail))
															.setImageResource(R.drawable
																	.ic_download_completed);
												} else {
													// A null file means the download failed, and the
													// error message is handed to the request for
													// display.
													GetDocumentsRequest.onResourceLoadError(
															mActivity, errorMessage);
												}
											}
										});
									}

								}
							}, new OnProgressListener() {

								@Override
								public void onProgressChange(final long downlaodedSize, final long
										totalSize) {
									Util.runOnUiThread(mActivity, new Runnable() {
										@Override
										public void run() {
											// Update progress dialog
											progressDlg.setMax(100);
											// The percentage is computed in long before the int
											// cast, so large files do not overflow; for example,
											// 512 of 2048 bytes gives 25.
											progressDlg
													.setProgress((int) ((downlaodedSize * 100)
															/ totalSize));
										}
									});
								}
							});
				}
			});
		}
	}

	/* Getters */

	public String getKey() {
		return mKey;
	}

	/**
	 * Null until a description-edit or generic row has been bound.
	 */
	public TextView getTitleTV() {
		return mTitleTV;
	}

	public String getHeader() {
		return mHeader;
	}

	/**
	 * Affects only rows bound after the call.
	 */
	public void setShowHeader(final boolean showHeader) {
		mShowHeader = showHeader;
	}

	// Edit mode covers widgets such as description, text, number, etc.
	public void switchToEditMode() {
		// The layout must be chosen again because the constructor chose it while edit mode was
		// off; views already created keep their old layout.
		mIsEditMode = true;
		initLayoutResId();
	}

	/* Feedback */

	private void populateFeedback(final View view, final String value) {

		final FeedbackViewGroup feedbackViewGroup = (FeedbackViewGroup) view;

		// The value must hold a decimal integer, since Integer.valueOf throws
		// NumberFormatException otherwise.
		feedbackViewGroup.initDataSet(mDataObject, Integer.valueOf(value));
	}

	/* Questions */

	private void populateQuestion(final View view, final String value) {

		mRadioGroup = (RadioGroup) view.findViewById(R.id.answers_radio_group);

		try {
			// Set the title
			final TextView titleTV = (TextView) view.findViewById(R.id.title);
			// Missing title_txt or answers throws JSONException, which is caught and only logged
			// below.
			final String title = mOptions.getString("title_txt");
			titleTV.setText(title);

			// Add a radio button for each answer
			final JSONArray answers = mOptions.getJSONArray("answers");

			// Previous answser
			final Integer questionValue = !TextUtils.isEmpty(value) ? Integer.parseInt(value) : null;

			// TODO: change the way margin are set using a theme
			int dpMargin = Util.dpToPixel(mContext, 10);

			final RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams
					.MATCH_PARENT,
					RadioGroup.LayoutParams.WRAP_CONTENT);
			// Each answer gets 10 dp margins on the left, top and right and none at the bottom.
			lp.setMargins(dpMargin, dpMargin, dpMargin, 0);

			// Rows are recycled, so answers from an earlier bind are cleared first.
			mRadioGroup.clearCheck();
			mRadioGroup.removeAllViews();

			for (int i = 0; i < answers.length(); i++) {

				final String answer = answers.getString(i);

				// Use a specific theme for the radio button when the dark theme is on
				final Context newCtx = mIsDarkTheme ? new ContextThemeWrapper(mContext,
						R.style.Theme_AzimovTheme) : mContext;
				final AzimovRadioButton rb = new AzimovRadioButton(newCtx);

				// Button ids equal answer positions, so the group's checked id is the chosen
				// answer's index, the same form as the stored value.
				rb.setId(i);
				rb.setText(answer);
				// Answers can be changed only in edit mode; otherwise they are display only.
				rb.setEnabled(mIsEditMode);
				DynamicDetails_F.setTitleTextColor(rb, mContext);

				mRadioGroup.addView(rb, lp);

				// Example: a stored value of "2" checks the third answer, and an empty value
				// leaves every answer unchecked.
				if (questionValue != null && questionValue == i) {
					rb.setChecked(true);

					// Outside edit mode mark the selected answer with a checkmark
					if (!mIsEditMode) {
						// The checkmark replaces the radio indicator so the read-only chosen
						// answer stands out.
						rb.setButtonDrawable(Theme.DrawableBuilder.with(mContext).res(R.drawable
								.checkmark_regular).build());
					}
				}
			}
		} catch (JSONException e) {
			Logger.e(TAG, "Error while parsing a question JSON options", e);
		}
	}

	/**
	 * Get the current radio group
	 */
	public RadioGroup getRadioGroup() {
		// Returns the group of the most recently bound question row, or null before one is bound.
		return mRadioGroup;
	}
}
