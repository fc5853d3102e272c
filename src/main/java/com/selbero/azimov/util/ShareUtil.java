/*
 * Builds share menus, share messages and share rows for the app's detail screens, and sends shares
 * through Twitter, Facebook, LinkedIn, email, SMS and GroupMe. getShareItemsAndIcons filters a
 * resource list of targets against auth keys and CONFIG_share_* settings. Message text comes from
 * string resources and Settings values, with {:key:} placeholders filled by formatSettingsValues,
 * formatValuePairs or DataObject formatting. makeShareView inflates one clickable row per share
 * style, and its click listener calls the matching send method, then records an analytics event
 * and a tag. All methods are static and keep no state of their own.
 */
package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.Twitter_Activity_Fragment;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.services.LinkedIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for share elements across platforms.
 */
@Deprecated
public class ShareUtil {

	/**
	 * Holds one share target: its display label and the drawable resource id looked up for its
	 * icon name.
	 */
	public static class ShareItem {
		public String label;
		public int iconResId;

		public ShareItem(String label, int iconResId) {
			this.label = label;
			this.iconResId = iconResId;
		}
	}

	/**
	 * Returns the enabled targets from R.array.share_items in resource order, each paired with the
	 * icon named at the same index of R.array.share_item_icons, so both arrays must keep the same
	 * length and order.
	 */
	public static ShareItem[] getShareItemsAndIcons(Context context) {
		String[] shareItems = context.getResources().getStringArray(
				R.array.share_items);

		String[] shareItemIcons = context.getResources().getStringArray(
				R.array.share_item_icons);

		// Set in a first pass so the second pass can drop Twitter or Facebook when either its key
		// or its secret setting is empty or missing, whatever its CONFIG flag says.
		boolean disableTwitter = false;
		boolean disableFacebook = false;
		for (String item : shareItems) {
			if (item.equals(context.getString(R.string.Twitter))) {
				if ((TextUtils.isEmpty(Settings.getString(
						"AUTH_twitter_key", null)))
						|| (TextUtils.isEmpty(Settings.getString(
								"AUTH_twitter_secret", null)))) {
					disableTwitter = true;
				}
			}

			if (item.equals(context.getString(R.string.Facebook))) {
				if ((TextUtils.isEmpty(Settings.getString(
						"AUTH_facebook_key", null)))
						|| (TextUtils.isEmpty(Settings.getString(
								"AUTH_facebook_secret", null)))) {
					disableFacebook = true;
				}
			}
		}

		// A target is kept only if its CONFIG_share_* flag is true (default false). Twitter and
		// Facebook also need their auth pair, SMS also needs a telephony radio, and a label
		// matching none of these four is always kept.
		List<ShareItem> ret = new ArrayList<ShareItem>();
		for (int i = 0; i < shareItems.length; i++) {
			String item = shareItems[i];
			if ((context.getString(R.string.Twitter).equals(item))
					&& (disableTwitter || (!Settings.getBoolean(
							"CONFIG_share_twitter", false)))) {
				continue;
			} else if ((context.getString(R.string.Facebook).equals(item))
					&& (disableFacebook || (!Settings.getBoolean(
							"CONFIG_share_facebook", false)))) {
				continue;
			} else if ((context.getString(R.string.email).equals(item))
					&& (!Settings.getBoolean("CONFIG_share_email", false))) {
				continue;
			} else if (context.getString(R.string.Sms).equals(item)) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// PHONE_TYPE_NONE means the device has no voice radio, so SMS is hidden even when
				// CONFIG_share_sms is on.
				final boolean isTabletNotPhone = (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
				if ((!Settings.getBoolean("CONFIG_share_sms", false))
						|| isTabletNotPhone) {
					continue;
				}
			}

			// Uses index i rather than the position in ret, so the icon name stays paired with its
			// label after earlier items were skipped.
			final int iconResId = Reflect.getResourceId(context, "drawable",
					shareItemIcons[i]);
			ret.add(new ShareItem(shareItems[i], iconResId));
		}

		return ret.toArray(new ShareItem[ret.size()]);
	}

