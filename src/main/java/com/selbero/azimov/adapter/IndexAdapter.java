/*
 * Binds index rows from a cursor. Column 0 is the index serial and, on the first row, column 1 is
 * an event category serial. Each row is tagged with its Index and shows a thumbnail, a name and a
 * line about its events. A category header appears only on the first row. The events line shows
 * the first event's start time in the festival time zone, and optionally its end time and the
 * event count.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.ViewUtil;

public class IndexAdapter extends RowAdapter {

  private static final String TAG = "IndexAdapter";
  private FragmentActivity mActivity;
  private boolean mShowEndDate;
  private String mGAPageUri;

  public IndexAdapter(FragmentActivity activity, Cursor row_cursor,
      View.OnClickListener itemClickListener, String GAPageUri) {
    super(activity, row_cursor, itemClickListener);
    mActivity = activity;
    // The setting is read once, when the adapter is built, so later changes need a new adapter.
    mShowEndDate = Settings.getBoolean("CONFIG_start_stop_time_display", false);
    mGAPageUri = GAPageUri;
  }

  @Override
  protected int getLayoutResId(Cursor cursor) {
    return R.layout.index_row;
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View view = null;

    // try to inflate the template
    try {
      view = super.newView(context, cursor, parent);

      // Use loading message, cursor is not actually valid at this point yet
      ((TextView) view.findViewById(R.id.name)).setText("Loading...");

    } catch (Throwable e) {
      Logger.e("IndexAdapter.newView()", e.toString());
    }
    return view;
  }

  @Override
  public void bindView(View view, Context ctx, Cursor cursor) {
    super.bindView(view, ctx, cursor);

    Index index = new Index(cursor.getInt(0));
    // The Index is the view's main tag; the analytics URI is stored below under its own key, so
    // the two tags do not overwrite each other.
    view.setTag(index);
    
    ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
    thumbnail.setVisibility(View.VISIBLE);
    
    ImageUtil.populateImageView(ctx, thumbnail, index.picture_url(), 
        ViewUtil.getPlaceholderDrawable(ctx, ViewUtil.PLACEHOLDER_TYPE.INDEX));

    TextView event_type_header = (TextView) view.findViewById(R.id.event_type_header);
    TextView name = (TextView) view.findViewById(R.id.name);

    // The header shows only on the first row, and only when the cursor has the category column, so
    // it appears once at the top of the list.
    if (cursor.isFirst() && cursor.getColumnCount() > 1) {
      event_type_header.setVisibility(View.VISIBLE);

      // Column 1 is read only on the first row.
      int event_category_serial = cursor.getInt( 1);

      EventCategory ec = new EventCategory(event_category_serial);
      // The four leading spaces indent the category name inside the header.
      event_type_header.setText("    " + ec.name());

    } else {
      event_type_header.setVisibility(View.GONE);
    }

    name.setText(index.name());

    TextView shows = (TextView) view.findViewById(R.id.shows);

    int nbEvents = index.eventCount();

    // With no events the line is hidden, since there is no first event to format.
    if (nbEvents == 0) {
      shows.setVisibility(View.GONE);
    } else if (nbEvents >= 1) {
      String date = index.eventTimeStartFirst();

      // Both the start time and the end time are read as ISO text and formatted in the festival
      // time zone.
      String show_text = "" + DateUtil.getCustomDatetimeFormat(mContext, DateUtil.getFestivalTimeZone()).format(DateUtil.datetime_from_iso(date));
      if (mShowEndDate) {
        String date_end = index.eventTimeStopFirst();
        show_text += " - " + DateUtil.getCustomTimeFormat(mContext, DateUtil.getFestivalTimeZone()).format(DateUtil.datetime_from_iso(date_end));
      }
      
      // For example, with 3 events the text becomes the fmt_x_events string for 3, then ", first:
      // ", then the start time and the optional end time.
      if (nbEvents > 1) {
        show_text = ctx.getString(R.string.fmt_x_events, nbEvents) + ", first: "
        + show_text;
      }

      shows.setText(show_text);
      shows.setVisibility(View.VISIBLE);
    }
    // This tag is set on every bind, so recycled views always carry this adapter's analytics URI.
    view.setTag(R.id.tag_GA_page_uri, mGAPageUri);
  }
}
