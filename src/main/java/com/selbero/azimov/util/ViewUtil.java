/*
 * Builds and styles the views the app's list and detail screens are made of: rows, section
 * headers, separators, detail headers, collapsible descriptions and favorite stars. Colors,
 * drawables and sizes come from Theme lookups that take an optional prefix and suffix. For
 * favorites, configureFavButton calls getFavoriteStatus, which decides whether the star is shown
 * and attaches its click handler. It then calls configureFavButtonUI and getFavoriteIcon, which
 * turn the numeric status into a drawable; between clicks the status is kept in the button's
 * tag_favorite_status tag. When a star is in a registration state, a click goes to
 * showRegisterSessionDialog instead, which may check free seats, registers or cancels, and posts
 * bus events. MakeRowItem and MakeSectionHeaderItem are builders that collect options and hand
 * them to the private factory methods; the other helpers show Crouton messages and progress
 * dialogs and adjust colors.
 */
package com.selbero.azimov.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.model.json.FavConfig;
import com.selbero.azimov.model.json.TabConfig;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.services.GetSeatsRequest;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.services.SyncGetMyRegisteredEventSessions;
import com.selbero.azimov.services.SyncRegisterForSessions;
import com.selbero.azimov.view.AzimovTagHandler;
import com.selbero.azimov.view.AzimovTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Static methods to help manipulated Views
 *
 */
public class ViewUtil {
    /**
     * Number of lines a description shows while collapsed when the setting
     * CONFIG_description_show_more_max_lines is absent.
     */
    public static final int MAX_DESCR_LINES = 4;
    /**
     * Prefs key counting favorite taps on events made while logged out; the login prompt is spaced
     * out by taking this count modulo a configured interval.
     */
    private static final String TIMES_TAPPED = "times_tapped";

    /**
     * Inflates layoutRes, which must contain views with the ids title and thumbnail, and fills a
     * one-line row. The serial is stored as the view's Integer tag so a shared click listener can
     * tell rows apart. When there is neither a thumbnail URL nor a default drawable, the thumbnail
     * is hidden and the title's left padding becomes the thumbnail's left padding plus 5 converted
     * by Util.pixelToDp. This keeps icon-less rows in line with rows that have icons.
     */
    private static View makeRow1LineItem(final Context context, String thumbnailUrl, Drawable thumbnailDefaultDrawable, String headerStr, int serial, View.OnClickListener onClickListener, int layoutRes) {
        View view = View.inflate(context, layoutRes, null);

        // Store the serial as the tag
        view.setTag(Integer.valueOf(serial));

        // The listener is optional; with null the row gets no click handler.
        if (onClickListener != null) {
            view.setOnClickListener(onClickListener);
        }

        // Set the name
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(headerStr);

        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        // The icon is hidden only when both sources are null; if either is present, ImageUtil
        // loads the URL and falls back to the default drawable.
        if (thumbnailUrl == null && thumbnailDefaultDrawable == null) {
            // set icon to GONE
            thumbnail.setVisibility(View.GONE);

            // Increase the title's padding left, as if it still has the icon
            title.setPadding(thumbnail.getPaddingLeft() + Util.pixelToDp(context, 5), title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());
        } else {
            thumbnail.setVisibility(View.VISIBLE);

            // Populates with the image url
            ImageUtil.populateImageView(context, thumbnail, thumbnailUrl, thumbnailDefaultDrawable);
        }
        return view;
    }

    /**
     * Two-line version of makeRow1LineItem; layoutRes must also contain a subtitle view. Here a
     * missing thumbnail is handled by padding the whole row 10dp left and right and 5dp top and
     * bottom, not by shifting the title. A present thumbnail is loaded through the
     * PopulateImageView builder with the default drawable as placeholder.
     */
    private static View makeRow2LineItem(Context context, String thumbnailUrl, Drawable thumbnailDefaultDrawable, String titleStr, String subtitleStr, int serial, OnClickListener onClickListener, int layoutRes) {
        View view = View.inflate(context, layoutRes, null);

        // Store the serial as the tag
        view.setTag(Integer.valueOf(serial));
        // Set the Title
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(titleStr);

        // Set the Subtitle
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        subtitle.setText(subtitleStr);

        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        if (thumbnailUrl == null && thumbnailDefaultDrawable == null) {

            // Set the padding
            int paddingLeftRight = Util.dpToPixel(context, 10);
            int paddingTopBottom = Util.dpToPixel(context, 5);
            // Replaces the row's own padding rather than adding to it, so any padding set in the
            // layout XML is lost in the icon-less case.
            view.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);

            // set icon to GONE
            thumbnail.setVisibility(View.GONE);
        } else {
            // The placeholder may be null here when only a URL was given.
            thumbnail.setVisibility(View.VISIBLE);

            // Populates with the image url
            ImageUtil.PopulateImageView.with(context, thumbnail, thumbnailUrl)
                    .placeholder(thumbnailDefaultDrawable)
                    .run();
        }