	/**
	 * Applies the same filtering as getShareItemsAndIcons and keeps only the labels, in the same
	 * order; the array is empty when every target is disabled.
	 */
	public static String[] getShareItems(Context context) {
		ShareItem[] items = getShareItemsAndIcons(context);
		int count = items.length;
		String[] ret = new String[count];
		for (int i = 0; i < count; ++i) {
			ret[i] = items[i].label;
		}
		return ret;
	}

	/**
	 * Fills check_out_x_event_at_y with the label and the info_event_name setting, then appends a
	 * space and the download text; when that text is empty, the result ends in a trailing space.
	 */
	public static String checkOutXatFestivalGetFreeApp(Context context,
			String label) {
		return context.getString(R.string.check_out_x_event_at_y, label,
				Settings.getString("info_event_name"))
				+ " "
				+ getAppDownloadString(context);
	}

	public static String checkOutXatFestivalGetFreeAppTwitter(Context context,
			String label) {
		String tweetEventName = context.getString(R.string.Twitter_eventname);
		String evetName = "";
		// A non-empty Twitter_eventname resource takes precedence over the info_event_name
		// setting, so tweets can carry a different event name from other shares.
		if (tweetEventName.length() > 0) {
			evetName = tweetEventName;
		} else {
			evetName = Settings.getString("info_event_name");
		}

		return context.getString(R.string.check_out_x_event_at_y, label,
				evetName)
				+ " " + getAppDownloadString(context);
	}

	/**
	 * Joins server_root, the literal "app/" and the pid for Model.CONTEXT; the context argument
	 * only supplies the resource. For example, root R and pid P give R + "app/" + P.
	 */
	public static String getAppDownloadLink(Context context) {
		return context.getString(R.string.server_root) + "app/"
				+ Model.getPid(Model.CONTEXT);
	}

	public static String getAppDownloadString(Context context) {
		String appdownload = context.getString(R.string.app_download_url_string_x);
		// The unformatted resource is read only to test whether it is blank; an empty resource
		// turns off the download text everywhere by returning "".
		if(appdownload.length() > 0)
		{
			return context.getString(R.string.app_download_url_string_x, getAppDownloadLink(context));
		}
		return "";
	}


	public static void shareIndexViaSms(Activity activity, String label) {
		String value = ShareUtil.checkOutXatFestivalGetFreeApp(activity, label);
		Util.sendSms(activity, null, value);
	}

	/**
	 * Resolves the GroupMe activity class by name at run time and passes the message in the
	 * DEFAULT_MESSAGE extra.
	 */
	public static void shareViaGroupMe(Activity activity, String value) {
		Intent intent = new Intent(activity, Util.getClassFromString("com.selbero.groupmexomo.activity.XomoGroupMe_Activity"));
		intent.putExtra("com.selbero.groupmexomo.extra.DEFAULT_MESSAGE", value);
		activity.startActivity(intent);
	}
	
	public static void shareIndexViaGroupMe(Activity activity, String label) {
		String value = ShareUtil.checkOutXatFestivalGetFreeApp(activity, label);
		shareViaGroupMe(activity, value);
	}

	public static void shareViaTwitter(FragmentActivity activity, String message) {
		shareViaTwitter(activity, message, null);
	}

	public static void shareViaTwitter(FragmentActivity activity, String message,
			String imagePath) {
		Twitter_Activity_Fragment f= new Twitter_Activity_Fragment();
		Bundle args = new Bundle();
		
		// twitter_start_string is prepended with no separator, so any space must be part of the
		// resource. The message and the optional image path reach the Twitter fragment as
		// arguments before Navigation_Activity shows it.
		String twitterString = activity.getString(R.string.twitter_start_string);
		args.putString("EXTRA_INTENT_MESSAGE", twitterString + message);
		args.putString("EXTRA_INTENT_IMAGE_PATH", imagePath);
		f.setArguments(args);
		Navigation_Activity.addFragment(activity, f);
	}

