/*
 * Binds category rows from a cursor into one-line rows with a thumbnail and a title. Column 0
 * holds a category serial. The serial -1 marks a row whose label comes straight from column 1 and
 * which uses the generic placeholder. Any other serial is loaded as an EventCategory, set as the
 * view tag, and shown with its picture and its name plus its type count. newView only inflates the
 * row and shows a loading text; bindView fills in the real values.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.ViewUtil;

public class EventCategoryAdapter extends RowAdapter {

  private static final String TAG = "EventCategoryAdapter";

  public EventCategoryAdapter(Context context, Cursor cursor,
      View.OnClickListener itemClickListener) {
    super(context, cursor, itemClickListener);
  }

  @Override
  protected int getLayoutResId(Cursor cursor) {
    // Every row uses the same one-line layout, whatever the cursor holds.
    return R.layout.row_1line;
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View view = null;

    // try to inflate the template
    try {
      // If super.newView throws, the error is logged and null is returned. If only the title
      // lookup fails, the inflated view is still returned.
      view = super.newView(context, cursor, parent);

      // Use loading message, cursor is not actually valid at this point yet
      ((TextView) view.findViewById(R.id.title)).setText("Loading...");

    } catch (Throwable e) {
      Logger.e("EventCategoryAdapter.newView()", e.toString());
    }
    return view;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    super.bindView(view, context, cursor);

    ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
    thumbnail.setVisibility(View.VISIBLE);
    TextView event_category_name = (TextView) view.findViewById(R.id.title);

    int event_category_serial = cursor.getInt(0);

    // Special case: event category = -1 = ALL
    if (event_category_serial == -1) {
      // This row is tagged with the Integer -1 rather than an EventCategory, so code that reads
      // the tag must check its type.
      view.setTag( -1);
      thumbnail.setImageDrawable(ViewUtil.getPlaceholderDrawable(context,
          ViewUtil.PLACEHOLDER_TYPE.GENERIC));
      // No EventCategory is built for this row, so its label is read from column 1 of the cursor.
      event_category_name.setText(cursor.getString(1));
    } else {
      EventCategory event_category = new EventCategory(event_category_serial);

      // The type count is shown in brackets after the name; for example, a category "Music" with
      // 12 types reads "Music (12)".
      int nb_event_types = event_category.event_categories_types();

      view.setTag(event_category);

      ImageUtil.populateImageView(
          context,
          thumbnail,
          event_category.picture_url(),
          ViewUtil.getPlaceholderDrawable(context,
              ViewUtil.PLACEHOLDER_TYPE.GENERIC));
      event_category_name.setText(event_category.name() + " (" + nb_event_types + ")");
    }

  }
}