        // Register the onClick listener
        if (onClickListener != null) {
            // The listener is attached after the content is filled in; with null the row stays
            // without a handler.
            view.setOnClickListener(onClickListener);
        }
        return view;
    }

    /**
     * Creates the View that will be used as a section header
     *
     * @param context
     * @param titleId string resource ID of the title
     * @return the section header view
     */
    @Deprecated
    public static View makeSectionHeaderItem(Context context, int titleId) {
        // The title resource is resolved through getString by the builder; prefix and suffix stay
        // empty, so the default theme values are used.
        return MakeSectionHeaderItem.with(context, titleId).getView();
    }

    /**
     * Creates the View that will be used as a section header
     *
     * @param context
     * @param title
     * @return the section header view
     */
    @Deprecated
    public static View makeSectionHeaderItem(Context context, String title, int sidePadding) {
        // The side padding is added on both sides, on top of the layout's own padding.
        return MakeSectionHeaderItem.with(context, title).sidePadding(sidePadding).getView();
    }

    /**
     * Inflates the section_header layout and styles it. MakeSectionHeaderItem.getView reaches it,
     * and the deprecated public overloads go through that builder.
     */
    private static View makeSectionHeaderItem(Context context, String title, int sidePadding, String themePrefix, String themeSuffix) {
        View view = View.inflate(context, R.layout.section_header, null);
        styleSectionHeaderItem(context, title, sidePadding, themePrefix, themeSuffix, view);
        return view;
    }

    /**
     * Public so a header view that is already inflated, for example a recycled list row, can be
     * styled again. The view needs an underline child, and a detail_item_title child when the
     * title is not empty. Every themed value is looked up with the same prefix and suffix, so a
     * screen can have its own variant of background, underline color and height, letter case, text
     * color and gravity. Padding is added to the current values, so styling the same view twice
     * adds sidePadding twice: a left padding of 8 with sidePadding 4 becomes 12, then 16.
     */
    public static void styleSectionHeaderItem(Context context, String title, int sidePadding, String themePrefix, String themeSuffix, View view) {
        // Set the padding as required in the options
        view.setPadding(view.getPaddingLeft() + sidePadding,
                view.getPaddingTop(),
                view.getPaddingRight() + sidePadding,
                view.getPaddingBottom());

        // Change the background of the section header
        Drawable sectionHeaderBg = Theme.DrawableBuilder.with(context)
                .prefix(themePrefix)
                .name("section_header_bg")
                .suffix(themeSuffix)
                .build();
        // The background is replaced only when the theme yields a drawable; otherwise the layout's
        // background stays.
        if (sectionHeaderBg != null) {
            Reflect.setViewBackgroundDrawable(view, sectionHeaderBg);
        }

        // Change the underline color
        View underline = view.findViewById(R.id.underline);
        Integer underlineColor = Theme.GetColor.with(context)
                .prefix(themePrefix)
                .res(R.color.section_header_underlineColor)
                .suffix(themeSuffix)
                .getColor();
        // The underline height that follows is read as a float dimension and cut to int, so 1.5
        // becomes 1 pixel.
        underline.setBackgroundColor(underlineColor);

        // Change the height
        underline.getLayoutParams().height = Theme.GetDimension.with(context)
                .prefix(themePrefix)
                .res(R.dimen.section_header_height)
                .suffix(themeSuffix)
                .getDimensionFloat()
                .intValue();

        // Set the title
        if (!TextUtils.isEmpty(title)) {
            // Runs only for a non-empty title; a null or empty title leaves whatever text the
            // layout holds.
            TextView titleTv = (TextView) view.findViewById(R.id.detail_item_title);
            Integer sectionHeaderTextUppercase = Theme.GetDimension.with(context)
                    .prefix(themePrefix)
                    .res(R.integer.section_header_textUppercase)
                    .suffix(themeSuffix)
                    .getDimensionInt();
            // The theme integer section_header_textUppercase switches case: 1 means upper case and
            // any other value keeps the title as given. toUpperCase uses the default locale.
            titleTv.setText(sectionHeaderTextUppercase == 1 ? title.toUpperCase() : title);

            // Change the text color of the views
            Integer titleColor = Theme.GetColor.with(context)
                    .prefix(themePrefix)
                    .res(R.color.section_header_textColor)
                    .suffix(themeSuffix)
                    .getColor();
            titleTv.setTextColor(titleColor);
            // The gravity comes from an integer resource and goes straight to setGravity, so the
            // theme value must be a Gravity constant or combination of constants.
            titleTv.setGravity(Theme.GetDimension.with(context)
                    .prefix(themePrefix)
                    .res(R.integer.section_header_textGravity)
                    .suffix(themeSuffix)
                    .getDimensionInt());
        }

        // Clicking on section header has no effect
        view.setClickable(false);
    }

    /**
     * Creates the View for a in the section header, with two lines
     *
     * @param context
     * @param title
     * @param subtitle
     * @return the View for a in the section header
     */
    @Deprecated
    public static View makeListHeaderItem2Lines(Context context, String title, String subtitle) {
        // Both lines use the same row_list_header_textColor. A null subtitle hides the subtitle
        // view, while an empty string keeps it visible with no text.
        View view = View.inflate(context, R.layout.list_header_2lines, null);

        // Set the Title
        TextView titleView = (TextView) view.findViewById(R.id.title);
        // Change the color of the textView
        int headerTextColor = Theme.getColor(context, R.color.row_list_header_textColor);
        titleView.setTextColor(headerTextColor);
        titleView.setText(title);

        // Set the Subtitle
        TextView subtitleView = (TextView) view.findViewById(R.id.subtitle);
        // Change the color of the textView
        if (subtitle != null) {
            subtitleView.setTextColor(headerTextColor);
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Creates the View for a List Label Item
     *
     * @param context
     * @param titleId
     * @return the View for a List Label Item
     */
    public static View makeListLabelItem(Context context, int titleId, int textColor, int textSize) {
        // Built in code instead of inflated. It gets AbsListView.LayoutParams so it can be
        // returned directly as a list row. textSize is read as sp.
        TextView title = new AzimovTextView(context);
        title.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        title.setText(titleId);
        title.setTextColor(textColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return title;
    }

    /**
     * Creates the View for a List Item Picture
     *
     * @param context
     * @param bitmap
     * @return the View for a List Item Picture
     */
    public static View makeListPictureItem(Context context, Bitmap bitmap) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null root, so the XML root's layout params only take effect once a
        // parent adds the view.
        View view = inflater.inflate(R.layout.listitem_picture, null, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.picture);
        imageView.setImageBitmap(bitmap);
        return view;
    }


    /**
     * Shows at most numChars characters followed by "...". The expand button's Boolean tag is true
     * while the full text is shown. For numChars 10 and a 25-character text, the first 10
     * characters plus "..." appear and the button is visible. Each click flips the tag and
     * switches between that truncated text (show_more, down arrow) and the full text (show_less,
     * up arrow).
     */
    @Deprecated
    public static View makeExpandableTextView(Context context, final String text, final int numChars) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.expandable_text, null, false);

        final View button = view.findViewById(R.id.expandBtn);
        final TextView text1 = (TextView) view.findViewById(R.id.text1);
        text1.setVisibility(View.VISIBLE);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label and image live inside the expand button, so they are looked up from it
                // on each click.
                TextView viewLabelTV = (TextView) button.findViewById(R.id.label);
                ImageView viewImageIV = (ImageView) button.findViewById(R.id.image);

                // True means the full text is currently shown, so the click collapses it; the tag
                // is always set in the setup below before a click can happen.
                boolean isContracted = (Boolean) view.getTag();
                if (isContracted) {
                    view.setTag(false);
                    text1.setText(text.substring(0, numChars) + "...");
                    button.setVisibility(View.VISIBLE);
                    viewLabelTV.setText(R.string.show_more);
                    viewImageIV.setImageResource(R.drawable.showall_downarrow);
                } else {
                    view.setTag(true);
                    text1.setText(text);
                    viewLabelTV.setText(R.string.show_less);
                    viewImageIV.setImageResource(R.drawable.showall_uparrow);
                }
            }
        };

        // text must be non-null. When it fits within numChars, the button is hidden and never
        // needs to toggle.
        if (text.length() > numChars) {
            button.setTag(false);
            text1.setText(text.substring(0, numChars) + "...");
            button.setVisibility(View.VISIBLE);
        } else {
            button.setTag(true);
            text1.setText(text);
            button.setVisibility(View.GONE);
        }

        button.setOnClickListener(listener);

        return view;
    }

    /**
     * Uses the configured collapsed line count from getMaxDescrLines.
     */
    public static View makeDescriptionShowMoreView(Context context, String text) {
        return makeDescriptionShowMoreView(context,text,getMaxDescrLines());
    }

    /**
     * Reads CONFIG_description_show_more_max_lines from Settings, defaulting to MAX_DESCR_LINES
     * (4).
     */
    private static int getMaxDescrLines() {
        return  Settings.getInt("CONFIG_description_show_more_max_lines", MAX_DESCR_LINES);
    }

    /**
     * Inflates description_show_more and fills it; the returned view owns the listeners added by
     * populateDescriptionShowMoreView.
     */
    public static View makeDescriptionShowMoreView(Context context, String text, int maxDescrLines) {
        View descriptionShowMoreView = LayoutInflater.from(context).inflate(R.layout.description_show_more, null);
        populateDescriptionShowMoreView(descriptionShowMoreView,text,maxDescrLines);
        return descriptionShowMoreView;
    }

    public static void populateDescriptionShowMoreView(View descriptionShowMoreView, String text) {
        populateDescriptionShowMoreView(descriptionShowMoreView, text, getMaxDescrLines());
    }

    /**
     * The view must contain label, descriptionText and expandDescriptionBtn, and the button must
     * hold image and label children. Collapsing uses setMaxLines instead of cutting the string, so
     * HTML formatting and links stay intact. The Boolean tag on the description TextView is the
     * collapsed flag and starts as true. Whether the expand button is shown at all is decided in a
     * pre-draw listener, because the line count is known only once the text has been laid out.
     */
    public static void populateDescriptionShowMoreView(View descriptionShowMoreView, String text, final int maxDescrLines) {
        final TextView showMoreLabel = (TextView) descriptionShowMoreView.findViewById(R.id.label);
        showMoreLabel.setText(R.string.show_more);

        final View expandDescriptionView = descriptionShowMoreView.findViewById(R.id.expandDescriptionBtn);
        final TextView descriptionTV = (TextView) descriptionShowMoreView.findViewById(R.id.descriptionText);
        descriptionTV.setVisibility(View.VISIBLE);
        descriptionTV.setMaxLines(maxDescrLines);
        // Must be set before any click, because the click handler unboxes this tag.
        descriptionTV.setTag(true); // collapsed - by default
        // remove background
        descriptionTV.setBackgroundResource(R.color.transparent);
        // increase gap between paragraph lines
        descriptionTV.setLineSpacing(Theme.GetDimension.with(descriptionTV.getContext()).res(R.dimen.line_space_extra_description).getDimensionFloat(), 1.0f);
        // The text is set after maxLines and line spacing, so the first layout already uses the
        // collapsed height.
        setDescriptionText(text,descriptionTV);

        // With maxDescrLines 4 and a 10-line text, the first click lifts the limit to
        // Integer.MAX_VALUE and shows all 10 lines with show_less. The next click returns to 4
        // lines with show_more.
        final OnClickListener expandDescriptionClickListener = new OnClickListener() {
            @Override
            public void onClick(View expandBtn) {
                ImageView arrowRight = (ImageView) expandDescriptionView.findViewById(R.id.image);
                TextView expandTextView = (TextView) expandDescriptionView.findViewById(R.id.label);

                Boolean isCollapsed = (Boolean) descriptionTV.getTag();
                if (isCollapsed) {
                    descriptionTV.setMaxLines(Integer.MAX_VALUE);
                    arrowRight.setImageResource(R.drawable.showall_uparrow);
                    expandTextView.setText(R.string.show_less);
                } else {
                    descriptionTV.setMaxLines(maxDescrLines);

                    arrowRight.setImageResource(R.drawable.showall_downarrow);
                    expandTextView.setText(R.string.show_more);
                }
                // Flipping the tag after the UI change keeps the tag in step with what is on
                // screen.
                descriptionTV.setTag(!isCollapsed);
            }
        };

        // getViewTreeObserver may return null, and then the button keeps the visibility set in the
        // layout.
        ViewTreeObserver viewTreeObserver = descriptionTV.getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // More lines than the limit means there is hidden text, so the button is shown
                    // in its collapsed state (down arrow, show_more). With a limit of 4, a 6-line
                    // text shows the button and a 3-line text hides it.
                    if (descriptionTV.getLineCount() > maxDescrLines) {
                        expandDescriptionView.setVisibility(View.VISIBLE);
                        ImageView arrowRight = (ImageView) expandDescriptionView.findViewById(R.id.image);
                        TextView expandTextView = (TextView) expandDescriptionView.findViewById(R.id.label);

                        arrowRight.setImageResource(R.drawable.showall_downarrow);
                        expandTextView.setText(R.string.show_more);
                        expandDescriptionView.setOnClickListener(expandDescriptionClickListener);
                    } else {
                        expandDescriptionView.setVisibility(View.GONE);
                    }
                    // The listener removes itself, so the check runs once per populate call.
                    // Returning true lets this frame draw. Populating a recycled view again
                    // registers a fresh listener.
                    descriptionTV.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
        }
    }

    /**
     *
     * Sets Description text onto given textView and style the string into HTML structure if possible
     *
     * @param text
     * @param descriptionTV
     */
    public static void setDescriptionText(String text, TextView descriptionTV) {
        // Text counts as HTML only if it contains "<html>" or "</p>", so "<b>Hi</b>" alone is
        // shown literally with its tags. Tabs become spaces before parsing. AzimovTagHandler
        // receives the tags Html.fromHtml does not handle itself. LinkMovementMethod makes the
        // parsed links tappable. Null or empty text takes the plain branch.
        if (!TextUtils.isEmpty(text) && (text.contains("<html>") || text.contains("</p>"))) {
            // Tabs are replaced by spaces before parsing the HTML
            descriptionTV.setText(Html.fromHtml(text.replaceAll("\t", " "), null, new AzimovTagHandler()));
            descriptionTV.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            descriptionTV.setText(text);
        }
    }


    /**
     * Creates the View that will be used as a separator Item
     *
     * @param context
     * @return the View that will be used as a separator Item
     */
    public static View makeListSeparatorItem(Context context) {
        // Defaults to the divider_line color with the 4dp vertical margin.
        return makeListSeparatorItem(context, true);
    }

    /**
     * Creates the View that will be used as a separator Item
     *
     * @param context
     * @param includeMargin
     * @return the View that will be used as a separator Item
     */
    public static View makeListSeparatorItem(Context context, boolean includeMargin) {
        // Colors the line
        return makeListSeparatorItem(context, context.getResources().getColor(R.color.divider_line), includeMargin);
    }

    /**
     * Creates the View that will be used as a separator Item
     *
     * @param context
     * @param color
     * @return the View that will be used as a separator Item
     */
    public static View makeListSeparatorItem(Context context, int color) {
        // Custom color, with the default 4dp vertical margin.
        return makeListSeparatorItem(context, color, true);
    }

    /**
     * Creates the View that will be used as a separator Item
     *
     * @param context
     * @param color
     * @param includeMargin
     * @return the View that will be used as a separator Item
     */
    public static View makeListSeparatorItem(Context context, int color, boolean includeMargin) {
        // Inflates listitem_separator and colors its separator child. The margin code casts the
        // separator's layout params to LinearLayout.LayoutParams, so the separator's parent in
        // that layout must be a LinearLayout.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.listitem_separator, null, false);
        View viewSeparator = view.findViewById(R.id.separator);
// Colors the line
        viewSeparator.setBackgroundColor(color);
        if (includeMargin) {       // Adds a margin of 4dp above and below the separator row
            int marginInPx = Util.dpToPixel(context, 4);
            ((LinearLayout.LayoutParams) viewSeparator.getLayoutParams()).setMargins(0, marginInPx, 0, marginInPx);
        }
        return view;
    }

    /**
     * Creates the header view for an event details or venue details
     *
     * @param context
     * @return the header view for an event details or venue details
     */
    public static View makeHeaderItem(Context context) {
        // Standard-width header themed with the default detail header colors.
        return makeHeaderItem(context, false);
    }

    /**
     * Creates the header view for an event details or venue details
     *
     * @param context
     * @return the header view for an event details or venue details
     */
    public static View makeHeaderItem(Context context, boolean isWideHeader) {
        View view;
        // The wide and normal layouts get the same theming, with empty prefix and suffix and the
        // detail_header defaults.
        if (isWideHeader) {
            view = View.inflate(context, R.layout.details_header_wide, null);
        } else {
            view = View.inflate(context, R.layout.details_header, null);
        }
        applyThemingOnHeaderView(context, view, "", "", R.color.detail_header_bg, R.color.detail_header_textColor);
        return view;
    }

    /**
     * Looks up the background drawable and text color from the theme, using the given resources as
     * fallbacks. The header_name and subtitle views are both optional, so layouts missing either
     * still work. The title size is an integer resource in sp plus 6 on tablets: 20 becomes 26sp.
     * The subtitle size gets no tablet bump.
     */
    public static void applyThemingOnHeaderView(Context context, View view, String themePrefix, String themeSuffix, int defaultHeaderBgDrawableResId, int defaultHeaderTextColorResId) {
        // Set the background
        Integer detailHeaderBgId = defaultHeaderBgDrawableResId;
        Drawable detailHeaderBg = Theme.DrawableBuilder.with(context)
                .prefix(themePrefix)
                .res(detailHeaderBgId)
                .suffix(themeSuffix)
                .build();
        // The background is applied without a null check, unlike styleSectionHeaderItem.
        Reflect.setViewBackgroundDrawable(view, detailHeaderBg);

        // Set the text color of the header name
        int detailHeaderTextColor = Theme.GetColor.with(context)
                .prefix(themePrefix)
                .suffix(themeSuffix)
                .res(defaultHeaderTextColorResId)
                .getColor();

        TextView nameTV = (TextView) view.findViewById(R.id.header_name);
        if (nameTV != null) {
            nameTV.setTextColor(detailHeaderTextColor);
            int titleDimension = Theme.getDimensionIntRes(context, R.integer.details_header_title_textSize);
            // Util.isTablet decides the bump; phones keep the themed size unchanged.
            if (Util.isTablet(context)) {
                titleDimension += 6;
            }
            nameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleDimension);
        }
        // Set the subtitle
        TextView subtitleTV = (TextView) view.findViewById(R.id.subtitle);
        if (subtitleTV != null) {
            subtitleTV.setTextColor(detailHeaderTextColor);
            int subtitleDimension = Theme.getDimensionIntRes(context, R.integer.details_header_subtitle_textSize);
            subtitleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleDimension);
        }
    }

    /**
     * Creates the View to be displayed when a DataAdapter is empty
     *
     * @param context
     * @param heightInDp The height in DP of the view
     * @return the View to display for an empty list
     */
    public static View makeEmptyListViewItem(Context context, int heightInDp) {
        // A blank spacer whose height is given in dp and converted to pixels; for example, 50
        // gives 50dp at any density.
        View view = new View(context);
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, Util.dpToPixel(context, heightInDp)));
        return view;
    }

    /**
     * Creates a TextView to be displayed when a DataAdapter is empty
     *
     * @param context
     * @param text    The text to dispaly as "empty"
     * @return the TextView to display for an empty list
     */
    public static TextView makeEmptyListTextView(Context context, String text) {
        // The one-argument setTextSize reads 18 as sp. The text is italic, grey and centered, the
        // view fills the parent, and it has 10dp side padding and 50dp top padding so the message
        // sits below the top edge.
        TextView view = new AzimovTextView(context);
        view.setText(text);
        view.setTextSize(18);
        view.setTypeface(null, Typeface.ITALIC);
        view.setTextColor(context.getResources().getColor(R.color.grey));
        view.setGravity(Gravity.CENTER);
        // Fill the parent
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        view.setPadding(Util.dpToPixel(context, 10), Util.dpToPixel(context, 50), Util.dpToPixel(context, 10), 0);
        return view;
    }

    /**
     * A null TextView is ignored. An empty URL, as judged by DataUtil.isStringEmpty, hides the
     * view. Otherwise the label from res is shown underlined through Html, and a click opens the
     * URL outside the app through Util.OpenWebSite.
     */
    public static void linkTextViewToWebsite(final FragmentActivity activity,
                                             final TextView tv,
                                             final String url,
                                             int res) {
        if (tv != null) {
            if (!DataUtil.isStringEmpty(url)) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(Html.fromHtml("<u>" + activity.getString(res) + "</u>"));
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.OpenWebSite.with(activity, url)
                                .setOpenExternal(true)
                                .open();
                    }
                });
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Uses the btn_favorite drawable family.
     */
    public static void configureFavButton(View row, DataObject dataObject, Fragment fragment) {
        configureFavButton(row, dataObject, fragment, "btn_favorite");
    }


    /**
     * Init the fav Button from the fragment of the given dataObject
     *
     * @param row View
     * @param dataObject
     * @param fragment
     */
    public static void configureFavButton(View row, DataObject dataObject, Fragment fragment, String btnFavoriteResNameBase) {
        // The row must contain an ImageButton with the id favorite; favorite_separator is
        // optional. The row's analytics page tag is copied to the button because the click handler
        // reads it from the button to decide whether to track. STATE.NONE makes a click toggle the
        // favorite instead of opening the registration dialog.
        ImageButton favoriteBtn = (ImageButton) row.findViewById(R.id.favorite);
        View favoriteSeparator = row.findViewById(R.id.favorite_separator);
        favoriteBtn.setTag(R.id.tag_GA_page_uri, row.getTag(R.id.tag_GA_page_uri));

        // Returns null when favorites are off for this type or the fragment is detached, and the
        // UI step below then hides the star.
        Integer favoriteStatus = getFavoriteStatus(favoriteBtn, dataObject.getType(), dataObject.serial(), fragment, RegistrationSession.STATE.NONE, btnFavoriteResNameBase);
        configureFavButtonUI(fragment.getActivity(), favoriteBtn, favoriteSeparator, favoriteStatus, btnFavoriteResNameBase);

    }

    /**
     * Change the UI component in order to show or hide the fav Button
     *
     * @param context
     * @param favoriteBtn       the star/favorite
     * @param favoriteSeparator the vertical line separator on the right of the fav button
     * @param favoriteStatus    the fav status OR null if fav button should be hidden
     */
    public static void configureFavButtonUI(Context context, ImageButton favoriteBtn, View favoriteSeparator, Integer favoriteStatus) {
        // Uses the btn_favorite drawable family.
        configureFavButtonUI(context, favoriteBtn, favoriteSeparator, favoriteStatus, "btn_favorite");
    }

    /**
     * A null button does nothing. A null status hides the button and its separator. Otherwise the
     * button is shown, the separator follows CONFIG_enable_favorite_separator (default true), and
     * the icon is set for the status.
     */
    public static void configureFavButtonUI(Context context, ImageButton favoriteBtn, View favoriteSeparator, Integer favoriteStatus, String btnFavoriteResNameBase) {
        // Show/Hide the favorite Button and its separator
        if (favoriteBtn != null) {
            if (favoriteStatus == null) {// favorite is disabled
                // Hide the separator and the favorite Button
                favoriteBtn.setVisibility(View.GONE);
                if (favoriteSeparator != null) {
                    favoriteSeparator.setVisibility(View.GONE);
                }
            } else {
                // Provide feedback to user that the favorite status has changed
                favoriteBtn.setVisibility(View.VISIBLE);
                if (favoriteSeparator != null) {
                    if (Settings.getBoolean("CONFIG_enable_favorite_separator", true)) {
                        favoriteSeparator.setVisibility(View.VISIBLE);
                    } else {
                        favoriteSeparator.setVisibility(View.GONE);
                    }
                }
                // The Integer status is unboxed only in this non-null branch.
                favoriteBtn.setImageDrawable(getFavoriteIcon(context, favoriteStatus, btnFavoriteResNameBase));
            }
        }
    }

    /**
     * Uses the btn_favorite drawable family.
     */
    public static Drawable getFavoriteIcon(Context context, int favoriteStatus) {
        return getFavoriteIcon(context, favoriteStatus, "btn_favorite");
    }

    /**
     * Changes the favorite image based on the support of the fav status
     *
     * @param context
     * @param favoriteStatus status of the favorite icon: 0-3 (0 is unselected, 1+ is selected, if supported by the code)
     */
    public static Drawable getFavoriteIcon(Context context, int favoriteStatus, String btnFavoriteResNameBase) {
        // For the two known base names, picks a fallback drawable per status: 0 for any status
        // below 1, then 1, 2 or 3. A higher status looks for a drawable named base_status by
        // reflection and falls back to the _1 variant. For example, status 5 with no
        // btn_favorite_5 drawable gives btn_favorite_1. Any other base name leaves the fallback id
        // at 0. The theme builder is then given both the name base_status and the fallback
        // resource.
        int favoriteDrawableId = 0;
        // Includes negative statuses; the name passed to the theme still uses the raw value, for
        // example btn_favorite_-1.
        if (favoriteStatus < 1) {
            if (btnFavoriteResNameBase.equals("btn_favorite")) {
                favoriteDrawableId = R.drawable.btn_favorite_0;
            } else if (btnFavoriteResNameBase.equals("btn_gridview_calendar_eventcell_favorite")) {
                favoriteDrawableId = R.drawable.btn_gridview_calendar_eventcell_favorite_0;
            }
        } else if (favoriteStatus == 1) {
            if (btnFavoriteResNameBase.equals("btn_favorite")) {
                favoriteDrawableId = R.drawable.btn_favorite_1;
            } else if (btnFavoriteResNameBase.equals("btn_gridview_calendar_eventcell_favorite")) {
                favoriteDrawableId = R.drawable.btn_gridview_calendar_eventcell_favorite_1;
            }
        } else if (favoriteStatus == 2) {
            if (btnFavoriteResNameBase.equals("btn_favorite")) {
                favoriteDrawableId = R.drawable.btn_favorite_2;
            } else if (btnFavoriteResNameBase.equals("btn_gridview_calendar_eventcell_favorite")) {
                favoriteDrawableId = R.drawable.btn_gridview_calendar_eventcell_favorite_2;
            }
        } else if (favoriteStatus == 3) {
            if (btnFavoriteResNameBase.equals("btn_favorite")) {
                favoriteDrawableId = R.drawable.btn_favorite_3;
            } else if (btnFavoriteResNameBase.equals("btn_gridview_calendar_eventcell_favorite")) {
                favoriteDrawableId = R.drawable.btn_gridview_calendar_eventcell_favorite_3;
            }
        } else {
            // Reflect.getResourceId returns 0 when no drawable with that name exists.
            int drawableId = Reflect.getResourceId(context, "drawable", btnFavoriteResNameBase + "_" + favoriteStatus);
            if (drawableId != 0) {
                favoriteDrawableId = drawableId;
            } else {
                if (btnFavoriteResNameBase.equals("btn_favorite")) {
                    favoriteDrawableId = R.drawable.btn_favorite_1;
                } else if (btnFavoriteResNameBase.equals("btn_gridview_calendar_eventcell_favorite")) {
                    favoriteDrawableId = R.drawable.btn_gridview_calendar_eventcell_favorite_1;
                }
            }
        }
        // For status 2 the theme name is btn_favorite_2, with R.drawable.btn_favorite_2 as
        // fallback.
        return Theme.DrawableBuilder.with(context)
                .name(btnFavoriteResNameBase + "_" + favoriteStatus)
                .res(favoriteDrawableId)
                .build();
    }

    /**
     * Uses the btn_favorite drawable family.
     */
    public static Integer getFavoriteStatus(View favorite, final String objectType, final int objectSerial, final Fragment fragment, final RegistrationSession.STATE registrationState) {
        return getFavoriteStatus(favorite, objectType, objectSerial, fragment, registrationState, "btn_favorite");
    }

    /**
     * Either hides or shows the favorite (star) based on the type of the object (no fav events for speakers, for example)
     *
     * @param favorite       the touch-able stat
     * @param objectType     one of "event", "event_type", "venue", "attendee"
     * @param objectSerial   the value of the objectType
     * @param fragment
     * @param registrationState
     * @return the initial value of the favorite status
     */
    public static Integer getFavoriteStatus(final View favorite, final String objectType, final int objectSerial, final Fragment fragment, final RegistrationSession.STATE registrationState, final String btnFavoriteResNameBase) {
        // Returns null, attaching no listener and no tag, when the fragment has no activity or
        // when the object type is not one of event, event_type, venue or attendee listed in
        // FavConfig. Otherwise it widens the touch area, attaches the click handler, stores the
        // current status from UserData in the tag and returns it. The matching top-level tab title
        // is captured for tagging on click.
        final FragmentActivity activity = fragment.getActivity();
        // A detached fragment has no activity to look up configuration or show UI with.
        if (activity == null) {
            return null;
        }

        // Are favorites enabled for the object
        // Otherwise, hide the star
        boolean enableFav = false;
        final String objectTitle;
        String objectTopLvlTitle = "";
        // Get the title of the top level tab
        TabConfig favConfig = FavConfig.getInstance();
        // Each branch needs both the type match and the type's presence in the favorites config;
        // the tab title is taken from NavigationTabs for that type.
        if (objectType.equals("event") && favConfig.isTableInList(UserData.FAVORITE_TYPES.EVENT.toString())) {
            objectTopLvlTitle = NavigationTabs.getInstance(activity.getApplicationContext()).getEventTopLevelTitle();
            enableFav = true;
        } else if (objectType.equals("event_type") && favConfig.isTableInList(UserData.FAVORITE_TYPES.EVENT_TYPE.toString())) {
            objectTopLvlTitle = NavigationTabs.getInstance(activity.getApplicationContext()).getIndexTopLevelTitle();
            enableFav = true;
        } else if (objectType.equals("venue") && favConfig.isTableInList(UserData.FAVORITE_TYPES.VENUE.toString())) {
            objectTopLvlTitle = NavigationTabs.getInstance(activity.getApplicationContext()).getVenueTopLevelTitle();
            enableFav = true;
        } else if (objectType.equals("attendee") && favConfig.isTableInList(UserData.FAVORITE_TYPES.ATTENDEE.toString())) {
            objectTopLvlTitle = NavigationTabs.getInstance(activity.getApplicationContext()).getAttendeeTopLevelTitle();
            enableFav = true;
        }
        // A null return tells configureFavButtonUI to hide the star.
        if (!enableFav) {
            // hidden/disabled fav button
            return null;
        }
        // Copied into a final local so the anonymous listener can capture it.
        objectTitle = objectTopLvlTitle;

        // Increase the touchable area of the favorite
        Util.touchDelegate(favorite, 50);

        // Update the favorite status
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The object is fetched at click time from its type and serial, so the handler
                // works on current data.
                DataObject dataObject = DataObject.getObject(objectType, objectSerial);
                // NONE toggles the favorite, and any other registration state opens the register
                // or cancel dialog. The status tag this branch reads is set at the end of
                // getFavoriteStatus before any click can happen.
                if (registrationState == RegistrationSession.STATE.NONE) {
                    // Retrieve the current favorite status
                    int currentFavoriteStatus = (Integer) view.getTag(R.id.tag_favorite_status);

                    // verify if the candidate event has conflicting time with another favorite event
                    if (!Settings.getBoolean("CONFIG_enable_my_schedule_time_overlap", true)
                            && objectType.equals("event")) {
                        // The overlap check runs only when CONFIG_enable_my_schedule_time_overlap
                        // is false and the object is an event. Existing croutons are cleared first
                        // so the message shows at once.
                        Crouton.cancelAllCroutons();
                        // Only adding a favorite, from status 0, can conflict. On a conflict the
                        // method returns with the status, icon and tag unchanged.
                        if (currentFavoriteStatus == 0 && EventFavorites.hasTimeConflict(activity, (Event) dataObject)) {
                            Crouton.showText(activity, activity.getString(R.string.schedule_event_favorite_schedule_conflict), Style.INFO, R.id.crouton_place);
                            return;
                        }
                    }

                    // The "nextFavoriteStatus" is computed
                    // (depending upon the number of favorite types)
                    int nextFavoriteStatus = dataObject.moveToNextStatus(activity, currentFavoriteStatus);
                    // Any next status above 0 counts as favorited for the login prompt and the
                    // tracking below.
                    boolean isFavorite = false;
                    if (nextFavoriteStatus > 0) {
                        isFavorite = true;
                    }

                    // Update in different places (model, UI, bus)
                    // Track the favorite and update the icon
                    view.setTag(R.id.tag_favorite_status, nextFavoriteStatus);
                    ((ImageButton) view).setImageDrawable(ViewUtil.getFavoriteIcon(activity, nextFavoriteStatus, btnFavoriteResNameBase));
                    // Trigger the OnFavoriteChanged broadcast to tell that the favorite changed
                    BusProvider.getInstance().post(new UserData.OnFavoriteChanged(objectType, objectSerial, nextFavoriteStatus, fragment));

                    // Trigger sync
                    if (FavoriteSyncApi.getInstance().isAutoSyncOnFavoriteEnabled()) {
                        // The tag and icon were updated before this, so the next click reads the
                        // new status. The sync runs with no completion listener.
                        FavoriteSyncApi.getInstance().syncFavorites(activity, null);
                    }

                    // Show the rating popup when the object gets favorited
                    if (currentFavoriteStatus == 0) {
                        // The rating popup is offered only when the click starts from status 0.
                        UserData.showRankingPopup(activity);
                    }

                    // The login prompt applies only to event favorites while favorite sync is
                    // enabled.
                    if (isFavorite && objectType.equals("event") && FavoriteSyncApi.getInstance().isEnabled()) {
                        // An interval of 0 or less turns the prompt off and also keeps the modulo
                        // below from dividing by zero.
                        int showPromptInterval = Settings.getInt("CONFIG_login_prompt_attempts", 10);
                        // not logged-in already, show prompt
                        if (!AttendeeApi.getInstance().isLoggedIn(fragment.getActivity()) && showPromptInterval > 0) {
                            final FragmentActivity context = fragment.getActivity();
                            // Create your dialog and show it

                            int timesTapped = Prefs.getInstance(context).get(TIMES_TAPPED, 0);
                            // The counter is read before it is increased, so with interval 10 the
                            // prompt shows at counts 0, 10, 20 and so on: the first, eleventh and
                            // twenty-first qualifying tap. The count is increased on every
                            // qualifying tap, whether or not the dialog appeared.
                            if (timesTapped%showPromptInterval == 0) {
                                // Prompt the user to log in
                                LayoutInflater inflater = LayoutInflater.from(context);
                                View convertView = inflater.inflate(R.layout.dialog_favorite_login, null);
                                TextView title = (TextView) convertView.findViewById(R.id.title);
                                // Title and subtitle text come from Settings, with string
                                // resources as fallbacks.
                                title.setText(Settings.getString("SEMANTICS_login_prompt_title", R.string.dialog_fav_login_msg));
                                TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                                subtitle.setText(Settings.getString("SEMANTICS_login_prompt_subtitle", R.string.dialog_msg_features));

                                // The negative button has no listener, so "not now" only closes
                                // the dialog.
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.dialog_fav_title)
                                        .setView(convertView)
                                        .setPositiveButton(R.string.dialog_fav_btn_login, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // A spinner covers AttendeeApi.activate and is
                                                        // dismissed on each of its three outcomes:
                                                        // activated, failed or cancelled.
                                                        final ProgressDialog progressDialog = showLoadingProgressDialog(context);
                                                        AttendeeApi.getInstance().activate(context, null, new AttendeeApi.OnAttendeeActivatedListener() {
                                                            @Override
                                                            public void onAttendeeActivated(boolean justCreated) {
                                                                progressDialog.dismiss();
                                                            }

                                                            @Override
                                                            public void onFail() {
                                                                progressDialog.dismiss();
                                                            }

                                                            @Override
                                                            public void onCancel() {
                                                                progressDialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                }
                                        )
                                        .setNegativeButton(
                                                R.string.dialog_not_now,
                                                null)
                                        .create().show();
                            }
                            // Saved to Prefs right away, so the spacing carries over between
                            // sessions.
                            timesTapped++;
                            Prefs.getInstance(fragment.getActivity()).put(TIMES_TAPPED, timesTapped);
                        }
                    }


                    // Set Trends setFavorite and unsetFavorite events
                    String GAPageUrl = (String) view.getTag(R.id.tag_GA_page_uri);
                    // Tracking happens only if the button has a page tag, which configureFavButton
                    // copies from the row. It records "Set Favorite" or "Unset Favorite" with the
                    // object name, and sends a tag array of "Star" or "Unstar", the object name
                    // and the top-level tab title.
                    if (!TextUtils.isEmpty(GAPageUrl)) {
                        if (isFavorite) {
                            AnalyticsUtils.getInstance(activity).trackEvent(GAPageUrl, "Set Favorite", dataObject.name(), 0);
                            // Notify Elrozo library that the given User selected a Tag
                            Elrozo.getInstance(activity.getApplicationContext()).tag(new String[]{"Star", dataObject.name(), objectTitle});
                        } else {
                            AnalyticsUtils.getInstance(activity).trackEvent(GAPageUrl, "Unset Favorite", dataObject.name(), 0);
                            // Notify Elrozo library that the given User unselect a Tag
                            Elrozo.getInstance(activity.getApplicationContext()).tag(new String[]{"Unstar", dataObject.name(), objectTitle});
                        }
                    }
                } else {
                    // In a registration state the click neither changes the tag nor posts a
                    // favorite event here; the dialog's result callback does that.
                    showRegisterSessionDialog(view, dataObject, registrationState, fragment,objectSerial, btnFavoriteResNameBase);
                }
            }


        };
        // Attached before the tag is set below; both happen before this method returns, so the
        // first click always finds a status.
        favorite.setOnClickListener(onClickListener);

        // Get the favoriteStatus and update the icon
        // Get the favorite status
        int favoriteStatus = UserData.getFavoriteStatus(activity, objectType, objectSerial);
        // The click handler reads this tag on every click and rewrites it after each change.
        favorite.setTag(R.id.tag_favorite_status, favoriteStatus);
        return favoriteStatus;
    }

    /**
     * Shows a registration session dialog, asking the user if they want to sign up for or cancel the given event.
     * If a session is able to be registered, a callback will be triggered.
     *
     * @param view
     * @param object
     * @param registrationState
     * @param fragment
     * @param objectSerial
     */
    public static void showRegisterSessionDialog (final View view, final DataObject object, final RegistrationSession.STATE registrationState, final Fragment fragment, final int objectSerial){
        // Public entry point with the default btn_favorite drawable family.
        showRegisterSessionDialog(view, object, registrationState, fragment, objectSerial, "btn_favorite");
    }

    /**
     * UNREGISTERED makes this a registration request, and any other state makes it a cancellation;
     * the message and button strings follow that choice. The title is the object's name unless
     * CONFIG_event_registration_popup_title_enabled is false. The negative button only closes the
     * dialog. The positive button checks connectivity and, when registering with API_get_seats_url
     * set, asks for free seats first. Then it calls SyncRegisterForSessions, whose result updates
     * the local favorite and icon and refreshes the registered sessions.
     */
    private static void showRegisterSessionDialog (final View view, final DataObject object, final RegistrationSession.STATE registrationState, final Fragment fragment, final int objectSerial, final String btnFavoriteResNameBase){
        final String objectName;
        final String objectOriginalSerial;
        int scheduleEventAlertMessage;
        int scheduleEventNegativeButton;
        int scheduleEventPositiveButton;
        final boolean isCancelRequest;
        // Decides the request type once; the callbacks below use the final isCancelRequest.
        if (registrationState == RegistrationSession.STATE.UNREGISTERED) {
            isCancelRequest = false;
            scheduleEventAlertMessage = R.string.schedule_event_unregistered_alert_message;
            scheduleEventNegativeButton = R.string.schedule_event_unregistered_negative_button;
            scheduleEventPositiveButton = R.string.schedule_event_unregistered_positive_button;
        } else {
            isCancelRequest = true;
            scheduleEventAlertMessage = R.string.schedule_event_registered_alert_message;
            scheduleEventNegativeButton = R.string.schedule_event_registered_negative_button;
            scheduleEventPositiveButton = R.string.schedule_event_registered_positive_button;
        }
        objectName = object.name();
        objectOriginalSerial = object.original_serial();
        final FragmentActivity activity = fragment.getActivity();

        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        String titleText = null;
        // A null title leaves the dialog without a title bar text.
        if (Settings.getBoolean("CONFIG_event_registration_popup_title_enabled", Boolean.TRUE)){
            titleText= objectName;
        }
        builder.setTitle(titleText)
                .setMessage(scheduleEventAlertMessage)
                .setNegativeButton(scheduleEventNegativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // User cancelled the dialog
                    }
                })
                .setPositiveButton(scheduleEventPositiveButton, new DialogInterface.OnClickListener() {
                    // The result callback is built first so both paths below, with or without the
                    // seat check, can share it.
                    public void onClick(DialogInterface dialog, int id) {
                        // Register for sessions
                        SyncRegisterForSessions.IOnRegisterForSessionsResult onRegisterForSessionsResult = new SyncRegisterForSessions.IOnRegisterForSessionsResult() {
                            @Override
                            public void OnRefreshRegistrationStatus(boolean isFavorited) {
                                // Fetched again as an "event" by serial, so the favorite flag is
                                // stored for that event whatever type the clicked object had.
                                DataObject object = DataObject.getObject("event",objectSerial);
                                if (isFavorited) {
                                    object.setFavorite(activity);
                                } else {
                                    object.removeFavorite(activity);
                                }
                                // The view may be null when the dialog is opened without a star.
                                // The icon shows status 1 for favorited and 0 otherwise.
                                if (view != null) {
                                    ((ImageButton) view).setImageDrawable(getFavoriteIcon(activity, isFavorited ? 1 : 0, btnFavoriteResNameBase));
                                }
                                // The bus events are posted only after the registered sessions
                                // refresh succeeds; on failure nothing is posted. The new state
                                // posted is UNREGISTERED after a cancellation and REGISTERED after
                                // a registration.
                                SyncGetMyRegisteredEventSessions.run(activity, new OnSyncFinishListener() {
                                    @Override
                                    public void onFinish(boolean succeed, int error) {
                                        if (succeed) {
                                            // Trigger the OnFavoriteChanged broadcast to tell that the favorite changed
                                            BusProvider.getInstance().post(new UserData.OnFavoriteChanged(object.getType(), object.serial(), isFavorited ? 1 : 0, fragment));
                                            BusProvider.getInstance().post(new RegistrationSession.OnRegistrationStateChanged(isCancelRequest ? RegistrationSession.STATE.UNREGISTERED : RegistrationSession.STATE.REGISTERED));
                                        }
                                    }
                                });
                            }
                        };
                        // Without a connection only an alert crouton is shown, and no request is
                        // sent.
                        if (!NetworkUtil.isInternetConnected(activity)) {
                            Crouton.showText(activity,R.string.internet_connection_error,Style.ALERT,R.id.crouton_place);
                        } else {
                            // Seats are checked only when registering, not when cancelling, and
                            // only if a seats URL is configured. The request uses the original
                            // code for the current pid and the event's original serial.
                            if (!isCancelRequest && !TextUtils.isEmpty(Settings.getString("API_get_seats_url"))) {
                                // Check if there are seats left
                                GetSeatsRequest.run(activity, CachePidTable.getInstance(activity).getOriginalCodeFromPid(Model.getPid(activity)), objectOriginalSerial, new GetSeatsRequest.OnSeatsResultsListener() {
                                    @Override
                                    public void OnResult(final Integer seats) {
                                        // activity was captured when the dialog was built; this
                                        // check returns early if it is null.
                                        if (activity == null) {
                                            return;
                                        }
                                        // The result is handled on the UI thread before croutons
                                        // are shown or the registration starts.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A null count means no answer, shown as a
                                                // connection message. Zero or fewer seats blocks
                                                // registration. Any positive count goes ahead.
                                                if (seats == null) {
                                                    Crouton.showText(activity, R.string.internet_connection_required, Style.ALERT, R.id.crouton_place);
                                                } else if (seats <= 0) {
                                                    Crouton.showText(activity, "Sorry, this session is now full", Style.ALERT, R.id.crouton_place);
                                                } else {
                                                    SyncRegisterForSessions.run(activity, objectName, objectOriginalSerial, isCancelRequest, onRegisterForSessionsResult);
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Used for cancellations, and for registrations when no seats URL
                                // is configured.
                                SyncRegisterForSessions.run(activity, objectName, objectOriginalSerial, isCancelRequest, onRegisterForSessionsResult);
                            }
                        }
                    }
                });

        builder.create().show();
    }

    /**
     * Adds padding to the given padding
     *
     * @param view
     * @param left   padding
     * @param top    padding
     * @param right  padding
     * @param bottom padding
     */
    public static void addPadding(View view, int left, int top, int right,
                                  int bottom) {
        // Adds to the current padding instead of replacing it; negative values shrink it. With a
        // left padding of 10 and left 5, the result is 15.
        view.setPadding(view.getPaddingLeft() + left, view.getPaddingTop()
                        + top, view.getPaddingRight() + right,
                view.getPaddingBottom() + bottom);
    }

    /**
     * Tints the given drawable with the given resource color
     *
     * @param context
     * @param drawable
     * @param colorId
     */
    public static void tintDrawableWithResourceColor(final Context context, final Drawable drawable,
                                                     final int colorId) {
        // The color is the given colorId being decoded
        final int color = context.getResources().getColor(colorId);
        // The resource is resolved to an ARGB int before tinting.
        tintDrawableWithColor(drawable, color);
    }

    /**
     * Tints the given drawable with the given color
     *
     * @param drawable
     * @param color    to set as a color filter with PorterDuff.Mode.MULTIPLY
     */
    public static void tintDrawableWithColor(final Drawable drawable, final int color) {
        // A color of 0 (fully transparent) is skipped, so the drawable keeps any earlier filter.
        // MULTIPLY darkens each pixel by the color: white takes on the color and black stays
        // black.
        if (color != 0) {
            final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color,
                    PorterDuff.Mode.MULTIPLY);
            drawable.setColorFilter(colorFilter);
        }
    }

    // Set the text of the textView or hide it if text is empty
    public static void setTvText(TextView tv, String tx) {
        // Null and empty text both hide the view, so callers need no separate check.
        if (TextUtils.isEmpty(tx)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(tx);
        }
    }

    // Set the text of the textView or hide it if text is empty
    public static void setTvTextRes(TextView tv, int txRes, Context context) {
        // A null context leaves the view untouched. An empty string resource hides the view like
        // setTvText does.
        if (context != null) {
            String tx = context.getString(txRes);
            if (TextUtils.isEmpty(tx)) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText(tx);
            }
        }
    }

    /**
     * An enum of the possible placeholder types for thumbnails in the app
     */
    public enum PLACEHOLDER_TYPE{GENERIC,EVENT,INDEX,VENUE,ATTENDEE,SPEAKER, EXHIBITOR};

    // Adds a fading animation to a view
    public static void addFadinAnim(ImageView v, float alpha1, float alpha2,
                                    long duration) {
        // setFillAfter keeps the end alpha after the animation finishes; fading from 0 to 1 over
        // 300 ms leaves the image fully opaque.
        AlphaAnimation animation = new AlphaAnimation(alpha1, alpha2);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }

    /**
     * Parse a hexadecimal color string into the ''correct'' int color
     *
     * @param color
     * @return
     */
    public static int parseHexaColor(String color) {
        // Black is returned when parsing fails. A missing leading # is added, so "FF0000" becomes
        // "#FF0000", which is red. Color.parseColor accepts #RRGGBB and #AARRGGBB; any other form
        // throws, and the exception is logged with the attempted string.
        int result = Color.BLACK;

        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        try {
            result = Color.parseColor(color);
        } catch (Exception e) {
            Log.d("ViewUtil", "color=" + color);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Changes the alpha value of a color
     *
     * @param color
     * @param alpha %
     * @return
     */
    public static int changeColorAlpha(int color, float alpha) {
        // alpha scales the existing alpha rather than replacing it: an opaque color (255) with 0.5
        // gives round(127.5) = 128. A color that is already at 128 alpha would drop to 64.
        return Color.argb(Math.round(Color.alpha(color) * alpha),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Applies the list style to the given ListView
     *
     * @param listview
     */
    public static void applyListStyle(Activity activity, ListView listview) {
        // Sets the themed default_main_bg background and a transparent cache color hint, the usual
        // setting for lists drawn over a custom background. It also sets the fading edge from an
        // integer resource, fast scroll from CONFIG_enable_listview_fastscroll (default true) and
        // a 1-pixel divider.
        Reflect.setViewBackgroundDrawable(listview,Theme
                .DrawableBuilder
                .with(activity)
                .res(R.color.default_main_bg)
                .build());
        listview.setCacheColorHint(Color.TRANSPARENT);
        listview.setFadingEdgeLength(activity.getResources().getInteger(R.integer.listFadingEdgeLength));
        listview.setFastScrollEnabled(Settings.getBoolean("CONFIG_enable_listview_fastscroll", true));
        listview.setDividerHeight(1);
    }

    // ========================================================================
    // Crouton methods
    // ========================================================================

    public static void displayInfoMsgOnUI(final Activity activity, final int resId) {
        // The displayXxxMsgOnUI wrappers can be called from any thread; the showCroutonXxx
        // wrappers show on the calling thread.
        displayMsgOnUI(activity, resId, Style.INFO);
    }

    public static void displayInfoMsgOnUI(final Activity activity, final String msg) {
        displayMsgOnUI(activity, msg, Style.INFO);
    }

    public static void displayAlertMsgOnUI(final Activity activity, final int resId) {
        displayMsgOnUI(activity, resId, Style.ALERT);
    }

    public static void displayAlertMsgOnUI(final Activity activity, final String msg) {
        displayMsgOnUI(activity, msg, Style.ALERT);
    }

    /**
     * Posts to the UI thread through Util.runOnUiThread, then shows the crouton with the same
     * checks as showCrouton.
     */
    private static void displayMsgOnUI(final Activity activity, final String msg, final Style style) {
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                showCrouton(activity, msg, style);
            }
        });
    }

    /**
     * Same as the String version, but the message is a string resource id.
     */
    private static void displayMsgOnUI(final Activity activity, final int resId, final Style style) {
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                showCrouton(activity, resId, style);
            }
        });
    }

    public static void showCroutonAlert(final Activity activity, final int res) {
        showCrouton(activity, res, Style.ALERT);
    }

    public static void showCroutonAlert(final Activity activity, final String msg) {
        showCrouton(activity, msg, Style.ALERT);
    }

    public static void showCroutonInfo(final Activity activity, final int res) {
        showCrouton(activity, res, Style.INFO);
    }

    public static void showCroutonInfo(final Activity activity, final String msg) {
        showCrouton(activity, msg, Style.INFO);
    }

    /**
     * A null activity or a resource id of 0 or less does nothing. Open croutons are cancelled
     * first so the new one shows at once instead of queueing. It appears in the activity's
     * crouton_place container.
     */
    public static void showCrouton(final Activity activity, final int res, Style style) {
        if (activity != null && res > 0) {
            // Cancel all croutons to be sure that the new one will be displayed
            Crouton.cancelAllCroutons();
            Crouton.showText(activity, res, style, R.id.crouton_place);
        }
    }

    /**
     * A null activity or an empty message does nothing; otherwise it behaves like the resource
     * version.
     */
    public static void showCrouton(final Activity activity, final String msg, Style style) {
        if (activity != null && !TextUtils.isEmpty(msg)) {
            // Cancel all croutons to be sure that the new one will be displayed
            Crouton.cancelAllCroutons();
            Crouton.showText(activity, msg, style, R.id.crouton_place);
        }
    }

    /**
     * Simply forwards to Util.runOnUiThread.
     */
    @Deprecated
    public static void runOnUiThread(final Activity activity, final Runnable runnable) {
        Util.runOnUiThread(activity, runnable);
    }

    /**
     * Gets the placeholder imagery to use for an object type
     *
     * @param context
     * @param type
     * @return
     */
    public static Drawable getPlaceholderDrawable(Context context, PLACEHOLDER_TYPE type) {
        // Speaker and exhibitor look up a named theme drawable and fall back to the index
        // placeholder; the other types use their own resource only. GENERIC and any other value
        // get the generic placeholder.
        Drawable placeholder;
        switch (type) {
            case EVENT:
                placeholder = Theme.DrawableBuilder
                        .with(context)
                        .res(R.drawable.placeholder_generic_event)
                        .build();
                break;
            case INDEX:
                placeholder = Theme.DrawableBuilder
                        .with(context)
                        .res(R.drawable.placeholder_generic_index)
                        .build();
                break;
            case ATTENDEE:
                placeholder = Theme.DrawableBuilder
                        .with(context)
                        .res(R.drawable.placeholder_generic_attendee)
                        .build();
                break;
            case SPEAKER:
                // The name lets a theme provide a speaker image while the index placeholder stays
                // as fallback.
                placeholder = Theme.DrawableBuilder
                        .with(context)
                        .name("placeholder_generic_speaker")
                        .res(R.drawable.placeholder_generic_index)
                        .build();
                break;
            case EXHIBITOR:
                placeholder = Theme.DrawableBuilder
                        .with(context)
                        .name("placeholder_generic_exhibitor")
                        .res(R.drawable.placeholder_generic_index)
                        .build();
                break;
            case VENUE:
                placeholder = Theme.DrawableBuilder
                        .with(context)
                        .res(R.drawable.placeholder_generic_venue)
                        .build();
                break;
            default:
                placeholder = Theme.DrawableBuilder
                        .with(context)
                        .res(R.drawable.placeholder_generic)
                        .build();
                break;
        }
        return placeholder;
    }

    /**
     * Builder for list rows. Its only required inputs are a context and a title, and getView
     * chooses the one-line or two-line factory based on whether the subtitle is empty. The serial
     * defaults to 0 and the layout to 0, meaning the default layout for the chosen form.
     */
    public static class MakeRowItem {

        private Context mContext;
        private String mTitle;
        private String mSubTitle;
        private String mThumbnailUrl;
        private Drawable mThumbnailDefaultDrawable;
        private View.OnClickListener mOnClickListener;
        private int mLayoutRes;
        private int mSerial;

        public static MakeRowItem with(Context context, String title) {
            return new MakeRowItem(context, title);
        }

        /**
         * The title resource is resolved immediately with getString.
         */
        public static MakeRowItem with(Context context, int titleRes) {
            return new MakeRowItem(context, context.getString(titleRes));
        }

        private MakeRowItem(Context context, String title) {
            mContext = context;
            mTitle = title;
        }

        public MakeRowItem setSubtitle(String subTitle) {
            mSubTitle = subTitle;
            return this;
        }

        public MakeRowItem setThumbnailUrl(String thumbnailUrl) {
            mThumbnailUrl = thumbnailUrl;
            return this;
        }

        public MakeRowItem setOnClickListener(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
            return this;
        }

        public MakeRowItem setThumbnailDefault(Drawable thumbnailDefaultDrawable) {
            mThumbnailDefaultDrawable = thumbnailDefaultDrawable;
            return this;
        }

        /**
         * Loads the drawable from the resource now; with a null context the previous default is
         * kept.
         */
        public MakeRowItem setThumbnailDefault(int thumbnailDefaultRes) {
            if (mContext != null) {
                mThumbnailDefaultDrawable = mContext.getResources().getDrawable(thumbnailDefaultRes);
            }
            return this;
        }

        public MakeRowItem setSerial(int serial) {
            mSerial = serial;
            return this;
        }

        public MakeRowItem setLayout(int layoutRes) {
            mLayoutRes = layoutRes;
            return this;
        }

        /**
         * A null or empty subtitle gives row_1line, and otherwise row_2lines, unless setLayout
         * chose a layout. The chosen default is written back into mLayoutRes, so a second getView
         * call on the same builder reuses it.
         */
        public View getView() {
            final View view;
            if (TextUtils.isEmpty(mSubTitle)) {
                if(mLayoutRes == 0){
                    mLayoutRes = R.layout.row_1line;
                }
                view = makeRow1LineItem(
                        mContext,
                        mThumbnailUrl,
                        mThumbnailDefaultDrawable,
                        mTitle,
                        mSerial,
                        mOnClickListener,
                        mLayoutRes);
            } else {
                if(mLayoutRes == 0){
                    mLayoutRes = R.layout.row_2lines;
                }
                view = makeRow2LineItem(
                        mContext,
                        mThumbnailUrl,
                        mThumbnailDefaultDrawable,
                        mTitle,
                        mSubTitle,
                        mSerial,
                        mOnClickListener,
                        mLayoutRes);
            }
            return view;
        }

    }

    /**
     * Builder for section headers; the theme prefix and suffix default to empty strings and the
     * side padding to 0.
     */
    public static class MakeSectionHeaderItem {

        private Context mContext;
        private String mTitle;
        private String mThemePrefix = "";
        private String mThemeSuffix = "";
        private int mSidePadding;

        public static MakeSectionHeaderItem with(Context context, String title) {
            return new MakeSectionHeaderItem(context, title);
        }

        /**
         * The title resource is resolved immediately with getString.
         */
        public static MakeSectionHeaderItem with(Context context, int titleRes) {
            return new MakeSectionHeaderItem(context, context.getString(titleRes));
        }

        private MakeSectionHeaderItem(Context context, String title) {
            mContext = context;
            mTitle = title;
        }

        public MakeSectionHeaderItem sidePadding(int sidePadding) {
            mSidePadding = sidePadding;
            return this;
        }

        public MakeSectionHeaderItem prefix(String themePrefix) {
            mThemePrefix = themePrefix;
            return this;
        }

        public MakeSectionHeaderItem suffix(String themeSuffix) {
            mThemeSuffix = themeSuffix;
            return this;
        }

        /**
         * Each call inflates and styles a new header view.
         */
        public View getView() {
            return makeSectionHeaderItem(mContext, mTitle, mSidePadding, mThemePrefix, mThemeSuffix);
        }
    }

    /**
     * Convenience method to generate a progress dialog on until hideProgressDialogOnUiThread is called
     *
     * @see ViewUtil#hideProgressDialogOnUiThread(android.app.Activity, ProgressDialog)
     *
     * @param activity
     * @return a progress dialog view on the UI thread
     */
    public static ProgressDialog showLoadingProgressDialog(Activity activity) {
        // Shows the dialog immediately, so it must be called on the UI thread.
        // DisableDialogWrapper catches errors when the dialog is detached. Dismissing it is the
        // caller's job, for example through hideProgressDialogOnUiThread.
        final ProgressDialog progressDialog = new DisableDialogWrapper(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(activity.getString(R.string.loading));
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Convenience method to dismiss a progress dialog
     *
     * @param activity
     * @param progressDialog
     */
    public static void hideProgressDialogOnUiThread(Activity activity, final ProgressDialog progressDialog) {
        Util.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread; does nothing if the dialog is null or already gone, so it
                // can be called more than once.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * A simple class to thinly wrap a progress dialog to prevent the
     * "java.lang.IllegalArgumentException: View not attached to window manager"
     * error
     *
     */
    public static class DisableDialogWrapper extends ProgressDialog {
        /**
         * Class.toString includes the "class " prefix before the name.
         */
        private static final String TAG = DisableDialogWrapper.class.toString();

        public DisableDialogWrapper(Context context) {
            super(context);
        }

        @Override
        public void onDetachedFromWindow() {
            try {
                dismiss();
                super.onDetachedFromWindow();
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            }
        }
    }
}