	public static void shareViaEmail(Context context, String subject, String body) {
		shareViaEmail(context, subject, body, null);
	}

	/**
	 * Delegates to Util.email with null in the second position and a title made of the Share
	 * string plus "..."; the attachment may be null.
	 */
	public static void shareViaEmail(Context context, String subject,
			String body, File attachment) {
		Util.email(context, null, subject, body, attachment,
				context.getString(R.string.Share) + "...");
	}

	public static void shareViaSms(Activity activity, String message) {
		Util.sendSms(activity, null, message);
	}

	public static void shareIndexViaTwitter(FragmentActivity activity, String label) {
		String message = checkOutXatFestivalGetFreeAppTwitter(activity, label);
		shareViaTwitter(activity, message, null);
	}

	/**
	 * Subject and body use the same check-out sentence; the body adds two newlines and the
	 * download text, where the SMS and GroupMe text uses a single space.
	 */
	public static void shareIndexViaEmail(Context context, String label) {
		String subject = context.getString(R.string.check_out_x_event_at_y,
				label, Settings.getString("info_event_name"));

		String body = context.getString(R.string.check_out_x_event_at_y, label,
				Settings.getString("info_event_name"))
				+ "\n\n" + getAppDownloadString(context);
		Util.email(context, null, subject, body, null,
				context.getString(R.string.Share) + "...");
	}

	/**
	 * Builds a sharing string via a setting string and a data object.
	 * 
	 * @param context
	 * @param key
	 * @param obj
	 * @return
	 */
	public static String buildShareString(Context context, String key,
			DataObject obj) {

		// get the settings string
		String ret = Settings.getString(key, null);

		// no setting means empty string
		if (ret == null) {
			// A missing setting yields an empty string, so callers never receive null.
			return "";
		}

		// perform the object semantic substitution
		ret = DataObject.formatObjectValues(context, ret, obj, null);

		// perform the settings substitution
		ret = formatSettingsValues(ret);

		// cleanup any remaining broken URLs
		Pattern pattern = Pattern.compile("http\\S*\\{:(\\w+\\.?\\w*):\\}");
		// Removes any run that starts with "http" and still ends in an unfilled {:name:} or
		// {:a.b:} token. For example, "read http/{:id:} now" becomes "read  now". Each found run
		// is removed everywhere through String.replace.
		Matcher matcher = pattern.matcher(ret);
		while (matcher.find()) {
			String toMatch = matcher.group();
			ret = ret.replace(toMatch, "");
		}

		return ret;

	}

	/**
	 * Formats a string against any stored string from the Settings table.
	 * 
	 * @param str
	 * @return
	 */
	public static String formatSettingsValues(String str) {

		// Null input becomes "". Tokens are {:word:} with letters, digits or underscores only;
		// each is looked up with Settings.getString, and a token whose setting is empty stays in
		// the text unchanged.
		if (str != null) {
			Pattern settingsPattern = Pattern
					.compile("\\{:([\\w]+):\\}");
			Matcher m = settingsPattern.matcher(str);
			// The matcher scans the original string while str is rebuilt. String.replace swaps
			// every copy of a token at once, so a repeated token is found again but changes
			// nothing more.
			while (m.find()) {
				String toMatch = m.group();
				String key = toMatch.replace("{:", "");
				key = key.replace(":}", "");
				String value = Settings.getString(key);
				if (!TextUtils.isEmpty(value)) {
					str = str.replace(toMatch, value);
				}
			}
		} else {
			str = "";
		}

		return str;
	}

	/**
	 * Uses the same token scan as formatSettingsValues, but takes values from the map, and a key
	 * missing from the map removes the token instead of leaving it. For example, "Hi {:n:}{:x:}"
	 * with n=1 gives "Hi 1".
	 */
	public static String formatValuePairs(String str,
			Map<String, String> valuePairs) {

		if (str != null) {
			Pattern settingsPattern = Pattern
					.compile("\\{:([\\w]+):\\}");
			Matcher m = settingsPattern.matcher(str);
			while (m.find()) {
				String toMatch = m.group();
				String key = toMatch.replace("{:", "");
				key = key.replace(":}", "");
				String value = valuePairs.get(key);
				if (value == null) {
					value = "";
				}
				str = str.replace(toMatch, value);
			}
		} else {
			str = "";
		}

		return str;
	}

	/**
	 * Given a message string and a hash of values, replace any
	 * {:key:} occurrence values in message with values from the map.
	 * 
	 * @param message - The string to format.
	 * @param hShareElements - The hashmap of elements to replace.
	 * @return message - The formatted string.
	 */
	public static String formatMessage(String message, Map<String, String> hShareElements) {
		// Map values are applied first. Because that pass blanks every unknown token, the settings
		// pass can only fill tokens that arrived inside map values.
		String formattedValue = ShareUtil.formatValuePairs(message,hShareElements);
		
		formattedValue = ShareUtil.formatSettingsValues(formattedValue);

		return formattedValue;
	}

	/**
	 * Inflates row_2lines as one share row for the given style: side margins on the content and
	 * divider, an optional section header, a title and subtitle from Settings, a fixed icon per
	 * style, and a click handler that performs the share.
	 */
	public static View makeShareView(final FragmentActivity activity,
			String sectionHeader, final DetailsDisplay.IStyle share_style,
			final DataObject mDataObj, final int DETAILS_SIDE_PADDING,
			final String mGaPageUri, Drawable mDetailsRowBackground) {
		View row = View.inflate(activity, R.layout.row_2lines, null);

		final View content = row.findViewById(R.id.content_layout);
		if (mDetailsRowBackground != null) {
			Reflect.setViewBackgroundDrawable(content, mDetailsRowBackground);
		}

		// The casts require that content and divider sit inside LinearLayouts in row_2lines; only
		// the left and right margins are set.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content
				.getLayoutParams();
		lp.setMargins(DETAILS_SIDE_PADDING, 0, DETAILS_SIDE_PADDING, 0);

		lp = (LinearLayout.LayoutParams) row.findViewById(R.id.divider)
				.getLayoutParams();
		lp.setMargins(DETAILS_SIDE_PADDING, 0, DETAILS_SIDE_PADDING, 0);

		LinearLayout lHeaderLayout = (LinearLayout) row
				.findViewById(R.id.header_layout);
		if (!TextUtils.isEmpty(sectionHeader)) {
			View sectionHeaderView = ViewUtil.MakeSectionHeaderItem.with(activity,
					sectionHeader).prefix("details_").sidePadding(
					DETAILS_SIDE_PADDING).getView();
			lHeaderLayout.addView(sectionHeaderView);
		}

		final TextView titleTV = (TextView) row.findViewById(R.id.title);
		// The key is built from the object's table name and the lowercased style. For a table
		// speaker and a style whose string is SHARE_EMAIL, it is
		// SEMANTICS_detail_speaker_share_email_title, and the event key is used when that value is
		// empty.
		String mTitle = Settings.getString("SEMANTICS_detail_"
				+ mDataObj.getTableName() + "_"
				+ share_style.toString().toLowerCase() + "_title");
		if (TextUtils.isEmpty(mTitle)) {
			mTitle = Settings.getString("SEMANTICS_detail_event"
					+ "_" + share_style.toString().toLowerCase() + "_title");
		}
		titleTV.setText(mTitle);

		TextView subtitleTV = (TextView) row.findViewById(R.id.subtitle);
		String mSubtitle = Settings.getString("SEMANTICS_detail_"
				+ mDataObj.getTableName() + "_"
				+ share_style.toString().toLowerCase() + "_subtitle");
		if (TextUtils.isEmpty(mSubtitle)) {
			mSubtitle = Settings.getString("SEMANTICS_detail_event"
					+ "_" + share_style.toString().toLowerCase() + "_subtitle");
		}
		// The subtitle collapses with GONE when neither key has text, so the row shows the title
		// alone.
		if (TextUtils.isEmpty(mSubtitle)) {
			subtitleTV.setVisibility(View.GONE);
		} else {
			subtitleTV.setVisibility(View.VISIBLE);
			subtitleTV.setText(mSubtitle);
		}

		// set icon per share type
		int iconResId = 0;
		// Only the five share styles get an icon; any other style leaves the id at 0.
		if (share_style.equals(DetailsDisplay.EStyle.SHARE_TWITTER)) {
			iconResId = R.drawable.twitter_post;
		} else if (share_style.equals(DetailsDisplay.EStyle.SHARE_FACEBOOK)) {
			iconResId = R.drawable.facebook_post;
		} else if (share_style.equals(DetailsDisplay.EStyle.SHARE_LINKEDIN)) {
			iconResId = R.drawable.linkedin_icon;
		} else if (share_style.equals(DetailsDisplay.EStyle.SHARE_EMAIL)) {
			iconResId = R.drawable.email_icon;
		} else if (share_style.equals(DetailsDisplay.EStyle.SHARE_SMS)) {
			iconResId = R.drawable.sms;
		}
		final ImageView iconIV = (ImageView) row.findViewById(R.id.thumbnail);
		iconIV.setImageResource(iconResId);
		iconIV.setVisibility(View.VISIBLE);

		row.setClickable(true);
		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each style reads its text from the data object when clicked, not when the row is
				// built; Facebook and LinkedIn receive the whole object.
				if (share_style.equals(DetailsDisplay.EStyle.SHARE_TWITTER)) {
					shareViaTwitter(activity, mDataObj.getTwitterMessage(activity));
				} else if (share_style.equals(DetailsDisplay.EStyle.SHARE_FACEBOOK)) {
					FacebookApi.getInstance().shareViaFacebook(activity,
							mDataObj);
				} else if (share_style.equals(DetailsDisplay.EStyle.SHARE_LINKEDIN)) {
					LinkedIn.shareViaLinkedIn(activity, mDataObj);
				} else if (share_style.equals(DetailsDisplay.EStyle.SHARE_EMAIL)) {
					shareViaEmail(activity,
							mDataObj.getEmailSubject(activity), mDataObj
									.getEmailMessage(activity));
				} else if (share_style.equals(DetailsDisplay.EStyle.SHARE_SMS)) {
					shareViaSms(activity, mDataObj.getSmsMessage(activity));

				}

				// Analytics and the tag run after every click, whichever branch matched, if any
				// did.
				AnalyticsUtils.getInstance(activity).trackEvent(mGaPageUri,
						"Share",
						share_style.toString(), 0);

				Elrozo elrozo = Elrozo.getInstance(activity
						.getApplicationContext());
				// Tags are the item name, the class simple name with its first letter uppercased
				// plus " Shared", and the style with its first six characters dropped. For
				// example, a style string SHARE_TWITTER gives "Twitter": charAt(6) is T and the
				// rest is lowercased.
				elrozo.tag(new String[] {
				// add item name
						mDataObj.name(),
						// add item type
						Character.toUpperCase(mDataObj.getClass()
								.getSimpleName().charAt(0))
								+ mDataObj.getClass().getSimpleName()
										.substring(1) + " Shared",
						// add share trigger
						Character.toUpperCase(share_style.toString().charAt(6))
								+ share_style.toString().substring(7)
										.toLowerCase() });
			}
		});
		return row;
	}
}
